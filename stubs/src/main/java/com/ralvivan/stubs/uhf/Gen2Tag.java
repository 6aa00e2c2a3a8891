package com.ralvivan.stubs.uhf;

import java.util.Arrays;

/**
 * Stand-in of an EPC Gen2 (ISO 18000-6C) tag in the field of the terminal's UHF module stand-ins
 * ({@link UhfModuleI}, {@link UhfModuleD2}): its four memory banks, its passwords, the lock state of
 * its five lockable fields and whether it is killed. The tests make tags and put them in a
 * module's field; the module reads, writes, locks and kills them as its commands say.
 */
public final class Gen2Tag {

    /** Banks: reserved (kill and access password), EPC (CRC, PC, EPC), TID, user. */
    public static final int RESERVED = 0, EPC = 1, TID = 2, USER = 3;
    /** Lockable fields. */
    public static final int KILL_PASSWORD = 0, ACCESS_PASSWORD = 1, EPC_FIELD = 2, TID_FIELD = 3, USER_FIELD = 4;
    /** Lock actions. */
    public static final int OPEN = 0, LOCK = 1, PERMA_OPEN = 2, PERMA_LOCK = 3;

    /** Outcome of an access. */
    public enum Result {
        OK,
        /** the password is wrong, or the field is locked against it */
        DENIED,
        /** the words asked for lie beyond the bank */
        OVERRUN
    }

    private final byte[][] banks = new byte[4][];
    private final boolean[] locked = new boolean[5];
    private final boolean[] perma = new boolean[5];
    /**
     * Only kill sets this flag and only isKilled reads it, so a killed tag still reads, writes and
     * locks through this class, whereas a killed Gen2 tag never replies again.
     */
    private boolean killed;
    private int rssi = -60;

    /** A tag with the given EPC, TID and user memory (even lengths), passwords zero. */
    public Gen2Tag(byte[] epc, byte[] tid, byte[] user) {
        banks[RESERVED] = new byte[8];
        banks[TID] = tid.clone();
        banks[USER] = user.clone();
        setEpcBank(epc);
    }

    public Gen2Tag setKillPassword(byte[] password) {
        System.arraycopy(password, 0, banks[RESERVED], 0, 4);
        return this;
    }

    public Gen2Tag setAccessPassword(byte[] password) {
        System.arraycopy(password, 0, banks[RESERVED], 4, 4);
        return this;
    }

    /** Signal strength the module reports for this tag, in dBm. */
    public Gen2Tag setRssi(int rssi) {
        this.rssi = rssi;
        return this;
    }

    public synchronized int getRssi() {
        return rssi;
    }

    public synchronized boolean isKilled() {
        return killed;
    }

    /** @return the EPC, as long as the PC says */
    public synchronized byte[] getEpc() {
        int words = (banks[EPC][2] >> 3) & 0x1F;
        return Arrays.copyOfRange(banks[EPC], 4, Math.min(4 + words * 2, banks[EPC].length));
    }

    /** @return PC and EPC, the tag's UII */
    public synchronized byte[] getUii() {
        return Arrays.copyOfRange(banks[EPC], 2, 4 + getEpc().length);
    }

    /** @return PC, EPC and the stored CRC, as the tag backscatters them in an inventory */
    public synchronized byte[] getBackscatter() {
        byte[] uii = getUii();
        byte[] ret = Arrays.copyOf(uii, uii.length + 2);
        ret[uii.length] = banks[EPC][0];
        ret[uii.length + 1] = banks[EPC][1];
        return ret;
    }

    public synchronized byte[] getBank(int bank) {
        return banks[bank].clone();
    }

    /** Whether the bits of {@code bank} from {@code bitPointer} on equal the first {@code bitLength} bits of {@code mask}. */
    public synchronized boolean matches(int bank, int bitPointer, int bitLength, byte[] mask) {
        byte[] memory = banks[bank];
        if (bitPointer + bitLength > memory.length * 8 || bitLength > mask.length * 8)
            return false;
        for (int i = 0; i < bitLength; i++) {
            int m = bitPointer + i;
            if (((memory[m / 8] >> (7 - m % 8)) & 1) != ((mask[i / 8] >> (7 - i % 8)) & 1))
                return false;
        }
        return true;
    }

    /**
     * Reads {@code words} words from {@code wordAddress} of {@code bank} into {@code out} (2 bytes
     * a word); a locked password reads only with the access password.
     */
    public synchronized Result read(int bank, int wordAddress, int words, byte[] password, byte[] out) {
        // A word count of zero reads nothing here, whereas a Gen2 Read with WordCount 0 returns
        // the bank from the pointer to its end.
        if (wordAddress < 0 || (wordAddress + words) * 2 > banks[bank].length)
            return Result.OVERRUN;
        for (int w = wordAddress; bank == RESERVED && w < wordAddress + words; w++) {
            // A perma-locked password still reads with the access password here, whereas in Gen2 a
            // password both locked and permalocked can be neither read nor written.
            if (locked[w / 2] && !secured(password))
                return Result.DENIED;
        }
        System.arraycopy(banks[bank], wordAddress * 2, out, 0, words * 2);
        return Result.OK;
    }

    /** Writes {@code data} (whole words) at {@code wordAddress} of {@code bank}. */
    public synchronized Result write(int bank, int wordAddress, byte[] data, byte[] password) {
        if (!opened(password))
            return Result.DENIED;
        if (wordAddress < 0 || wordAddress * 2 + data.length > banks[bank].length)
            return Result.OVERRUN;
        for (int w = wordAddress; w < wordAddress + (data.length + 1) / 2; w++) {
            int field = bank == RESERVED ? w / 2 : bank + 1;
            if (perma[field] && locked[field] || locked[field] && !secured(password))
                return Result.DENIED;
        }
        System.arraycopy(data, 0, banks[bank], wordAddress * 2, data.length);
        if (bank == EPC)
            storeCrc();
        return Result.OK;
    }

    /** Writes a new EPC and the PC's length to match. */
    public synchronized Result writeEpc(byte[] epc, byte[] password) {
        if (!opened(password) || locked[EPC_FIELD] && (perma[EPC_FIELD] || !secured(password)))
            return Result.DENIED;
        setEpcBank(epc);
        return Result.OK;
    }

    /** Locks or opens {@code field}; needs the access password, and a perma state stays. */
    public synchronized Result lock(int field, int action, byte[] password) {
        if (!secured(password) || perma[field] && locked[field] != (action == LOCK || action == PERMA_LOCK))
            return Result.DENIED;
        locked[field] = action == LOCK || action == PERMA_LOCK;
        perma[field] = perma[field] || action == PERMA_OPEN || action == PERMA_LOCK;
        return Result.OK;
    }

    /** Kills the tag: it needs its non-zero kill password and never answers again. */
    public synchronized Result kill(byte[] password) {
        byte[] kill = Arrays.copyOfRange(banks[RESERVED], 0, 4);
        if (Arrays.equals(kill, new byte[4]) || !Arrays.equals(kill, password))
            return Result.DENIED;
        killed = true;
        return Result.OK;
    }

    /** An access with a wrong non-zero password fails; no password leaves the tag open. */
    private boolean opened(byte[] password) {
        return Arrays.equals(password, new byte[4]) || secured(password);
    }

    private boolean secured(byte[] password) {
        return Arrays.equals(password, Arrays.copyOfRange(banks[RESERVED], 4, 8));
    }

    private void setEpcBank(byte[] epc) {
        byte[] bank = new byte[4 + epc.length];
        bank[2] = (byte) ((epc.length / 2) << 3);
        System.arraycopy(epc, 0, bank, 4, epc.length);
        banks[EPC] = bank;
        storeCrc();
    }

    /** The stored CRC-16 (CCITT, inverted) over PC and EPC. */
    private void storeCrc() {
        int crc = 0xFFFF;
        for (int i = 2; i < banks[EPC].length; i++) {
            crc ^= (banks[EPC][i] & 0xFF) << 8;
            for (int b = 0; b < 8; b++)
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        crc = ~crc & 0xFFFF;
        banks[EPC][0] = (byte) (crc >> 8);
        banks[EPC][1] = (byte) crc;
    }
}
