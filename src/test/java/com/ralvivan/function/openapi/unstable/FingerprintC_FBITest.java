package com.ralvivan.function.openapi.unstable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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
import com.ralvivan.iot.support.fingerprint.FingerprintDevice;
import com.ralvivan.stubs.finger.FingerSensor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Fingerprint C through its maker's SDK (the stand-in) on a USB reader, powered through the
 * S917V9's fingerprint slot or by broadcast where ProductManager does not know the terminal.
 */
@RunWith(RobolectricTestRunner.class)
public class FingerprintC_FBITest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final UsbDevice usbReader = new UsbDevice.Builder("/dev/bus/usb/001/004", 0x1234, 0x0001, 0, 0, 0,
            "DigitalPersona, Inc.", "Fingerprint Reader", "1.0", new UsbConfiguration[0], "1",
            false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                @Override
                public String getSerial(String packageName) {
                    return "1";
                }
            });
    private FingerprintC_FBI fingerprint;

    @Before
    public void freshSdkOnTheS917V9() throws Exception {
        forget(ProductManager.class, "instance");
        forget(FingerprintDevice.class, "instance");
        forget(FingerprintC_FBI.class, "Singleton");
        SystemProperties.set("pt.label", "ST-T012");
        SystemProperties.set("ro.software.version", "");
        fingerprint = FingerprintC_FBI.getInstance(app);
    }

    @After
    public void powerOff() {
        fingerprint.uninit();
        FingerSensor.lift();
    }

    private static void forget(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    private static String ldoFb() throws Exception {
        return new String(Files.readAllBytes(new File("/sys/class/senter_ctrl/LDO_FB_EN/value").toPath())).trim();
    }

    private void attach(boolean permitted) {
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(usbReader, permitted);
    }

    @Test
    public void powersThroughTheSlotAndOpensAndClosesTheReader() throws Exception {
        attach(true);

        assertTrue(fingerprint.init());
        assertTrue(fingerprint.isInited());
        assertEquals("1", ldoFb());
        assertTrue(fingerprint.openDevice());
        fingerprint.closeDevice();
        fingerprint.uninit();
        assertFalse(fingerprint.isInited());
        assertEquals("0", ldoFb());
    }

    @Test
    public void onATerminalProductManagerDoesNotKnowPowerGoesByBroadcast() throws Exception {
        forget(ProductManager.class, "instance");
        SystemProperties.set("pt.label", "ST-T099");

        assertTrue(fingerprint.init());
        fingerprint.uninit();

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(2, sent.size());
        for (int i = 0; i < 2; i++) {
            assertEquals("com.ralvivan.iot.action.POWER", sent.get(i).getAction());
            assertEquals("com.ralvivan.remotepowermanager", sent.get(i).getPackage());
            assertEquals(2, sent.get(i).getIntExtra("type", 0));
        }
        assertEquals("1", sent.get(0).getStringExtra("data"));
        assertEquals("0", sent.get(1).getStringExtra("data"));
    }

    @Test
    public void capturesTheFingerAsTemplateAndImage() {
        attach(true);
        fingerprint.init();
        assertTrue(fingerprint.openDevice());

        FingerSensor.place(7);
        FingerprintC_FBI.CaptureFingerResult capture = fingerprint.capture(5000);

        assertEquals(capture.width * capture.height, capture.imageData.length);
        assertEquals(capture.width, FingerprintC_FBI.GetBitmapFromRaw(capture.imageData, capture.width, capture.height).getWidth());
        assertArrayEquals(new byte[]{'F', 'M', 'R', 0}, java.util.Arrays.copyOf(capture.featureData, 4));
    }

    @Test
    public void comparesExportedTemplatesOfTheSameAndOfAnotherFinger() {
        attach(true);
        fingerprint.init();
        assertTrue(fingerprint.openDevice());

        FingerSensor.place(7);
        byte[] first = fingerprint.capture(5000).featureData;
        byte[] again = fingerprint.capture(5000).featureData;
        FingerSensor.place(8);
        byte[] other = fingerprint.capture(5000).featureData;

        assertTrue(fingerprint.compare(first, again));
        assertFalse(fingerprint.compare(first, other));
        assertFalse("bytes that are no template are refused on import", fingerprint.compare(first, new byte[]{1, 2, 3}));
    }

    @Test
    public void refusesWithoutReaderPermissionOrFingerAndOnceClosed() throws Exception {
        fingerprint.init();
        assertFalse("no reader attached", fingerprint.openDevice());

        attach(false);
        FutureTask<Boolean> open = new FutureTask<>(fingerprint::openDevice);
        new Thread(open).start();
        while (shadowOf(app).getRegisteredReceivers().isEmpty()) {
            Thread.sleep(10);
        }
        app.sendBroadcast(new Intent("com.ralvivan.iot.finger.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, usbReader)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("the user refused the permission", open.get(5, TimeUnit.SECONDS));

        attach(true);
        assertTrue(fingerprint.openDevice());
        assertNull("no finger on the reader", fingerprint.capture(5000));
        FingerSensor.place(7);
        fingerprint.closeDevice();
        assertNull("the reader is closed", fingerprint.capture(5000));
    }
}
