package com.IDWORLD;

import android.content.Context;
import android.hardware.usb.UsbManager;

import com.ralvivan.stubs.finger.FingerSensor;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in of 011's fingerprint reader driver (the maker's JNI binding) and of the reader: a
 * handle while a USB device is attached, 256×360 grey images of the finger on
 * {@link FingerSensor}, 1024-byte templates of an image's features, and the score of two
 * templates: the percentage of features that agree (100 for the same finger).
 */
public class LAPI {

    private static final int WIDTH = 256, HEIGHT = 360, TEMPLATE = 1024;

    private final UsbManager usbManager;
    private final Set<Integer> handles = new HashSet<>();
    private int lastHandle;

    /**
     * The driver, finding readers through the context's USB service.
     */
    public LAPI(Context context) {
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * Opens the reader: a new handle, or 0 when no reader is attached.
     */
    public synchronized int OpenDevice() {
        if (usbManager.getDeviceList().isEmpty()) {
            return 0;
        }
        handles.add(++lastHandle);
        return lastHandle;
    }

    /**
     * Closes a handle.
     */
    public synchronized int CloseDevice(int handle) {
        return handles.remove(handle) ? 1 : 0;
    }

    /**
     * Takes an image into {@code image}: 1, or 0 for a handle not open. An empty sensor gives a
     * blank image.
     */
    public synchronized int GetImage(int handle, byte[] image) {
        if (!handles.contains(handle)) {
            return 0;
        }
        System.arraycopy(FingerSensor.capture(WIDTH, HEIGHT), 0, image, 0, WIDTH * HEIGHT);
        return 1;
    }

    /**
     * The image's quality, 0 to 100: how dark it is on average.
     */
    public synchronized int GetImageQuality(int handle, byte[] image) {
        long darkness = 0;
        for (byte pixel : image) {
            darkness += 0xFF - (pixel & 0xFF);
        }
        return (int) (darkness * 100 / (0xFFL * image.length));
    }

    /**
     * Whether the image shows a finger: 100 if so, 0 if not.
     */
    public synchronized int IsPressFinger(int handle, byte[] image) {
        return FingerSensor.isPressed(image) ? 100 : 0;
    }

    /**
     * Makes the template of an image into {@code template}: 1, or 0 for a handle not open or an
     * image without a finger.
     */
    public synchronized int CreateTemplate(int handle, byte[] image, byte[] template) {
        byte[] features = FingerSensor.features(image, TEMPLATE);
        if (!handles.contains(handle) || features == null) {
            return 0;
        }
        System.arraycopy(features, 0, template, 0, TEMPLATE);
        return 1;
    }

    /**
     * The score of two templates, 0 to 100, or -1 for a handle not open.
     */
    public synchronized int CompareTemplates(int handle, byte[] template1, byte[] template2) {
        return handles.contains(handle) ? FingerSensor.similarity(template1, template2) : -1;
    }
}
