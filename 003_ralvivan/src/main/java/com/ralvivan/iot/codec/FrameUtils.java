/*
 * Helpers for assembling and checking byte frames: text encoding, a 16-bit complement checksum,
 * checksum verification and array concatenation. verifyChecksum recomputes checksum over the frame
 * without its last four bytes and compares the result with the first two of those bytes.
 */
package com.ralvivan.iot.codec;

import java.nio.charset.Charset;
import java.util.Arrays;

public class FrameUtils {

    public static byte[] encodeUtf8(String text) {
        return encode(text, "UTF-8");
    }

    public static byte[] encode(String text, String charset) {
        // A null text gives null instead of an exception. An unknown charset name makes
        // Charset.forName throw.
        if (text == null) {
            return null;
        }
        return text.getBytes(Charset.forName(charset));
    }

    /**
     * For data {0x01, 0x02}, the sum is 3, 3 ^ 0xFFFF is 0xFFFC, and adding 1 gives 0xFFFD,
     * returned high byte first as {0xFF, 0xFD}. When the sum modulo 65535 is 0, check becomes
     * 0x10000 and the bytes are {0x00, 0x00}.
     */
    public static byte[] checksum(byte[] data) {
        int check = 0;
        for (byte b : data) {
            check += unsignedValue(b);
        }

        //对各字节(无符号)求和，再对65535取模。
        check = check % 65535;

        //反码运算
        check ^= 0xFFFF;

        //将校验和加1形成补码
        check += 1;

        byte[] checksumBytes = new byte[2];

        checksumBytes[0] = (byte) (check >> 8);
        checksumBytes[1] = (byte) check;
        return checksumBytes;
    }

    public static boolean verifyChecksum(byte[] data) {
        if (data == null || data.length < 4) {
            return false;
        }
        final int dataLength = data.length;
        byte[] checksumBytes = checksum(Arrays.copyOf(data, dataLength - 4));
        // Only the two bytes at positions length-4 and length-3 are compared; the last two bytes
        // of the frame are not read.
        return (checksumBytes[0] == data[dataLength - 4] && checksumBytes[1] == data[dataLength - 3]);
    }

    public static int unsignedValue(byte b) {
        return b & 0xff;
    }

    public static byte[] concat(byte[] header, byte[]... content) {
        // A null header is treated as empty. The content arrays themselves must not be null.
        if (header == null) {
            header = new byte[0];
        }
        int totalLength = header.length;
        for (byte[] aArray : content) {
            totalLength += aArray.length;
        }

        byte[] result = Arrays.copyOf(header, totalLength);
        int offset = header.length;

        for (byte[] aArray : content) {
            System.arraycopy(aArray, 0, result, offset, aArray.length);
            offset += aArray.length;
        }
        return result;
    }

}
