package com.ralvivan.function.openapi.unstable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.SystemProperties;

import com.ralvivan.function.openapi.unstable.FingerprintB_USB.ErrorCode;
import com.ralvivan.function.openapi.unstable.FingerprintB_USB.FingerprintCharacter;
import com.ralvivan.function.openapi.unstable.FingerprintB_USB.Result;
import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.iot.support.fingerprint.usb.UsbFingerprintModule;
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
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Fingerprint B on USB (VID 8457, PID 30264) through its maker's driver (the stand-in), powered
 * through the S917V9's fingerprint slot.
 */
@RunWith(RobolectricTestRunner.class)
public class FingerprintB_USBTest {

    private static final FingerprintB_USB.FingerprintCharacterBuffer A = FingerprintB_USB.FingerprintCharacterBuffer.CharacterBufferA;
    private static final FingerprintB_USB.FingerprintCharacterBuffer B = FingerprintB_USB.FingerprintCharacterBuffer.CharacterBufferB;

    private final Application app = RuntimeEnvironment.getApplication();
    private final UsbDevice module = usbDevice();
    private FingerprintB_USB fingerprint;

    private static UsbDevice usbDevice() {
        UsbInterface bulk = new UsbInterface(0, 0, "bulk", 0xFF, 0, 0);
        bulk.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x02, 2, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "", 0, 50);
        configuration.setInterfaces(new UsbInterface[]{bulk});
        return new UsbDevice.Builder("/dev/bus/usb/001/005", 8457, 30264, 0, 0, 0, "", "Fingerprint", "1.0",
                new UsbConfiguration[]{configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
    }

    @Before
    public void freshSdkOnTheS917V9() throws Exception {
        for (Class<?> type : new Class<?>[]{ProductManager.class, UsbFingerprintModule.class}) {
            Field f = type.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        Field f = FingerprintB_USB.class.getDeclaredField("singleton");
        f.setAccessible(true);
        f.set(null, null);
        SystemProperties.set("pt.label", "ST-T012");
        SystemProperties.set("ro.software.version", "");
        fingerprint = FingerprintB_USB.getInstance(app);
    }

    @After
    public void powerOff() {
        fingerprint.uninit();
        FingerSensor.lift();
    }

    private void attachAndOpen() {
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(module, true);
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
        assertEquals(ErrorCode.Ok, fingerprint.saveCharacter2Chip(A, slot));
    }

    private static String ldoFb() throws Exception {
        return new String(Files.readAllBytes(new File("/sys/class/senter_ctrl/LDO_FB_EN/value").toPath())).trim();
    }

    @Test
    public void powersOpensAndClosesTheModule() throws Exception {
        attachAndOpen();
        assertTrue(fingerprint.isInited());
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
        assertEquals(Integer.valueOf(100), verified.score());

        Result.ResultOfSearchFast found = fingerprint.searchFast(A, 0, 1000);
        assertEquals(ErrorCode.Ok, found.errorCode());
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
        assertEquals(ErrorCode.Ok.getCode(), fingerprint.deleteAllTemplatesOnChip());
        assertEquals(Integer.valueOf(0), fingerprint.getCountOfTemplatesInLibrary().countOfTemplatesInLibrary());
    }

    @Test
    public void reportsNoDeviceNoPermissionAndWhatTheModuleRefuses() throws Exception {
        assertTrue(fingerprint.init());
        assertEquals(ErrorCode.NoDevice, fingerprint.openDevice());

        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(module, false);
        FutureTask<ErrorCode> open = new FutureTask<>(fingerprint::openDevice);
        new Thread(open).start();
        while (shadowOf(app).getRegisteredReceivers().isEmpty()) {
            Thread.sleep(10);
        }
        app.sendBroadcast(new Intent("com.ralvivan.iot.finger.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, module)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ErrorCode.NoPermission, open.get(5, TimeUnit.SECONDS));

        attachAndOpen();
        assertEquals(ErrorCode.NoFinger, fingerprint.tryCaptureFingerprintOnSensor());
        enrol(3, 7);
        capture(4, A);
        assertEquals(ErrorCode.NotSearched, fingerprint.searchFast(A, 0, 1000).errorCode());
        assertEquals(ErrorCode.NotMatch, fingerprint.matchCharacterBufferAAndB().errorCode());
        assertEquals(ErrorCode.InvalidPassword,
                fingerprint.verifyPassword(FingerprintB_USB.Password.newInstanceOfDefaultPassword1()));
    }
}
