/*
 * Drives ProductManager under Robolectric with SDK_INT forced to 22 and the "pt.label" property
 * set, then checks each driver's claim, power, port and release. It checks power through the text
 * of sysfs nodes under /sys/devices/soc.0/xt_dev.68 and ports through the paths the drivers
 * report. Setup takes the manager from getInstance and its DriverSet, and teardown puts SDK_INT
 * back. Two pieces of static state cross tests: BuildModes.uhfBuildMode must be reset, and
 * FunctionPowerStatement.lock decides whether a claim on another thread waits.
 */
package com.ralvivan.iot.support.device.st917;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.os.SystemProperties;

import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.iot.support.control.ProductManager.Capability;
import com.ralvivan.iot.support.control.ProductManager.DeviceDriver;
import com.ralvivan.iot.support.control.ProductManager.DriverSet;
import com.ralvivan.iot.support.control.ProductManager.DriverSet.RfidDriver.RfidBuildMode;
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
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * The ST917 with the serial expander (ST-T002 on Android 5.1, SDK 22) through ProductManager,
 * inside the device environment: a port per function (ttysWK0..3), some functions in parallel.
 */
@RunWith(RobolectricTestRunner.class)
public class St917SystemControlTest {

    /**
     * Read at construction, before setup overwrites SDK_INT, so teardown can restore the host's
     * real value.
     */
    private final int hostSdk = Build.VERSION.SDK_INT;
    private ProductManager manager;
    private DriverSet drivers;

    @Before
    public void detectTheSt917WithExpander() {
        // SDK level and label are set before getInstance so the manager sees them when it picks
        // the product.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        SystemProperties.set("pt.label", "ST-T002");
        manager = ProductManager.getInstance();
        drivers = manager.getDriverSet();
    }

    @After
    public void restoreTheSdkLevel() {
        // Without this, 22, or 19 from the KitKat test, would stay in the static field for later
        // tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", hostSdk);
    }

    /**
     * The whole node is read as a string, so the exact "1"/"0" comparisons fail if the node holds
     * anything else, such as a trailing newline.
     */
    private static String pin(String node) throws IOException {
        return new String(Files.readAllBytes(new File("/sys/devices/soc.0/xt_dev.68/" + node).toPath()));
    }

    @Test
    public void eachPeripheralIsClaimedPoweredGivenItsPortAndReleased() throws IOException {
        assertEquals(ProductManager.ProductModel.ST917Os51WithSeiralportExpander, manager.getProduct());
        DriverSet.RfidDriver uhf = drivers.getRfidDriver();
        DriverSet.UhfDriver lf = drivers.getUhfDriver();

        // The tests read an empty set as a claim that went through; the config driver's claim
        // right after gets back {Uhf}.
        assertTrue(uhf.fetchCapabilities().isEmpty());
        assertEquals(Collections.singleton(Capability.Uhf), drivers.getConfig().fetchCapabilities());
        assertEquals(Collections.singleton(Capability.Uhf), manager.getCapabilities(Capability.Idcard));
        assertTrue(lf.fetchCapabilities().isEmpty());
        uhf.open();
        assertEquals("1", pin("xt_dc_in_en"));
        assertEquals("1", pin("xt_vbat_out_en"));
        assertEquals("0", pin("xt_gpio_112"));
        // ttysWK2 is the port in the default build mode; the BuildIn test expects ttysWK1.
        assertEquals("/dev/ttysWK2", uhf.getPortName());
        uhf.close();
        assertEquals("0", pin("xt_dc_in_en"));
        assertEquals("0", pin("xt_vbat_out_en"));
        // Setting the model alone raises xt_lf_en, and start lowers it again.
        lf.setCapability(UhfModel.ModelC_125k6930);
        assertEquals("1", pin("xt_lf_en"));
        lf.start();
        assertEquals("0", pin("xt_lf_en"));
        uhf.closeDevice();
        lf.closeDevice();
        // Releasing both claims clears power and empties the Idcard query that reported {Uhf}
        // before.
        assertFalse(uhf.isPowered());
        assertTrue(manager.getCapabilities(Capability.Idcard).isEmpty());

        DriverSet.LaserRangingDriver hf = drivers.getLaserRangingDriver();
        assertTrue(hf.fetchCapabilities().isEmpty());
        hf.open();
        // The laser ranging driver switches the same xt_lf_en node, but on port ttysWK3.
        assertEquals("1", pin("xt_lf_en"));
        assertEquals("/dev/ttysWK3", hf.getPort().getPath());
        hf.close();
        assertEquals("0", pin("xt_lf_en"));
        hf.closeDevice();
    }

    @Test
    public void theBarcodeScannerIsPoweredAndTriggered() throws IOException {
        DeviceDriver barcode = manager.getDriver();
        assertTrue(barcode.fetchCapabilities().isEmpty());
        barcode.init();
        assertEquals("1", pin("xt_scan_en"));
        assertEquals("/dev/ttysWK0", barcode.getPath());
        barcode.start();
        // start drops xt_uart1_start to 0 and reset raises it back to 1.
        assertEquals("0", pin("xt_uart1_start"));
        barcode.reset();
        assertEquals("1", pin("xt_uart1_start"));
        barcode.release();
        assertEquals("0", pin("xt_scan_en"));
        barcode.stop();
        assertFalse(barcode.isEnabled());
    }

    @Test
    public void theUhfBuildModeIsReadBackAndDecidesRailAndPort() throws IOException {
        DriverSet.RfidDriver uhf = drivers.getRfidDriver();
        uhf.getConfig().getModeSelection().setMode(RfidBuildMode.BuildIn);
        try {
            assertEquals(RfidBuildMode.BuildIn,
                    ProductManager.getInstance().getDriverSet().getRfidDriver().getConfig().getModeSelection().getMode());
            assertEquals("/dev/ttysWK1", uhf.getPortName());
            uhf.open();
            // In BuildIn the open switches xt_vcc_3v3_en, not the dc-in and battery rails.
            assertEquals("1", pin("xt_vcc_3v3_en"));
            uhf.close();
            assertEquals("0", pin("xt_vcc_3v3_en"));
        } finally {
            // In finally so BuildIn does not leak into other tests even when an assertion fails.
            BuildModes.uhfBuildMode.reset();
        }
    }

    @Test
    public void onKitKatTheBatteryOutputStaysOnAndTheIdCardRefusesASecondClaim() throws IOException {
        DriverSet.LaserMeterDriver idcard = drivers.getLaserMeterDriver();
        assertTrue(idcard.fetchCapabilities().isEmpty());
        // A second claim on a driver already claimed throws instead of returning a set.
        assertThrows(IllegalStateException.class, idcard::fetchCapabilities);
        // Lowered after the claim but before open; closing then drops xt_dc_in_en and leaves
        // xt_vbat_out_en at 1.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
        idcard.open();
        idcard.close();
        assertEquals("0", pin("xt_dc_in_en"));
        assertEquals("1", pin("xt_vbat_out_en"));
        idcard.closeDevice();
        // Releasing a claim that is already released also throws.
        assertThrows(IllegalStateException.class, idcard::closeDevice);
    }

    @Test
    public void aClaimOnAnotherThreadWaitsWhileTheFunctionLockIsHeld() throws Exception {
        DriverSet.RfidDriver uhf = drivers.getRfidDriver();
        DriverSet.SerialDriver farIr = drivers.getConfig();
        FutureTask<Set<Capability>> uhfClaim = new FutureTask<>(uhf::fetchCapabilities);
        FunctionPowerStatement.lock.acquire();
        try {
            new Thread(uhfClaim).start();
            // Gives the background claim time to reach the held lock; the claim on this thread
            // still returns empty meanwhile.
            Thread.sleep(300);
            assertTrue(farIr.fetchCapabilities().isEmpty());
        } finally {
            FunctionPowerStatement.lock.release();
        }
        // The waiting claim finishes only after the release and reports FarIr, so it ran after the
        // farIr claim; get fails if this takes over 5 seconds.
        assertEquals(Collections.singleton(Capability.FarIr), uhfClaim.get(5, TimeUnit.SECONDS));
        farIr.closeDevice();
    }
}
