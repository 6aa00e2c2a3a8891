/*
 * Exercises UsbChannelOwner, which lets one holder at a time own a USB switch channel, across
 * processes, and writes the switch's node files. open returns null while the channel is held. The
 * holder then powers the channel or switches it to OTG and finally releases it in one of three
 * ways, after which it is invalid and any further call throws IllegalStateException. Static calls
 * switch the DC-DC rail and read it back. Setup writes "0" to every node, so each test starts in
 * automatic mode.
 */
package com.ralvivan.iot.support.radio.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ralvivan.iot.support.handle.OtherProcess;
import com.ralvivan.iot.support.radio.usb.UsbChannelOwner.ChannelId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The USB switch's channels, owned one at a time across the terminal's processes, and its DC-DC
 * rail, on the switch's node files in the device environment (5-002d). The stand-in's vbus_en is one
 * file for all channels, so the probe of the other channels' VBUS reads this channel's own.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbChannelOwnerTest {
    private static final String USB = "/sys/bus/i2c/devices/5-002d/";

    @Before
    public void switchInAutomaticMode() throws IOException {
        for (String node : new String[]{"host", "channel", "mode", "vbus_en", "dcdc_en"})
            Files.write(Paths.get(USB + node), "0".getBytes());
    }

    private static String node(String name) throws IOException {
        return new String(Files.readAllBytes(Paths.get(USB + name)));
    }

    @Test
    public void anOwnedChannelIsPoweredInManualModeAndBackInAutomaticModeOnRelease() throws IOException {
        // A second open of the same channel is refused while the first owner is still valid.
        UsbChannelOwner owner = UsbChannelOwner.open(ChannelId.channel3);
        assertNotNull(owner);
        assertNull(UsbChannelOwner.open(ChannelId.channel3));
        owner.powerOn();
        assertEquals("3", node("channel"));
        assertEquals("1", node("mode"));
        assertEquals("1", node("vbus_en"));
        // A plain release puts mode back to "0" but leaves vbus_en at "1", so VBUS outlives the
        // ownership; releaseAndPowerOff below also drops it.
        owner.release();
        assertFalse(owner.isValid());
        assertEquals("0", node("mode"));
        assertEquals("1", node("vbus_en"));

        owner = UsbChannelOwner.open(ChannelId.channel3);
        // enableOtg sets host to "1" on an owned channel; the channel was freed by the release
        // above, so this open succeeds.
        owner.enableOtg();
        assertEquals("1", node("host"));
        owner.releaseAndPowerOff();
        assertEquals("0", node("vbus_en"));
        assertEquals("0", node("mode"));
    }

    @Test
    public void otgWithoutPowerGoesBackToDeviceMode() throws IOException {
        UsbChannelOwner owner = UsbChannelOwner.open(ChannelId.channel0);
        // useOtg selects the channel in manual host mode without VBUS. Channel 0 writes "0", which
        // is also the reset value, so the host and mode reads are what show the switch changed.
        owner.useOtg();
        assertEquals("0", node("channel"));
        assertEquals("1", node("host"));
        assertEquals("1", node("mode"));
        assertEquals("0", node("vbus_en"));
        // releaseToDevice clears host and mode, and the channel can be opened again at once.
        owner.releaseToDevice();
        assertEquals("0", node("host"));
        assertEquals("0", node("mode"));
        assertTrue(UsbChannelOwner.open(ChannelId.channel0).isValid());
    }

    @Test
    public void aChannelHeldByAnotherProcessIsRefusedUntilItLetsGo() throws Exception {
        // OtherProcess holds the claim named "Pin.UsbChannel.2" in a separate process; open is
        // refused while it runs and succeeds after OtherProcess.stop.
        Process other = OtherProcess.start("count", "Pin.UsbChannel.2");
        try {
            assertNull(UsbChannelOwner.open(ChannelId.channel2));
        } finally {
            OtherProcess.stop(other);
        }
        UsbChannelOwner owner = UsbChannelOwner.open(ChannelId.channel2);
        assertTrue(owner.isValid());
        owner.release();
    }

    @Test
    public void vbusNeedsManualModeAReleasedOwnerIsDoneAndUnknownNodeTextIsRefused() throws IOException {
        // Setup left mode at "0", and writeVbusEn throws in automatic mode without touching
        // vbus_en.
        assertThrows(IllegalStateException.class, () -> VbusEnPin.writeVbusEn(VbusEnPin.On));
        assertEquals("0", node("vbus_en"));

        UsbChannelOwner owner = UsbChannelOwner.open(ChannelId.channel1);
        // Once released, an owner refuses both powering on and a second release.
        owner.release();
        assertThrows(IllegalStateException.class, owner::powerOn);
        assertThrows(IllegalStateException.class, owner::release);

        // isDcdcEnabled throws on text it does not know; the file is written back to "0" so later
        // reads start clean.
        Files.write(Paths.get(USB + "dcdc_en"), "x".getBytes());
        assertThrows(IllegalStateException.class, UsbChannelOwner::isDcdcEnabled);
        Files.write(Paths.get(USB + "dcdc_en"), "0".getBytes());
    }

    @Test
    public void theDcdcRailIsSwitchedAndReadBack() throws IOException {
        UsbChannelOwner.enableDcdc();
        assertEquals("1", node("dcdc_en"));
        assertTrue(UsbChannelOwner.isDcdcEnabled());
        UsbChannelOwner.disableDcdc();
        assertFalse(UsbChannelOwner.isDcdcEnabled());
    }
}
