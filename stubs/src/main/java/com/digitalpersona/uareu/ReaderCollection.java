package com.digitalpersona.uareu;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in of the fingerprint reader SDK's (006's) reader list: one reader for each USB device
 * attached, its vendor name the device's manufacturer name.
 */
public class ReaderCollection implements Iterable<Reader> {

    private final UsbManager usbManager;
    private final List<Reader> readers = new ArrayList<>();

    ReaderCollection(Context context) {
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * Lists the readers attached now.
     */
    public void GetReaders() throws UareUException {
        readers.clear();
        // Any attached USB device becomes a reader here; the real SDK lists only its own readers.
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            readers.add(new Reader(usbManager, device));
        }
    }

    @Override
    public Iterator<Reader> iterator() {
        return readers.iterator();
    }
}
