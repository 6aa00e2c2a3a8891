/*
 * Checks SLR1200 on the terminal labelled ST-T013: powering on sets the 3.3 V enable pin and gives
 * the serial port path; a second power-on throws; and power-on fails while another driver that
 * uses the same port holds it.
 */
package com.ralvivan.iot.customapi.slr1200;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;

import com.ralvivan.iot.support.control.ProductManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The SLR1200 UHF module on the S917V12, inside the device environment (stubs/terminal-env).
 */
@RunWith(RobolectricTestRunner.class)
public class SLR1200Test {

    @Before
    public void detectTheS917V12() {
        SystemProperties.set("pt.label", "ST-T013");
    }

    private static String pin(String node) throws IOException {
        // Read without trimming, so the file must contain exactly "1" or "0".
        return new String(Files.readAllBytes(new File("/sys/class/senter_gpio/" + node + "/value").toPath()));
    }

    @Test
    public void powersTheModuleOnAndOffAndGivesItsPort() throws IOException {
        SLR1200 reader = SLR1200.getInstance();

        assertTrue(reader.powerOn());
        assertTrue(reader.isPowered());
        assertEquals("1", pin("senter_gpio_3p3_en"));
        assertEquals("/dev/ttyHS3", reader.serialportPath());
        // Power-on while already powered throws IllegalStateException instead of returning false.
        assertThrows(IllegalStateException.class, reader::powerOn);

        reader.powerOff();
        assertFalse(reader.isPowered());
        assertEquals("0", pin("senter_gpio_3p3_en"));
    }

    @Test
    public void powerOnFailsWhileAPeripheralOnTheSamePortIsClaimed() {
        ProductManager.DriverSet.SerialDriver farIr = ProductManager.getInstance().getDriverSet().getConfig();
        // Fetching capabilities claims the shared port, and the test requires an empty result;
        // SLR1200 then cannot power on.
        assertTrue(farIr.fetchCapabilities().isEmpty());
        try {
            assertFalse(SLR1200.getInstance().powerOn());
            assertFalse(SLR1200.getInstance().isPowered());
        } finally {
            // Releases the port even if an assertion fails.
            farIr.closeDevice();
        }
    }
}
