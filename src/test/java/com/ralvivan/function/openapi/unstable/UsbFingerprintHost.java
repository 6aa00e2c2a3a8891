/*
 * Helpers shared by the USB fingerprint tests: they reset the terminal, build and attach USB
 * devices in the shadow UsbManager, answer a USB permission request and read the fingerprint rail
 * pin. terminal must run before an instance is fetched, because it clears the static fields that
 * cache ProductManager and the fingerprint singletons, so the next getInstance sees the new label.
 * answeringPermission runs the open call on a separate thread while the main thread waits for its
 * receiver and then sends it the permission result, because the open blocks until it gets that
 * answer.
 */
package com.ralvivan.function.openapi.unstable;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.SystemProperties;

import com.ralvivan.iot.support.control.ProductManager;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * What the USB fingerprint tests share: a fresh S917V9 (or an unknown terminal) with the SDK's
 * singletons forgotten, a USB device attached as the host's configuration, the user's answer to
 * a USB permission request, and the fingerprint rail's pin.
 */
final class UsbFingerprintHost {

    private UsbFingerprintHost() {
    }

    /** Forgets the SDK's singletons (class, static field name pairs) and detects {@code label}. */
    static void terminal(String label, Object... singletons) throws Exception {
        // ProductManager is always cleared, as the fingerprint classes read the terminal through
        // it.
        forget(ProductManager.class, "instance");
        // The arguments come in pairs, a class and then the name of its static field; an odd count
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < singletons.length; i += 2) {
            forget((Class<?>) singletons[i], (String) singletons[i + 1]);
        }
        SystemProperties.set("pt.label", label);
        SystemProperties.set("ro.software.version", "");
    }

    private static void forget(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        // A null target works only for a static field, which is what the pairs must name.
        f.set(null, null);
    }

    /** A USB device as the host reports it. */
    static UsbDevice device(String path, int vendorId, int productId, String maker, UsbConfiguration... configurations) {
        // Builds the device from the given path, vendor and product ids and maker, with fixed
        // product name, version and serial; the serial reader returns "1" for every package that
        // asks.
        return new UsbDevice.Builder(path, vendorId, productId, 0, 0, 0, maker, "Fingerprint", "1.0",
                configurations, "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
    }

    /** Attaches the device, with or without the app's USB permission. */
    static void attach(UsbDevice device, boolean permitted) {
        Application app = RuntimeEnvironment.getApplication();
        // Adds the device or replaces its entry, so calling this again changes only its
        // permission.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permitted);
    }

    /** Runs {@code open} on its own thread and answers its USB permission request with the user's choice. */
    static <T> T answeringPermission(UsbDevice device, boolean granted, Callable<T> open) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FutureTask<T> task = new FutureTask<>(open);
        new Thread(task).start();
        // Waits up to 500 times 10 ms, or 5 seconds, for the open call to register its receiver;
        // otherwise the broadcast below could arrive before anyone listens.
        for (int i = 0; i < 500 && shadowOf(app).getRegisteredReceivers().isEmpty(); i++) {
            Thread.sleep(10);
        }
        // The permission state is updated before the answer is sent, so the open call sees the
        // same state the broadcast reports.
        attach(device, granted);
        app.sendBroadcast(new Intent("com.ralvivan.iot.finger.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        // Delivers the broadcast to the receiver, which runs on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // A hung open fails the test with a TimeoutException after 5 seconds.
        return task.get(5, TimeUnit.SECONDS);
    }

    /** The fingerprint rail's pin on the S917V9. */
    static String ldoFb() throws Exception {
        // Trimmed, because the value file may end with a newline.
        return new String(Files.readAllBytes(new File("/sys/class/senter_ctrl/LDO_FB_EN/value").toPath())).trim();
    }
}
