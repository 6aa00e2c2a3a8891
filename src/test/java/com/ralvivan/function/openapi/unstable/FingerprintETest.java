package com.ralvivan.function.openapi.unstable;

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
import android.os.SystemProperties;

import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.iot.support.fingerprint.control.FingerprintControl;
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

/**
 * Fingerprint E through its maker's driver (the stand-in) on a USB reader, powered through the
 * S917V9's fingerprint slot or by broadcast where ProductManager does not know the terminal.
 */
@RunWith(RobolectricTestRunner.class)
public class FingerprintETest {

    private final Application app = RuntimeEnvironment.getApplication();
    private FingerprintE fingerprint;

    @Before
    public void freshSdkOnTheS917V9() throws Exception {
        forget(ProductManager.class, "instance");
        forget(FingerprintControl.class, "instance");
        forget(FingerprintE.class, "Singleton");
        SystemProperties.set("pt.label", "ST-T012");
        SystemProperties.set("ro.software.version", "");
        fingerprint = FingerprintE.getInstance(app);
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

    private void attachAndOpen() {
        UsbDevice reader = new UsbDevice.Builder("/dev/bus/usb/001/006", 0x1234, 0x0002, 0, 0, 0, "", "Fingerprint",
                "1.0", new UsbConfiguration[0], "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(reader, true);
        assertTrue(fingerprint.init());
        assertTrue(fingerprint.openDevice());
    }

    private byte[] template(long finger) {
        FingerSensor.place(finger);
        return fingerprint.createFingerTemplate(fingerprint.getFingerImage().image);
    }

    @Test
    public void powersThroughTheSlotAndOpensAndClosesTheReader() throws Exception {
        attachAndOpen();
        assertTrue(fingerprint.isInited());
        assertEquals("1", ldoFb());

        fingerprint.closeDevice();
        assertNull(fingerprint.getFingerImage());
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
        assertEquals("com.ralvivan.iot.action.POWER", sent.get(0).getAction());
        assertEquals("com.ralvivan.remotepowermanager", sent.get(0).getPackage());
        assertEquals(2, sent.get(0).getIntExtra("type", 0));
        assertEquals("1", sent.get(0).getStringExtra("data"));
        assertEquals("0", sent.get(1).getStringExtra("data"));
    }

    @Test
    public void capturesAnImageOfTheFinger() {
        attachAndOpen();
        FingerSensor.place(11);

        FingerprintE.FingerImage image = fingerprint.getFingerImage();
        assertEquals(256 * 360, image.image.length);
        assertEquals(256, image.width);
        assertEquals(360, image.height);
        assertTrue(image.quality > 0);
    }

    @Test
    public void makesATemplateOnlyOfAPressedFinger() {
        attachAndOpen();

        assertEquals(1024, template(11).length);
        FingerSensor.lift();
        assertNull(fingerprint.createFingerTemplate(fingerprint.getFingerImage().image));
    }

    @Test
    public void comparesTwoTemplates() {
        attachAndOpen();
        byte[] first = template(11);

        assertEquals(100, fingerprint.compareTemplates(first, template(11)));
        assertTrue(fingerprint.compareTemplates(first, template(12)) < 50);
    }

    @Test
    public void refusesWithoutAReaderAndWhenNotOpen() {
        assertTrue(fingerprint.init());
        assertFalse("no reader attached", fingerprint.openDevice());
        assertTrue("power came back after the retry", fingerprint.isInited());

        byte[] anyTemplate = new byte[1024];
        assertEquals(-1, fingerprint.compareTemplates(anyTemplate, anyTemplate));
        assertNull(fingerprint.getFingerImage());
        assertNull(fingerprint.createFingerTemplate(new byte[256 * 360]));
    }
}
