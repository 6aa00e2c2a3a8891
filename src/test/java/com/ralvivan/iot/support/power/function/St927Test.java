/*
 * Checks that the ST927's drivers switch the power rails under PIN and the USB switch's node files
 * under USB as each peripheral is claimed, opened and closed. Setup writes "0" to every switch
 * node and sets pt.label before ProductManager.getInstance is called, so the manager resolves the
 * ST927 and each test starts in automatic mode with VBUS and DC-DC off. Every assertion reads a
 * node file straight back after a driver call, so it sees exactly what the driver wrote. Teardown
 * clears the static choice lists in FunctionModels, because a build mode or model chosen in one
 * test would otherwise still be set in the next.
 */
package com.ralvivan.iot.support.power.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
import com.ralvivan.iot.support.control.ProductManager.DriverSet.UhfDriver.UhfBuildMode;
import com.ralvivan.iot.support.control.ProductManager.DriverSet.UhfDriver.UhfModel;
import com.ralvivan.iot.support.radio.usb.UsbChannelOwner;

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
 * The ST927's peripherals through ProductManager, inside the device environment: claims, counted
 * rails, the USB switch channels its modules are powered through, ports and build choices.
 */
@RunWith(RobolectricTestRunner.class)
public class St927Test {
    /**
     * Directory of the per-function enable nodes; each file holds "1" or "0" as the tests read it.
     */
    private static final String PIN = "/sys/devices/soc/soc:xt_dev/";
    /**
     * Node directory of the I2C USB switch; UsbChannelOwnerTest uses the same path, so the channel
     * claims seen there and here act on the same files.
     */
    private static final String USB = "/sys/bus/i2c/devices/5-002d/";

    private ProductManager manager;
    private DriverSet drivers;

    @Before
    public void detectTheSt927() throws IOException {
        // The tests compare exact strings, so a "1" left by an earlier test would break reads such
        // as mode after powerOff.
        for (String node : new String[]{"host", "channel", "mode", "vbus_en", "dcdc_en"})
            Files.write(Paths.get(USB + node), "0".getBytes());
        // This must come before getInstance and getDriverSet so that detection picks the ST927;
        // the first test confirms this through getProduct.
        SystemProperties.set("pt.label", "ST-T005");
        manager = ProductManager.getInstance();
        drivers = manager.getDriverSet();
    }

    @After
    public void forgetTheChoices() {
        // These lists are static, so they outlive one test; clearing them after each test keeps
        // choices such as DefaultAsBuildOut or ModelC_FBI from leaking into the next test.
        FunctionModels.uhfBuildModes.clear();
        FunctionModels.rfidBuildModes.clear();
        FunctionModels.rfidModels.clear();
        FunctionModels.fingerPrintModels.clear();
    }

    private static String read(String path) throws IOException {
        // The text is not trimmed, so "1" matches only when the driver wrote the digit with no
        // trailing newline.
        return new String(Files.readAllBytes(Paths.get(path)));
    }

    @Test
    public void theSlr1200PowersTheJacketUhfThroughUsbChannel3AndKeepsTheIdCardOut() throws IOException {
        assertEquals(ProductManager.ProductModel.ST927, manager.getProduct());
        // The RFID build choice is set and read back first, so the SLR1200 power-on below runs
        // with that choice in place.
        drivers.getRfidDriver().getConfig().getModeSelection().setMode(RfidBuildMode.DefaultAsBuildOut);
        assertEquals(RfidBuildMode.DefaultAsBuildOut,
                drivers.getRfidDriver().getConfig().getModeSelection().getMode());
        SLR1200 reader = SLR1200.getInstance();

        // powerOn raises ldo_bb_en, selects channel 3 in manual mode ("mode" 1) and turns VBUS on;
        // the reader's line is /dev/ttyHSL0.
        assertTrue(reader.powerOn());
        assertEquals("1", read(PIN + "ldo_bb_en"));
        assertEquals("3", read(USB + "channel"));
        assertEquals("1", read(USB + "mode"));
        assertEquals("1", read(USB + "vbus_en"));
        assertEquals("/dev/ttyHSL0", reader.serialportPath());
        DriverSet.LaserMeterDriver idCard = drivers.getLaserMeterDriver();
        // While the reader holds power, the ID card function (from getLaserMeterDriver) reports
        // Uhf as what blocks it, both through the manager's query for Capability.Idcard and
        // through its own fetchCapabilities.
        assertEquals(Collections.singleton(Capability.Uhf), manager.getCapabilities(Capability.Idcard));
        assertEquals(Collections.singleton(Capability.Uhf), idCard.fetchCapabilities());

        // powerOff drops the rail and returns the switch to automatic mode; vbus_en is not checked
        // here.
        reader.powerOff();
        assertEquals("0", read(PIN + "ldo_bb_en"));
        assertEquals("0", read(USB + "mode"));
        // An empty set means nothing blocks the ID card any more, and it is what each open in this
        // class follows.
        assertTrue(idCard.fetchCapabilities().isEmpty());
        // The ID card uses the same ldo_bb_en rail and USB channel 3 as the reader, which is why
        // the two exclude each other; its port runs at 115200 baud.
        idCard.open();
        assertEquals("1", read(PIN + "ldo_bb_en"));
        assertEquals("3", read(USB + "channel"));
        assertEquals(115200, idCard.getPort().getBaudRate());
        // The rail reads "0" only after closeDevice, and every driver here is shut with close
        // followed by closeDevice.
        idCard.close();
        idCard.closeDevice();
        assertEquals("0", read(PIN + "ldo_bb_en"));
    }

    @Test
    public void fingerprintAndThermometerEachOwnTheirUsbChannel() throws IOException {
        // The expander driver is the fingerprint module, and its chosen model decides the power
        // path: ModelC_FBI uses ldo_fb_en and host mode on channel 2, while
        // ModelB_Zhiang_USB_LD8800M leaves ldo_fb_en at "0" and is powered through vbus_en.
        DriverSet.ExpanderDriver fingerprint = drivers.getExpanderDriver();
        fingerprint.getConfig().getSelection().setModel(ExpanderModel.ModelC_FBI);
        assertTrue(fingerprint.fetchCapabilities().isEmpty());
        fingerprint.open();
        assertEquals("1", read(PIN + "ldo_fb_en"));
        assertEquals("2", read(USB + "channel"));
        assertEquals("1", read(USB + "host"));
        // While the fingerprint holds channel 2, a direct UsbChannelOwner.open of that channel
        // returns null, so the driver holds it through the same claim.
        assertNull(UsbChannelOwner.open(UsbChannelOwner.ChannelId.channel2));
        fingerprint.close();
        fingerprint.closeDevice();
        assertEquals("0", read(PIN + "ldo_fb_en"));
        // closeDevice clears host and mode, which gives the switch back to automatic mode.
        assertEquals("0", read(USB + "host"));
        assertEquals("0", read(USB + "mode"));
        fingerprint.getConfig().getSelection().setModel(ExpanderModel.ModelB_Zhiang_USB_LD8800M);
        assertTrue(fingerprint.fetchCapabilities().isEmpty());
        fingerprint.open();
        assertEquals("0", read(PIN + "ldo_fb_en"));
        assertEquals("1", read(USB + "vbus_en"));
        fingerprint.close();
        fingerprint.closeDevice();
        assertEquals("0", read(USB + "vbus_en"));

        DriverSet.ThermometerDriver thermometer = drivers.getThermometerDriver();
        assertTrue(thermometer.fetchCapabilities().isEmpty());
        // Channel 1 is already refused after fetchCapabilities and before open, so the
        // thermometer's claim covers its USB channel from the start.
        assertNull(UsbChannelOwner.open(UsbChannelOwner.ChannelId.channel1));
        thermometer.open();
        assertEquals("1", read(PIN + "ldo_uart_en"));
        assertEquals("1", read(USB + "channel"));
        assertEquals("1", read(USB + "vbus_en"));
        assertEquals("/dev/ttyXRM1", thermometer.getPortName());
        thermometer.close();
        thermometer.closeDevice();
        assertEquals("0", read(PIN + "ldo_uart_en"));
        // After closeDevice the channel is free again; if open returned null here, release would
        // throw, so this line also checks that the channel was handed back. Releasing it leaves
        // channel 1 free for later tests.
        UsbChannelOwner.open(UsbChannelOwner.ChannelId.channel1).release();
    }

    @Test
    public void theLfModelChosenDecidesItsRailsAndFarIrWaitsForTheSharedPort() throws IOException {
        // The UHF driver serves the LF function here. setCapability refuses a model other than the
        // configured ModelA_134k6900 with IllegalArgumentException, and for the configured one it
        // raises pwen_6900, uart_sel_en and the switch's DC-DC rail.
        DriverSet.UhfDriver lf = drivers.getUhfDriver();
        lf.getConfig().getModeSelection().setMode(UhfBuildMode.DefaultAsBuildIn);
        lf.getConfig().getCapabilitySelection().setCapability(UhfModel.ModelA_134k6900);
        assertTrue(lf.fetchCapabilities().isEmpty());
        assertThrows(IllegalArgumentException.class, () -> lf.setCapability(UhfModel.ModelC_125k6930));
        lf.setCapability(UhfModel.ModelA_134k6900);
        assertEquals("1", read(PIN + "pwen_6900"));
        assertEquals("1", read(PIN + "uart_sel_en"));
        assertTrue(UsbChannelOwner.isDcdcEnabled());
        assertEquals("/dev/ttyXRM0", lf.getPortName());
        // The far-IR driver comes from getConfig and uses the same /dev/ttyXRM0 as LF, so while LF
        // holds it, far IR reports Lf as what blocks it.
        DriverSet.SerialDriver farIr = drivers.getConfig();
        assertEquals(Collections.singleton(Capability.Lf), farIr.fetchCapabilities());
        lf.start();
        // closeDevice is what drops pwen_6900 and the DC-DC rail; start does not keep them up.
        lf.closeDevice();
        assertEquals("0", read(PIN + "pwen_6900"));
        assertFalse(UsbChannelOwner.isDcdcEnabled());

        // Once LF has let go, far IR finds nothing in its way and opens the same ttyXRM0 under its
        // own rail, ldo_ir_enable.
        assertTrue(farIr.fetchCapabilities().isEmpty());
        farIr.open();
        assertEquals("1", read(PIN + "ldo_ir_enable"));
        assertEquals("/dev/ttyXRM0", farIr.getPort().getPath());
        farIr.close();
        farIr.closeDevice();
        assertEquals("0", read(PIN + "ldo_ir_enable"));
    }

    @Test
    public void theBarcodeScannerIsPoweredAndTriggeredWhileClaimed() throws IOException {
        // getDriver returns the barcode scanner. start throws IllegalStateException until the
        // scanner is claimed by fetchCapabilities, so the order is claim, init (scan_in_en), reset
        // (scan_trig "0") and then start (scan_trig "1").
        DeviceDriver barcode = manager.getDriver();
        assertThrows(IllegalStateException.class, barcode::start);
        assertTrue(barcode.fetchCapabilities().isEmpty());
        barcode.init();
        assertEquals("1", read(PIN + "scan_in_en"));
        barcode.reset();
        assertEquals("0", read(PIN + "scan_trig"));
        barcode.start();
        assertEquals("1", read(PIN + "scan_trig"));
        // release and stop drop scan_in_en; the path and getId (9600) can still be read
        // afterwards.
        barcode.release();
        barcode.stop();
        assertEquals("0", read(PIN + "scan_in_en"));
        assertEquals("/dev/ttyHSL2", barcode.getPath());
        assertEquals(9600, barcode.getId());
    }
}
