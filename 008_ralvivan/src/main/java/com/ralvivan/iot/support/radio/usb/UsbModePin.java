/*
 * Maps the channel mode pin to Auto ("0") or Manual ("1"). Writes go straight to the pin file, and
 * the package-private reader trims the text before matching.
 */
package com.ralvivan.iot.support.radio.usb;

import java.io.IOException;

/**
 * 该引脚为写引脚
 * enable-usb-channel
 */
public enum UsbModePin {
    Auto("0"), Manual("1");
    private final String content;

    private UsbModePin(String content) {
        this.content = content;
    }

    /**
     * 设置USB状态 manual/auto
     */
    public final static void writeUsbMode(final UsbModePin usbMode)
            throws IOException {
        PinFileIo.writePin(UsbPinType.mode.read(), usbMode.content);
    }

    /**
     * 读USB状态 auto/manual
     */
    final static UsbModePin readUsbMode() throws IOException {
        final String content = PinFileIo.readPin(UsbPinType.mode.read()).trim();
        // VbusEnPin.writeVbusEn relies on this reader to confirm Manual; an empty or unrecognised
        // read throws IllegalStateException.
        if (content.equals(Auto.content)) return Auto;
        if (content.equals(Manual.content)) return Manual;
        throw new IllegalStateException("usb mode unknown content:" + content);
    }
}
