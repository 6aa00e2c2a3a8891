/*
 * Maps the USB host-mode pin to Otg ("1") or Device ("0"). Writes go straight to the pin file, and
 * reads parse the trimmed text back into a constant.
 */
package com.ralvivan.iot.support.radio.usb;

import com.ralvivan.iot.support.shell.LogUtil;

import java.io.IOException;

/**
 * 该引脚为写引脚
 */
public enum HostModePin {
    Otg("1"), Device("0");
    private static final String TAG = "UsbHost";
    private final String content;

    private HostModePin(String content) {
        this.content = content;
    }

    /**
     * 设置USB引脚
     *
     * @param usbHost 可使用：otg，device
     */
    public final static void writeHostMode(final HostModePin usbHost)
            throws IOException {
        PinFileIo.writePin(UsbPinType.host.read(), usbHost.content);
    }

    /**
     * 读USB状态，可读：otg，device
     */
    final static HostModePin readHostMode() throws IOException {
        // The reader is package-private, unlike the public writer, so only classes in this package
        // can read the mode. Unknown text such as "2" throws IllegalStateException.
        final String content = PinFileIo.readPin(UsbPinType.host.read()).trim();
        if (content.equals(Otg.content)) {
            LogUtil.verbose(TAG,"host mode :Otg");
            return Otg;
        }
        if (content.equals(Device.content)) {
            LogUtil.verbose(TAG,"host mode :Device");
            return Device;
        }
        throw new IllegalStateException("usb host unknown content:" + content);
    }
}
