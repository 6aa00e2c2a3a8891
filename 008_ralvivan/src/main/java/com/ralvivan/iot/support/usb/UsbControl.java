/*
 * Public entry point for the USB pins: it switches to OTG host, returns to automatic mode, and
 * sets or reads the dcdc_en pin, all by writing the pin files behind the package's enums.
 */
package com.ralvivan.iot.support.usb;

import java.io.IOException;

public class UsbControl {
    static private final String TAG = "UsbControl";

    /**
     * Public counterpart of the package-private UsbChannel; each id holds its matching channel.
     */
    static public enum ChannelId {
        channel0(UsbChannel.channel0),
        channel1(UsbChannel.channel1),
        channel2(UsbChannel.channel2),
        channel3(UsbChannel.channel3),
        ;
        private final UsbChannel channel;

        private ChannelId(UsbChannel channel) {
            this.channel = channel;
        }
    }

    /**
     * enable otg mode.
     */
    static public void enableOtgHost() {
        // The order is channel2, then Manual mode, then Otg host. An IOException stops the
        // sequence at the failing write, is only printed, and leaves the earlier writes in place.
        try {
            UsbChannel.writeChannel(UsbChannel.channel2);
            UsbMode.write(UsbMode.Manual);
            UsbHostMode.write(UsbHostMode.Otg);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    static public void restoreAutoMode() {
        try {
            // Host mode goes back to Device only when no other channel reports vbus on; otherwise
            // host mode is left as it is.
            if (!isVbusOnOtherChannel(UsbChannel.channel2)) {
                UsbHostMode.write(UsbHostMode.Device);
            }

            // The probe above rewrites the channel pin, so channel2 is selected again before
            // switching to Auto.
            UsbChannel.writeChannel(UsbChannel.channel2);
            UsbMode.write(UsbMode.Auto);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    static private boolean isVbusOnOtherChannel(UsbChannel channelExcluded) throws IOException {
        // With channel2 excluded, this probes channel0, channel1 and channel3 in that order and
        // returns at the first On. The channel pin is left at the last channel probed.
        for (UsbChannel channel : UsbChannel.values()) {
            if (channel == channelExcluded)
                continue;
            UsbChannel.writeChannel(channel);
            final VbusEn usbVbusEn = VbusEn.read();
            if (usbVbusEn == VbusEn.On)
                return true;
        }
        return false;
    }

    static final public void enableDcdc() {
        try {
            DcdcEn.write(DcdcEn.On);
        } catch (IOException e) {
            e.printStackTrace();
            // Unlike the OTG methods, dcdc_en failures surface to the caller as a
            // RuntimeException.
            throw new RuntimeException(e);
        }
    }
    static final public void disableDcdc() {

        try {
            DcdcEn.write(DcdcEn.Off);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }
    static final public boolean isDcdcOn() {
        try {
            return DcdcEn.On == DcdcEn.read();
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }
}
