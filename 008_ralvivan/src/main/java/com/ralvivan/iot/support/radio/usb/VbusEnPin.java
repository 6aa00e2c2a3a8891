/*
 * Maps the VBUS enable pin to Off ("0") or On ("1"). Writing checks the mode pin first, and
 * reading parses the trimmed pin text.
 */
package com.ralvivan.iot.support.radio.usb;

import java.io.IOException;

/**
 * 该引脚为写引脚
 * ( VUSB_EN)
 */
public enum VbusEnPin {
    Off("0"), On("1");
    private final String content;

    private VbusEnPin(String content) {
        this.content = content;
    }

    /**
     * 设置USB引脚
     */
    public final static void writeVbusEn(final VbusEnPin usbVbusEn)
            throws IOException {
        // 写引脚必须在使用状态指定为手动时进行
        final UsbModePin usbMode = UsbModePin.readUsbMode();
        // For example, with the mode pin reading "0" (Auto), any write throws
        // IllegalStateException before the VBUS file is touched. This is why callers write Manual
        // first.
        if (usbMode != UsbModePin.Manual) throw new IllegalStateException(
                "usb mode must be manual mode");
        PinFileIo.writePin(UsbPinType.vbus_en.read(), usbVbusEn.content);
    }

    /**
     * 读USB VBUS_EN状态
     */
    public final static VbusEnPin readVbusEn() throws IOException {
        final String content = PinFileIo.readPin(UsbPinType.vbus_en.read()).trim();
        if (content.equals(On.content)) return On;
        if (content.equals(Off.content)) return Off;
        throw new IllegalStateException("usb vbusEn unknown content:" + content);
    }
}
