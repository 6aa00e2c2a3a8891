/*
 * Tests the S917V9, detected from the label plus a V9.1 software version, through ProductManager
 * and the SLR1200 reader API. The tests read back the senter_ctrl pins and USB switch nodes that
 * each call leaves behind. LDO_FB_EN is a counted rail shared by the reader, the LF and the
 * fingerprint: it stays up until the last user lets go. Claims make the UHF and the LF take
 * ttyHSL0 one at a time.
 */
package com.ralvivan.iot.support.f.pin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;

import com.ralvivan.iot.customapi.slr1200.SLR1200;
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
import java.util.Collections;

/**
 * The S917V9's peripherals through ProductManager, inside the device environment: claims, the
 * counted LDO rail its fingerprint shares with UHF and LF, the fingerprint's USB host mode, ports.
 */
@RunWith(RobolectricTestRunner.class)
public class S917V9Test {
    /**
     * USB switch directory, the same path the S917V9 GMS test reads.
     */
    private static final String USB = "/sys/devices/platform/soc/78b7000.i2c/i2c-3/3-002d/";

    private ProductManager manager;
    private DriverSet drivers;

    @Before
    public void detectTheS917V9() {
        SystemProperties.set("pt.label", "ST-T012");
        // This version value selects S917V9 rather than the GMS variant, which uses the same
        // label.
        SystemProperties.set("ro.software.version", "V9.1");
        manager = ProductManager.getInstance();
        drivers = manager.getDriverSet();
    }

    private static String read(String path) throws IOException {
        return new String(Files.readAllBytes(Paths.get(path)));
    }

    private static String pin(String node) throws IOException {
        // Value file of a senter_ctrl pin, returned untrimmed by read().
        return read("/sys/class/senter_ctrl/" + node + "/value");
    }

    @Test
    public void theUhfAndTheLfShareTheirRailsAndPortOneAtATime() throws IOException {
        assertEquals(ProductManager.ProductModel.S917V9, manager.getProduct());
        // The reader is reached through SLR1200 rather than the driver set; powerOn() raises the
        // LDO, switch and DC-DC pins together.
        SLR1200 reader = SLR1200.getInstance();
        assertTrue(reader.powerOn());
        assertEquals("1", pin("LDO_FB_EN"));
        assertEquals("1", pin("SWITCH_0.5A_EN3"));
        assertEquals("1", pin("USB_DCDC_1.5A_EN"));
        assertEquals("/dev/ttyHSL0", reader.serialportPath());
        DriverSet.UhfDriver lf = drivers.getUhfDriver();
        // While the reader is on, both the manager's query and the LF's own claim name Uhf as the
        // holder of the shared port.
        assertEquals(Collections.singleton(Capability.Uhf), manager.getCapabilities(Capability.Lf));
        assertEquals(Collections.singleton(Capability.Uhf), lf.fetchCapabilities());
        // powerOff() drops the DC-DC pin and frees the claim, so the LF's claim right after
        // succeeds.
        reader.powerOff();
        assertEquals("0", pin("USB_DCDC_1.5A_EN"));

        assertTrue(lf.fetchCapabilities().isEmpty());
        // Setting model A powers the LF's switch pin and gives it the same ttyHSL0 port.
        lf.setCapability(UhfModel.ModelA_134k6900);
        assertEquals("1", pin("SWITCH_0.5A_EN3"));
        assertEquals("/dev/ttyHSL0", lf.getPortName());
        lf.start();
        // start() followed by closeDevice() releases the LF; only then does LDO_FB_EN read 0,
        // since no user is left.
        lf.closeDevice();
        assertEquals("0", pin("LDO_FB_EN"));
    }

    @Test
    public void theFingerprintPutsTheUsbSwitchInHostModeOnTheLdoRailItSharesWithTheLf() throws IOException {
        DriverSet.UhfDriver lf = drivers.getUhfDriver();
        DriverSet.ExpanderDriver fingerprint = drivers.getExpanderDriver();
        assertTrue(lf.fetchCapabilities().isEmpty());
        assertTrue(fingerprint.fetchCapabilities().isEmpty());
        // The LF takes the LDO rail before the fingerprint, so the fingerprint's release must
        // leave the rail up. Both claims succeed together even though the two share the rail.
        lf.setCapability(UhfModel.ModelC_125k6930);
        fingerprint.open();
        assertEquals("3", read(USB + "channel"));
        assertEquals("1", read(USB + "mode"));
        assertEquals("1", read(USB + "host"));
        fingerprint.close();
        fingerprint.closeDevice();
        // The switch's mode returns to "0", while LDO_FB_EN stays at 1 because the LF still counts
        // on it.
        assertEquals("0", read(USB + "mode"));
        assertEquals("1", pin("LDO_FB_EN"));
        lf.start();
        lf.closeDevice();
        // Only the LF's release brings the shared rail to 0.
        assertEquals("0", pin("LDO_FB_EN"));
    }

    @Test
    public void theBarcodeScannerIsPoweredAndTriggeredWhileClaimed() throws IOException {
        DeviceDriver barcode = manager.getDriver();
        assertTrue(barcode.fetchCapabilities().isEmpty());
        // isEnabled() is already true before init(); init() is what powers SCAN_IN_EN.
        assertTrue(barcode.isEnabled());
        barcode.init();
        assertEquals("1", pin("SCAN_IN_EN"));
        barcode.reset();
        assertEquals("0", pin("SCAN_TRIG"));
        barcode.start();
        assertEquals("1", pin("SCAN_TRIG"));
        barcode.release();
        barcode.stop();
        // SCAN_IN_EN is checked only after both release() and stop().
        assertEquals("0", pin("SCAN_IN_EN"));
        // Port and speed are still readable after the scanner is released.
        assertEquals("/dev/ttyHSL3", barcode.getPath());
        assertEquals(9600, barcode.getId());
    }
}
