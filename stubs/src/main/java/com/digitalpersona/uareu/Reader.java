package com.digitalpersona.uareu;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.ralvivan.stubs.finger.FingerSensor;

/**
 * Stand-in of the fingerprint reader SDK's (006's) reader on USB: it opens while the device is
 * attached and the app holds its USB permission, and captures the finger placed on
 * {@link FingerSensor}.
 */
public class Reader {

    /** Width of a captured image in pixels. */
    static final int WIDTH = 320;
    /** Height of a captured image in pixels. */
    static final int HEIGHT = 360;

    private final UsbManager usbManager;
    private final UsbDevice device;
    private boolean open;

    Reader(UsbManager usbManager, UsbDevice device) {
        this.usbManager = usbManager;
        this.device = device;
    }

    /** How the reader is claimed. */
    public enum Priority { EXCLUSIVE }

    /** How the image is processed. */
    public enum ImageProcessing { IMG_PROC_DEFAULT }

    /** The reader's maker. */
    public static class Id {
        /** The maker's name. */
        public final String vendor_name;

        Id(String vendorName) {
            this.vendor_name = vendorName;
        }
    }

    /** Name and maker of the reader. */
    public static class Description {
        /** The reader's name: its USB device path. */
        public final String name;
        /** The reader's maker. */
        public final Id id;

        Description(String name, Id id) {
            this.name = name;
            this.id = id;
        }
    }

    /** What the reader can do. */
    public static class Capabilities {
        /** The resolutions it captures at, in dpi. */
        public final int[] resolutions = {500};
    }

    /** One capture. */
    public static class CaptureResult {
        /** The image, or null when no finger was on the reader. */
        public final Fid image;

        CaptureResult(Fid image) {
            this.image = image;
        }
    }

    /**
     * Name and maker.
     */
    public Description GetDescription() {
        String maker = device.getManufacturerName();
        return new Description(device.getDeviceName(), new Id(maker == null ? "" : maker));
    }

    /**
     * What the reader can do.
     */
    public Capabilities GetCapabilities() {
        return new Capabilities();
    }

    /**
     * Opens the reader: it must still be attached and the app must hold its USB permission.
     */
    public synchronized void Open(Priority priority) throws UareUException {
        // The priority argument is ignored here.
        if (!usbManager.getDeviceList().containsKey(device.getDeviceName())) {
            throw new UareUException("reader not attached: " + device.getDeviceName());
        }
        if (!usbManager.hasPermission(device)) {
            throw new UareUException("no USB permission for " + device.getDeviceName());
        }
        open = true;
    }

    /**
     * Closes the reader; closing a closed reader does nothing.
     */
    public synchronized void Close() throws UareUException {
        open = false;
    }

    /**
     * Captures the finger on the reader; the result holds no image when no finger is on it.
     */
    public synchronized CaptureResult Capture(Fid.Format format, ImageProcessing processing, int resolution, int timeout)
            throws UareUException {
        if (!open) {
            throw new UareUException("reader not open");
        }
        // This stub returns at once and ignores format, processing, resolution and timeout; the
        // real reader waits up to the timeout for a finger.
        byte[] image = FingerSensor.capture(WIDTH, HEIGHT);
        return new CaptureResult(FingerSensor.isPressed(image) ? new Fid(image, WIDTH, HEIGHT) : null);
    }
}
