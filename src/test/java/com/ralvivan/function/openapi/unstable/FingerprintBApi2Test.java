/*
 * Tests each ModuleMode1Api2 call against a FingerprintModuleB connected on TTY. Before each test
 * the module is connected with the password bytes 1, 2, 3, 4 and the api is initialised with the
 * same password; after each test the api is uninitialised and the module closed, so every test
 * starts with an empty library. The feature and enrol helpers chain the usual flow: put a finger,
 * capture, make a feature in buffer A or B, merge A and B, save into a library slot. Results are
 * read from ErrorCode values and from the getters of the result objects, and the power file and
 * the expander driver's powered state are checked around init and uninit.
 */
package com.ralvivan.function.openapi.unstable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;

import com.ralvivan.function.openapi.unstable.FingerprintB.ModuleMode1Api2;
import com.ralvivan.function.openapi.unstable.FingerprintB.ModuleMode1Api2.ErrorCode;
import com.ralvivan.function.openapi.unstable.FingerprintB.ModuleMode1Api2.FingerprintCharacter;
import com.ralvivan.function.openapi.unstable.FingerprintB.ModuleMode1Api2.FingerprintCharacterBuffer;
import com.ralvivan.function.openapi.unstable.FingerprintB.ModuleMode1Api2.FingerprintImage;
import com.ralvivan.function.openapi.unstable.FingerprintB.ModuleMode1Api2.NotePage;
import com.ralvivan.function.openapi.unstable.FingerprintB.ModuleMode1Api2.Password;
import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.iot.support.control.ProductManager.DriverSet;
import com.ralvivan.iot.support.control.ProductManager.DriverSet.UhfDriver.UhfBuildMode;
import com.ralvivan.stubs.fingerprint.FingerprintModuleB;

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
 * Fingerprint module B through {@link ModuleMode1Api2} on the S917V12's fingerprint port
 * (/dev/ttyHS3), with the module's stand-in on that line, inside the device environment.
 */
@RunWith(RobolectricTestRunner.class)
public class FingerprintBApi2Test {
    private static final String TTY = "/dev/ttyHS3";
    private static final String POWER = "/sys/class/senter_gpio/senter_vcc_3p3_en/value";
    /**
     * A and B are the two feature buffers; most calls below take one of them as an int.
     */
    private static final int A = FingerprintCharacterBuffer.CharacterBufferA;
    private static final int B = FingerprintCharacterBuffer.CharacterBufferB;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private FingerprintModuleB module;
    private ModuleMode1Api2 api;

    @Before
    public void connect() throws IOException {
        SystemProperties.set("pt.label", "ST-T013");
        // The password given here and the one passed to init must agree; init with any other
        // password returns InvalidPassword, as the first test shows.
        module = FingerprintModuleB.connect(TTY, POWER, new byte[]{1, 2, 3, 4});
        api = FingerprintB.getInstance().getModuleAs(ModuleMode1Api2.class);
        assertEquals(ErrorCode.Ok, api.init(password(1, 2, 3, 4)));
    }

    @After
    public void disconnect() {
        api.uninit();
        module.close();
    }

    private static Password password(int a, int b, int c, int d) {
        return Password.newInstance((byte) a, (byte) b, (byte) c, (byte) d);
    }

    /**
     * The same seed always gives the same bytes, so finger(1) twice is one finger and different
     * seeds are different fingers.
     */
    private static byte[] finger(int seed) {
        byte[] image = new byte[FingerprintModuleB.IMAGE_BYTES];
        new Random(seed).nextBytes(image);
        return image;
    }

    /**
     * True while the expander driver is powered, which the tests read as the fingerprint port
     * being held.
     */
    private static boolean fingerprintPort() {
        return ProductManager.getInstance().getDriverSet().getExpanderDriver().isPowered();
    }

    /**
     * Reads the power file and trims the trailing newline, giving "1" while powered and "0" while
     * not.
     */
    private static String power() throws IOException {
        return new String(Files.readAllBytes(new File(POWER).toPath())).trim();
    }

    /** Puts the finger on the sensor and makes its feature in {@code buffer}. */
    private void feature(byte[] finger, int buffer) {
        module.putFinger(finger);
        assertEquals(ErrorCode.Ok, api.tryCaptureFingerprintOnSensor());
        assertEquals(ErrorCode.Ok, api.generateCharacterByImageOnChip(buffer));
    }

    /**
     * Two captures of the same finger go into A and B, the merge combines them, and buffer A is
     * saved into the slot; two different fingers fail at the merge with MergeErr.
     */
    private void enrol(byte[] finger, int slot) {
        feature(finger, A);
        feature(finger, B);
        assertEquals(ErrorCode.Ok, api.mergeCharacterBufferAAndB());
        assertEquals(ErrorCode.Ok, api.saveCharacter(A, slot));
    }

    @Test
    public void connectingChecksThePasswordAndAWrongOneLeavesNothingOpen() throws IOException {
        assertTrue(fingerprintPort());
        assertEquals("1", power());
        // Uninit must release both the port and the power, which the next two checks confirm.
        api.uninit();
        assertFalse(fingerprintPort());
        assertEquals("0", power());

        // A wrong password must leave the port unclaimed and the power off, not half-open.
        assertEquals(ErrorCode.InvalidPassword, api.init(Password.newInstanceOfDefaultPassword1()));
        assertFalse(fingerprintPort());
        assertEquals("0", power());
        // Initialising again here keeps the uninit and close in disconnect paired with an open
        // connection.
        assertEquals(ErrorCode.Ok, api.init(password(1, 2, 3, 4)));
    }

    @Test
    public void connectingFailsCleanlyWhenThePortIsTakenOrNoModuleAnswers() throws IOException {
        // Uninit first so that the port is free for the UHF driver to take.
        api.uninit();
        DriverSet.UhfDriver lf = ProductManager.getInstance().getDriverSet().getUhfDriver();
        DriverSet.UhfDriver.UhfConfig.UhfModeSelection mode = lf.getConfig().getModeSelection();
        // In BuildOut mode fetchCapabilities finds nothing but leaves the UHF driver powered and
        // holding the port, so the fingerprint init below gets CommErr.
        mode.setMode(UhfBuildMode.BuildOut);
        try {
            assertTrue(lf.fetchCapabilities().isEmpty());
            assertEquals(ErrorCode.CommErr, api.init(password(1, 2, 3, 4)));
            assertFalse(fingerprintPort());
            assertTrue("the other holder keeps its claim", lf.isPowered());
            // The UHF driver has to release the port here, or later tests could not connect.
            lf.closeDevice();
        } finally {
            // The mode is restored in finally so that a failed assertion does not leave later
            // tests in BuildOut mode.
            mode.setMode(UhfBuildMode.DefaultAsBuildIn);
        }

        // With the module closed nothing answers on the line, so init reports CommErr and does not
        // keep the port.
        module.close();
        assertEquals(ErrorCode.CommErr, api.init(password(1, 2, 3, 4)));
        assertFalse(fingerprintPort());
    }

    @Test
    public void capturesTheFingerOnTheSensor() {
        // No finger has been put on yet, so the capture reports NoFinger.
        assertEquals(ErrorCode.NoFinger, api.tryCaptureFingerprintOnSensor());
        module.putFinger(finger(1));
        assertEquals(ErrorCode.Ok, api.tryCaptureFingerprintOnSensor());
        // The uploaded image must equal, byte for byte, the bytes that were put on the sensor.
        assertArrayEquals(finger(1), api.getImage().fingerprintImage().toByteArray());
    }

    @Test
    public void makesAFeatureIntoBufferAOrBAndRefusesABlankImage() {
        feature(finger(1), A);
        feature(finger(1), B);
        assertEquals(ErrorCode.Ok, api.matchCharacterBufferAAndB().errorCode());

        // An all-zero image still captures Ok; it is the feature step that refuses it with
        // FpDisorder.
        module.putFinger(new byte[FingerprintModuleB.IMAGE_BYTES]);
        assertEquals(ErrorCode.Ok, api.tryCaptureFingerprintOnSensor());
        assertEquals(ErrorCode.FpDisorder, api.generateCharacterByImageOnChip(B));
    }

    @Test
    public void enrolsAFingerIntoALibrarySlot() {
        enrol(finger(1), 7);
        // The count is 1 after one enrol, whichever slot it went into.
        assertEquals(Integer.valueOf(1), api.getCountOfTemplatesInLibrary().countOfTemplatesInLibrary());

        feature(finger(1), A);
        feature(finger(2), B);
        assertEquals(ErrorCode.MergeErr, api.mergeCharacterBufferAAndB());
    }

    @Test
    public void verifiesAFingerAgainstOneTemplate() {
        enrol(finger(1), 3);
        // Loads slot 3's template into B so that a fresh feature in A can be matched against it;
        // slot 4 was never filled, so loading it gives ReadErr.
        assertEquals(ErrorCode.Ok, api.loadCharacter(B, 3));
        feature(finger(1), A);
        assertEquals(ErrorCode.Ok, api.matchCharacterBufferAAndB().errorCode());
        feature(finger(2), A);
        assertEquals(ErrorCode.NotMatch, api.matchCharacterBufferAAndB().errorCode());
        assertEquals(ErrorCode.ReadErr, api.loadCharacter(B, 4));
    }

    @Test
    public void identifiesAFingerInTheLibrary() {
        enrol(finger(1), 5);
        enrol(finger(2), 9);
        feature(finger(2), A);
        assertEquals(Integer.valueOf(9), api.search(A, 0, 1000).indexOfTemplateInLibrary());
        assertEquals(Integer.valueOf(9), api.searchFast(A, 0, 1000).indexOfTemplateInLibrary());
        // A range given as 0, 9 does not reach slot 9, so the finger is not found even though slot
        // 9 holds it.
        assertEquals(ErrorCode.NotSearched, api.search(A, 0, 9).errorCode());
        feature(finger(3), A);
        // Finger 3 was never enrolled, so the fast search finds nothing in the whole range.
        assertEquals(ErrorCode.NotSearched, api.searchFast(A, 0, 1000).errorCode());
    }

    @Test
    public void exportsAndImportsATemplateInMemoryAndInAFile() throws IOException {
        feature(finger(1), A);
        FingerprintCharacter template = api.getCharacter(A).fingerprintCharacter();
        // An exported feature is 512 bytes.
        assertEquals(512, template.toByteArray().length);
        feature(finger(2), A);
        // Writing finger 1's template back into A overwrites finger 2's feature, which is why the
        // match with finger 1 in B then succeeds.
        assertEquals(ErrorCode.Ok, api.loadCharacter(A, template));
        feature(finger(1), B);
        assertEquals(ErrorCode.Ok, api.matchCharacterBufferAAndB().errorCode());

        File file = folder.newFile("template");
        // B holds finger 1's feature; the file round trip is checked by overwriting A with finger
        // 2 and then loading A from the file.
        assertEquals(ErrorCode.Ok, api.saveCharacter(B, file));
        feature(finger(2), A);
        assertEquals(ErrorCode.Ok, api.loadCharacter(A, file));
        assertEquals(ErrorCode.Ok, api.matchCharacterBufferAAndB().errorCode());
    }

    @Test
    public void uploadsDownloadsAndSavesAnImageAsBmp() throws IOException {
        module.putFinger(finger(1));
        assertEquals(ErrorCode.Ok, api.tryCaptureFingerprintOnSensor());
        FingerprintImage image = api.getImage().fingerprintImage();

        File bmp = folder.newFile("finger.bmp");
        assertEquals(ErrorCode.Ok, api.saveImage(image, bmp));
        FingerprintImage read = api.getImage(bmp);
        // Saving as BMP and reading it back must give the same image bytes.
        assertArrayEquals(image.toByteArray(), read.toByteArray());

        module.putFinger(finger(2));
        assertEquals(ErrorCode.Ok, api.tryCaptureFingerprintOnSensor());
        // Downloading finger 1's image replaces the freshly captured finger 2, so the next upload
        // returns finger 1.
        assertEquals(ErrorCode.Ok, api.loadImage(read));
        assertArrayEquals(finger(1), api.getImage().fingerprintImage().toByteArray());
    }

    @Test
    public void deletesOneOrAllTemplatesCountsThemAndMapsTheUsedSlots() {
        enrol(finger(1), 0);
        enrol(finger(2), 8);
        enrol(finger(3), 999);
        // Used slots come back in ascending order; 0 and 999 are the two ends of the library.
        assertArrayEquals(new int[]{0, 8, 999}, api.getLibraryStorageInfo().libraryStorageInfo().indexesUsedInLibrary());
        // Deletes one template starting at slot 8, so slots 0 and 999 stay.
        assertEquals(ErrorCode.Ok, api.deleteTemplatesOnChip(8, 1));
        assertEquals(Integer.valueOf(2), api.getCountOfTemplatesInLibrary().countOfTemplatesInLibrary());
        assertArrayEquals(new int[]{0, 999}, api.getLibraryStorageInfo().libraryStorageInfo().indexesUsedInLibrary());
        assertEquals(ErrorCode.Ok, api.deleteAllTemplatesOnChip());
        assertEquals(Integer.valueOf(0), api.getCountOfTemplatesInLibrary().countOfTemplatesInLibrary());
        // After deleting everything all 1000 slots, 0 to 999, are reported unused.
        assertEquals(1000, api.getLibraryStorageInfo().libraryStorageInfo().indexesUnusedInLibrary().length);
    }

    @Test
    public void setsThePasswordAndTheSecurityLevel() {
        // The new password takes effect at the next init: the old one is refused and the new one
        // accepted.
        assertEquals(ErrorCode.Ok, api.setPassword(Password.newInstanceOfDefaultPassword2()));
        api.uninit();
        assertEquals(ErrorCode.InvalidPassword, api.init(password(1, 2, 3, 4)));
        assertEquals(ErrorCode.Ok, api.init(Password.newInstanceOfDefaultPassword2()));

        byte[] half = finger(1);
        // half keeps the first half of finger 1 and takes the second half from finger 2, e.g. for
        // n bytes the bytes from n/2 on come from finger 2.
        System.arraycopy(finger(2), half.length / 2, half, half.length / 2, half.length / 2);
        feature(finger(1), A);
        feature(half, B);
        // The buffers stay as they are and only the level changes: level 1 accepts the
        // half-matching finger and level 5 rejects it.
        assertEquals(ErrorCode.Ok, api.setSecurityLevel(1));
        assertEquals(ErrorCode.Ok, api.matchCharacterBufferAAndB().errorCode());
        assertEquals(ErrorCode.Ok, api.setSecurityLevel(5));
        assertEquals(ErrorCode.NotMatch, api.matchCharacterBufferAAndB().errorCode());
    }

    @Test
    public void writesAndReadsANotepadPage() {
        // A note page is 32 bytes, so the text is padded with zeros to that length.
        byte[] text = Arrays.copyOf("a note".getBytes(), 32);
        assertEquals(ErrorCode.Ok, api.writeNotePage(15, NotePage.newIntance(text)));
        assertArrayEquals(text, api.readNotePage(15).notePage().toByteArray());
        // A page never written reads as 32 zero bytes.
        assertArrayEquals(new byte[32], api.readNotePage(0).notePage().toByteArray());
    }

    @Test
    public void generatesARandomNumber() {
        // Random content cannot be predicted, so only the error code and the presence of a number
        // are checked.
        FingerprintB.ModuleMode1Api2.Result.ResultOfGenerateARandomNumber random = api.generateARandomNumber();
        assertEquals(ErrorCode.Ok, random.errorCode());
        assertNotNull(random.randomNumber());
    }
}
