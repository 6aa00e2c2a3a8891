/*
 * Exercises ProductManager on an ST908 that reports Android 5.1: setup forces the SDK level to 22
 * and sets the label property before detection. Each test claims a peripheral, opens it and reads
 * back the xt_dev pins and the two-bit UART route, then closes it and checks that power, route and
 * claim are released. Build and model selections made through driver configs are read back through
 * a fresh getInstance(), so any test that changes one restores it in a finally block to keep it
 * from reaching later tests. fetchCapabilities() returns an empty set when the claim succeeds and
 * otherwise names the current holder.
 */
package com.ralvivan.iot.support.f.peripheral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.os.SystemProperties;

import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.iot.support.control.ProductManager.Capability;
import com.ralvivan.iot.support.control.ProductManager.DeviceDriver;
import com.ralvivan.iot.support.control.ProductManager.DeviceDriver.ScannerModel;
import com.ralvivan.iot.support.control.ProductManager.DriverSet;
import com.ralvivan.iot.support.control.ProductManager.DriverSet.SerialDriver.SerialBuildMode;
import com.ralvivan.iot.support.control.ProductManager.DriverSet.UhfDriver.UhfModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;

/**
 * The ST908 (ST-T003 on Android 5.1, SDK 22) through ProductManager, inside the device environment:
 * one UART (ttyHSL1) routed by xt_uart_a/xt_uart_b to Top, Bottom (printer), Out or Inner.
 */
@RunWith(RobolectricTestRunner.class)
public class PlatformPowerControlTest {

    private final int hostSdk = Build.VERSION.SDK_INT;
    private ProductManager manager;
    private DriverSet drivers;

    @Before
    public void detectTheSt908() {
        // SDK_INT is forced before getInstance() so that detection sees Android 5.1 along with the
        // label.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        SystemProperties.set("pt.label", "ST-T003");
        manager = ProductManager.getInstance();
        drivers = manager.getDriverSet();
    }

    @After
    public void restoreTheSdkLevel() {
        // Restores the level captured at construction, so the forced 22 does not carry over to
        // other tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", hostSdk);
    }

    private static String pin(String node) throws IOException {
        // Reads a pin node under xt_dev.68 exactly as written, with no trimming, so "1" or "0"
        // must be the whole file.
        return new String(Files.readAllBytes(new File("/sys/devices/soc.0/xt_dev.68/" + node).toPath()));
    }

    private static String route() throws IOException {
        // xt_uart_a gives the first character and xt_uart_b the second; per the assertions, "00"
        // is no route, "10" the printer, "01" the UHF or far IR, and "11" the LF.
        return pin("xt_uart_a") + pin("xt_uart_b");
    }

    @Test
    public void thePrinterAndTheUhfAreClaimedPoweredRoutedAndReleased() throws IOException {
        assertEquals(ProductManager.ProductModel.ST908Os51, manager.getProduct());
        DriverSet.PrinterDriver printer = drivers.getPrinterDriver();
        DriverSet.RfidDriver uhf = drivers.getRfidDriver();

        // The printer's claim succeeds. From then on, the UHF and RS485 queries both name the
        // printer as holder, since all three use ttyHSL1.
        assertTrue(printer.fetchCapabilities().isEmpty());
        assertEquals(Collections.singleton(Capability.Printer), manager.getCapabilities(Capability.Uhf));
        assertEquals(Collections.singleton(Capability.Printer), manager.getCapabilities(Capability.Rs485));
        // The UHF's own claim also reports the printer and does not take the claim, as its empty
        // result after the printer's release shows.
        assertEquals(Collections.singleton(Capability.Printer), uhf.fetchCapabilities());
        // Opening powers the DC input and routes the UART to the printer ("10") at 9600 baud.
        printer.open();
        assertEquals("1", pin("xt_dc_in_en"));
        assertEquals("10", route());
        assertEquals("/dev/ttyHSL1", printer.getPort().getPath());
        assertEquals(9600, printer.getPort().getBaudRate());
        // close() only drops power; closeDevice() is what gives the claim back, after which
        // isPowered() is false and the UHF can claim.
        printer.close();
        assertEquals("0", pin("xt_dc_in_en"));
        printer.closeDevice();
        assertFalse(printer.isPowered());

        assertTrue(uhf.fetchCapabilities().isEmpty());
        uhf.open();
        assertEquals("1", pin("xt_uhf_en"));
        // The UHF gets the other route value, "01", on the same ttyHSL1.
        assertEquals("01", route());
        assertEquals("/dev/ttyHSL1", uhf.getPortName());
        uhf.close();
        assertEquals("0", pin("xt_uhf_en"));
        uhf.closeDevice();
        assertFalse(uhf.isPowered());
    }

    @Test
    public void theBarcodeScannerIsPoweredTriggeredAndItsModelDecidesTheSpeed() throws IOException {
        DeviceDriver barcode = manager.getDriver();
        // The scanner is already enabled before init(); the stop() at the end is what disables it.
        assertTrue(barcode.fetchCapabilities().isEmpty());
        assertTrue(barcode.isEnabled());
        barcode.init();
        assertEquals("1", pin("xt_scan_en"));
        // Powering the scanner leaves the route at "00".
        assertEquals("00", route());
        // On this board start() drives xt_uart1_start to 0 and reset() drives it to 1, the
        // opposite of SCAN_TRIG on the S917 boards.
        barcode.start();
        assertEquals("0", pin("xt_uart1_start"));
        barcode.reset();
        assertEquals("1", pin("xt_uart1_start"));
        barcode.release();
        assertEquals("0", pin("xt_scan_en"));
        barcode.stop();
        assertFalse(barcode.isEnabled());

        // The scanner model is kept in the driver's config, and it decides the baud rate that
        // getId() reports.
        DeviceDriver.DriverConfig.CapabilitySelection model = barcode.getConfig().getCapabilitySelection();
        assertEquals(ScannerModel.St908NoSelected, model.getCapability());
        // The 115200 model is then read back through a fresh getInstance(), so the choice outlives
        // this driver reference.
        model.setCapability(ScannerModel.NewLandEm3096_115200);
        try {
            assertEquals(ScannerModel.NewLandEm3096_115200,
                    ProductManager.getInstance().getDriver().getConfig().getCapabilitySelection().getCapability());
            assertEquals(115200, barcode.getId());
        } finally {
            // Resetting in finally restores the default model even if an assertion fails; the next
            // line checks that the speed is back to 9600.
            model.reset();
        }
        assertEquals(9600, barcode.getId());
    }

    @Test
    public void theJacketFarIrModeIsReadBackAndDecidesPinsAndRoute() throws IOException {
        // getConfig() on the driver set returns the serial driver this test uses as the far IR.
        DriverSet.SerialDriver farIr = drivers.getConfig();
        DriverSet.SerialDriver.SerialConfig.SerialModeSelection mode = farIr.getConfig().getModeSelection();
        // In this mode, opening the far IR also raises the UHF enable, the RFID IO pin and the
        // 3.3V IO rail, and routes "01".
        mode.setMode(SerialBuildMode.JacketAsFarIrWithRs485);
        try {
            assertEquals(SerialBuildMode.JacketAsFarIrWithRs485,
                    ProductManager.getInstance().getDriverSet().getConfig().getConfig().getModeSelection().getMode());
            assertTrue(farIr.fetchCapabilities().isEmpty());
            farIr.open();
            assertEquals("1", pin("xt_uhf_en"));
            assertEquals("1", pin("xt_rfid_io1"));
            assertEquals("1", pin("xt_io_3v3_en"));
            assertEquals("01", route());
            // Closing drops the UHF enable and sets the route back to "00"; the claim is released
            // only by closeDevice().
            farIr.close();
            assertEquals("0", pin("xt_uhf_en"));
            assertEquals("00", route());
            farIr.closeDevice();
        } finally {
            // Clears the stored mode even when an assertion fails, so later tests start from the
            // default.
            BuildModeTables.jacketIrTable.reset();
        }
    }

    @Test
    public void modulesTheBuildCannotCarryAreRefused() throws IOException {
        // This UhfDriver drives the pin xt_lf_en, hence the name lf.
        DriverSet.UhfDriver lf = drivers.getUhfDriver();
        // Model D is refused with IllegalArgumentException on this build, while model C is
        // accepted.
        assertThrows(IllegalArgumentException.class, () -> lf.setCapability(UhfModel.ModelD_134kSmcHrm20));
        // Setting the model powers the LF right away and routes "11"; start() then powers it down.
        lf.setCapability(UhfModel.ModelC_125k6930);
        assertEquals("1", pin("xt_lf_en"));
        assertEquals("11", route());
        lf.start();
        assertEquals("0", pin("xt_lf_en"));

        // RS485 is expected to refuse open() with IllegalStateException.
        assertThrows(IllegalStateException.class, drivers.getRs485Driver()::open);
    }
}
