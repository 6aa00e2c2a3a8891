/*
 * Tests the S917V3, detected from its label, through ProductManager and the SLR1200 reader. The
 * tests read the nodes under /sys/senter_ctrl and, for the scanner, under the 5-0018 i2c device.
 * Each test claims a peripheral, checks the pins and port it opens with, then releases it and
 * shows that a conflicting peripheral can claim next. The RFID model, LF mode and scanner model
 * choices are stored, so @After resets their tables after every test.
 */
package com.ralvivan.iot.support.handle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;

import com.ralvivan.iot.customapi.slr1200.SLR1200;
import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.iot.support.control.ProductManager.Capability;
import com.ralvivan.iot.support.control.ProductManager.DeviceDriver;
import com.ralvivan.iot.support.control.ProductManager.DeviceDriver.ScannerModel;
import com.ralvivan.iot.support.control.ProductManager.DriverSet;
import com.ralvivan.iot.support.control.ProductManager.DriverSet.RfidDriver.RfidModel;
import com.ralvivan.iot.support.control.ProductManager.DriverSet.UhfDriver.UhfBuildMode;
import com.ralvivan.iot.support.control.ProductManager.DriverSet.UhfDriver.UhfModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;

/**
 * The S917V3's peripherals through ProductManager, inside the device environment: claims, pins,
 * ports and build choices (the shared state across processes is SharedStateTest's).
 */
@RunWith(RobolectricTestRunner.class)
public class S917V3Test {

    private ProductManager manager;
    private DriverSet drivers;

    @Before
    public void detectTheS917V3() {
        SystemProperties.set("pt.label", "ST-T010");
        manager = ProductManager.getInstance();
        drivers = manager.getDriverSet();
    }

    @After
    public void forgetTheChoices() {
        // Runs after every test, pass or fail, so the model and mode choices made in one test do
        // not reach the next.
        BuildModeTable.lfBuildModes.reset();
        BuildModeTable.uhfModels.reset();
        BuildModeTable.barcodeTriggerModes.reset();
    }

    private static String pin(String node) throws IOException {
        // Pins here are plain files under /sys/senter_ctrl, not value files in per-pin directories
        // as on the S917V9 and S917V6Update.
        return new String(Files.readAllBytes(new File("/sys/senter_ctrl/" + node).toPath()));
    }

    @Test
    public void theSlr1200PowersTheUhfWhileTheFarIrSharingItsPortIsRefused() throws IOException {
        assertEquals(ProductManager.ProductModel.S917V3, manager.getProduct());
        // Rlm300 is chosen before powerOn() and read back through the manager; the pins asserted
        // next are the ones the reader comes up on with that model.
        drivers.getRfidDriver().getConfig().getCapabilitySelection().setCapability(RfidModel.Rlm300);
        assertEquals(RfidModel.Rlm300, manager.getDriverSet().getRfidDriver().getConfig().getCapabilitySelection().getCapability());
        SLR1200 reader = SLR1200.getInstance();
        assertTrue(reader.powerOn());
        assertEquals("1", pin("senter_gpio_3p3_en"));
        assertEquals("1", pin("senter_dc_in_en"));
        // senter_gpio_22 stays at 0 while the reader owns ttyHSL3; the far IR sets it to 1 when it
        // opens.
        assertEquals("0", pin("senter_gpio_22"));
        assertEquals("/dev/ttyHSL3", reader.serialportPath());
        DriverSet.SerialDriver farIr = drivers.getConfig();
        // The far IR shares the reader's port, so both queries name Uhf while the reader is on.
        assertEquals(Collections.singleton(Capability.Uhf), manager.getCapabilities(Capability.FarIr));
        assertEquals(Collections.singleton(Capability.Uhf), farIr.fetchCapabilities());
        // powerOff() drops the DC input and frees the claim, so the far IR's claim below succeeds.
        reader.powerOff();
        assertEquals("0", pin("senter_dc_in_en"));

        assertTrue(farIr.fetchCapabilities().isEmpty());
        farIr.open();
        assertEquals("1", pin("senter_gpio_22"));
        // The far IR runs at 1200 baud, unlike the ID card's 115200.
        assertEquals(1200, farIr.getPort().getBaudRate());
        farIr.close();
        farIr.closeDevice();
        assertEquals("0", pin("senter_vbatt_en"));
    }

    @Test
    public void theBuiltInLfSwitchesItsEnableNodeOnAndOffAndTheJacketLfTakesTheSharedRails() throws IOException {
        // senter_lf_en is created at 0 for this part and deleted in finally, so the built-in LF
        // has a node to switch and the file does not outlast the test.
        File lfEnable = new File("/sys/senter_ctrl/senter_lf_en");
        Files.write(lfEnable.toPath(), "0".getBytes());
        try {
            DriverSet.UhfDriver lf = drivers.getUhfDriver();
            // DefaultAsBuildIn makes the LF switch senter_lf_en, where BuildOut below powers the
            // shared DC input instead.
            lf.getConfig().getModeSelection().setMode(UhfBuildMode.DefaultAsBuildIn);
            assertTrue(lf.fetchCapabilities().isEmpty());
            lf.setCapability(UhfModel.ModelA_134k6900);
            assertEquals("1", pin("senter_lf_en"));
            // Built in, the LF uses ttyHSL3, the same port the reader reports.
            assertEquals("/dev/ttyHSL3", lf.getPortName());
            lf.start();
            assertEquals("0", pin("senter_lf_en"));
            // Released inside the try, before the node file is deleted.
            lf.closeDevice();
        } finally {
            lfEnable.delete();
        }

        DriverSet.UhfDriver lf = drivers.getUhfDriver();
        // A fresh driver reference in BuildOut; the earlier claim was released, so the LF claims
        // again.
        lf.getConfig().getModeSelection().setMode(UhfBuildMode.BuildOut);
        assertTrue(lf.fetchCapabilities().isEmpty());
        DriverSet.LaserMeterDriver idCard = drivers.getLaserMeterDriver();
        // The ID card's claim fails and names Lf while the LF holds its claim.
        assertEquals(Collections.singleton(Capability.Lf), idCard.fetchCapabilities());
        lf.setCapability(UhfModel.ModelA_134k6900);
        assertEquals("1", pin("senter_dc_in_en"));
        lf.start();
        lf.closeDevice();
        // The DC input drops once the LF is released, and the ID card's claim below then succeeds.
        assertEquals("0", pin("senter_dc_in_en"));

        assertTrue(idCard.fetchCapabilities().isEmpty());
        idCard.open();
        assertEquals("1", pin("senter_vbatt_en"));
        // The ID card opens on the battery rail at 115200 baud.
        assertEquals(115200, idCard.getPort().getBaudRate());
        idCard.close();
        idCard.closeDevice();
        assertEquals("0", pin("senter_vbatt_en"));
    }

    @Test
    public void theFingerprintAndTheBarcodeScannerArePoweredAndTriggeredWhileClaimed() throws IOException {
        DriverSet.ExpanderDriver fingerprint = drivers.getExpanderDriver();
        assertTrue(fingerprint.fetchCapabilities().isEmpty());
        fingerprint.open();
        // The fingerprint is powered from the 3.3V VCC pin and opens ttyHSL1.
        assertEquals("1", pin("senter_vcc_3p3_en"));
        assertEquals("/dev/ttyHSL1", fingerprint.getPort().getPath());
        fingerprint.close();
        fingerprint.closeDevice();
        assertEquals("0", pin("senter_vcc_3p3_en"));

        DeviceDriver barcode = manager.getDriver();
        // With HoneywellN6603 chosen, the test expects the scanner's power and start nodes on the
        // 5-0018 i2c device rather than under senter_ctrl.
        barcode.getConfig().getCapabilitySelection().setCapability(ScannerModel.HoneywellN6603);
        assertEquals(ScannerModel.HoneywellN6603, manager.getDriver().getConfig().getCapabilitySelection().getCapability());
        assertTrue(barcode.fetchCapabilities().isEmpty());
        barcode.init();
        assertEquals("1", new String(Files.readAllBytes(new File("/sys/bus/i2c/devices/5-0018/xt_scan_3v3_en").toPath())));
        barcode.reset();
        // Here reset() sets xt_uart_start to 1 and start() clears it, as with xt_uart1_start on
        // the ST908.
        assertEquals("1", new String(Files.readAllBytes(new File("/sys/bus/i2c/devices/5-0018/xt_uart_start").toPath())));
        barcode.start();
        assertEquals("0", new String(Files.readAllBytes(new File("/sys/bus/i2c/devices/5-0018/xt_uart_start").toPath())));
        barcode.release();
        barcode.stop();
        // Port ttyHSL2 and 9600 baud are checked after both release() and stop().
        assertEquals("/dev/ttyHSL2", barcode.getPath());
        assertEquals(9600, barcode.getId());
    }
}
