/*
 * Runs FingerprintC_FBI under Robolectric through power, open, capture, compare and refusal cases.
 * Each test first calls on, which uses UsbFingerprintHost.terminal to clear the static singletons
 * of ProductManager and of the fingerprint classes and to set the terminal label, then builds a
 * new instance. On ST-T012 power is read from the rail pin through ldoFb; on ST-T099 it is checked
 * through the broadcasts the shadow application recorded. powerOff uninits whatever instance on
 * stored last and lifts the finger, so no power or placed finger carries over into the next test.
 */
package com.ralvivan.function.openapi.unstable;

import static com.ralvivan.function.openapi.unstable.UsbFingerprintHost.attach;
import static com.ralvivan.function.openapi.unstable.UsbFingerprintHost.ldoFb;
import static com.ralvivan.function.openapi.unstable.UsbFingerprintHost.terminal;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbDevice;

import com.ralvivan.iot.support.fingerprint.FingerprintDevice;
import com.ralvivan.stubs.finger.FingerSensor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/**
 * Fingerprint C through its maker's SDK (the stand-in) on a USB reader, powered through the
 * S917V9's fingerprint slot or by broadcast where ProductManager does not know the terminal.
 */
@RunWith(RobolectricTestRunner.class)
public class FingerprintC_FBITest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One device object serves every test; attach registers it with the shadow UsbManager, with or
     * without permission, and only then can openDevice find it.
     */
    private final UsbDevice usbReader = UsbFingerprintHost.device("/dev/bus/usb/001/004", 0x1234, 0x0001, "DigitalPersona, Inc.");
    private FingerprintC_FBI fingerprint;

    /**
     * Must come before any use of fingerprint: after the reset, getInstance builds a new object
     * that reads the label just set, and the field keeps it so powerOff can uninit it.
     */
    private FingerprintC_FBI on(String label) throws Exception {
        terminal(label, FingerprintDevice.class, "instance", FingerprintC_FBI.class, "Singleton");
        return fingerprint = FingerprintC_FBI.getInstance(app);
    }

    private FingerprintC_FBI openOnTheS917V9() throws Exception {
        // Attached with permission before init and open, so openDevice needs no permission prompt.
        attach(usbReader, true);
        assertTrue(on("ST-T012").init());
        assertTrue(fingerprint.openDevice());
        return fingerprint;
    }

    @After
    public void powerOff() {
        // Also runs after tests that have already called uninit, so a second uninit must be
        // accepted.
        fingerprint.uninit();
        FingerSensor.lift();
    }

    @Test
    public void powersThroughTheSlotAndOpensAndClosesTheReader() throws Exception {
        openOnTheS917V9();
        assertTrue(fingerprint.isInited());
        // The rail's value file holds "1" while the reader is powered and "0" once uninit has cut
        // it.
        assertEquals("1", ldoFb());

        fingerprint.closeDevice();
        fingerprint.uninit();
        assertFalse(fingerprint.isInited());
        assertEquals("0", ldoFb());
    }

    @Test
    public void onATerminalProductManagerDoesNotKnowPowerGoesByBroadcast() throws Exception {
        assertTrue(on("ST-T099").init());
        fingerprint.uninit();

        // Expects exactly two broadcasts: the power-on from init, then the power-off from uninit,
        // told apart only by the data extra.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(2, sent.size());
        assertEquals("com.ralvivan.iot.action.POWER", sent.get(0).getAction());
        assertEquals("com.ralvivan.remotepowermanager", sent.get(0).getPackage());
        assertEquals(2, sent.get(0).getIntExtra("type", 0));
        assertEquals("1", sent.get(0).getStringExtra("data"));
        assertEquals("0", sent.get(1).getStringExtra("data"));
    }

    @Test
    public void capturesTheFingerAsTemplateAndImage() throws Exception {
        openOnTheS917V9();
        FingerSensor.place(7);

        FingerprintC_FBI.CaptureFingerResult capture = fingerprint.capture(5000);
        // The raw image holds one byte per pixel, so its length must be width times height; for
        // example, 100 by 200 gives 20000 bytes.
        assertEquals(capture.width * capture.height, capture.imageData.length);
        assertEquals(capture.width, FingerprintC_FBI.GetBitmapFromRaw(capture.imageData, capture.width, capture.height).getWidth());
        // Only the first four bytes of the template are checked, against the header the test
        // lists.
        assertArrayEquals(new byte[]{'F', 'M', 'R', 0}, Arrays.copyOf(capture.featureData, 4));
    }

    @Test
    public void comparesExportedTemplatesOfTheSameAndOfAnotherFinger() throws Exception {
        openOnTheS917V9();
        FingerSensor.place(7);
        byte[] first = fingerprint.capture(5000).featureData;
        byte[] again = fingerprint.capture(5000).featureData;
        FingerSensor.place(8);
        byte[] other = fingerprint.capture(5000).featureData;

        // Two captures of finger 7 must match and one of finger 8 must not; the bytes of the third
        // call are not a template, so compare has to return false instead of throwing.
        assertTrue(fingerprint.compare(first, again));
        assertFalse(fingerprint.compare(first, other));
        assertFalse("bytes that are no template are refused on import", fingerprint.compare(first, new byte[]{1, 2, 3}));
    }

    @Test
    public void refusesWithoutReaderPermissionOrFingerAndOnceClosed() throws Exception {
        assertTrue(on("ST-T012").init());
        // init succeeded but no device is attached yet, so open fails.
        assertFalse("no reader attached", fingerprint.openDevice());
        attach(usbReader, false);
        // The device is now attached without permission, so openDevice must ask;
        // answeringPermission runs it on its own thread and answers the request with a refusal,
        // then with a grant.
        assertFalse("the user refused the permission", UsbFingerprintHost.answeringPermission(usbReader, false, fingerprint::openDevice));
        assertTrue("the user granted it", UsbFingerprintHost.answeringPermission(usbReader, true, fingerprint::openDevice));
        // The reader is open but no finger is placed, so capture gives null.
        assertNull("no finger on the reader", fingerprint.capture(5000));
        // A finger is placed before closing, so the null that follows can only come from the
        // closed reader.
        FingerSensor.place(7);
        fingerprint.closeDevice();
        assertNull("the reader is closed", fingerprint.capture(5000));
    }
}
