/*
 * Drives the ST908V20's peripherals through ProductManager and checks the resulting sysfs pin
 * values, tty paths and port speeds. The tests cover the cgp rails that the SLR1200 reader and the
 * UhfDriver share, the encrypt pin that the built-in UhfDriver shares with the SamCardDriver, and
 * the model choice that sets the barcode scanner's speed. Each test first claims a device and then
 * checks which other drivers report a conflict. After the last user closes, it checks that the
 * pins fall back to "0". Build and model choices persist, so they are reset after every test.
 */
package com.ralvivan.iot.support.handle2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;

import com.ralvivan.iot.customapi.slr1200.SLR1200;
import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.iot.support.control.ProductManager.Capability;
import com.ralvivan.iot.support.control.ProductManager.DeviceDriver;
import com.ralvivan.iot.support.control.ProductManager.DeviceDriver.ScannerModel;
import com.ralvivan.iot.support.control.ProductManager.DriverSet;
import com.ralvivan.iot.support.control.ProductManager.DriverSet.UhfDriver.UhfBuildMode;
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
 * The ST908V20's peripherals through ProductManager, inside the device environment: claims, the
 * counted cgp rails, ports and build choices.
 */
@RunWith(RobolectricTestRunner.class)
public class St908V20Test {

    private ProductManager manager;
    private DriverSet drivers;

    @Before
    public void detectTheSt908V20() {
        // The label is set before getInstance so that detection sees it, and the first test
        // asserts that the product is ST908V20.
        SystemProperties.set("pt.label", "ST-T007");
        manager = ProductManager.getInstance();
        drivers = manager.getDriverSet();
    }

    @After
    public void forgetTheChoices() {
        // Both selections persist across instances, and a choice left over from one test would
        // change ports, speeds and conflicts in the next.
        ModelConfig.lfBuildModes.reset();
        ModelConfig.barcodeModels.reset();
    }

    private static String pin(String node) throws IOException {
        // Reads the whole node without trimming, so a value matches only if the file holds exactly
        // "1" or "0".
        return new String(Files.readAllBytes(Paths.get("/sys/" + node)));
    }

    @Test
    public void theSlr1200PowersTheUhfOnSharedRailsThatTheJacketLfKeepsOn() throws IOException {
        assertEquals(ProductManager.ProductModel.ST908V20, manager.getProduct());
        SLR1200 reader = SLR1200.getInstance();
        // Powering the reader raises cgp_on and cgp_vbus_5v and holds cgp_uart_switch at "0".
        assertTrue(reader.powerOn());
        assertEquals("1", pin("cgp_ctrl/cgp_on"));
        assertEquals("0", pin("cgp_ctrl/cgp_uart_switch"));
        assertEquals("1", pin("cgp_ctrl/cgp_vbus_5v"));
        assertEquals("/dev/ttyHSL1", reader.serialportPath());
        DriverSet.LaserMeterDriver idCard = drivers.getLaserMeterDriver();
        // While the reader holds power, the driver named idCard reports Uhf as the capability in
        // its way.
        assertEquals(Collections.singleton(Capability.Uhf), idCard.fetchCapabilities());

        DriverSet.UhfDriver lf = drivers.getUhfDriver();
        lf.getConfig().getModeSelection().setMode(UhfBuildMode.BuildOut);
        // With BuildOut chosen, the UhfDriver reports no conflict even though the reader is still
        // powered.
        assertTrue(lf.fetchCapabilities().isEmpty());
        lf.setCapability(UhfModel.ModelA_134k6900);
        assertEquals("/dev/ttyHSL1", lf.getPortName());
        // Once the reader is off, cgp_vbus_5v and cgp_switch_vbat stay at "1" because the
        // UhfDriver still counts as their user.
        reader.powerOff();
        assertFalse(reader.isPowered());
        assertEquals("1", pin("cgp_ctrl/cgp_vbus_5v"));
        assertEquals("1", pin("cgp_ctrl/cgp_switch_vbat"));
        lf.start();
        // closeDevice drops the last user, so both shared rails fall to "0".
        lf.closeDevice();
        assertEquals("0", pin("cgp_ctrl/cgp_vbus_5v"));
        assertEquals("0", pin("cgp_ctrl/cgp_switch_vbat"));

        // With the reader off and the UhfDriver closed, idCard no longer reports any conflict.
        assertTrue(idCard.fetchCapabilities().isEmpty());
        idCard.open();
        assertEquals("1", pin("cgp_ctrl/cgp_on"));
        assertEquals(115200, idCard.getPort().getBaudRate());
        idCard.close();
        // Only after both close and closeDevice is cgp_on checked to be back at "0".
        idCard.closeDevice();
        assertEquals("0", pin("cgp_ctrl/cgp_on"));
    }

    @Test
    public void theBuiltInLfSharesTheSecurityUnitsPortAndItsEncryptPin() throws IOException {
        DriverSet.UhfDriver lf = drivers.getUhfDriver();
        lf.getConfig().getModeSelection().setMode(UhfBuildMode.DefaultAsBuildIn);
        // A fresh lookup through the manager reads back the mode just set, so the choice is stored
        // rather than held by this driver object.
        assertEquals(UhfBuildMode.DefaultAsBuildIn,
                manager.getDriverSet().getUhfDriver().getConfig().getModeSelection().getMode());
        assertTrue(lf.fetchCapabilities().isEmpty());
        DriverSet.SamCardDriver securityUnit = drivers.getSamCardDriver();
        // Choosing the built-in mode alone, before any model is set, makes the SamCardDriver and
        // the thermometer driver both report Lf as a conflict.
        assertEquals(Collections.singleton(Capability.Lf), securityUnit.fetchCapabilities());
        assertEquals(Collections.singleton(Capability.Lf), drivers.getThermometerDriver().fetchCapabilities());
        // Setting ModelC raises encrypt_on at once and puts the UhfDriver on /dev/ttyHSL0, the
        // same port the security unit opens below.
        lf.setCapability(UhfModel.ModelC_125k6930);
        assertEquals("1", pin("encrypt_ctrl/encrypt_on"));
        assertEquals("/dev/ttyHSL0", lf.getPortName());
        lf.start();
        lf.closeDevice();
        assertEquals("0", pin("encrypt_ctrl/encrypt_on"));

        assertTrue(securityUnit.fetchCapabilities().isEmpty());
        securityUnit.open();
        assertEquals("1", pin("encrypt_ctrl/encrypt_on"));
        assertEquals("/dev/ttyHSL0", securityUnit.getPort().getPath());
        securityUnit.close();
        securityUnit.closeDevice();
        assertEquals("0", pin("encrypt_ctrl/encrypt_on"));
    }

    @Test
    public void theBarcodeScannersModelDecidesItsSpeed() throws IOException {
        DeviceDriver barcode = manager.getDriver();
        // Resets the persisted model first, because the default model gives 9600 and the chosen
        // one gives 115200.
        barcode.getConfig().getCapabilitySelection().reset();
        assertEquals(9600, barcode.getId());
        barcode.getConfig().getCapabilitySelection().setCapability(ScannerModel.HoneywellN3680);
        // A new lookup returns the chosen model, so the choice outlives this driver object.
        assertEquals(ScannerModel.HoneywellN3680, manager.getDriver().getConfig().getCapabilitySelection().getCapability());
        assertEquals(115200, barcode.getId());
        assertEquals("/dev/ttyHSL3", barcode.getPath());

        assertTrue(barcode.fetchCapabilities().isEmpty());
        assertTrue(barcode.isEnabled());
        barcode.init();
        assertEquals("1", pin("uartscanner_ctrl/uartscanner_on"));
        // reset drives the trigger pin to "0" and start drives it to "1".
        barcode.reset();
        assertEquals("0", pin("uartscanner_ctrl/uartscanner_trig"));
        barcode.start();
        assertEquals("1", pin("uartscanner_ctrl/uartscanner_trig"));
        barcode.release();
        // Only after release and then stop is the scanner disabled and its power pin back at "0".
        barcode.stop();
        assertFalse(barcode.isEnabled());
        assertEquals("0", pin("uartscanner_ctrl/uartscanner_on"));
    }
}
