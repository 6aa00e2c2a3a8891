/*
 * Combines bytes into wider integer values; holds no state and cannot be instantiated.
 */
package com.ralvivan.iot.codec;

/**
 * Bit-level helpers for {@link ByteUtils}.
 */
public final class BitUtils {

    private BitUtils() {
    }

    /** Packs two bytes, high byte first, into a short. */
    public static short makeShort(byte high, byte low) {
        // Masking stops sign extension: high 0x12 and low 0xFF give 0x12FF, not 0xFFFF.
        return (short) (((high & 0xff) << 8) | (low & 0xff));
    }
}
