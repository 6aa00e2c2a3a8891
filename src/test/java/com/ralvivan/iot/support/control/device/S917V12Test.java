/*
 * Drives the S917V12 (label ST-T013) peripherals through the ProductManager driver set, then
 * checks the results in the GPIO value files under /sys/class/senter_gpio and on the tty device
 * nodes. Peripherals that share /dev/ttyHS3 exclude each other: fetchCapabilities claims a driver
 * and returns the set of capabilities blocking it. open and close switch power pins, and a rail
 * shared by two users stays up until both have closed. A serial round trip checks the port
 * descriptor, and build-mode and module-model choices persist across getInstance calls, so tests
 * that change them restore the default in finally.
 */
package com.ralvivan.iot.support.control.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;

import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.iot.support.control.ProductManager.Capability;
import com.ralvivan.iot.support.control.ProductManager.DriverSet;
import com.ralvivan.iot.support.control.ProductManager.DriverSet.RfidDriver.RfidModel;
import com.ralvivan.iot.support.control.ProductManager.DriverSet.UhfDriver;
import com.ralvivan.iot.support.control.ProductManager.DriverSet.UhfDriver.UhfBuildMode;
import com.ralvivan.iot.support.util.SerialTransport;
import com.ralvivan.stubs.device.SerialWire;
import com.ralvivan.support.util.SerialPort;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The S917V12 terminal's peripherals through ProductManager, inside the device environment
 * (stubs/terminal-env): claims, power pins, ports and build choices.
 */
@RunWith(RobolectricTestRunner.class)
public class S917V12Test {

    /**
     * The driver set of the detected terminal, fetched again before each test.
     */
    private DriverSet drivers;

    @Before
    public void detectTheS917V12() {
        SystemProperties.set("pt.label", "ST-T013");
        drivers = ProductManager.getInstance().getDriverSet();
    }

    /**
     * Returns the value file's bytes as raw text without trimming, so the assertions compare
     * against exactly "1" or "0".
     */
    private static String pin(String node) throws IOException {
        return new String(Files.readAllBytes(new File("/sys/class/senter_gpio/" + node + "/value").toPath()));
    }

    @Test
    public void aClaimIsRefusedWhileAPeripheralOnTheSamePortHoldsIt() {
        DriverSet.RfidDriver uhf = drivers.getRfidDriver();
        DriverSet.SerialDriver farIr = drivers.getConfig();

        // An empty set means the UHF claim succeeded, and the module is powered right away.
        assertTrue(uhf.fetchCapabilities().isEmpty());
        assertTrue(uhf.isPowered());
        // Asking the manager about FarIr reports the same blocker, {Uhf}, because both drivers use
        // /dev/ttyHS3.
        assertEquals(Collections.singleton(Capability.Uhf), ProductManager.getInstance().getCapabilities(Capability.FarIr));
        // The driver returned by getConfig is refused while UHF holds the port and stays
        // unpowered.
        assertEquals(Collections.singleton(Capability.Uhf), farIr.fetchCapabilities());
        assertFalse(farIr.isPowered());

        // closeDevice releases the claim and powers UHF down, after which the far IR claim
        // succeeds.
        uhf.closeDevice();
        assertFalse(uhf.isPowered());
        assertTrue(farIr.fetchCapabilities().isEmpty());
        farIr.closeDevice();
        // A second closeDevice without a claim throws IllegalStateException.
        assertThrows(IllegalStateException.class, farIr::closeDevice);
    }

    @Test
    public void powerSwitchesThePinsAndASharedRailStaysOnUntilItsLastUserCloses() throws IOException {
        DriverSet.RfidDriver uhf = drivers.getRfidDriver();
        DriverSet.SerialDriver farIr = drivers.getConfig();

        // open on the far IR driver writes six pins; only senter_uart_sw ends at 0.
        farIr.open();
        assertEquals("1", pin("senter_vcc_uart_en"));
        assertEquals("0", pin("senter_uart_sw"));
        assertEquals("1", pin("senter_gpio_3p3_en"));
        assertEquals("1", pin("senter_dc_in_en"));
        assertEquals("1", pin("senter_vbatt_en"));
        assertEquals("1", pin("senter_gpio_22"));
        uhf.open();
        // Opening UHF afterwards drives senter_gpio_22 back to 0, so the two users set that pin to
        // opposite values.
        assertEquals("0", pin("senter_gpio_22"));

        farIr.close();
        // Closing far IR drops only its own 3.3 V pin. DC-in and battery stay at 1 while UHF still
        // uses them and fall only when UHF closes.
        assertEquals("0", pin("senter_gpio_3p3_en"));
        assertEquals("1", pin("senter_dc_in_en"));
        assertEquals("1", pin("senter_vbatt_en"));
        uhf.close();
        assertEquals("0", pin("senter_dc_in_en"));
        assertEquals("0", pin("senter_vbatt_en"));
        // close without a matching open throws IllegalStateException.
        assertThrows(IllegalStateException.class, uhf::close);
    }

    @Test
    public void theBuiltInLfSwitchesItsEnablePinOnAndOff() throws IOException {
        File lfEnable = new File("/sys/class/senter_gpio/senter_lf_en/value");
        // The test creates the enable file at "0" and deletes it in finally, so the pin's start
        // state is known and no file is left behind for later tests.
        Files.write(lfEnable.toPath(), "0".getBytes());
        try {
            UhfDriver lf = drivers.getUhfDriver();
            // Choosing the LF model powers the enable pin, and start clears it.
            lf.setCapability(UhfDriver.UhfModel.ModelA_134k6900);
            assertEquals("1", pin("senter_lf_en"));
            lf.start();
            assertEquals("0", pin("senter_lf_en"));
        } finally {
            lfEnable.delete();
        }
    }

    @Test
    public void thePortDescriptorOpensAByteStreamToTheModuleOnThatTty() throws Exception {
        SerialPort.Descriptor port = drivers.getConfig().getPort();
        assertEquals("/dev/ttyHS3", port.getPath());
        // getConfig's port descriptor gives /dev/ttyHS3 at 1200 baud.
        assertEquals(1200, port.getBaudRate());

        BlockingQueue<byte[]> received = new ArrayBlockingQueue<>(16);
        // SerialWire opens the other end of the tty: bytes the transport writes appear on its
        // input stream, and bytes written to its output reach the transport's listener.
        try (SerialWire module = SerialWire.connect(port.getPath())) {
            SerialTransport transport = SerialTransport.create(port);
            // The listener may deliver a reply in several chunks, so they are queued and gathered
            // below.
            transport.setOnDataReceivedListener(received::add);
            transport.open();
            try {
                transport.write(new byte[]{0x01, 0x02, 0x03});
                assertArrayEquals(new byte[]{0x01, 0x02, 0x03}, readExactly(module.getInputStream(), 3));
                module.getOutputStream().write(new byte[]{0x04, 0x05});
                module.getOutputStream().flush();
                ByteArrayOutputStream got = new ByteArrayOutputStream();
                // Gathers chunks until both reply bytes have arrived, waiting up to 5 s for each
                // chunk and failing on a timeout.
                while (got.size() < 2) {
                    byte[] chunk = received.poll(5, TimeUnit.SECONDS);
                    assertTrue("the module's reply arrived", chunk != null);
                    got.write(chunk);
                }
                assertArrayEquals(new byte[]{0x04, 0x05}, got.toByteArray());
            } finally {
                transport.close();
            }
        }
    }

    /**
     * Loops because InputStream.read may return fewer bytes than asked for. A result of -1 means
     * the stream ended and becomes an IOException rather than a short array.
     */
    private static byte[] readExactly(InputStream in, int count) throws IOException {
        byte[] bytes = new byte[count];
        int read = 0;
        while (read < count) {
            int n = in.read(bytes, read, count - read);
            if (n < 0)
                throw new IOException("the line closed");
            read += n;
        }
        return bytes;
    }

    @Test
    public void aChosenBuildModeIsReadBackAndDecidesTheLfPowerSequence() throws IOException {
        UhfDriver lf = drivers.getUhfDriver();
        UhfDriver.UhfConfig.UhfModeSelection mode = lf.getConfig().getModeSelection();
        // The choice is read back through a fresh getInstance chain, so it is stored beyond this
        // driver object. The finally block restores DefaultAsBuildIn so later tests see the
        // default.
        mode.setMode(UhfBuildMode.BuildOut);
        try {
            assertEquals(UhfBuildMode.BuildOut, ProductManager.getInstance().getDriverSet().getUhfDriver()
                    .getConfig().getModeSelection().getMode());
            // In BuildOut mode the LF power sequence switches senter_dc_in_en instead of
            // senter_lf_en: on at setCapability, off at start.
            lf.setCapability(UhfDriver.UhfModel.ModelA_134k6900);
            assertEquals("1", pin("senter_dc_in_en"));
            lf.start();
            assertEquals("0", pin("senter_dc_in_en"));
        } finally {
            mode.setMode(UhfBuildMode.DefaultAsBuildIn);
        }
    }

    @Test
    public void aModuleModelOutsideTheTerminalsOptionsIsRefused() throws IOException {
        DriverSet.RfidDriver.RfidConfig.RfidCapabilitySelection model =
                drivers.getRfidDriver().getConfig().getCapabilitySelection();

        // DefaultAsUnknown is not an option on this terminal and is rejected, while Rlm600 is
        // accepted and read back.
        assertThrows(IllegalArgumentException.class, () -> model.setCapability(RfidModel.DefaultAsUnknown));
        model.setCapability(RfidModel.Rlm600);
        assertEquals(RfidModel.Rlm600, model.getCapability());
    }
}
