/*
 * Drives the ST907V60 (label ST-T006) peripherals through ProductManager and checks their effect
 * on the bb_ctrl, debug_control and rfid_ctrl files. The SAM-card and ID-card slots and the
 * barcode scanner share /dev/ttyMSM2 and are powered through the jacket pins, while the HF reader
 * claims /dev/ttyXRM0 independently. Module choices are stored in the static selections of
 * ModuleOptions, so the test that changes them resets both in finally.
 */
package com.ralvivan.iot.support.device.peripheral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;

import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.iot.support.control.ProductManager.Capability;
import com.ralvivan.iot.support.control.ProductManager.DeviceDriver;
import com.ralvivan.iot.support.control.ProductManager.DeviceDriver.ScannerModel;
import com.ralvivan.iot.support.control.ProductManager.DriverSet;
import com.ralvivan.iot.support.control.ProductManager.DriverSet.RfidDriver.RfidBuildMode;
import com.ralvivan.iot.support.control.ProductManager.DriverSet.RfidDriver.RfidModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;

/**
 * The ST907V60 (ST-T006) through ProductManager, inside the device environment: the jacket
 * modules share ttyMSM2, selected by gpio_bb2/gpio_bb3; the HF reader has its own ttyXRM0.
 */
@RunWith(RobolectricTestRunner.class)
public class PowerPinModuleTest {

    private ProductManager manager;
    private DriverSet drivers;

    @Before
    public void detectTheSt907V60() {
        SystemProperties.set("pt.label", "ST-T006");
        manager = ProductManager.getInstance();
        drivers = manager.getDriverSet();
    }

    /**
     * Takes a full path, because the pins here sit under several directories.
     */
    private static String pin(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()));
    }

    /**
     * Joins four pins in a fixed order (gpio_bb2, gpio_bb3, bb_ctrl_on, switch_vbat), so "0111"
     * means only gpio_bb2 is at 0.
     */
    private static String jacket() throws IOException {
        return pin("/sys/bb_ctrl/gpio_bb2") + pin("/sys/bb_ctrl/gpio_bb3") + pin("/sys/bb_ctrl/bb_ctrl_on")
                + pin("/sys/bb_ctrl/switch_vbat");
    }

    @Test
    public void theHfSamCardAndIdCardSlotsAreClaimedPoweredAndReleased() throws IOException {
        assertEquals(ProductManager.ProductModel.ST907V60, manager.getProduct());
        DriverSet.HfBDriver sam = drivers.getHfBDriver();
        DriverSet.LaserMeterDriver idcard = drivers.getLaserMeterDriver();
        DriverSet.LaserRangingDriver hf = drivers.getLaserRangingDriver();

        // The SAM claim succeeds, and the ID-card slot, which uses the same port, then reports
        // SamCard as its blocker, both from the driver and from the manager.
        assertTrue(sam.fetchCapabilities().isEmpty());
        assertEquals(Collections.singleton(Capability.SamCard), idcard.fetchCapabilities());
        assertEquals(Collections.singleton(Capability.SamCard), manager.getCapabilities(Capability.Idcard));
        sam.open();
        // Opening the SAM slot sets all four jacket pins and the 5 V debug pin. Its port is
        // /dev/ttyMSM2 at 19200 baud.
        assertEquals("1111", jacket());
        assertEquals("1", pin("/d/debug_control/bb_5v_on"));
        assertEquals("/dev/ttyMSM2", sam.getPort().getPath());
        assertEquals(19200, sam.getPort().getBaudRate());

        // HfB is not blocked by the SAM claim, because the HF reader has its own port. Its rfid_on
        // pin follows open and close.
        assertTrue(manager.getCapabilities(Capability.HfB).isEmpty());
        assertTrue(hf.fetchCapabilities().isEmpty());
        hf.open();
        assertEquals("1", pin("/sys/rfid_ctrl/rfid_on"));
        assertEquals("/dev/ttyXRM0", hf.getPort().getPath());
        hf.close();
        assertEquals("0", pin("/sys/rfid_ctrl/rfid_on"));
        hf.closeDevice();

        sam.close();
        // Closing the SAM slot clears all four jacket pins and the 5 V pin, and closeDevice then
        // ends the claim and the power.
        assertEquals("0000", jacket());
        assertEquals("0", pin("/d/debug_control/bb_5v_on"));
        sam.closeDevice();
        assertFalse(sam.isPowered());

        // With SAM released, the ID-card claim succeeds on the same port at 115200 baud, and its
        // close clears bb_ctrl_on.
        assertTrue(idcard.fetchCapabilities().isEmpty());
        idcard.open();
        assertEquals("1", pin("/sys/bb_ctrl/bb_ctrl_on"));
        assertEquals("1", pin("/d/debug_control/bb_5v_on"));
        assertEquals(115200, idcard.getPort().getBaudRate());
        idcard.close();
        assertEquals("0", pin("/sys/bb_ctrl/bb_ctrl_on"));
        idcard.closeDevice();
        assertFalse(idcard.isPowered());
    }

    @Test
    public void theBarcodeScannerIsPoweredAndTriggeredOnlyWhileClaimed() throws IOException {
        DeviceDriver barcode = manager.getDriver();
        // The default scanner choice is St908NoSelected.
        assertEquals(ScannerModel.St908NoSelected, barcode.getConfig().getCapabilitySelection().getCapability());
        assertTrue(barcode.fetchCapabilities().isEmpty());
        barcode.init();
        // init powers the scanner with gpio_bb2 at 0 and the other three jacket pins at 1, on
        // /dev/ttyMSM2.
        assertEquals("0111", jacket());
        assertEquals("/dev/ttyMSM2", barcode.getPath());
        barcode.start();
        barcode.reset();
        barcode.release();
        assertEquals("0000", jacket());
        barcode.stop();
        assertFalse(barcode.isEnabled());
        // After stop the claim is gone, isEnabled is false and start throws IllegalStateException.
        assertThrows(IllegalStateException.class, barcode::start);

        // ZebraSE2100 gives the same jacket pattern. The reset in finally restores the default
        // choice for other tests.
        barcode.getConfig().getCapabilitySelection().setCapability(ScannerModel.ZebraSE2100);
        try {
            assertTrue(barcode.fetchCapabilities().isEmpty());
            barcode.init();
            assertEquals("0111", jacket());
            barcode.release();
            assertEquals("0000", jacket());
            barcode.stop();
        } finally {
            barcode.getConfig().getCapabilitySelection().reset();
        }
    }

    @Test
    public void theUhfBuildModeAndModuleModelAreReadBack() throws IOException {
        DriverSet.RfidDriver.RfidConfig config = drivers.getRfidDriver().getConfig();
        config.getModeSelection().setMode(RfidBuildMode.BuildIn);
        config.getCapabilitySelection().setCapability(RfidModel.M500);
        try {
            DriverSet.RfidDriver.RfidConfig again = ProductManager.getInstance().getDriverSet().getRfidDriver().getConfig();
            assertEquals(RfidBuildMode.BuildIn, again.getModeSelection().getMode());
            assertEquals(RfidModel.M500, again.getCapabilitySelection().getCapability());
            // BuildIn and M500 read back through a fresh chain, but St001 is rejected on this
            // terminal.
            assertThrows(IllegalArgumentException.class,
                    () -> config.getCapabilitySelection().setCapability(RfidModel.St001));
        } finally {
            ModuleOptions.inputModes.reset();
            ModuleOptions.moduleModels.reset();
        }
    }
}
