/*
 * Drives UsbControl's static calls against the switch nodes at the 3-002d path and reads the files
 * back. enableOtgHost selects channel 3 in manual host mode. restoreAutoMode always puts mode back
 * to "0" and leaves the channel at 3, but it clears host only while vbus_en reads "0". The DC-DC
 * test switches dcdc_en and reads it back through isDcdcOn.
 */
package com.ralvivan.iot.support.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The USB switch of the S917V9 boards (78b7000.i2c, 3-002d) in the device environment: OTG host
 * mode and back to automatic mode, and the DC-DC rail. The stand-in's vbus_en is one file for all
 * channels: "1" there stands for another channel's VBUS being on.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbControlTest {
    private static final String USB = "/sys/devices/platform/soc/78b7000.i2c/i2c-3/3-002d/";

    @Before
    public void switchInAutomaticMode() throws IOException {
        for (String node : new String[]{"host", "channel", "mode", "vbus_en", "dcdc_en"})
            write(node, "0");
    }

    /**
     * Writes the value with no newline, matching the exact-string reads in node.
     */
    private static void write(String node, String value) throws IOException {
        Files.write(Paths.get(USB + node), value.getBytes());
    }

    private static String node(String name) throws IOException {
        return new String(Files.readAllBytes(Paths.get(USB + name)));
    }

    @Test
    public void otgHostModeIsLeftForDeviceModeUnlessAnotherChannelHasVbusOn() throws IOException {
        UsbControl.enableOtgHost();
        assertEquals("3", node("channel"));
        assertEquals("1", node("mode"));
        assertEquals("1", node("host"));
        UsbControl.restoreAutoMode();
        assertEquals("3", node("channel"));
        assertEquals("0", node("mode"));
        assertEquals("0", node("host"));

        UsbControl.enableOtgHost();
        // With vbus_en at "1", restoreAutoMode still returns mode to "0" but keeps host at "1".
        write("vbus_en", "1");
        UsbControl.restoreAutoMode();
        assertEquals("1", node("host"));
        assertEquals("3", node("channel"));
        assertEquals("0", node("mode"));
        // Reset so that nothing after this test sees VBUS on.
        write("vbus_en", "0");
    }

    @Test
    public void theDcdcRailIsSwitchedAndReadBack() throws IOException {
        UsbControl.enableDcdc();
        assertEquals("1", node("dcdc_en"));
        assertTrue(UsbControl.isDcdcOn());
        UsbControl.disableDcdc();
        assertFalse(UsbControl.isDcdcOn());
    }
}
