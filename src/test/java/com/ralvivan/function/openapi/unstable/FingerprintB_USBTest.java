/*
 * Tests FingerprintB_USB against a USB device built in usbDevice and made known to the host
 * through UsbFingerprintHost. Before each test terminal(...) is called with the ST-T012 label and
 * a new FingerprintB_USB instance is obtained; after each test it is uninitialised and the finger
 * is lifted from FingerSensor. A test attaches the device, runs init and then openDevice, and then
 * places fingers, which are given as numbers, to capture them, make features into buffer A or B,
 * merge them and save them into slots. The last test covers the failures: no device, a refused
 * permission, no finger, unknown fingers and a wrong password.
 */
package com.ralvivan.function.openapi.unstable;

import static com.ralvivan.function.openapi.unstable.UsbFingerprintHost.attach;
import static com.ralvivan.function.openapi.unstable.UsbFingerprintHost.ldoFb;
import static com.ralvivan.function.openapi.unstable.UsbFingerprintHost.terminal;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import com.ralvivan.function.openapi.unstable.FingerprintB_USB.ErrorCode;
import com.ralvivan.function.openapi.unstable.FingerprintB_USB.FingerprintCharacter;
import com.ralvivan.function.openapi.unstable.FingerprintB_USB.Result;
import com.ralvivan.iot.support.fingerprint.usb.UsbFingerprintModule;
import com.ralvivan.stubs.finger.FingerSensor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/**
 * Fingerprint B on USB (VID 8457, PID 30264) through its maker's driver (the stand-in), powered
 * through the S917V9's fingerprint slot.
 */
@RunWith(RobolectricTestRunner.class)
public class FingerprintB_USBTest {

    /**
     * Buffers are enum values here, not ints.
     */
    private static final FingerprintB_USB.FingerprintCharacterBuffer A = FingerprintB_USB.FingerprintCharacterBuffer.CharacterBufferA;
    private static final FingerprintB_USB.FingerprintCharacterBuffer B = FingerprintB_USB.FingerprintCharacterBuffer.CharacterBufferB;

    private final Application app = RuntimeEnvironment.getApplication();
    private final UsbDevice module = usbDevice();
    private FingerprintB_USB fingerprint;

    private static UsbDevice usbDevice() {
        // One vendor-specific (0xFF) interface with two bulk endpoints (type 2) of 64 bytes: 0x81
        // is endpoint 1 IN and 0x02 is endpoint 2 OUT, following the USB direction bit 0x80.
        UsbInterface bulk = new UsbInterface(0, 0, "bulk", 0xFF, 0, 0);
        bulk.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x02, 2, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "", 0, 50);
        configuration.setInterfaces(new UsbInterface[]{bulk});
        return UsbFingerprintHost.device("/dev/bus/usb/001/005", 8457, 30264, "", configuration);
    }

    @Before
    public void freshSdkOnTheS917V9() throws Exception {
        // terminal(...) runs before getInstance, so the instance is obtained after it with the
        // ST-T012 label set.
        terminal("ST-T012", UsbFingerprintModule.class, "instance", FingerprintB_USB.class, "singleton");
        fingerprint = FingerprintB_USB.getInstance(app);
    }

    @After
    public void powerOff() {
        fingerprint.uninit();
        // The finger is lifted so that the next test starts with nothing on the sensor, which the
        // NoFinger check relies on.
        FingerSensor.lift();
    }

    private void attachAndOpen() {
        // attach(module, true) lets openDevice succeed at once; the last test attaches with false
        // and has to answer a permission request first.
        attach(module, true);
        assertTrue(fingerprint.init());
        assertEquals(ErrorCode.Ok, fingerprint.openDevice());
    }

    private void capture(long finger, FingerprintB_USB.FingerprintCharacterBuffer into) {
        FingerSensor.place(finger);
        assertEquals(ErrorCode.Ok, fingerprint.tryCaptureFingerprintOnSensor());
        assertEquals(ErrorCode.Ok, fingerprint.generateCharacterByImageOnChip(into));
    }

    private void enrol(long finger, int slot) {
        capture(finger, A);
        capture(finger, B);
        assertEquals(ErrorCode.Ok, fingerprint.mergeCharacterBufferAAndB());
        // The merged template is saved from A into the chip's slot.
        assertEquals(ErrorCode.Ok, fingerprint.saveCharacter2Chip(A, slot));
    }

    @Test
    public void powersOpensAndClosesTheModule() throws Exception {
        attachAndOpen();
        assertTrue(fingerprint.isInited());
        // ldoFb reads "1" while the module is open and "0" once it has been uninitialised.
        assertEquals("1", ldoFb());

        assertEquals(ErrorCode.Ok, fingerprint.closeDevice());
        fingerprint.uninit();
        assertFalse(fingerprint.isInited());
        assertEquals("0", ldoFb());
    }

    @Test
    public void capturesTheFingerAndSavesItsImageAsBmp() throws Exception {
        attachAndOpen();
        FingerSensor.place(3);
        assertEquals(ErrorCode.Ok, fingerprint.tryCaptureFingerprintOnSensor());

        Result.ResultOfGetImage image = fingerprint.getImage();
        assertEquals(ErrorCode.Ok, image.errorCode());
        File bmp = File.createTempFile("finger", ".bmp");
        assertEquals(ErrorCode.Ok, fingerprint.saveImage(image.fingerprintImage(), bmp));
        byte[] file = Files.readAllBytes(bmp.toPath());
        bmp.delete();
        assertEquals('B', file[0]);
        // The BMP is 14 + 40 + 1024 + 92160 = 93238 bytes, and its first byte is 'B'.
        assertEquals(14 + 40 + 1024 + 92160, file.length);
    }

    @Test
    public void makesAFeatureOfTheImage() {
        attachAndOpen();
        capture(3, A);

        Result.ResultOfGetCharacter feature = fingerprint.getCharacter(A);
        assertEquals(ErrorCode.Ok, feature.errorCode());
        assertEquals(512, feature.fingerprintCharacter().toByteArray().length);
    }

    @Test
    public void enrolsVerifiesAndIdentifiesAFinger() {
        attachAndOpen();
        enrol(3, 5);
        enrol(4, 6);
        assertEquals(Integer.valueOf(2), fingerprint.getCountOfTemplatesInLibrary().countOfTemplatesInLibrary());

        capture(3, A);
        assertEquals(ErrorCode.Ok, fingerprint.loadCharacterFromLibrary(B, 5));
        Result.ResultOfMatchCharacterBufferAAndB verified = fingerprint.matchCharacterBufferAAndB();
        assertEquals(ErrorCode.Ok, verified.errorCode());
        // The same finger scores 100 here.
        assertEquals(Integer.valueOf(100), verified.score());

        Result.ResultOfSearchFast found = fingerprint.searchFast(A, 0, 1000);
        assertEquals(ErrorCode.Ok, found.errorCode());
        // Finger 3 was enrolled into slot 5, so the fast search over the whole library finds 5.
        assertEquals(Integer.valueOf(5), found.indexOfTemplateInLibrary());
    }

    @Test
    public void exportsAndImportsATemplateInMemoryAndAsAFile() throws Exception {
        attachAndOpen();
        capture(3, A);
        FingerprintCharacter exported = fingerprint.getCharacter(A).fingerprintCharacter();
        File file = File.createTempFile("finger", ".dat");
        assertEquals(ErrorCode.Ok, fingerprint.saveCharacter2File(A, file));

        capture(4, A);
        // B receives finger 3's exported feature and reads back unchanged; A is then reloaded from
        // finger 3's file, so the match succeeds although A last captured finger 4.
        assertEquals(ErrorCode.Ok, fingerprint.loadCharacter2CharacterBuffer(B, exported));
        assertArrayEquals(exported.toByteArray(), fingerprint.getCharacter(B).fingerprintCharacter().toByteArray());
        assertEquals(ErrorCode.Ok, fingerprint.loadCharacterFromFile(A, file));
        file.delete();
        assertEquals(ErrorCode.Ok, fingerprint.matchCharacterBufferAAndB().errorCode());
    }

    @Test
    public void deletesTemplatesAndCountsThem() {
        attachAndOpen();
        enrol(3, 0);
        enrol(4, 1);
        enrol(5, 2);

        assertEquals(ErrorCode.Ok, fingerprint.deleteTemplatesOnChip(1, 1));
        assertEquals(Integer.valueOf(2), fingerprint.getCountOfTemplatesInLibrary().countOfTemplatesInLibrary());
        // deleteAllTemplatesOnChip returns an int code here, so it is compared with the code of
        // Ok.
        assertEquals(ErrorCode.Ok.getCode(), fingerprint.deleteAllTemplatesOnChip());
        assertEquals(Integer.valueOf(0), fingerprint.getCountOfTemplatesInLibrary().countOfTemplatesInLibrary());
    }

    @Test
    public void reportsNoDeviceNoPermissionAndWhatTheModuleRefuses() throws Exception {
        assertTrue(fingerprint.init());
        // init succeeds without a device attached; only openDevice reports NoDevice.
        assertEquals(ErrorCode.NoDevice, fingerprint.openDevice());

        attach(module, false);
        // The permission request is answered with false, giving NoPermission, and then with true,
        // giving Ok.
        assertEquals(ErrorCode.NoPermission, UsbFingerprintHost.answeringPermission(module, false, fingerprint::openDevice));
        assertEquals(ErrorCode.Ok, UsbFingerprintHost.answeringPermission(module, true, fingerprint::openDevice));
        assertEquals(ErrorCode.NoFinger, fingerprint.tryCaptureFingerprintOnSensor());
        enrol(3, 7);
        capture(4, A);
        // Finger 4 was never enrolled, and A now holds finger 4 while B was last filled with
        // finger 3 in enrol, so both search and match fail.
        assertEquals(ErrorCode.NotSearched, fingerprint.searchFast(A, 0, 1000).errorCode());
        assertEquals(ErrorCode.NotMatch, fingerprint.matchCharacterBufferAAndB().errorCode());
        // The default password 1 is refused by this module.
        assertEquals(ErrorCode.InvalidPassword,
                fingerprint.verifyPassword(FingerprintB_USB.Password.newInstanceOfDefaultPassword1()));
    }
}
