/*
 * Tests the ST917 without serial expander, detected from the label alone, through ProductManager.
 * After each call the tests read the xt_dev pins and the two-bit UART route. A claim through
 * fetchCapabilities() comes before open(), closeDevice() gives it back, and a second claim by the
 * same holder throws. The UHF build mode and the LF power mode are stored choices, so the tests
 * that change them reset the backing config in finally.
 */
package com.ralvivan.iot.support.function.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;

import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.iot.support.control.ProductManager.Capability;
import com.ralvivan.iot.support.control.ProductManager.DeviceDriver;
import com.ralvivan.iot.support.control.ProductManager.DriverSet;
import com.ralvivan.iot.support.control.ProductManager.DriverSet.RfidDriver.RfidBuildMode;
import com.ralvivan.iot.support.control.ProductManager.DriverSet.UhfDriver.UhfBuildMode;
import com.ralvivan.iot.support.control.ProductManager.DriverSet.UhfDriver.UhfModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;

/**
 * The ST917 without the serial expander (ST-T004) through ProductManager, inside the device
 * environment: one UART (ttyHSL1) routed by xt_uart_a/xt_uart_b, so every pair conflicts.
 */
@RunWith(RobolectricTestRunner.class)
public class Msm8916SystemCtlTest {

    private ProductManager manager;
    private DriverSet drivers;

    @Before
    public void detectTheSt917WithoutExpander() {
        // Unlike the ST908 test, no SDK level is forced; the label alone is what the first test
        // relies on to get this product.
        SystemProperties.set("pt.label", "ST-T004");
        manager = ProductManager.getInstance();
        drivers = manager.getDriverSet();
    }

    private static String pin(String node) throws IOException {
        return new String(Files.readAllBytes(new File("/sys/devices/soc.0/xt_dev.68/" + node).toPath()));
    }

    /**
     * Joins xt_uart_a and xt_uart_b: "01" routes the UHF in default mode or the ID card, "10" the
     * built-in UHF, and "00" nothing.
     */
    private static String route() throws IOException {
        return pin("xt_uart_a") + pin("xt_uart_b");
    }

    @Test
    public void eachPeripheralIsClaimedPoweredRoutedAndReleased() throws IOException {
        assertEquals(ProductManager.ProductModel.ST917Os51WithoutSeiralportExpander, manager.getProduct());
        DriverSet.RfidDriver uhf = drivers.getRfidDriver();
        DriverSet.SerialDriver farIr = drivers.getConfig();

        // The UHF's claim succeeds, and from then on the far IR is refused with Uhf named, since
        // every pair on the one UART conflicts.
        assertTrue(uhf.fetchCapabilities().isEmpty());
        assertEquals(Collections.singleton(Capability.Uhf), manager.getCapabilities(Capability.FarIr));
        assertEquals(Collections.singleton(Capability.Uhf), farIr.fetchCapabilities());
        // Opening raises the DC input and the battery output and holds xt_gpio_112 low.
        uhf.open();
        assertEquals("1", pin("xt_dc_in_en"));
        assertEquals("1", pin("xt_vbat_out_en"));
        assertEquals("0", pin("xt_gpio_112"));
        assertEquals("01", route());
        assertEquals("/dev/ttyHSL1", uhf.getPortName());
        // close() drops both rails and the route; the claim lasts until closeDevice().
        uhf.close();
        assertEquals("0", pin("xt_dc_in_en"));
        assertEquals("0", pin("xt_vbat_out_en"));
        assertEquals("00", route());
        uhf.closeDevice();
        assertFalse(uhf.isPowered());

        DriverSet.LaserMeterDriver idcard = drivers.getLaserMeterDriver();
        assertTrue(idcard.fetchCapabilities().isEmpty());
        // A second claim by the driver that already holds it throws IllegalStateException instead
        // of returning a set.
        assertThrows(IllegalStateException.class, idcard::fetchCapabilities);
        idcard.open();
        assertEquals("1", pin("xt_vbat_out_en"));
        assertEquals("01", route());
        // This peripheral's port opens at 115200 baud on the battery output rail.
        assertEquals(115200, idcard.getPort().getBaudRate());
        idcard.close();
        assertEquals("0", pin("xt_vbat_out_en"));
        idcard.closeDevice();
        assertFalse(idcard.isPowered());
    }

    @Test
    public void theBarcodeScannerIsPoweredAndTriggered() throws IOException {
        DeviceDriver barcode = manager.getDriver();
        assertTrue(barcode.fetchCapabilities().isEmpty());
        barcode.init();
        assertEquals("1", pin("xt_scan_en"));
        // Powering the scanner leaves the route at "00".
        assertEquals("00", route());
        // As on the ST908, start() drives xt_uart1_start low and reset() drives it high.
        barcode.start();
        assertEquals("0", pin("xt_uart1_start"));
        barcode.reset();
        assertEquals("1", pin("xt_uart1_start"));
        barcode.release();
        assertEquals("0", pin("xt_scan_en"));
        barcode.stop();
        // stop() is what clears isEnabled().
        assertFalse(barcode.isEnabled());
    }

    @Test
    public void theUhfBuildModeIsReadBackAndDecidesRailAndRoute() throws IOException {
        DriverSet.RfidDriver uhf = drivers.getRfidDriver();
        // Choosing BuildIn moves the UHF to the 3.3V VCC rail and the "10" route.
        uhf.getConfig().getModeSelection().setMode(RfidBuildMode.BuildIn);
        try {
            // The mode is read back through a fresh getInstance(), showing that the choice is
            // stored rather than kept in this driver object.
            assertEquals(RfidBuildMode.BuildIn,
                    ProductManager.getInstance().getDriverSet().getRfidDriver().getConfig().getModeSelection().getMode());
            uhf.open();
            assertEquals("1", pin("xt_vcc_3v3_en"));
            assertEquals("10", route());
            uhf.close();
            assertEquals("0", pin("xt_vcc_3v3_en"));
        } finally {
            // Resets the stored UHF mode even on failure, so later tests see the default "01"
            // route.
            BuildModeConfigs.uhfBuildModeConfig.reset();
        }
    }

    @Test
    public void theLfModelCIsPoweredDownInEitherBuildMode() throws IOException {
        DriverSet.UhfDriver lf = drivers.getUhfDriver();
        // In the default mode, choosing model C powers xt_lf_en, and start() powers it down.
        lf.setCapability(UhfModel.ModelC_125k6930);
        assertEquals("1", pin("xt_lf_en"));
        lf.start();
        assertEquals("0", pin("xt_lf_en"));

        lf.getConfig().getModeSelection().setMode(UhfBuildMode.BuildOut);
        try {
            // Setting the model again after the mode change is what the test expects to raise the
            // battery output rail instead of xt_lf_en.
            lf.setCapability(UhfModel.ModelC_125k6930);
            assertEquals("1", pin("xt_vbat_out_en"));
            lf.start();
            assertEquals("0", pin("xt_vbat_out_en"));
        } finally {
            // Restores the default mode in finally, so a failed assertion cannot leave BuildOut
            // for later tests.
            BuildModeConfigs.powerModeConfig.reset();
        }
    }
}
