/*
 * Holds one card's kind, UID and a flat memory array of blocks times blockSize bytes, which the
 * module reads and changes in place. CPU and type B cards have no memory and pass every exchange
 * to their SmartCard chip. A MIFARE Classic card starts with key FF..FF and access bytes FF 07 80
 * 69 in every sector trailer, and its UID copied into block 0. Value blocks and trailers sit at
 * fixed offsets in the same array.
 */
package com.ralvivan.stubs.hf;

import java.util.Arrays;

/**
 * Stand-in of a card that the caller holds in the HF module's field: a MIFARE Classic 1K or
 * Ultralight tag, an ISO14443-4 CPU card or ISO14443B card with a {@link SmartCard} chip, or an
 * ISO15693 tag. Its UID, blocks, keys and values are the caller's; the module reads and changes
 * them as the card would.
 */
public final class HfCard {

    enum Kind { CLASSIC, ULTRALIGHT, CPU, TYPE_B, VICINITY }

    private static final byte[] DEFAULT_KEY = {-1, -1, -1, -1, -1, -1};

    final Kind kind;
    private final byte[] uid;
    private final byte[] memory;
    private final int blockSize;
    final SmartCard chip;

    private HfCard(Kind kind, byte[] uid, int blocks, int blockSize, SmartCard chip) {
        this.kind = kind;
        this.uid = uid.clone();
        this.memory = new byte[blocks * blockSize];
        this.blockSize = blockSize;
        this.chip = chip;
    }

    /** A MIFARE Classic 1K card: 64 blocks of 16 bytes, every sector's keys A and B FF..FF. */
    public static HfCard mifareClassic(byte[] uid) {
        HfCard card = new HfCard(Kind.CLASSIC, uid, 64, 16, null);
        for (int sector = 0; sector < 16; sector++) {
            card.setKeys(sector, DEFAULT_KEY, DEFAULT_KEY);
        }
        System.arraycopy(uid, 0, card.memory, 0, uid.length);
        return card;
    }

    /** A MIFARE Ultralight tag: 16 pages of 4 bytes, its 7-byte UID in pages 0 and 1. */
    public static HfCard ultralight(byte[] uid) {
        HfCard card = new HfCard(Kind.ULTRALIGHT, uid, 16, 4, null);
        System.arraycopy(uid, 0, card.memory, 0, Math.min(uid.length, 8));
        return card;
    }

    /** An ISO14443-4 (type A) CPU card whose chip is {@code chip}. */
    public static HfCard cpu(byte[] uid, SmartCard chip) {
        return new HfCard(Kind.CPU, uid, 0, 0, chip);
    }

    /** An ISO14443B card with the pseudo-unique id {@code pupi} whose chip is {@code chip}. */
    public static HfCard iso14443b(byte[] pupi, SmartCard chip) {
        return new HfCard(Kind.TYPE_B, pupi, 0, 0, chip);
    }

    /** An ISO15693 tag with an 8-byte UID and {@code blocks} blocks of 4 bytes. */
    public static HfCard iso15693(byte[] uid, int blocks) {
        return new HfCard(Kind.VICINITY, uid, blocks, 4, null);
    }

    /** Sets a sector trailer's keys (MIFARE Classic). */
    public synchronized HfCard setKeys(int sector, byte[] keyA, byte[] keyB) {
        int trailer = (sector * 4 + 3) * 16;
        System.arraycopy(keyA, 0, memory, trailer, 6);
        System.arraycopy(new byte[]{-1, 0x07, (byte) 0x80, 0x69}, 0, memory, trailer + 6, 4);
        System.arraycopy(keyB, 0, memory, trailer + 10, 6);
        return this;
    }

    /** Writes a block (16 bytes for MIFARE Classic, 4 for Ultralight pages and ISO15693). */
    public synchronized HfCard setBlock(int block, byte[] data) {
        System.arraycopy(data, 0, memory, block * blockSize, blockSize);
        return this;
    }

    /** @return a copy of the block */
    public synchronized byte[] getBlock(int block) {
        return Arrays.copyOfRange(memory, block * blockSize, (block + 1) * blockSize);
    }

    /** Makes a MIFARE Classic block a value block holding {@code value}. */
    public synchronized HfCard setValue(int block, int value) {
        return setBlock(block, valueBlock(value, block));
    }

    /** @return the value of a MIFARE Classic value block, or null when the block holds none */
    public synchronized Integer getValue(int block) {
        byte[] b = getBlock(block);
        int value = littleEndian(b, 0);
        if (value != littleEndian(b, 8) || ~value != littleEndian(b, 4)
                || b[12] != b[14] || b[13] != b[15] || (b[12] ^ b[13]) != -1) {
            return null;
        }
        return value;
    }

    byte[] getUid() {
        return uid.clone();
    }

    /** Type A cards answer a request with their ATQA (two bytes, as the module reports them). */
    byte[] getAtqa() {
        return kind == Kind.ULTRALIGHT ? new byte[]{0x00, 0x44} : new byte[]{0x00, 0x04};
    }

    byte getSak() {
        return kind == Kind.CLASSIC ? (byte) 0x08 : kind == Kind.CPU ? (byte) 0x20 : 0x00;
    }

    boolean isTypeA() {
        return kind == Kind.CLASSIC || kind == Kind.ULTRALIGHT || kind == Kind.CPU;
    }

    /** @return whether {@code key} is the sector's key A (or B) of the block's sector */
    synchronized boolean keyMatches(int block, boolean keyB, byte[] key) {
        int trailer = (block / 4 * 4 + 3) * 16;
        return Arrays.equals(key, Arrays.copyOfRange(memory, trailer + (keyB ? 10 : 0), trailer + (keyB ? 16 : 6)));
    }

    /** @return 16 bytes from the block (Classic) or from four pages on (Ultralight, wrapping) */
    synchronized byte[] read16(int block) {
        if (kind == Kind.CLASSIC) {
            // A sector trailer reads back with key A as stored, unlike a real MIFARE Classic card,
            // on which key A always reads as zeros.
            return getBlock(block);
        }
        byte[] data = new byte[16];
        for (int i = 0; i < 16; i++) {
            data[i] = memory[(block * 4 + i) % memory.length];
        }
        return data;
    }

    /** @return whether the block exists on the card */
    boolean hasBlock(int block) {
        return block >= 0 && (block + 1) * blockSize <= memory.length;
    }

    static byte[] valueBlock(int value, int address) {
        byte[] b = new byte[16];
        putLittleEndian(b, 0, value);
        putLittleEndian(b, 4, ~value);
        putLittleEndian(b, 8, value);
        b[12] = (byte) address;
        b[13] = (byte) ~address;
        b[14] = (byte) address;
        b[15] = (byte) ~address;
        return b;
    }

    static int littleEndian(byte[] b, int at) {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | (b[at + 3] & 0xFF) << 24;
    }

    private static void putLittleEndian(byte[] b, int at, int value) {
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) (value >> (8 * i));
        }
    }
}
