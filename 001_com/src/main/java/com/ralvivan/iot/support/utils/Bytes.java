/*
 * Static byte helpers built on the codec ByteUtils. Number conversions, hex formatting, range
 * copies and list-to-array conversions each delegate to an inherited method, often under two or
 * three names. Builder makes append tolerate null, and concat uses it to join arrays in order. The
 * two boxed-array helpers flatten several arrays into one primitive array.
 */
package com.ralvivan.iot.support.utils;

import com.ralvivan.iot.codec.ByteUtils;

import java.util.Arrays;
import java.util.List;

/**
 * The SDK's byte helpers, on top of {@link ByteUtils}: numbers are big-endian, hex is upper-case
 * with one space between bytes. The other byte helper names of the SDK extend this class.
 */
public class Bytes extends ByteUtils {

    /**
     * Protected so that other helper classes can extend this one and inherit its statics.
     */
    protected Bytes() {
    }

    /** A byte builder; {@code append(null)} adds nothing. */
    public static class Builder extends ByteBuilder {
        protected Builder() {
        }

        @Override
        public ByteBuilder append(byte... bs) {
            // A null array is skipped, so appending a, null, b yields the bytes of a followed by
            // those of b.
            return bs == null ? this : super.append(bs);
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static Builder builder() {
        return newBuilder();
    }

    /** @return the value's low {@code length} bytes, high byte first */
    public static byte[] toBytes(long value, int length) {
        return longToBytesBE(value, length);
    }

    /** @return up to four bytes read high byte first, each unsigned */
    public static int toInt(byte[] bytes) {
        return bytesToInt(bytes);
    }

    public static int toInt32(byte[] bytes) {
        return bytesToInt(bytes);
    }

    public static long toLong(byte[] bytes) {
        return bytesToLongBE(bytes);
    }

    public static String toHex(byte[] bytes) {
        return formatHex(bytes);
    }

    public static String toHexDump(byte[] bytes) {
        return formatHex(bytes);
    }

    public static String toHexString(List<Byte> bytes) {
        return formatHex(listToBytes(bytes));
    }

    public static String listToHex(List<Byte> bytes) {
        return toHexString(bytes);
    }

    public static String listToHexString(List<Byte> bytes) {
        return toHexString(bytes);
    }

    public static byte[] toArray(List<Byte> bytes) {
        return listToBytes(bytes);
    }

    /** @return the bytes from {@code start} up to, not including, {@code end} */
    public static byte[] subBytes(byte[] bytes, int start, int end) {
        return copyRange(bytes, start, end);
    }

    public static byte[] subBytes(List<Byte> bytes, int start, int end) {
        return listRangeToBytes(bytes, start, end);
    }

    public static byte[] subArray(List<Byte> bytes, int start, int end) {
        return listRangeToBytes(bytes, start, end);
    }

    public static byte[] copyOfRange(byte[] bytes, int start, int end) {
        return copyRange(bytes, start, end);
    }

    public static byte[] concat(byte[]... parts) {
        Builder builder = newBuilder();
        // Parts are appended in argument order, so concat({1,2}, null, {3}) gives {1,2,3}.
        for (byte[] part : parts) {
            builder.append(part);
        }
        return builder.build();
    }

    public static String describe(char[] chars) {
        return Arrays.toString(chars);
    }

    public static boolean[] toBooleanArray(Boolean[]... parts) {
        // The first pass sums the lengths so the result is allocated once. A null part array
        // throws NullPointerException here.
        int length = 0;
        for (Boolean[] part : parts) {
            length += part.length;
        }
        boolean[] ret = new boolean[length];
        int i = 0;
        for (Boolean[] part : parts) {
            for (Boolean value : part) {
                // Unboxing a null element throws NullPointerException.
                ret[i++] = value;
            }
        }
        return ret;
    }

    public static int[] toIntArray(Integer[]... parts) {
        // Uses the same two-pass flattening as toBooleanArray: ({1,2},{3}) gives {1,2,3}.
        int length = 0;
        for (Integer[] part : parts) {
            length += part.length;
        }
        int[] ret = new int[length];
        int i = 0;
        for (Integer[] part : parts) {
            for (Integer value : part) {
                ret[i++] = value;
            }
        }
        return ret;
    }
}
