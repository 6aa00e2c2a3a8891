/*
 * Runs InfraredThermometerModelB on the terminal labelled ST-T007 against a thermometer simulated
 * on the serial port that ProductManager's thermometer driver names. Before each test the label is
 * set and the simulated thermometer is connected to that port; after each, the model is uninit
 * before the link is closed. Tests set the device's three readings with setTemperatures and check
 * how init, the readings, calibration, the record list, firmware updates and a power conflict come
 * out through the model. Readings arrive asynchronously, so the await helper polls until a
 * condition holds or 5 seconds pass.
 */
package com.ralvivan.function.openapi.unstable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;

import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.iot.support.control.ProductManager.DriverSet;
import com.ralvivan.stubs.thermometer.InfraredThermometer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/**
 * The infrared thermometer B on the ST908V20 (its line is /dev/ttyHSL0, its power encrypt_on),
 * with the thermometer's stand-in on that line, inside stubs/terminal-env.
 */
@RunWith(RobolectricTestRunner.class)
public class InfraredThermometerModelBTest {

    private DriverSet drivers;
    private InfraredThermometer thermometer;
    /**
     * A singleton shared by every test, so each test must leave it uninit; closeAll sees to that.
     */
    private final InfraredThermometerModelB model = InfraredThermometerModelB.getInstance();

    @Before
    public void putTheThermometerOnTheSt908V20() throws IOException {
        SystemProperties.set("pt.label", "ST-T007");
        // Read only after the label is set, so the driver set belongs to ST-T007.
        drivers = ProductManager.getInstance().getDriverSet();
        // The simulated device is put on the port that the thermometer driver itself reports, so
        // the model and the test always use the same line.
        thermometer = InfraredThermometer.connect(drivers.getThermometerDriver().getPortName());
    }

    @After
    public void closeAll() {
        // The model is released first, while its link still exists.
        model.uninit();
        thermometer.close();
    }

    @Test
    public void openClaimsAndPowersTheThermometerAndCloseGivesItBack() throws IOException {
        assertTrue(model.init());
        assertTrue(drivers.getThermometerDriver().isPowered());
        // The power file holds "1" after init and "0" after uninit.
        assertEquals("1", new String(Files.readAllBytes(new File("/sys/encrypt_ctrl/encrypt_on").toPath())));

        model.uninit();
        assertFalse(drivers.getThermometerDriver().isPowered());
        assertEquals("0", new String(Files.readAllBytes(new File("/sys/encrypt_ctrl/encrypt_on").toPath())));
    }

    @Test
    public void bodyTemperatureIsTheDevicesBodyReading() {
        // Of the three values, the first is returned as the body reading and the third as the raw
        // one; the second is not checked in these tests.
        thermometer.setTemperatures(36.6f, 24.0f, 33.1f);
        assertTrue(model.init());

        assertEquals(36.6f, model.showTemperatureValue(), 0f);
    }

    @Test
    public void rawTemperatureIsTheDevicesObjectReading() {
        thermometer.setTemperatures(36.6f, 24.0f, 33.1f);
        assertTrue(model.init());

        assertEquals(33.1f, model.showOriginalTemperatureValue(), 0f);
    }

    @Test
    public void calibrationSetsTheBodyReadingToTheGivenValue() {
        thermometer.setTemperatures(35.9f, 24.0f, 33.1f);
        assertTrue(model.init());

        // Calibration returns at once; the new body value shows up only once a record starting
        // with "36.5," arrives, which await waits for.
        assertTrue(model.jiaoZhunTemperatureValue(36.5f));
        await(() -> !model.getTemperatureRecord().isEmpty() && model.getTemperatureRecord().get(0).startsWith("36.5,"));
        assertEquals(36.5f, model.showTemperatureValue(), 0f);
    }

    @Test
    public void theRecordsAreTheLastTenReadingsNewestFirst() {
        assertTrue(model.init());
        for (int i = 0; i < 12; i++) {
            // Twelve readings from 36.0 to 37.1 in steps of 0.1; for example, i = 3 gives 36.3 and
            // the record "36.3,24.0,33.0".
            float body = 36.0f + i / 10f;
            thermometer.setTemperatures(body, 24.0f, 33.0f);
            String text = String.format(Locale.ROOT, "%.1f,24.0,33.0", body);
            // Each reading must be the newest record before the next one is set, so none is
            // skipped.
            await(() -> text.equals(model.getTemperatureRecord().isEmpty() ? null : model.getTemperatureRecord().get(0)));
        }
        // Once streaming stops, the device's list of readings stops growing and the model's list
        // can catch up with it and match.
        thermometer.setStreaming(false);

        await(() -> model.getTemperatureRecord().equals(thermometer.getReadings()));
        // Ten records remain after twelve readings, so the two oldest have been dropped.
        assertEquals(10, model.getTemperatureRecord().size());
    }

    @Test
    public void aFirmwareUpdateInstallsTheFileOnTheThermometer() throws IOException {
        File firmware = File.createTempFile("thermometer", ".bin");
        try {
            byte[] image = new byte[5000];
            for (int i = 0; i < image.length; i++) {
                // The image is a pattern that wraps past a byte; for example, i = 40 gives 280,
                // which is stored as 24.
                image[i] = (byte) (i * 7);
            }
            Files.write(firmware.toPath(), image);
            assertTrue(model.init());

            assertTrue(model.updateFireware(firmware.getPath()));
            // The update must deliver the whole file, every byte unchanged, to the device.
            assertArrayEquals(image, thermometer.getFirmware());
        } finally {
            firmware.delete();
        }
    }

    @Test
    public void openIsRefusedWhileAConflictingFunctionHoldsItsPowerAndAClosedLinkReadsNothing() {
        DriverSet.SamCardDriver securityUnit = drivers.getSamCardDriver();
        // The SAM card driver fetches its capabilities and now holds the power the thermometer
        // needs, which is why init is refused below.
        assertTrue(securityUnit.fetchCapabilities().isEmpty());
        try {
            assertFalse(model.init());
            assertFalse(drivers.getThermometerDriver().isPowered());
            // After a failed init, the readings and the record list are null, not empty.
            assertNull(model.showTemperatureValue());
            assertNull(model.getTemperatureRecord());
        } finally {
            // Releases the shared power even if an assertion fails, so the init that follows and
            // the cleanup still work.
            securityUnit.closeDevice();
        }
        assertTrue(model.init());
    }

    /**
     * Polls every 10 ms and fails once 5 seconds have passed; an interrupt is turned into a
     * failure instead of being swallowed.
     */
    private static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("waited 5 s", System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
