/*
 * Static helpers convert between byte arrays, boxed byte lists, ints, longs and hex text, with a
 * small builder for growing byte arrays. The two big-endian packers, packIntBE and packLongBE, do
 * the numeric decoding; the little-endian readers reverse their input with reverseBytes and pass
 * it to them. Encoding goes the other way: longToBytesLE emits low byte first and longToBytesBE
 * reverses that result. toHexString goes through formatHex. Only ByteBuilder keeps state, in its
 * own buffer.
 */
package com.ralvivan.iot.codec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * <pre>
 * it helps to do some very primary bytes manipulation by simple operations.
 * </pre>
 *
 */
public class ByteUtils {    

    /**
     * Unlike formatHex, which returns "NULL" for a null array, this rejects null with an
     * exception; otherwise the output is the same, for example "0A FF".
     */
    public static String toHexString(byte... bs) {
        if (bs == null)
            throw new NullPointerException();

        return formatHex(bs);
    }    

    /**
     * Each byte goes through String.format as a Byte, so "%02X" prints (byte) -1 as "FF". A null
     * prefix or suffix is appended as the text "null" by StringBuilder.
     */
    public static String formatBytes(
            String prefix,
            String format4byte,
            String suffix,
            byte[] bs) {
        if (format4byte == null || bs == null)
            throw new NullPointerException();

        StringBuilder sb = new StringBuilder();
        sb.append(prefix);
        for (byte b : bs) {
            sb.append(String.format(format4byte, b));
        }
        sb.append(suffix);
        return sb.toString();
    }

    /**
     * A null element stops the copy with NullPointerException, so no partly filled array is
     * returned.
     */
    public static byte[] unboxBytes(Byte... org) {
        byte[] ret = new byte[org.length];
        for (int i = 0; i < ret.length; i++) {
            if (org[i] == null) throw new NullPointerException();
            ret[i] = org[i];
        }
        return ret;
    }

    /**
     * The range is half-open: start 1, end 3 copies the elements at indices 1 and 2. An empty
     * range, where start equals end, gives a zero-length array.
     */
    public static byte[] listRangeToBytes(List<Byte> org, int start, int end) {
        if (end < start) throw new IllegalArgumentException();
        if (start < 0) throw new IllegalArgumentException();
        if (end > org.size()) throw new IllegalArgumentException();
        byte[] ret = new byte[end - start];
        for (int i = 0; i < ret.length; i++) {
            Byte ele = org.get(start + i);
            if (ele == null) throw new NullPointerException();
            ret[i] = ele;
        }
        return ret;
    }

    /**
     * Uses the same half-open range and checks as listRangeToBytes, but works on a primitive
     * array, so there are no null elements to check.
     */
    public static byte[] copyRange(byte[] org, int start, int end) {
        if (end < start) throw new IllegalArgumentException();
        if (start < 0) throw new IllegalArgumentException();
        if (end > org.length) throw new IllegalArgumentException();
        byte[] ret = new byte[end - start];
        for (int i = 0; i < ret.length; i++) {
            Byte ele = org[start + i];
            ret[i] = ele;
        }
        return ret;
    }

    /**
     * <pre>
     * Big Endian,
     * 
     * up to four bytes are right-aligned and packed into an int,
     * each byte taken as unsigned.
     * </pre>
     *
     * @param hi2low
     * @return if hi2low is null, a null pointer will be returned
     */
    private static Integer packIntBE(byte...hi2low) {
        if (hi2low == null)
            return null;
        if (hi2low.length > 4)
            throw new IllegalArgumentException();

        // Right-aligning into four zero bytes means {0x01, 0x02} becomes 00 00 01 02, which is
        // 258.
        byte[] bs = new byte[4];
        int gap = bs.length - hi2low.length;
        System.arraycopy(hi2low, 0, bs, gap, hi2low.length);

        // Masking with 0xff undoes the sign extension from byte to int, so (byte) 0x80 counts as
        // 128 rather than -128 before shifting.
        int b0 = bs[0];
        b0 &= 0xff;
        int b1 = bs[1];
        b1 &= 0xff;
        int b2 = bs[2];
        b2 &= 0xff;
        int b3 = bs[3];
        b3 &= 0xff;
        b0 <<= 24;
        b1 <<= 16;
        b2 <<= 8;
        return b0 | b1 | b2 | b3;
    }


    /**
     * <pre>
     * Big Endian,
     * 
     * if hi2low.length == 1, the byte is returned as unsigned.
     * if hi2low.length == 4 and the sign bit is 1, the result is negative.
     * </pre>
     *
     * @param hi2low at most four bytes
     * @return the packed value
     */
    public static int bytesToInt(byte...hi2low) {
        // An empty array falls through to packIntBE and yields 0.
        if (hi2low == null)
            throw new IllegalArgumentException();
        if (hi2low.length > 4)
            throw new IllegalArgumentException();
        // A single byte gives the same unsigned value that packIntBE would produce, for example
        // (byte) 0xFF gives 255.
        if (hi2low.length == 1) {
            int retVal =
                    hi2low[0];
            retVal &= 0xff;
            return retVal;
        }
        byte[] bs = new byte[hi2low.length];
        System.arraycopy(hi2low, 0, bs, 0, bs.length);
        return packIntBE(bs);
    }

    public static int unsignedValue(byte b) {
        int retVal =
                b;
        retVal &= 0xff;
        return retVal;
    }

    /**
     * <pre>
     * Little Endian,
     * 
     * the bytes are reversed and packed as big endian.
     * </pre>
     *
     * @param low2hi at most four bytes
     * @return the packed value
     */
    public static int bytesToIntLE(byte...low2hi) {
        // {0x02, 0x01} is reversed to {0x01, 0x02} and packs to 258.
        if (low2hi == null)
            throw new IllegalArgumentException();
        if (low2hi.length > 4)
            throw new IllegalArgumentException();
        return packIntBE(reverseBytes(low2hi));
    }

    /**
     * converting a long digital to bytes
     *
     * @param v           the digital
     * @param bytesLength the length of returned bytes
     * @return little endian ordered bytes
     */
    public static byte[] longToBytesLE(long v, int bytesLength) {
        // Bytes come from an arithmetic shift, so a negative v fills the upper bytes with 0xFF.
        // With v = 0x1234 and length 3 the result is {0x34, 0x12, 0x00}. For lengths above 8, Java
        // takes the shift distance modulo 64, so the bytes start over from the low byte.
        if (bytesLength < 0)
            throw new IllegalArgumentException();
        if (bytesLength == 0)
            return new byte[0];
        byte[] ret = new byte[bytesLength];
        for (int i = 0; i < ret.length; i++) {
            byte b = (byte) (v >> (i * 8));
            ret[i] = b;
        }
        return ret;
    }

    /**
     * converting a long digital to bytes
     *
     * @param v           the digital
     * @param bytesLength the length of returned bytes
     * @return big endian ordered bytes
     */
    public static byte[] longToBytesBE(long v, int bytesLength) {
        // Reversing the little-endian bytes gives 0x1234 with length 3 as {0x00, 0x12, 0x34}; the
        // length checks happen in longToBytesLE.
        byte[] bb = longToBytesLE(v, bytesLength);
        return reverseBytes(bb);
    }

    public static byte[] reverseBytes(byte...bs) {
        byte[] ret = new byte[bs.length];
        for (int i = 0; i < bs.length; i++) {
            ret[i] = bs[bs.length - 1 - i];
        }
        return ret;
    }

    /**
     * @param bs byte array, it must contain even count elements.
     * @return null if bs is null
     */
    public static short[] bytesToShorts(byte...bs) {
        // Each short is made from neighbouring bytes, index 2i then 2i+1, so four bytes give two
        // shorts. An empty array gives an empty result.
        if (bs == null)
            return null;
        if (bs.length % 2 != 0)
            throw new IllegalArgumentException();
        short[] ret = new short[bs.length / 2];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = BitUtils.makeShort(bs[i * 2], bs[i * 2 + 1]);
        }
        return ret;
    }

    public static long bytesToLongLE(byte...low2hi) {
        if (low2hi == null)
            throw new IllegalArgumentException();
        // The Long from boxedLongLE is unboxed here. Input longer than 8 bytes is rejected inside
        // packLongBE.
        return boxedLongLE(low2hi);
    }

    public static Long boxedLongLE(byte...low2hi) {
        // reverseBytes reads the array length first, so a null argument ends in
        // NullPointerException rather than the null that packLongBE would return.
        return packLongBE(reverseBytes(low2hi));
    }

    public static long bytesToLongBE(byte...hi2low) {
        if (hi2low == null)
            throw new IllegalArgumentException();
        return packLongBE(hi2low);
    }

    /**
     * <pre>
     * Big Endian,
     *
     * up to eight bytes are right-aligned and packed into a long,
     * each byte taken as unsigned.
     * </pre>
     *
     * @param hi2low
     * @return if hi2low is null, a null pointer will be returned
     */
    public static Long packLongBE(byte...hi2low) {
        // When all 8 bytes are given and the first has its top bit set, the result is negative.
        // Shorter input is padded with leading zeros, so it always gives a non-negative value.
        if (hi2low == null)
            return null;
        if (hi2low.length > 8)
            throw new IllegalArgumentException();
        byte[] bs = new byte[8];
        int gap = bs.length - hi2low.length;
        System.arraycopy(hi2low, 0, bs, gap, hi2low.length);

        long b0 = bs[0];
        b0 &= 0xff;
        long b1 = bs[1];
        b1 &= 0xff;
        long b2 = bs[2];
        b2 &= 0xff;
        long b3 = bs[3];
        b3 &= 0xff;
        long b4 = bs[4];
        b4 &= 0xff;
        long b5 = bs[5];
        b5 &= 0xff;
        long b6 = bs[6];
        b6 &= 0xff;
        long b7 = bs[7];
        b7 &= 0xff;

        b0 <<= 56;
        b1 <<= 48;
        b2 <<= 40;
        b3 <<= 32;
        b4 <<= 24;
        b5 <<= 16;
        b6 <<= 8;

        return (0x0 | b0 | b1 | b2 | b3 | b4 | b5 | b6 | b7);
    }

    public static String toHexLiteral(int i) {
        // A negative int is shown in two's complement, so -1 gives "0xFFFFFFFF". Locale.ENGLISH
        // keeps the output in ASCII letters and digits.
        return String.format(Locale.ENGLISH, "0x%X", i);
    }

    public static String toHexLiteralLong(long l) {
        return String.format(Locale.ENGLISH, "0x%X", l);
    }

    public static String formatHex(byte...bs) {
        if (bs == null)
            return "NULL";
        char[] cs = new char[]{"0".charAt(0),
                "1".charAt(0),
                "2".charAt(0),
                "3".charAt(0),
                "4".charAt(0),
                "5".charAt(0),
                "6".charAt(0),
                "7".charAt(0),
                "8".charAt(0),
                "9".charAt(0),
                "A".charAt(0),
                "B".charAt(0),
                "C".charAt(0),
                "D".charAt(0),
                "E".charAt(0),
                "F".charAt(0),};
        char space = " ".charAt(0);
        StringBuilder sb = new StringBuilder(bs.length * 4);
        // The leading space makes every byte follow the same "digit digit space" pattern; trim
        // then removes both outer spaces.
        sb.append(space);
        for (byte b : bs) {
            // The mask is needed because a negative byte shifts in sign bits: (byte) 0xFF >> 4 is
            // -1, and the mask turns it into 15, the index for 'F'.
            int bh = (b >> 4) & 0xF;
            int bl = b & 0xF;
            sb.append(cs[bh]);
            sb.append(cs[bl]);
            sb.append(space);
        }
        return sb.toString().trim();
    }

    /**
     * This matches formatHex but leaves its output untrimmed, so a non-empty list gives a leading
     * and a trailing space, as in " 0A FF ". A null element fails when it is unboxed.
     */
    public static String formatHexList(List<Byte> bs) {
        if (bs == null)
            return "NULL";
        char[] cs = new char[]{"0".charAt(0),
                "1".charAt(0),
                "2".charAt(0),
                "3".charAt(0),
                "4".charAt(0),
                "5".charAt(0),
                "6".charAt(0),
                "7".charAt(0),
                "8".charAt(0),
                "9".charAt(0),
                "A".charAt(0),
                "B".charAt(0),
                "C".charAt(0),
                "D".charAt(0),
                "E".charAt(0),
                "F".charAt(0),};
        char space = " ".charAt(0);
        StringBuilder sb = new StringBuilder(bs.size() * 4);
        sb.append(space);
        for (int i = 0; i < bs.size(); i++) {
            byte b = bs.get(i);
            int bh = (b >> 4) & 0xF;
            int bl = b & 0xF;
            sb.append(cs[bh]);
            sb.append(cs[bl]);
            sb.append(space);
        }
        return sb.toString();
    }

    public static Byte[] boxBytes(byte...org) {
        Byte[] ret = new Byte[org.length];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = org[i];
        }
        return ret;
    }

    public static byte[] listToBytes(List<Byte> org) {
        byte[] ret = new byte[org.size()];
        for (int i = 0; i < ret.length; i++) {
            if (org.get(i) == null) throw new NullPointerException();
            ret[i] = org.get(i);
        }
        return ret;
    }

    /**
     * Each pair of hex digits is parsed in base 16, narrowed to a byte, then cast to char, so "41"
     * gives 'A'. A final odd digit is ignored. A value of 0x80 or above becomes a negative byte,
     * so its char widens to the top of the char range.
     */
    public static String hexToText(String src) {
        String temp = "";
        for (int i = 0; i < src.length() / 2; i++) {
            temp += (char) Integer.valueOf(src.substring(i * 2, i * 2 + 2), 16).byteValue();
        }
        return temp;
    }

    public static int indexOfPattern(byte[] sample, byte[] pattern) {
        if (sample == null || pattern == null)
            throw new NullPointerException();
        if (pattern.length == 0)
            throw new IllegalArgumentException();
        // len counts down once per pass and the loop stops when it drops below the pattern length,
        // so start positions 0 through sample.length - pattern.length are tried. For a sample of 5
        // and a pattern of 2, that is positions 0 to 3. The first full match is returned, or -1 if
        // there is none.
        int ret = -1;
        int indexInSample = 0;
        int len = sample.length;
        do {
            if (len < pattern.length) {
                break;
            } else {
                len--;
            }
            if (sample[indexInSample] == pattern[0]) {
                for (int i = 0; i < pattern.length; i++) {
                    if (sample[indexInSample + i] != pattern[i]) {
                        break;
                    }
                    if (i == pattern.length - 1) {
                        ret = indexInSample;
                        break;
                    }
                }
                if (ret != -1) break;
            }
            indexInSample++;
        } while (true);
        return ret;
    }

    public static List<Byte> toByteList(byte...org) {
        ArrayList<Byte> ret = new ArrayList<>();
        for (byte anOrg : org) {
            ret.add(anOrg);
        }
        return ret;
    }

    public static boolean arraysEqual(byte[] bs1, byte[] bs2) {
        // Two null arrays count as equal, while one null against a non-null array does not.
        if (bs1 == null && bs2 == null) return true;
        if (bs1 == null || bs2 == null) return false;
        if (bs1.length != bs2.length) return false;
        for (int i = 0; i < bs2.length; i++) {
            if (bs1[i] != bs2[i]) return false;
        }
        return true;
    }

    /**
     * Collects appended bytes in an internal ByteArrayOutputStream that each instance owns. It can
     * only be created through newBuilder or newBuilderWithCapacity, and append returns the builder
     * so calls can be chained.
     */
    public static class ByteBuilder {
        private ByteArrayOutputStream buffer;

        private ByteBuilder(int capacity) {
            buffer = new ByteArrayOutputStream(capacity);
        }

        protected ByteBuilder() {
            buffer = new ByteArrayOutputStream();
        }

        public ByteBuilder append(byte...bs) {
            // The write method is inherited from OutputStream, whose signature declares
            // IOException, so the catch is needed to compile; a failure is only printed and the
            // builder is still returned.
            try {
                buffer.write(bs);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return this;
        }

        public byte[] toBytes() {
            // ByteArrayOutputStream returns a new array on each call, so the builder can keep
            // taking bytes after a result has been taken. build and toByteArray delegate here.
            return buffer.toByteArray();
        }

        public byte[] build() {
            return toBytes();
        }

        public byte[] toByteArray() {
            return toBytes();
        }
    }

    public static ByteBuilder newBuilder() {
        return new ByteBuilder();
    }

    /**
     * A negative capacity makes ByteArrayOutputStream throw IllegalArgumentException.
     */
    public static ByteBuilder newBuilderWithCapacity(int capacity) {
        return new ByteBuilder(capacity);
    }
}
