/*
 * Renames two Bytes helpers for the ID-card reader: bytesToInt forwards to bytesToIntLE and toText
 * to formatHex, with no conversion of its own. It cannot be instantiated.
 */
package com.ralvivan.iot.support.util;

import com.ralvivan.iot.support.utils.Bytes;

/**
 * The SDK's byte helpers under the name the ID-card reader uses; see {@link Bytes}.
 */
public final class BytesToText extends Bytes {

    private BytesToText() {
    }

    /** Reads up to four bytes low byte first: the reader hands the frame's length in that order. */
    public static int bytesToInt(byte... lowToHigh) {
        return bytesToIntLE(lowToHigh);
    }

    /** @return the bytes as hex text */
    public static String toText(byte[] bytes) {
        return formatHex(bytes);
    }
}
