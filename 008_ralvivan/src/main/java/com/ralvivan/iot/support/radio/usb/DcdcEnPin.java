/*
 * Maps the DCDC enable pin's two states to the text "1" and "0". Writes go through PinFileIo, and
 * reads parse the pin file back into a constant.
 */
package com.ralvivan.iot.support.radio.usb;

import com.ralvivan.iot.support.shell.LogUtil;

import java.io.IOException;

public enum DcdcEnPin {
    On("1"), Off("0");
    private static final String TAG = "UsbDcdcEn";
    private final String content;

    private DcdcEnPin(String content) {
        this.content = content;
    }

    /**
     * 设置DCDC EN
     */
    public final static void writeDcdcEn(final DcdcEnPin usbDcdcEn) throws IOException {
        PinFileIo.writePin(UsbPinType.dcdc_en.read(), usbDcdcEn.content);
    }

    /**
     * DCDC EN状态
     */
    public final static DcdcEnPin readDcdcEn() throws IOException {
        // Trimming drops a trailing newline the file may carry, so "1\n" still matches On. Any
        // other text, including an empty read, ends in IllegalStateException.
        final String content = PinFileIo.readPin(UsbPinType.dcdc_en.read()).trim();
        if (content.equals(On.content)) {
            LogUtil.verbose(TAG,"usb dcdc_en :On");
            return On;
        }
        if (content.equals(Off.content)) {
            LogUtil.verbose(TAG,"usb dcdc_en :Off");
            return Off;
        }
        throw new IllegalStateException("usb dcdc_en unknown content:" + content);
    }
}
