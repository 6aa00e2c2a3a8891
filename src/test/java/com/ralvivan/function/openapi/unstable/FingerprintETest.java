/*
 * Runs FingerprintE under Robolectric: power by rail pin or by broadcast, opening a USB reader,
 * capturing a 256 by 360 image, making templates and scoring them. on clears the singletons of
 * ProductManager, FingerprintControl and FingerprintE and sets the terminal label, then builds a
 * new instance, which powerOff uninits after the test. Images come from getFingerImage, templates
 * from createFingerTemplate on the image bytes, and compareTemplates scores two templates, so each
 * step needs the one before it.
 */
package com.ralvivan.function.openapi.unstable;

import static com.ralvivan.function.openapi.unstable.UsbFingerprintHost.attach;
import static com.ralvivan.function.openapi.unstable.UsbFingerprintHost.ldoFb;
import static com.ralvivan.function.openapi.unstable.UsbFingerprintHost.terminal;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.ralvivan.iot.support.fingerprint.control.FingerprintControl;
import com.ralvivan.stubs.finger.FingerSensor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Fingerprint E through its maker's driver (the stand-in) on a USB reader, powered through the
 * S917V9's fingerprint slot or by broadcast where ProductManager does not know the terminal.
 */
@RunWith(RobolectricTestRunner.class)
public class FingerprintETest {

    private final Application app = RuntimeEnvironment.getApplication();
    private FingerprintE fingerprint;

    /**
     * Must come before any use of fingerprint: the reset makes getInstance build a new object for
     * the label just set, and the field keeps it for powerOff.
     */
    private FingerprintE on(String label) throws Exception {
        terminal(label, FingerprintControl.class, "instance", FingerprintE.class, "Singleton");
        return fingerprint = FingerprintE.getInstance(app);
    }

    @After
    public void powerOff() {
        fingerprint.uninit();
        FingerSensor.lift();
    }

    private void attachAndOpen() throws Exception {
        // Attached with permission, so openDevice needs no prompt.
        attach(UsbFingerprintHost.device("/dev/bus/usb/001/006", 0x1234, 0x0002, ""), true);
        assertTrue(on("ST-T012").init());
        assertTrue(fingerprint.openDevice());
    }

    /**
     * Places the given finger, then turns the captured image into a template; the reader must
     * already be open.
     */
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
        // Once the reader is closed, getFingerImage returns null instead of an image.
        assertNull(fingerprint.getFingerImage());
        fingerprint.uninit();
        assertFalse(fingerprint.isInited());
        assertEquals("0", ldoFb());
    }

    @Test
    public void onATerminalProductManagerDoesNotKnowPowerGoesByBroadcast() throws Exception {
        assertTrue(on("ST-T099").init());
        fingerprint.uninit();

        // Expects two broadcasts, the power-on from init and the power-off from uninit, which
        // differ only in the data extra.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(2, sent.size());
        assertEquals("com.ralvivan.iot.action.POWER", sent.get(0).getAction());
        assertEquals("com.ralvivan.remotepowermanager", sent.get(0).getPackage());
        assertEquals(2, sent.get(0).getIntExtra("type", 0));
        assertEquals("1", sent.get(0).getStringExtra("data"));
        assertEquals("0", sent.get(1).getStringExtra("data"));
    }

    @Test
    public void capturesAnImageOfTheFinger() throws Exception {
        attachAndOpen();
        FingerSensor.place(11);

        FingerprintE.FingerImage image = fingerprint.getFingerImage();
        // One byte per pixel: 256 times 360 gives 92160 bytes.
        assertEquals(256 * 360, image.image.length);
        assertEquals(256, image.width);
        assertEquals(360, image.height);
        assertTrue(image.quality > 0);
    }

    @Test
    public void makesATemplateOnlyOfAPressedFinger() throws Exception {
        attachAndOpen();

        // A pressed finger yields a 1024-byte template.
        assertEquals(1024, template(11).length);
        FingerSensor.lift();
        // With the finger lifted an image is still returned, but it yields no template.
        assertNull(fingerprint.createFingerTemplate(fingerprint.getFingerImage().image));
    }

    @Test
    public void comparesTwoTemplates() throws Exception {
        attachAndOpen();
        byte[] first = template(11);

        // The same finger scores 100 and another finger scores below 50, so a caller can tell them
        // apart by a threshold between the two.
        assertEquals(100, fingerprint.compareTemplates(first, template(11)));
        assertTrue(fingerprint.compareTemplates(first, template(12)) < 50);
    }

    @Test
    public void refusesWithoutAReaderAndWhenNotOpen() throws Exception {
        assertTrue(on("ST-T012").init());
        // openDevice fails with no device attached, yet isInited stays true, so the failed open
        // does not leave the reader unpowered.
        assertFalse("no reader attached", fingerprint.openDevice());
        assertTrue("power came back after the retry", fingerprint.isInited());

        byte[] anyTemplate = new byte[1024];
        // With the reader not open, a comparison returns -1, and image and template calls return
        // null, whatever their input.
        assertEquals(-1, fingerprint.compareTemplates(anyTemplate, anyTemplate));
        assertNull(fingerprint.getFingerImage());
        assertNull(fingerprint.createFingerTemplate(new byte[256 * 360]));
    }
}
