/*
 * Tests each ModuleMode1 call, which returns booleans, plain values or null and keeps the last
 * error in errorCode() and errorOk(), instead of result objects. The finger on the sensor is
 * whatever image bytes were last written to SENSOR; each test writes a finger there before
 * capturing. Before each test the api is initialised with PASSWORD; after each one every template
 * is deleted, the api uninitialised and the sensor file removed, so no template or finger carries
 * over. The feature and enrol helpers chain capture, feature into A or B, merge into the model
 * buffer and save into a slot.
 */
package com.ralvivan.function.openapi.unstable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;

import com.ralvivan.function.openapi.unstable.FingerprintB.ModuleMode1;
import com.ralvivan.function.openapi.unstable.FingerprintB.ModuleMode1.ErrorCode;
import com.ralvivan.function.openapi.unstable.FingerprintB.ModuleMode1.FingerprintCharacter;
import com.ralvivan.function.openapi.unstable.FingerprintB.ModuleMode1.FingerprintCharacterBuffer;
import com.ralvivan.function.openapi.unstable.FingerprintB.ModuleMode1.FingerprintImage;
import com.ralvivan.function.openapi.unstable.FingerprintB.ModuleMode1.NotePage;
import com.ralvivan.function.openapi.unstable.FingerprintB.ModuleMode1.Password;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

/**
 * Fingerprint module B through {@link ModuleMode1} and the native library's stand-in
 * (stubs/src/main/c), powered through the S917V12's fingerprint slot, inside the device
 * environment. The finger on the sensor is the stand-in's sensor file.
 */
@RunWith(RobolectricTestRunner.class)
public class FingerprintBMode1Test {
    /**
     * Deleted after every test, so each test starts with no finger on the sensor, which is what
     * the first NoFinger check relies on.
     */
    private static final File SENSOR = new File("/data/local/tmp/fingerprint-b.sensor");
    private static final String POWER = "/sys/class/senter_gpio/senter_vcc_3p3_en/value";
    private static final int A = FingerprintCharacterBuffer.CharacterBufferA;
    private static final int B = FingerprintCharacterBuffer.CharacterBufferB;
    private static final Password PASSWORD = Password.newIntance('\0', '\0', '\0', '\0');

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ModuleMode1 api;

    @Before
    public void open() {
        SystemProperties.set("pt.label", "ST-T013");
        api = FingerprintB.getInstance().getModuleAs(ModuleMode1.class);
        assertTrue(api.init(PASSWORD));
    }

    @After
    public void close() {
        // Templates are deleted here so counts such as 1 after a single enrol hold in the next
        // test.
        api.deleteAllTemplatesOnChip();
        api.uninit();
        SENSOR.delete();
    }

    private static byte[] finger(int seed) {
        // An image is 256 by 360 pixels, one byte each: 92160 bytes.
        byte[] image = new byte[256 * 360];
        new Random(seed).nextBytes(image);
        return image;
    }

    private static void putFinger(byte[] image) throws IOException {
        Files.write(SENSOR.toPath(), image);
    }

    private static String power() throws IOException {
        return new String(Files.readAllBytes(new File(POWER).toPath())).trim();
    }

    /** Puts the finger on the sensor and makes its feature in {@code buffer}. */
    private void feature(byte[] finger, int buffer) throws IOException {
        putFinger(finger);
        assertEquals(ErrorCode.Ok, api.tryCaptureFingerprintOnSensor());
        assertEquals(ErrorCode.Ok, api.generateCharacterByImageOnChip(buffer));
    }

    private void enrol(byte[] finger, int slot) throws IOException {
        feature(finger, A);
        feature(finger, B);
        assertEquals(ErrorCode.Ok, api.mergeCharacterBufferAAndBToModelBuffer());
        // Here the merge writes to ModelBuffer, so the template is saved from ModelBuffer and not
        // from A.
        assertEquals(ErrorCode.Ok, api.saveCharacter(FingerprintCharacterBuffer.ModelBuffer, slot));
    }

    @Test
    public void opensTheDeviceWithPowerAndPasswordAndClosesIt() throws IOException {
        assertEquals("1", power());
        api.uninit();
        assertEquals("0", power());
        // After uninit, calls report CommErr rather than throwing.
        assertEquals(ErrorCode.CommErr, api.tryCaptureFingerprintOnSensor());

        // A wrong password makes init return false and leaves the power off.
        assertFalse(api.init(Password.newIntance('1', '2', '3', '4')));
        assertEquals("0", power());
        assertTrue(api.init(PASSWORD));
    }

    @Test
    public void capturesTheFingerAndTransfersItsImage() throws IOException {
        assertEquals(ErrorCode.NoFinger, api.tryCaptureFingerprintOnSensor());
        putFinger(finger(1));
        assertEquals(ErrorCode.Ok, api.tryCaptureFingerprintOnSensor());
        FingerprintImage image = api.getImage();
        // toCharArray gives unsigned pixel values, so the signed byte is masked before comparing;
        // a byte of -1 compares as 255.
        assertEquals(finger(1)[1000] & 0xff, image.toCharArray()[1000]);

        feature(finger(2), B);
        // Loading finger 1's image replaces the captured one, so the feature in A is finger 1's:
        // it fails against finger 2 in B and matches once finger 1 is in B.
        assertEquals(ErrorCode.Ok, api.loadImage(image));
        assertEquals(ErrorCode.Ok, api.generateCharacterByImageOnChip(A));
        assertEquals(ErrorCode.NotMatch, api.matchCharacterBufferAAndB().errorCode());
        feature(finger(1), B);
        assertEquals(ErrorCode.Ok, api.matchCharacterBufferAAndB().errorCode());
    }

    @Test
    public void makesAFeatureAndRecordsWhenTheModuleRefuses() throws IOException {
        feature(finger(1), A);
        // errorOk and errorCode reflect the most recent call, so they follow each step.
        assertTrue(api.errorOk());
        putFinger(new byte[256 * 360]);
        assertEquals(ErrorCode.Ok, api.tryCaptureFingerprintOnSensor());
        assertEquals(ErrorCode.FpDisorder, api.generateCharacterByImageOnChip(B));
        assertEquals(ErrorCode.FpDisorder, api.errorCode());
    }

    @Test
    public void enrolsAFingerAndRefusesToMergeTwoFingers() throws IOException {
        enrol(finger(1), 4);
        assertEquals(Integer.valueOf(1), api.getCountOfTemplatesInLibrary());
        feature(finger(1), A);
        feature(finger(2), B);
        assertEquals(ErrorCode.MergeErr, api.mergeCharacterBufferAAndBToModelBuffer());
    }

    @Test
    public void verifiesAFingerAgainstOneTemplate() throws IOException {
        enrol(finger(1), 4);
        assertEquals(ErrorCode.Ok, api.loadCharacter(B, 4));
        feature(finger(1), A);
        ModuleMode1.Result.ResultOfMatchCharacterBufferAAndB match = api.matchCharacterBufferAAndB();
        assertEquals(ErrorCode.Ok, match.errorCode());
        // The same finger gives a score of 512 here.
        assertEquals(512, match.score());
        feature(finger(2), A);
        assertEquals(ErrorCode.NotMatch, api.matchCharacterBufferAAndB().errorCode());
        assertEquals(ErrorCode.ReadErr, api.loadCharacter(B, 5));
    }

    @Test
    public void identifiesAFingerInTheLibrary() throws IOException {
        enrol(finger(1), 5);
        enrol(finger(2), 9);
        feature(finger(2), A);
        assertEquals(Integer.valueOf(9), api.search(A, 0, 1000));
        assertEquals(Integer.valueOf(9), api.searchFast(A, 0, 1000));
        // With no hit, search returns null and the reason is kept in errorCode.
        assertNull(api.search(A, 0, 9));
        assertEquals(ErrorCode.NotSearched, api.errorCode());
    }

    @Test
    public void exportsAndImportsATemplateInMemoryAndInAFile() throws IOException {
        feature(finger(1), A);
        FingerprintCharacter template = api.getCharacter(A);
        feature(finger(2), A);
        assertEquals(ErrorCode.Ok, api.loadCharacter(A, template));
        feature(finger(1), B);
        assertEquals(ErrorCode.Ok, api.matchCharacterBufferAAndB().errorCode());

        File file = new File(folder.getRoot(), "template");
        assertEquals(ErrorCode.Ok, api.saveCharacter(B, file));
        // The file holds exactly the bytes of the exported template.
        assertArrayEquals(template.toByteArray(), Files.readAllBytes(file.toPath()));
        feature(finger(2), A);
        assertEquals(ErrorCode.Ok, api.loadCharacter(A, file));
        assertEquals(ErrorCode.Ok, api.matchCharacterBufferAAndB().errorCode());
    }

    @Test
    public void deletesOneOrAllTemplatesAndCountsThem() throws IOException {
        enrol(finger(1), 0);
        enrol(finger(2), 999);
        // Deleting the one template at 999 leaves slot 0, so the count is 1.
        assertEquals(ErrorCode.Ok, api.deleteTemplatesOnChip(999, 1));
        assertEquals(Integer.valueOf(1), api.getCountOfTemplatesInLibrary());
        assertEquals(ErrorCode.Ok, api.deleteAllTemplatesOnChip());
        assertEquals(Integer.valueOf(0), api.getCountOfTemplatesInLibrary());
    }

    @Test
    public void keepsPasswordLevelNotesAndBmpImages() throws IOException {
        Password secret = Password.newIntance('a', 'b', 'c', 'd');
        assertEquals(ErrorCode.Ok, api.setPassword(secret));
        api.uninit();
        // After the password change the old PASSWORD is refused and the new one accepted.
        assertFalse(api.init(PASSWORD));
        assertTrue(api.init(secret));
        // PASSWORD is set again so that the next test's init with PASSWORD succeeds.
        assertEquals(ErrorCode.Ok, api.setPassword(PASSWORD));

        // Page 511 reads as 16 zero chars before it is written; the note is exactly 16 chars long.
        assertArrayEquals(new char[16], api.readNotePage(511).toCharArray());
        char[] note = "visitor 42 / B7 ".toCharArray();
        assertEquals(ErrorCode.Ok, api.writeNotePage(511, NotePage.newIntance(note)));
        assertArrayEquals(note, api.readNotePage(511).toCharArray());
        // Two calls in a row must give different numbers.
        assertNotEquals(api.generateARandomNumber(), api.generateARandomNumber());

        enrol(finger(1), 7);
        putFinger(finger(1));
        assertEquals(ErrorCode.Ok, api.tryCaptureFingerprintOnSensor());
        File bmp = new File(folder.getRoot(), "finger.bmp");
        assertEquals(ErrorCode.Ok, api.saveImage(api.getImage(), bmp));
        // 14-byte file header, 40-byte info header, 256-entry palette of 4 bytes each and 92160
        // pixel bytes: 93238 bytes in all.
        assertEquals(14 + 40 + 1024 + 256 * 360, bmp.length());
        feature(finger(2), A);
        // Finger 1's image read back from the BMP replaces finger 2, so its feature is found in
        // slot 7, where finger 1 was enrolled.
        assertEquals(ErrorCode.Ok, api.loadImage(api.getImage(bmp)));
        assertEquals(ErrorCode.Ok, api.generateCharacterByImageOnChip(A));
        assertEquals(Integer.valueOf(7), api.search(A, 0, 1000));
        // An empty file gives null and leaves InvalidImage as the last error.
        assertNull(api.getImage(folder.newFile("empty.bmp")));
        assertEquals(ErrorCode.InvalidImage, api.errorCode());

        // A finger pressed on part of the sensor: 160 of the 512 feature runs (180 pixels each) differ.
        byte[] partial = finger(1);
        // 160 × 180 = 28800 leading pixel bytes are zeroed.
        Arrays.fill(partial, 0, 160 * 180, (byte) 0);
        feature(partial, B);
        assertEquals(ErrorCode.Ok, api.matchCharacterBufferAAndB().errorCode());
        // At level 5 the partial finger fails both the match and the search; the test ends with
        // the level set to 3.
        assertEquals(ErrorCode.Ok, api.setSecurityLevel(5));
        assertEquals(ErrorCode.NotMatch, api.matchCharacterBufferAAndB().errorCode());
        assertNull(api.search(B, 0, 1000));
        assertEquals(ErrorCode.Ok, api.setSecurityLevel(3));
    }
}
