/*
 * Drives the StHfB singleton on the ST907V60 (pt.label "ST-T006") against an HfModule connected to
 * /dev/ttyXRM0 that reports hardware version "HFB-HW-2.1". Setup inits the reader, which claims
 * the HF function and raises rfid_on. Teardown uninits only if the reader is still open, since
 * some tests close it themselves, then closes the module. Each test lays cards or SAMs into the
 * module, calls StHfB commands and checks reply codes, returned data and the card's state held in
 * the module. Field commands need radioFrequencyPowerMode to switch the RF field on first.
 */
package com.ralvivan.support.openapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;

import com.ralvivan.iot.support.handle.OtherProcess;
import com.ralvivan.stubs.hf.HfCard;
import com.ralvivan.stubs.hf.HfModule;
import com.ralvivan.stubs.hf.SmartCard;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The HF reader with SAM card (StHfB) on the ST907V60 (ST-T006), whose HF module is on
 * /dev/ttyXRM0, powered by rfid_on, inside the device environment (stubs/terminal-env) with the
 * module's stand-in on that tty.
 */
@RunWith(RobolectricTestRunner.class)
public class StHfBTest {

    /**
     * Four-byte UID of the Type A cards; radioFrequencyFindCard returns it unchanged.
     */
    private static final byte[] UID = {0x11, 0x22, 0x33, 0x44};
    /**
     * Six-byte key set as both keys of sector 1 and used to authenticate block 4.
     */
    private static final byte[] KEY = {1, 2, 3, 4, 5, 6};
    /**
     * ISO 7816-4 SELECT of file 3F01 by its identifier; READ_4 is a READ BINARY of four bytes from
     * offset 0.
     */
    private static final byte[] SELECT_3F01 = {0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x3F, 0x01};
    private static final byte[] READ_4 = {0x00, (byte) 0xB0, 0x00, 0x00, 0x04};
    /**
     * Status word that ends every successful APDU reply.
     */
    private static final byte[] OK_SW = {(byte) 0x90, 0x00};
    /**
     * Mode value that turns the RF field on; 0 turns it off again.
     */
    private static final int FIELD_ON = 1;

    private final StHfB hf = StHfB.getInstance();
    private HfModule module;

    @Before
    public void openTheReader() throws IOException {
        SystemProperties.set("pt.label", "ST-T006");
        module = HfModule.connect("/dev/ttyXRM0", "HFB-HW-2.1");
        assertTrue(hf.init());
    }

    @After
    public void closeTheReader() {
        // Guarded because some tests have already called uninit themselves.
        if (hf.isInit()) {
            hf.uninit();
        }
        module.close();
    }

    private static String rfidPower() throws IOException {
        // Trimmed, unlike the other reads of node files, so a trailing newline in rfid_on does not
        // matter.
        return new String(Files.readAllBytes(new File("/sys/rfid_ctrl/rfid_on").toPath())).trim();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        // copyOf pads a with zeros to the full length, and arraycopy then fills in b after it; for
        // example {0, 0} plus the 8-byte vicinity UID gives 10 bytes.
        byte[] both = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }

    @Test
    public void openPowersAndClaimsTheModuleAndCloseGivesItBack() throws Exception {
        assertTrue(hf.isInit());
        assertEquals("1", rfidPower());

        hf.uninit();
        assertFalse(hf.isInit());
        assertEquals("0", rfidPower());
    }

    @Test
    public void openIsRefusedWhileAnotherProcessHoldsTheHfModule() throws Exception {
        // This process gives up its claim first, then starts a second JVM on the same classpath
        // that holds "FunctionPowerStatementFlag.HfB". Waiting for its "holding" line makes sure
        // the claim exists before init is tried.
        hf.uninit();
        String java = new File(new File(System.getProperty("java.home"), "bin"), "java").getPath();
        Process other = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                OtherProcess.class.getName(), "count", "FunctionPowerStatementFlag.HfB")
                .redirectErrorStream(true).start();
        try {
            assertEquals("holding", new BufferedReader(new InputStreamReader(other.getInputStream())).readLine());
            assertFalse(hf.init());
            assertFalse(hf.isInit());
            assertEquals("0", rfidPower());
        } finally {
            // After the child's stdin is closed and it has exited, init succeeds again, and
            // teardown then closes the reader.
            other.getOutputStream().close();
            other.waitFor();
        }
        assertTrue(hf.init());
    }

    @Test
    public void theSamCardIsResetAndAnswersApdus() throws Exception {
        // The SAM in slot 1 holds a 5-byte file 3F01. The reset reports slot 1 and state 1, the
        // select answers with only the status word, and READ_4 returns the first four bytes 9, 8,
        // 7, 6 followed by 90 00.
        module.insertSam(1, new SmartCard().putFile(0x3F01, new byte[]{9, 8, 7, 6, 5}));

        StHfB.SamInitResult reset = hf.samInit(1, 9600, 1000);
        assertEquals(StHfB.ErrorCode.SYS_SUCCESS, reset.getReplyCode());
        assertEquals(1, reset.getCardSlot());
        assertEquals(1, reset.getCardState());

        assertArrayEquals(OK_SW, hf.samCommunication(1, SELECT_3F01, 1000).getApdu());
        assertArrayEquals(new byte[]{9, 8, 7, 6, (byte) 0x90, 0x00}, hf.samCommunication(1, READ_4, 1000).getApdu());
    }

    @Test
    public void theFieldFindsTheTypeACardOnlyWhileItIsSwitchedOn() throws Exception {
        module.putCard(HfCard.mifareClassic(UID));
        // radioFrequencyInit succeeds, but with the field still off the laid card is not found and
        // ERROR_RF_REQUEST_FAILED comes back.
        assertEquals(StHfB.ErrorCode.SYS_SUCCESS, hf.radioFrequencyInit(0, 0, 1000).getReplyCode());
        assertEquals(StHfB.ErrorCode.ERROR_RF_REQUEST_FAILED, hf.radioFrequencyFindCard(1000).getReplyCode());

        assertEquals(StHfB.ErrorCode.SYS_SUCCESS, hf.radioFrequencyPowerMode(FIELD_ON, 0).getReplyCode());
        StHfB.RadioFrequencyFindCardResult found = hf.radioFrequencyFindCard(1000);
        assertEquals(StHfB.ErrorCode.SYS_SUCCESS, found.getReplyCode());
        // The Mifare Classic card reports type 00 04, and getAsk gives 0x08; the CPU card test
        // below gets 0x20.
        assertArrayEquals(new byte[]{0x00, 0x04}, found.getCardType());
        assertArrayEquals(UID, found.getUid());
        assertEquals(0x08, found.getAsk());

        // Turning the field off makes the same card unfindable again.
        hf.radioFrequencyPowerMode(0, 0);
        assertEquals(StHfB.ErrorCode.ERROR_RF_REQUEST_FAILED, hf.radioFrequencyFindCard(1000).getReplyCode());
    }

    @Test
    public void rawIso15693AndIso14443bExchangesReachTheirTags() throws Exception {
        byte[] vicinityUid = {(byte) 0xE0, 0x04, 1, 2, 3, 4, 5, 6};
        module.putCard(HfCard.iso15693(vicinityUid, 8).setBlock(2, new byte[]{10, 20, 30, 40}));
        hf.radioFrequencyPowerMode(FIELD_ON, 0);
        // The first argument of radioFrequencyInit picks the protocol: 2 is used before the ISO
        // 15693 exchanges and 1 before the ISO 14443B one.
        hf.radioFrequencyInit(2, 0, 1000);
        // ISO 15693 inventory (flags 26, command 01, no mask): the reply is two zero bytes
        // followed by the tag's UID as given.
        assertArrayEquals(concat(new byte[]{0, 0}, vicinityUid),
                hf.radioFrequencyIso15693Transceive(new byte[]{0x26, 0x01, 0x00}).getData());
        // Read single block 2 (flags 02, command 20): the reply is a zero flags byte followed by
        // the block's four bytes.
        assertArrayEquals(new byte[]{0, 10, 20, 30, 40},
                hf.radioFrequencyIso15693Transceive(new byte[]{0x02, 0x20, 0x02}).getData());

        byte[] pupi = {0x5A, 0x6B, 0x7C, (byte) 0x8D};
        module.putCard(HfCard.iso14443b(pupi, new SmartCard()));
        hf.radioFrequencyInit(1, 0, 1000);
        // An ISO 14443-3B request (05 00 00) is answered with an ATQB that starts with 0x50 and
        // carries the four-byte PUPI in bytes 1 to 4.
        byte[] atqb = hf.radioFrequencyIso14443bTransceive(new byte[]{0x05, 0x00, 0x00}).getData();
        assertEquals(0x50, atqb[0]);
        assertArrayEquals(pupi, Arrays.copyOfRange(atqb, 1, 5));
    }

    @Test
    public void theCpuCardIsResetAndAnswersApdus() throws Exception {
        module.putCard(HfCard.cpu(UID, new SmartCard().putFile(0x3F01, new byte[]{1, 2, 3, 4})));
        hf.radioFrequencyPowerMode(FIELD_ON, 0);
        // An ask of 0x20 marks the CPU card. radioFrequencyCpu then activates it before any APDU,
        // and it fails on a Mifare card, as the error test shows.
        assertEquals(0x20, hf.radioFrequencyFindCard(1000).getAsk());

        assertEquals(StHfB.ErrorCode.SYS_SUCCESS, hf.radioFrequencyCpu().getReplyCode());
        assertArrayEquals(OK_SW, hf.radioFrequencyCpuCommunication(SELECT_3F01, 1000).getApdu());
        assertArrayEquals(new byte[]{1, 2, 3, 4, (byte) 0x90, 0x00}, hf.radioFrequencyCpuCommunication(READ_4, 1000).getApdu());
    }

    @Test
    public void anAuthenticatedMifareSectorIsReadAndWritten() throws Exception {
        // Sector 1 covers blocks 4 to 7 of a Mifare Classic card. Authenticating at block 4 with
        // 0x60 opens it, so block 5 reads back as its 16 bytes of 0x5C.
        HfCard card = HfCard.mifareClassic(UID).setKeys(1, KEY, KEY);
        byte[] block = new byte[16];
        Arrays.fill(block, (byte) 0x5C);
        card.setBlock(5, block);
        module.putCard(card);
        hf.radioFrequencyPowerMode(FIELD_ON, 0);
        hf.radioFrequencyFindCard(1000);

        assertEquals(StHfB.ErrorCode.SYS_SUCCESS, hf.radioFrequencyM1Authentication(KEY, 0x60, 4).getReplyCode());
        assertArrayEquals(block, hf.radioFrequencyRead(5, 1000).getSectionData());
        // The four-byte write lands in block 6, and card.getBlock shows those bytes followed by
        // twelve zeros.
        assertEquals(StHfB.ErrorCode.SYS_SUCCESS, hf.radioFrequencyUlWrite(6, new byte[]{1, 2, 3, 4}, 1000).getReplyCode());

        assertArrayEquals(new byte[]{1, 2, 3, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, card.getBlock(6));
    }

    @Test
    public void mifareValueOperationsGoThroughTheTransferBuffer() throws Exception {
        // Block 8 holds the value 100, and the operands are four-byte little-endian values. ADD 25
        // on block 8 gives 125 and SEND stores it in block 9. SUBTRACTION 30 reads block 8, still
        // 100, and gives 70, which SEND stores back in block 8.
        HfCard card = HfCard.mifareClassic(UID).setValue(8, 100);
        module.putCard(card);
        hf.radioFrequencyPowerMode(FIELD_ON, 0);
        hf.radioFrequencyFindCard(1000);
        hf.radioFrequencyM1Authentication(new byte[]{-1, -1, -1, -1, -1, -1}, 0x61, 8);

        assertEquals(StHfB.ErrorCode.SYS_SUCCESS,
                hf.radioFrequencyM1Operate(StHfB.OperateData.OPERATE_ADD, 8, new byte[]{25, 0, 0, 0}, 1000).getReplyCode());
        hf.radioFrequencyM1Operate(StHfB.OperateData.OPERATE_SEND, 9, null, 1000);
        hf.radioFrequencyM1Operate(StHfB.OperateData.OPERATE_SUBTRACTION, 8, new byte[]{30, 0, 0, 0}, 1000);
        hf.radioFrequencyM1Operate(StHfB.OperateData.OPERATE_SEND, 8, null, 1000);
        assertEquals(Integer.valueOf(125), card.getValue(9));
        assertEquals(Integer.valueOf(70), card.getValue(8));

        // BACKUP loads block 9's 125 into the transfer buffer and SEND copies it to block 10.
        // WRITE then overwrites block 10 directly with 16 bytes, with no buffer involved.
        hf.radioFrequencyM1Operate(StHfB.OperateData.OPERATE_BACKUP, 9, null, 1000);
        hf.radioFrequencyM1Operate(StHfB.OperateData.OPERATE_SEND, 10, null, 1000);
        assertEquals(Integer.valueOf(125), card.getValue(10));
        byte[] sixteen = new byte[16];
        Arrays.fill(sixteen, (byte) 7);
        hf.radioFrequencyM1Operate(StHfB.OperateData.OPERATE_WRITE, 10, sixteen, 1000);
        assertArrayEquals(sixteen, card.getBlock(10));
    }

    @Test
    public void theHardwareVersionIsRead() throws Exception {
        // Argument 0 returns the hardware text given at connect; after an update, argument 1
        // returns the firmware file name. trim drops the padding bytes that may follow the text.
        StHfB.RadioFrequencyHardwareVersionResult version = hf.radioFrequencyHardwareVersion(0);

        assertEquals(StHfB.ErrorCode.SYS_SUCCESS, version.getReplyCode());
        assertEquals("HFB-HW-2.1", new String(version.getCmdData(), "US-ASCII").trim());
    }

    @Test
    public void firmwareIsSentByYmodemAndTheReaderWorksAfterwards() throws Exception {
        byte[] image = new byte[300];
        for (int i = 0; i < image.length; i++) {
            // Values are i * 7 cut to a byte, so the bytes wrap around; for example i = 40 gives
            // 280, stored as 24.
            image[i] = (byte) (i * 7);
        }
        // The file sits in its own temporary directory, and the finally block deletes the file
        // before the then-empty directory.
        File file = new File(Files.createTempDirectory("hfb").toFile(), "hfb-fw.bin");
        try {
            Files.write(file.toPath(), image);

            hf.update(file);

            // The module must hold exactly these 300 bytes, so nothing added for the YMODEM
            // transfer may reach the stored image.
            assertArrayEquals(image, module.getFirmware());
            assertEquals(file.getName(), module.getFirmwareName());
            assertEquals(file.getName(), new String(hf.radioFrequencyHardwareVersion(1).getCmdData(), "US-ASCII").trim());
        } finally {
            file.delete();
            file.getParentFile().delete();
        }
    }

    @Test
    public void errorStatusesOfTheModuleReachTheCallerAsErrorCodes() throws Exception {
        // Slot 2 starts empty, so the reset fails. With a SAM inserted, baud 1234 is refused, and
        // since the card was never activated, communication fails with a null APDU.
        assertEquals(StHfB.ErrorCode.ERROR_SAM_RESET_FAILED, hf.samInit(2, 9600, 1000).getReplyCode());
        module.insertSam(2, new SmartCard());
        assertEquals(StHfB.ErrorCode.ERROR_SAM_BAUD_RATE_FAILED, hf.samInit(2, 1234, 1000).getReplyCode());
        StHfB.SamCommunicationResult notActive = hf.samCommunication(2, READ_4, 1000);
        assertEquals(StHfB.ErrorCode.ERROR_SAM_NOT_ACTIVATED, notActive.getReplyCode());
        assertNull(notActive.getApdu());

        module.putCard(HfCard.mifareClassic(UID).setKeys(1, KEY, KEY));
        hf.radioFrequencyPowerMode(FIELD_ON, 0);
        hf.radioFrequencyFindCard(1000);
        // A key other than the one set for sector 1 is refused. The read of block 4 then fails
        // with no data, and radioFrequencyCpu fails because the card is not a CPU card.
        assertEquals(StHfB.ErrorCode.ERROR_RF_AUTHENTICATION_FAILED,
                hf.radioFrequencyM1Authentication(new byte[6], 0x60, 4).getReplyCode());
        StHfB.RadioFrequencyReadResult unread = hf.radioFrequencyRead(4, 1000);
        assertEquals(StHfB.ErrorCode.ERROR_RF_READ_FAILED, unread.getReplyCode());
        assertNull(unread.getSectionData());
        assertEquals(StHfB.ErrorCode.ERROR_RF_CPU_OPERATE_FAILED, hf.radioFrequencyCpu().getReplyCode());
    }
}
