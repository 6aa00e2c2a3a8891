/*
 * Tests the S917V6Update, detected from its label, through ProductManager, the SLR1200 reader and
 * the drivers for the SAM card, fingerprint, LF, thermometer and barcode scanner. Setup writes "0"
 * to the USB switch nodes before detection, so each test reads only what its own calls write.
 * @After resets the stored build mode and fingerprint model choices. Assertions read the
 * senter_ctrl pin values, the USB switch nodes under 5-002d and the stm8 bridge nodes under
 * 5-0030.
 */
package com.ralvivan.iot.support.function.power;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;

import com.ralvivan.iot.customapi.slr1200.SLR1200;
import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.iot.support.control.ProductManager.Capability;
import com.ralvivan.iot.support.control.ProductManager.DeviceDriver;
import com.ralvivan.iot.support.control.ProductManager.DriverSet;
import com.ralvivan.iot.support.control.ProductManager.DriverSet.ExpanderDriver.ExpanderModel;
import com.ralvivan.iot.support.control.ProductManager.DriverSet.RfidDriver.RfidBuildMode;
import com.ralvivan.iot.support.control.ProductManager.DriverSet.UhfDriver.UhfModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

/**
 * The S917V6Update's peripherals through ProductManager, inside the device environment: claims,
 * counted rails, the USB switch channel of the fingerprint, ports and build choices.
 */
@RunWith(RobolectricTestRunner.class)
public class S917V6UpdateTest {
    /**
     * USB switch directory: setup zeroes its nodes and the fingerprint test reads the channel,
     * mode and host back.
     */
    private static final String USB = "/sys/bus/i2c/devices/5-002d/";

    private ProductManager manager;
    private DriverSet drivers;

    @Before
    public void detectTheS917V6Update() throws IOException {
        // Zeroes host, channel, mode, vbus_en and dcdc_en, so a value left by an earlier test
        // cannot satisfy an assertion.
        for (String node : new String[]{"host", "channel", "mode", "vbus_en", "dcdc_en"})
            Files.write(Paths.get(USB + node), "0".getBytes());
        SystemProperties.set("pt.label", "ST-T011");
        manager = ProductManager.getInstance();
        drivers = manager.getDriverSet();
    }

    @After
    public void forgetTheChoices() {
        // Runs after every test, pass or fail, so a BuildIn or model E choice does not reach the
        // next test.
        ModuleModelSets.buildInModes.reset();
        ModuleModelSets.fingerPrintModels.reset();
    }

    private static String read(String path) throws IOException {
        return new String(Files.readAllBytes(Paths.get(path)));
    }

    private static String pin(String node) throws IOException {
        return read("/sys/class/senter_ctrl/" + node + "/value");
    }

    @Test
    public void theBuildModeChosenDecidesTheUhfsRailsAndPortWhileTheSamCardWaits() throws IOException {
        assertEquals(ProductManager.ProductModel.S917V6Update, manager.getProduct());
        // BuildIn is chosen before powerOn(), so the reader comes up on GPIO_FB2, the 2.5A DC-DC
        // pin and ttyHSL1, with UART_SEL1_EN low.
        drivers.getRfidDriver().getConfig().getModeSelection().setMode(RfidBuildMode.BuildIn);
        assertEquals(RfidBuildMode.BuildIn, manager.getDriverSet().getRfidDriver().getConfig().getModeSelection().getMode());
        SLR1200 reader = SLR1200.getInstance();
        assertTrue(reader.powerOn());
        assertEquals("0", pin("UART_SEL1_EN"));
        assertEquals("1", pin("LDO_FB_EN"));
        assertEquals("1", pin("GPIO_FB2"));
        assertEquals("1", pin("USB_DCDC_2.5A_EN"));
        assertEquals("/dev/ttyHSL1", reader.serialportPath());
        DriverSet.HfBDriver samCard = drivers.getHfBDriver();
        // While the reader is on, the SAM card's claim fails and names Uhf.
        assertEquals(Collections.singleton(Capability.Uhf), samCard.fetchCapabilities());
        // powerOff() drops LDO_FB_EN and the DC-DC pin; the reader is then powered on again to
        // test a mode change while it is on.
        reader.powerOff();
        assertEquals("0", pin("LDO_FB_EN"));
        assertEquals("0", pin("USB_DCDC_2.5A_EN"));
        assertTrue(reader.powerOn());

        // The mode changes while the reader is on; the following powerOff() still clears the
        // BuildIn pins, and the port reported afterwards follows the new mode.
        drivers.getRfidDriver().getConfig().getModeSelection().setMode(RfidBuildMode.DefaultAsBuildOut);
        reader.powerOff();
        assertEquals("0", pin("GPIO_FB2"));
        assertEquals("0", pin("USB_DCDC_2.5A_EN"));
        assertEquals("/dev/ttyHSL0", reader.serialportPath());
        // With the reader off, the SAM card can claim, and it opens on the LDO_BB rail and battery
        // switch at 19200 baud.
        assertTrue(samCard.fetchCapabilities().isEmpty());
        samCard.open();
        assertEquals("1", pin("LDO_BB_EN"));
        assertEquals("1", pin("SWITCH_VBAT_1.5A_EN"));
        assertEquals(19200, samCard.getPort().getBaudRate());
        samCard.close();
        samCard.closeDevice();
        // LDO_BB_EN reads 0 after closeDevice(), which follows close().
        assertEquals("0", pin("LDO_BB_EN"));
    }

    @Test
    public void theFingerprintOwnsUsbChannel3InOtgModeAndTheLfSharesTheBbRail() throws IOException {
        DriverSet.ExpanderDriver fingerprint = drivers.getExpanderDriver();
        // The model choice is stored and read back through the manager; @After resets it.
        fingerprint.getConfig().getSelection().setModel(ExpanderModel.ModelE_Zhiang_USB_A360);
        assertEquals(ExpanderModel.ModelE_Zhiang_USB_A360,
                manager.getDriverSet().getExpanderDriver().getConfig().getSelection().getModel());
        assertTrue(fingerprint.fetchCapabilities().isEmpty());
        // Opening raises LDO_FB_EN and sets the switch's channel, mode and host; release brings
        // the rail, host and mode back to 0.
        fingerprint.open();
        assertEquals("1", pin("LDO_FB_EN"));
        assertEquals("4", read(USB + "channel"));
        assertEquals("1", read(USB + "mode"));
        assertEquals("1", read(USB + "host"));
        fingerprint.close();
        fingerprint.closeDevice();
        assertEquals("0", pin("LDO_FB_EN"));
        assertEquals("0", read(USB + "host"));
        assertEquals("0", read(USB + "mode"));

        DriverSet.UhfDriver lf = drivers.getUhfDriver();
        assertTrue(lf.fetchCapabilities().isEmpty());
        // Model D is refused here with UnsupportedOperationException, while the ST908 expects
        // IllegalArgumentException for the same model.
        assertThrows(UnsupportedOperationException.class, () -> lf.setCapability(UhfModel.ModelD_134kSmcHrm20));
        // Model C enables the stm8 bridge and takes the LDO_BB rail that the SAM card also uses.
        lf.setCapability(UhfModel.ModelC_125k6930);
        assertEquals("1", read("/sys/bus/i2c/devices/5-0030/stm8_enable"));
        assertEquals("1", pin("LDO_BB_EN"));
        assertEquals("/dev/ttyHSL0", lf.getPortName());
        lf.start();
        lf.closeDevice();
        // The BB rail drops once the LF is released.
        assertEquals("0", pin("LDO_BB_EN"));
    }

    @Test
    public void theThermometerSetsTheBridgeAndTheBarcodeScannerIsTriggeredWhileClaimed() throws IOException {
        DriverSet.ThermometerDriver thermometer = drivers.getThermometerDriver();
        assertTrue(thermometer.fetchCapabilities().isEmpty());
        // Opening configures the stm8 bridge through its road select and baud nodes; releasing the
        // thermometer disables the bridge.
        thermometer.open();
        assertEquals("2", read("/sys/bus/i2c/devices/5-0030/stm8_road_select"));
        assertEquals("9600", read("/sys/bus/i2c/devices/5-0030/stm8_baud_value"));
        thermometer.close();
        thermometer.closeDevice();
        assertEquals("0", read("/sys/bus/i2c/devices/5-0030/stm8_enable"));

        DeviceDriver barcode = manager.getDriver();
        assertTrue(barcode.fetchCapabilities().isEmpty());
        barcode.init();
        assertEquals("1", pin("SCAN_IN_EN"));
        // Same trigger pattern as the S917V9: reset() leaves SCAN_TRIG at 0 and start() sets it to
        // 1.
        barcode.reset();
        assertEquals("0", pin("SCAN_TRIG"));
        barcode.start();
        assertEquals("1", pin("SCAN_TRIG"));
        barcode.release();
        barcode.stop();
        assertEquals("0", pin("SCAN_IN_EN"));
        // The scanner's port is ttyHSL3, apart from the ttyHSL0 and ttyHSL1 that the reader modes
        // use.
        assertEquals("/dev/ttyHSL3", barcode.getPath());
    }
}
