/*
 * Checks how ProductManager drives the S917V9 GMS's fingerprint power, reader and barcode scanner,
 * by reading back the sysfs nodes each call should leave. Setup sets two system properties so that
 * detection reports this product, then takes the manager and its driver set. Each test calls a
 * driver and reads the senter_ctrl pin or USB switch node it expects, through read() and pin().
 */
package com.ralvivan.iot.support.f.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;

import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.iot.support.control.ProductManager.Capability;
import com.ralvivan.iot.support.control.ProductManager.DeviceDriver;
import com.ralvivan.iot.support.control.ProductManager.DriverSet;
import com.ralvivan.iot.support.control.ProductManager.DriverSet.UhfDriver.UhfModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The S917V9 GMS's peripherals through ProductManager, inside the device environment: its
 * fingerprint power (LDO rail and USB host mode), its reader's rails and port, its barcode scanner.
 * It keeps no claims: nothing conflicts.
 */
@RunWith(RobolectricTestRunner.class)
public class S917V9GmsTest {
    /**
     * Directory of the USB switch that the fingerprint power sets; each assertion appends the
     * channel, host or mode node name.
     */
    private static final String USB = "/sys/devices/platform/soc/78b7000.i2c/i2c-3/3-002d/";

    private ProductManager manager;
    private DriverSet drivers;

    @Before
    public void detectTheS917V9Gms() {
        // S917V9Test uses the same label, so the software version is what the first test relies on
        // to get S917V9_GMS rather than S917V9.
        SystemProperties.set("pt.label", "ST-T012");
        SystemProperties.set("ro.software.version", "S917V9_20231101OG");
        // The properties are set before this call so that detection can see them.
        manager = ProductManager.getInstance();
        drivers = manager.getDriverSet();
    }

    /**
     * Reads a whole node as text in the platform charset with no trimming, so expected values must
     * match the file exactly, with no trailing newline.
     */
    private static String read(String path) throws IOException {
        return new String(Files.readAllBytes(Paths.get(path)));
    }

    /**
     * Value file of a named pin, e.g. pin("LDO_FB_EN") reads
     * /sys/class/senter_ctrl/LDO_FB_EN/value.
     */
    private static String pin(String node) throws IOException {
        return read("/sys/class/senter_ctrl/" + node + "/value");
    }

    @Test
    public void theFingerprintPowerAndTheReaderShareTheLdoRail() throws IOException {
        assertEquals(ProductManager.ProductModel.S917V9_GMS, manager.getProduct());
        // Asking for fingerprint conflicts returns an empty set on this board.
        assertTrue(manager.getCapabilities(Capability.FingerPrint).isEmpty());
        DriverSet.ExpanderDriver fingerprintPower = drivers.getExpanderDriver();
        DriverSet.UhfDriver reader = drivers.getUhfDriver();
        // Opening raises the LDO rail and puts the USB switch in host mode on channel "3".
        fingerprintPower.open();
        assertEquals("1", pin("LDO_FB_EN"));
        assertEquals("3", read(USB + "channel"));
        assertEquals("1", read(USB + "host"));
        // Choosing the reader model powers USB_DCDC_1.5A_EN and fixes the reader's port at
        // ttyHSL0.
        reader.setCapability(UhfModel.ModelA_134k6900);
        assertEquals("1", pin("USB_DCDC_1.5A_EN"));
        assertEquals("/dev/ttyHSL0", reader.getPortName());
        // Closing the fingerprint power clears the switch's mode node, but LDO_FB_EN stays at 1
        // while the reader is still set up.
        fingerprintPower.close();
        assertEquals("0", read(USB + "mode"));
        assertEquals("1", pin("LDO_FB_EN"));
        // start() is what takes the reader down here: both the LDO and SWITCH_0.5A_EN3 read 0
        // afterwards.
        reader.start();
        assertEquals("0", pin("LDO_FB_EN"));
        assertEquals("0", pin("SWITCH_0.5A_EN3"));
    }

    @Test
    public void theBarcodeScannerIsPoweredAndTriggered() throws IOException {
        // The scanner comes from getDriver() on the manager, not from the driver set.
        DeviceDriver barcode = manager.getDriver();
        barcode.init();
        assertEquals("1", pin("SCAN_IN_EN"));
        // reset() leaves the trigger pin at 0 and start() sets it to 1.
        barcode.reset();
        assertEquals("0", pin("SCAN_TRIG"));
        barcode.start();
        assertEquals("1", pin("SCAN_TRIG"));
        barcode.release();
        assertEquals("0", pin("SCAN_IN_EN"));
        // Port and speed are read after release(), so the test expects both to remain available
        // once power is off.
        assertEquals("/dev/ttyHSL3", barcode.getPath());
        assertEquals(9600, barcode.getId());
    }
}
