/*
 * Maps four USB channels to the text "1" to "4", which is written to and read from the channel pin
 * file. It also maps them to the public UsbControl.ChannelId values. UsbControl writes a channel
 * here before reading vbus_en for that channel.
 */
package com.ralvivan.iot.support.usb;

import java.io.IOException;

enum UsbChannel {
    channel0("1"),
    channel1("2"),
    channel2("3"),
    channel3("4"),
    ;

    private final String content;

    private UsbChannel(String content) {
        this.content = content;
    }

    public final UsbControl.ChannelId toChannelId() {
        // This is a one-to-one mapping by position; the default branch is reached only if a
        // constant is added without a matching case.
        switch (this) {
            case channel0:
                return UsbControl.ChannelId.channel0;
            case channel1:
                return UsbControl.ChannelId.channel1;
            case channel2:
                return UsbControl.ChannelId.channel2;
            case channel3:
                return UsbControl.ChannelId.channel3;
            default:
                throw new IllegalStateException();
        }
    }

    static void writeChannel(UsbChannel usbChannel) throws IOException {
        PinFile.writePin(UsbPin.channel.readValue(), usbChannel.content);
    }

    static UsbChannel readChannel() throws IOException {
        final String strChannel = PinFile.readPin(UsbPin.channel.readValue());
        final String trimedChannel = strChannel.trim();
        // Example: "3\n" trims to "3", which matches channel2; any unmatched text throws
        // IllegalStateException.
        if (trimedChannel.equals(channel0.content))
            return channel0;
        else if (trimedChannel.equals(channel1.content))
            return channel1;
        else if (trimedChannel.equals(channel2.content))
            return channel2;
        else if (trimedChannel.equals(channel3.content))
            return channel3;
        else
            throw new IllegalStateException("usb channel unknown content:" + trimedChannel);
    }
}
