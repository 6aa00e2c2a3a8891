/*
 * Exercises UhfI2 against a simulated model-I module attached to the RFID driver's tty on the
 * product labelled ST-T013. Each test puts Gen2Tag objects into the module's field, calls a UhfI2
 * operation, and checks either the returned data and ErrorCode or the tag's memory after the call.
 * Inventory reports come back through a callback that fills a blocking queue, so the test can wait
 * for them with a timeout. Setup connects the module before init and teardown uninits before
 * closing it, so init always finds the module answering and no power or port is left held.
 */
package com.ralvivan.iot.support.openapi.uhf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;

import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.stubs.uhf.Gen2Tag;
import com.ralvivan.stubs.uhf.UhfModuleI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The UHF reader model I through UhfI2 on the S917V12, with the module's stand-in on its tty
 * (inside stubs/terminal-env).
 */
@RunWith(RobolectricTestRunner.class)
public class UhfI2Test {

    /**
     * Only bytes 0-3, 4-7 and 12-15 show up in the version strings the tests check, as bootloader,
     * hardware and firmware; bytes 8-11 appear in none of them.
     */
    private static final byte[] VERSION = {1, 2, 3, 4, 0x11, 0x12, 0x13, 0x14, 0, 0, 0, 0, 0x20, 0x21, 0x22, (byte) 0xA3};
    /**
     * Serves as the access password of first in one test and the kill password of second in
     * another.
     */
    private static final byte[] PASSWORD = {0x12, 0x34, 0x56, 0x78};

    private UhfModuleI module;
    private final UhfI2 uhf = UhfI2.getInstance();
    /**
     * The constructor takes EPC, TID and User bank bytes, as the tests show: first's TID is
     * E0..E7, second's TID is E1..E8 and its User bank is 40..47.
     */
    private final Gen2Tag first = new Gen2Tag(bytes(0xE2, 12), bytes(0xE0, 8), bytes(0x00, 8)).setRssi(-52);
    private final Gen2Tag second = new Gen2Tag(bytes(0x30, 12), bytes(0xE1, 8), bytes(0x40, 8)).setRssi(-70);

    @Before
    public void putTheModuleOnItsTtyAndInit() throws Exception {
        SystemProperties.set("pt.label", "ST-T013");
        // The module is put on whatever port the RFID driver names, so it sits where init will
        // open the port.
        module = UhfModuleI.connect(ProductManager.getInstance().getDriverSet().getRfidDriver().getPortName(), VERSION);
        assertTrue(uhf.init());
    }

    @After
    public void uninit() {
        uhf.uninit();
        module.close();
    }

    /**
     * Fills consecutive values starting at first; for example bytes(0xE2, 4) gives E2 E3 E4 E5,
     * and values above 0xFF wrap through the byte cast.
     */
    private static byte[] bytes(int first, int length) {
        byte[] ret = new byte[length];
        for (int i = 0; i < length; i++)
            ret[i] = (byte) (first + i);
        return ret;
    }

    private static UhfI2.UII uii(Gen2Tag tag) {
        // Builds the UII from the tag's own UII bytes at offset 0, so it can be compared with
        // callback values and used to select that tag.
        return UhfI2.UII.getNewInstanceByBytes(tag.getUii(), 0);
    }

    @Test
    public void initPowersTheModuleStartsItsApplicationAtDefaultPowerAndUninitReleasesIt() {
        assertTrue(module.isApplicationMode());
        // After init the module's two power values are both 3300.
        assertArrayEquals(new int[]{3300, 3300}, module.getPower());
        assertTrue(ProductManager.getInstance().getDriverSet().getRfidDriver().isPowered());

        // Called in the test as well as in teardown, so uninit must tolerate running a second
        // time.
        uhf.uninit();
        assertFalse(ProductManager.getInstance().getDriverSet().getRfidDriver().isPowered());
    }

    @Test
    public void theVersionComesAsDottedHex() {
        UhfI2.Version version = uhf.getVersion();

        assertEquals("01.02.03.04", version.getBootloaderVersion());
        assertEquals("11.12.13.14", version.getHardwareVersion());
        // Each byte becomes two uppercase hex digits joined by dots; for example 0x20 0x21 0x22
        // 0xA3 gives "20.21.22.A3".
        assertEquals("20.21.22.A3", version.getFirmwareVersion());
    }

    @Test
    public void antennaPowerIsSetAndReadBack() {
        assertTrue(uhf.setPower(20, 27));

        UhfI2.AntPower power = uhf.getPower();
        assertEquals(20, power.readPower);
        assertEquals(27, power.writePower);
    }

    /** One callback's arguments. */
    private static final class Seen {
        final UhfI2.UII uii;
        final int rssi, count, frequency;
        final byte[] data;

        Seen(UhfI2.UII uii, int rssi, int count, int frequency, byte[] data) {
            this.uii = uii;
            this.rssi = rssi;
            this.count = count;
            this.frequency = frequency;
            this.data = data;
        }
    }

    /**
     * The callback only queues its arguments, and a thread-safe queue lets the test thread wait on
     * reports from whatever thread UhfI2 uses to deliver them.
     */
    private BlockingQueue<Seen> inventory() {
        final BlockingQueue<Seen> seen = new LinkedBlockingQueue<>();
        assertTrue(uhf.startInventory(new UhfI2.OnNewTagInventoried() {
            @Override
            public void onNewUiiReceived(UhfI2.UII uii, int rssi, int rssiCounts, int frequencyPoint, byte[] uiiBytes) {
                seen.add(new Seen(uii, rssi, rssiCounts, frequencyPoint, uiiBytes));
            }
        }));
        return seen;
    }

    @Test
    public void continuousInventoryReportsEachTagWithItsRssiCountAndFrequencyUntilStopped() throws Exception {
        module.putTag(first);
        module.putTag(second);

        BlockingQueue<Seen> seen = inventory();
        // poll returns null after five seconds with no report, and the test then fails on a null
        // dereference at the assertions.
        Seen a = seen.poll(5, TimeUnit.SECONDS);
        Seen b = seen.poll(5, TimeUnit.SECONDS);
        // A second start is refused while inventory runs, even with a null callback.
        assertFalse("a second start is refused while one runs", uhf.startInventory(null));
        uhf.stopInventory();

        assertEquals(uii(first), a.uii);
        assertEquals(-52, a.rssi);
        assertEquals(1, a.count);
        assertEquals(920625, a.frequency);
        // With no embedded data chosen, the data argument is null.
        assertNull(a.data);
        assertEquals(uii(second), b.uii);
        assertEquals(-70, b.rssi);
    }

    @Test
    public void theChosenEmbeddedDataComesWithEachTag() throws Exception {
        module.putTag(second);
        UhfI2.EmbedData tid = new UhfI2.EmbedData();
        tid.bank = UhfI2.Bank.TID;
        // Offset and count are in 16-bit words, so reading 2 words from word 1 of second's TID
        // (E1..E8) starts at byte 2 and gives E3 E4 E5 E6.
        tid.offset = 1;
        tid.wordcnt = 2;
        uhf.setEmbedData(tid);
        try {
            BlockingQueue<Seen> seen = inventory();
            Seen a = seen.poll(5, TimeUnit.SECONDS);
            uhf.stopInventory();

            assertEquals(uii(second), a.uii);
            assertArrayEquals(new byte[]{(byte) 0xE3, (byte) 0xE4, (byte) 0xE5, (byte) 0xE6}, a.data);
        } finally {
            // Clearing the choice in finally stops later tests from receiving data with each tag.
            uhf.setEmbedData(null);
        }
    }

    @Test
    public void aBankIsReadFromTheFirstTagOrFromTheTagTheUiiSelects() {
        module.putTag(first);
        module.putTag(second);

        // With no UII, the read goes to the first tag in the field: word 0, 2 words of first's TID
        // give E0 E1 E2 E3.
        UhfI2.ReadResult tid = uhf.readTag(UhfI2.Bank.TID, 0, 2, null, null);
        // Word 2 of second's User bank starts at byte 4, which gives 44 45 46 47.
        UhfI2.ReadResult user = uhf.readTag(UhfI2.Bank.User, 2, 2, null, uii(second));

        assertEquals(UhfI2.ErrorCode.command_success, tid.getErrorCode());
        assertArrayEquals(new byte[]{(byte) 0xE0, (byte) 0xE1, (byte) 0xE2, (byte) 0xE3}, tid.getData());
        assertArrayEquals(new byte[]{0x44, 0x45, 0x46, 0x47}, user.getData());
    }

    @Test
    public void theSelectedTagGetsANewEpc() {
        module.putTag(first);
        module.putTag(second);
        byte[] epc = bytes(0x70, 8);

        assertEquals(UhfI2.ErrorCode.command_success, uhf.writeTagEPC(epc, null, uii(second)));

        assertArrayEquals(epc, second.getEpc());
        // Only the selected tag changes, and first keeps its original EPC.
        assertArrayEquals(bytes(0xE2, 12), first.getEpc());
    }

    @Test
    public void wordsAreWrittenIntoABankOfTheSelectedTag() {
        module.putTag(first);
        module.putTag(second);

        assertEquals(UhfI2.ErrorCode.command_success,
                uhf.writeTag(UhfI2.Bank.User, 1, new byte[]{9, 8, 7, 6}, null, uii(second)));

        // Word 1 is byte 2, so the four bytes replace 42..45 and the rest of the bank is kept.
        assertArrayEquals(new byte[]{0x40, 0x41, 9, 8, 7, 6, 0x46, 0x47}, second.getBank(Gen2Tag.USER));
    }

    @Test
    public void aLockedBankTakesWritesOnlyWithTheAccessPassword() {
        module.putTag(first.setAccessPassword(PASSWORD));
        UhfI2.AccessPassword password = UhfI2.AccessPassword.getNewInstance(PASSWORD);

        // The tag has an access password, so the lock fails without it and succeeds with it.
        assertEquals(UhfI2.ErrorCode.err_memory_locked, uhf.lockTag(UhfI2.LockField.UserBank, UhfI2.LockType.Lock, null, uii(first)));
        assertEquals(UhfI2.ErrorCode.command_success, uhf.lockTag(UhfI2.LockField.UserBank, UhfI2.LockType.Lock, password, uii(first)));

        // With no UII given, the write goes to first, the only tag in the field, and fails without
        // the password now that its User bank is locked.
        assertEquals(UhfI2.ErrorCode.err_memory_locked, uhf.writeTag(UhfI2.Bank.User, 0, new byte[]{1, 1}, null, null));
        assertEquals(UhfI2.ErrorCode.command_success, uhf.writeTag(UhfI2.Bank.User, 0, new byte[]{1, 1}, password, null));
    }

    @Test
    public void aTagKilledWithItsPasswordLeavesTheField() {
        module.putTag(first);
        module.putTag(second.setKillPassword(PASSWORD));

        // A wrong kill password gives err_nouse_killpwd and leaves the tag alive.
        assertEquals(UhfI2.ErrorCode.err_nouse_killpwd, uhf.killTag(UhfI2.KillPassword.getNewInstance(new byte[]{1, 2, 3, 4}), uii(second)));
        assertEquals(UhfI2.ErrorCode.command_success, uhf.killTag(UhfI2.KillPassword.getNewInstance(PASSWORD), uii(second)));

        assertTrue(second.isKilled());
        // The killed tag no longer answers, so selecting it gives err_notag.
        assertEquals(UhfI2.ErrorCode.err_notag, uhf.readTag(UhfI2.Bank.TID, 0, 1, null, uii(second)).getErrorCode());
    }

    @Test
    public void theModulesErrorStatusReachesTheCallerAsItsErrorCode() {
        assertEquals(UhfI2.ErrorCode.err_notag, uhf.readTag(UhfI2.Bank.TID, 0, 2, null, null).getErrorCode());

        module.putTag(first);
        // The User bank holds 8 bytes, which is 4 words; reading 2 words from word 3 would need
        // word 4, so the module reports an overrun and no data comes back.
        UhfI2.ReadResult beyond = uhf.readTag(UhfI2.Bank.User, 3, 2, null, null);
        assertEquals(UhfI2.ErrorCode.err_memory_overrun, beyond.getErrorCode());
        assertNull(beyond.getData());
    }
}
