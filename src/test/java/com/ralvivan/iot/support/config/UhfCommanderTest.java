/*
 * Runs UhfCommander against a simulated D2 UHF module on the port of ProductManager's RFID driver,
 * for the terminal labelled ST-T013. The module reports firmware 3.7 and holds the tags each test
 * puts on it; commands that reply through a listener push what they got onto the got queue, and
 * next takes each entry in order. Both Gen2 tags are built as (UII, TID, user), each bank a run of
 * increasing bytes, so a read gives bytes that can be predicted. Word addresses count 16-bit
 * words, so word n starts at byte 2n of a bank.
 */
package com.ralvivan.iot.support.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;

import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.iot.support.openapi.uhf.UhfD2;
import com.ralvivan.stubs.uhf.Gen2Tag;
import com.ralvivan.stubs.uhf.UhfModuleD2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The UHF reader model D2 through UhfCommander on the S917V12, with the module's stand-in on its
 * tty (inside stubs/terminal-env). The commands that answer through listeners are awaited on a
 * queue of what the listener got.
 */
@RunWith(RobolectricTestRunner.class)
public class UhfCommanderTest {

    private static final byte[] PASSWORD = {0x12, 0x34, 0x56, 0x78};

    private UhfModuleD2 module;
    private final UhfCommander uhf = UhfCommander.getInstance();
    private final BlockingQueue<Object> got = new LinkedBlockingQueue<>();
    /**
     * UII E2..ED, TID E0..E7, user bank 00..07, reported RSSI -52.
     */
    private final Gen2Tag first = new Gen2Tag(bytes(0xE2, 12), bytes(0xE0, 8), bytes(0x00, 8)).setRssi(-52);
    /**
     * UII 30..3B, TID E1..E8, user bank 40..47, reported RSSI -70.
     */
    private final Gen2Tag second = new Gen2Tag(bytes(0x30, 12), bytes(0xE1, 8), bytes(0x40, 8)).setRssi(-70);

    @Before
    public void putTheModuleOnItsTtyAndConnect() throws Exception {
        SystemProperties.set("pt.label", "ST-T013");
        // The module is simulated on the port the RFID driver names, with firmware major 3 and
        // minor 7; connect must succeed before each test.
        module = UhfModuleD2.connect(ProductManager.getInstance().getDriverSet().getRfidDriver().getPortName(), 3, 7);
        assertTrue(uhf.connect());
    }

    @After
    public void disconnect() {
        // The commander disconnects before the module closes.
        uhf.disconnect();
        module.close();
    }

    /**
     * Bytes that count up from first and wrap past 0xFF; for example, bytes(0xE2, 4) gives E2 E3
     * E4 E5.
     */
    private static byte[] bytes(int first, int length) {
        byte[] ret = new byte[length];
        for (int i = 0; i < length; i++)
            ret[i] = (byte) (first + i);
        return ret;
    }

    private static UhfD2.AccessPassword none() {
        return UhfD2.AccessPassword.getNewInstance(new byte[4]);
    }

    private Object next() throws InterruptedException {
        // Waits up to 5 seconds for the next listener entry; a missing one fails instead of
        // returning null.
        Object o = got.poll(5, TimeUnit.SECONDS);
        assertTrue("the listener was called", o != null);
        return o;
    }

    /** What a Gen2 inventory listener got: [uii, rssi] per tag, then [antenna, total] or the error. */
    private final class Inventory extends UhfD2.UmdOnIso18k6cCustomizedSessionTargetInventory {
        @Override
        public void onFinishedWithError(UhfD2.UmdErrorCode errorCode) {
            got.add(errorCode);
        }

        @Override
        public void onFinishedSuccessfully(int antennaId, int readRate, int totalRead) {
            got.add(Arrays.asList(antennaId, totalRead));
        }

        @Override
        public void onTagInventory(UhfD2.UII uii, UhfD2.UmdFrequencyPoint frequencyPoint, int antennaId, UhfD2.UmdRssi rssi) {
            got.add(Arrays.asList(uii, rssi.getValue()));
        }
    }

    private final class Read extends UhfD2.UmdOnIso18k6cRead {
        @Override
        public void onFailed(UhfD2.UmdErrorCode errorCode) {
            got.add(errorCode);
        }

        @Override
        public void onTagRead(int tagCount, UhfD2.UII uii, byte[] data, UhfD2.UmdFrequencyPoint frequencyPoint, int antennaId, int readCount) {
            got.add(Arrays.asList(uii, data));
        }
    }

    private final class Write extends UhfD2.UmdOnIso18k6cWrite {
        @Override
        public void onFailed(UhfD2.UmdErrorCode errorCode) {
            got.add(errorCode);
        }

        @Override
        public void onTagWrite(int tagCount, UhfD2.UII uii, UhfD2.UmdErrorCode errorCode, UhfD2.UmdFrequencyPoint frequencyPoint, int antennaId, int writeCount) {
            got.add(Arrays.asList(uii, errorCode));
        }
    }

    private static UhfD2.UII uii(Gen2Tag tag) {
        return UhfD2.UII.getNewInstanceByBytes(tag.getUii(), 0);
    }

    @Test
    public void connectsResetsGivesItsFirmwareAndDisconnects() {
        assertTrue(uhf.isConnected());
        assertTrue(ProductManager.getInstance().getDriverSet().getRfidDriver().isPowered());
        UhfD2.UmdFirmwareVersion version = uhf.getFirmwareVersion();
        assertEquals(3, version.getMajor());
        assertEquals(7, version.getMinor());

        assertTrue(uhf.setTemporaryOutputPower(12));
        // reset returns true even though the module sends no reply.
        assertTrue("a reset gives no reply", uhf.reset());
        // The temporary power of 12 is gone after reset, and the saved 30 is back.
        assertEquals("the reset went back to the saved power", Integer.valueOf(30), uhf.getOutputPower());

        uhf.disconnect();
        assertFalse(uhf.isConnected());
        assertFalse(ProductManager.getInstance().getDriverSet().getRfidDriver().isPowered());
    }

    @Test
    public void radioSettingsAreSetAndReadBack() {
        assertTrue(uhf.setOutputPower(26));
        assertEquals(Integer.valueOf(26), uhf.getOutputPower());
        // 34 is above what the module accepts, so the setting is refused.
        assertFalse("34 dBm is beyond the module", uhf.setOutputPower(34));

        assertTrue(uhf.setFrequencyRegion(UhfD2.UmdFrequencyRegion.FCC,
                UhfD2.UmdFrequencyPoint.ValueOfId((byte) 7), UhfD2.UmdFrequencyPoint.ValueOfId((byte) 49)));
        UhfD2.UmdFrequencyRegionInfo region = uhf.getFrequencyRegion();
        assertEquals(UhfD2.UmdFrequencyRegion.FCC, region.getRegion());
        assertEquals(7, region.getStart().getByte());
        assertEquals(49, region.getEnd().getByte());

        module.setTemperature(-5);
        assertEquals(Integer.valueOf(-5), uhf.getReaderTemperature());
        assertTrue(uhf.setLinkProfile(UhfD2.UmdLinkProfile.profile3));
        assertEquals(UhfD2.UmdLinkProfile.profile3, uhf.getLinkProfile());
        module.setReturnLoss(21);
        assertEquals(Integer.valueOf(21), uhf.getReturnLoss(UhfD2.UmdFrequencyPoint.ValueOfId((byte) 3)));
    }

    @Test
    public void anInventoryFillsTheBufferWhichIsCountedReadAndReset() throws Exception {
        module.putTag(first);
        module.putTag(second);
        uhf.inventory18k6c(new UhfD2.UmdOnIso18k6cInventory() {
            @Override
            public void onFailed(UhfD2.UmdErrorCode errorCode) {
                got.add(errorCode);
            }

            @Override
            public void onSuccessed(int antennaId, int tagCount, int readRate, long totalRead) {
                got.add(Arrays.asList(tagCount, totalRead));
            }
        });
        // Two tags are found, and the total is a long.
        assertEquals(Arrays.asList(2, 2L), next());

        assertEquals(Integer.valueOf(2), uhf.getInventoryBufferTagCount());
        assertTrue(uhf.isInventoryBufferTagCountOk());
        uhf.getAndResetInventoryBuffer(new UhfD2.UmdOnGetInventoryBuffer() {
            @Override
            public void onFailed(UhfD2.UmdErrorCode errorCode) {
                got.add(errorCode);
            }

            @Override
            public void onTagReceived(int tagCount, UhfD2.UII uii, UhfD2.UmdRssi rssi, UhfD2.UmdFrequencyPoint frequencyPoint, int antennaId, int count) {
                got.add(Arrays.asList(uii, rssi.getValue(), count));
            }
        });
        // Reading the buffer gives each tag once, in the order put, with its RSSI and a count of
        // 1.
        assertEquals(Arrays.asList(uii(first), -52, 1), next());
        assertEquals(Arrays.asList(uii(second), -70, 1), next());
        // The read also clears the buffer.
        assertEquals(Integer.valueOf(0), uhf.getInventoryBufferTagCount());
    }

    @Test
    public void realTimeAndSessionInventoriesReportEachTagThenTheirEnd() throws Exception {
        module.putTag(first);
        module.putTag(second);

        uhf.realTimeInventory(2, new Inventory());
        // Two rounds over two tags give four reports, first then second each time, and then the
        // end with a total of 4.
        for (int i = 0; i < 4; i++)
            assertEquals(i % 2 == 0 ? uii(first) : uii(second), ((List<?>) next()).get(0));
        assertEquals(Arrays.asList(0, 4), next());

        uhf.customizedSessionTargetInventory(UhfD2.UmdSession.S1, UhfD2.UmdTarget.A, new Inventory());
        assertEquals(Arrays.asList(uii(first), -52), next());
        assertEquals(Arrays.asList(uii(second), -70), next());
        assertEquals(Arrays.asList(0, 2), next());
        uhf.customizedSessionTargetInventory(UhfD2.UmdSession.S1, UhfD2.UmdTarget.A, new Inventory());
        // The first S1 / A pass moved both tags to B, so a second pass finds none.
        assertEquals("the tags' S1 flags are B now", Arrays.asList(0, 0), next());
    }

    @Test
    public void banksAreReadWithEightOrSixteenBitAddressesOrSeveralAtOnce() throws Exception {
        module.putTag(first);

        uhf.read18k6c(none(), UhfD2.Bank.TID, 1, 2, new Read());
        List<?> tid = (List<?>) next();
        assertEquals(uii(first), tid.get(0));
        // TID starting at word 1 for 2 words gives bytes 2 to 5, that is E2 E3 E4 E5.
        assertArrayEquals(bytes(0xE2, 4), (byte[]) tid.get(1));

        uhf.read16BitAddress(UhfD2.Bank.User, 2, 2, new Read());
        // User bank from word 2 for 2 words gives bytes 4 to 7, that is 04 05 06 07.
        assertArrayEquals(bytes(0x04, 4), (byte[]) ((List<?>) next()).get(1));

        // The start and length in words for each bank: reserved at 0 for 2, TID at 0 for 1, user
        // at 3 for 1.
        uhf.readMultiple18k6c(none(), 0, 2, 0, 1, 3, 1, UhfD2.UmdSession.S0, UhfD2.UmdTarget.A,
                UhfD2.UmdReadMode.first_tag, new UhfD2.UmdOnIso18k6cReadMulti() {
                    @Override
                    public void onFailed(UhfD2.UmdErrorCode errorCode) {
                        got.add(errorCode);
                    }

                    @Override
                    public void onTagRead(int tagCount, UhfD2.UII uii, byte[] reserved, byte[] tid, byte[] user,
                                          UhfD2.UmdFrequencyPoint frequencyPoint, int antennaId, int readCount) {
                        got.add(Arrays.asList(reserved, tid, user));
                    }
                });
        List<?> banks = (List<?>) next();
        // Reserved bytes come back as zeros because the tag sets no passwords; TID word 0 gives E0
        // E1 and user word 3 gives 06 07.
        assertArrayEquals(new byte[4], (byte[]) banks.get(0));
        assertArrayEquals(bytes(0xE0, 2), (byte[]) banks.get(1));
        assertArrayEquals(bytes(0x06, 2), (byte[]) banks.get(2));
    }

    @Test
    public void writesLockAndKillReachEachTagWithItsOwnStatus() throws Exception {
        module.putTag(first.setAccessPassword(PASSWORD).setKillPassword(PASSWORD));
        UhfD2.AccessPassword password = UhfD2.AccessPassword.getNewInstance(PASSWORD);

        uhf.write18k6c(password, UhfD2.Bank.User, 1, new byte[]{9, 8}, new Write());
        assertEquals(Arrays.asList(uii(first), UhfD2.UmdErrorCode.command_success), next());
        uhf.write16BitAddress(password, UhfD2.Bank.User, 3, new byte[]{7, 6}, new Write());
        assertEquals(Arrays.asList(uii(first), UhfD2.UmdErrorCode.command_success), next());
        // Word 1 got 9 8 and word 3 got 7 6, so the user bank goes from 00..07 to 0 1 9 8 4 5 7 6.
        assertArrayEquals(new byte[]{0, 1, 9, 8, 4, 5, 7, 6}, first.getBank(Gen2Tag.USER));

        uhf.lock18k6c(password, UhfD2.UmdLockField.user, UhfD2.UmdLockType.lock, new UhfD2.UmdOnIso18k6cLock() {
            @Override
            public void onFailed(UhfD2.UmdErrorCode errorCode) {
                got.add(errorCode);
            }

            @Override
            public void onTagLock(int tagCount, UhfD2.UII uii, UhfD2.UmdErrorCode errorCode, UhfD2.UmdFrequencyPoint frequencyPoint, int antennaId, int lockCount) {
                got.add(errorCode);
            }
        });
        assertEquals(UhfD2.UmdErrorCode.command_success, next());
        uhf.write18k6c(none(), UhfD2.Bank.User, 0, new byte[]{1, 1}, new Write());
        // After the lock, a write without the access password is answered with memory_locked for
        // that tag.
        assertEquals(Arrays.asList(uii(first), UhfD2.UmdErrorCode.memory_locked), next());

        uhf.kill18k6c(UhfD2.KillPassword.getNewInstance(PASSWORD), new UhfD2.UmdOnIso18k6cKill() {
            @Override
            public void onFailed(UhfD2.UmdErrorCode errorCode) {
                got.add(errorCode);
            }

            @Override
            public void onTagKill(int tagCount, UhfD2.UII uii, UhfD2.UmdErrorCode errorCode, UhfD2.UmdFrequencyPoint frequencyPoint, int antennaId, int killCount) {
                got.add(errorCode);
            }
        });
        assertEquals(UhfD2.UmdErrorCode.command_success, next());
        // The kill is applied to the tag itself.
        assertTrue(first.isKilled());
    }

    @Test
    public void anEpcMatchLimitsAccessToThatTagAndFastTidIsSwitched() throws Exception {
        module.putTag(first);
        module.putTag(second);

        assertTrue(uhf.setEpcMatch(UhfD2.UmdEpcMatchSetting.newInstanceOfMatchingEpcFieldInUii(second.getEpc())));
        assertArrayEquals(second.getEpc(), uhf.getEpcMatch().getEpc().getBytes());
        uhf.read18k6c(none(), UhfD2.Bank.User, 0, 1, new Read());
        // With the match set to the second tag's EPC, the read reaches only that tag.
        assertEquals(uii(second), ((List<?>) next()).get(0));
        assertTrue(uhf.setEpcMatch(UhfD2.UmdEpcMatchSetting.newInstanceOfDisable()));
        // Disabling the match turns it off.
        assertFalse(uhf.getEpcMatch().isEpcMatchEnabled());

        assertTrue(uhf.setFastTidEnable(true));
        assertTrue(uhf.isFastTidEnabled());
        assertTrue(uhf.setFastTidEnable(false));
        assertFalse(uhf.isFastTidEnabled());
    }

    @Test
    public void iso18000_6bTagsAreInventoriedReadWrittenAndLocked() throws Exception {
        byte[] uid = bytes(0xD0, 8);
        // A 6B tag with UID D0..D7 and 16 data bytes 00..0F; its addresses are byte addresses.
        UhfModuleD2.Iso6bTag tag = new UhfModuleD2.Iso6bTag(uid, bytes(0x00, 16));
        module.putTag(tag);
        uhf.inventory18k6b(new UhfD2.UmdOnIso18k6bInventory() {
            @Override
            public void onFinishedWithError(UhfD2.UmdErrorCode errorCode) {
                got.add(errorCode);
            }

            @Override
            public void onFinishedSuccessfully(int antennaId, int tagFound) {
                got.add(tagFound);
            }

            @Override
            public void onTagInventory(Iso18k6bInventoryResult result, int antennaId) {
                got.add(result.getUid());
            }
        });
        UhfD2.UID found = (UhfD2.UID) next();
        assertArrayEquals(uid, found.getBytes());
        // The UID entry comes first, then the count of tags found.
        assertEquals(1, next());

        assertEquals(2, uhf.writeIso18k6b(found, 4, new byte[]{9, 9}).getWrittenCount());
        // Bytes 2 to 5 are 2 and 3, then the 9 9 just written at 4.
        assertArrayEquals(new byte[]{2, 3, 9, 9}, uhf.readIso18k6b(found, 2, 4).getData());
        assertEquals(UhfD2.UmdIso18k6bLockResult.LockResultStatus.locked, uhf.lockIso18k6b(found, 4).getStatus());
        assertEquals(UhfD2.UmdIso18k6bQueryLockResult.AddressLockStatus.locked, uhf.queryLockIso18k6b(found, 4).getStatus());
        // Locks apply to one byte at a time: 4 is locked, 5 is not.
        assertEquals(UhfD2.UmdIso18k6bQueryLockResult.AddressLockStatus.unlocked, uhf.queryLockIso18k6b(found, 5).getStatus());
        // The 6B write reports the lock through its result's error code.
        assertEquals(UhfD2.UmdErrorCode.memory_locked, uhf.writeIso18k6b(found, 4, new byte[]{1}).getErrorCode());
    }

    @Test
    public void anErrorReplyReachesTheListenerAsItsErrorCode() throws Exception {
        uhf.read18k6c(none(), UhfD2.Bank.TID, 0, 2, new Read());
        // With no tag on the module, the listener gets no_tag.
        assertEquals(UhfD2.UmdErrorCode.no_tag, next());

        module.putTag(first);
        uhf.read18k6c(none(), UhfD2.Bank.User, 3, 2, new Read());
        // User bank from word 3 for 2 words would need bytes 6 to 9, but the bank has only 8
        // bytes.
        assertEquals(UhfD2.UmdErrorCode.memory_overrun, next());
        // A 6B read of a UID no tag carries gives a result with null data.
        assertNull(uhf.readIso18k6b(UhfD2.UID.newUidInstance(new byte[8]), 0, 1).getData());
    }
}
