package com.ralvivan.iot.support.reader.frame;

import com.ralvivan.iot.support.util.ByteUtils;

/**
 * Low-level representation of the frame structure.
 */
final class FrameCodes {


    /**
     * STX：（Start of Text）
     */
    public static final byte STX = 0x02;

    public static final String STX_STRING =
            ByteUtils.toHexString(new byte[]{STX});

    /**
     * ETX：（End of Text）
     */
    public static final byte ETX = 0x03;


    public static final String ETX_STRING =
            ByteUtils.toHexString(new byte[]{ETX});

    /**
     * Returns the XOR checksum of the given data.
     */
    public static byte xorChecksum(byte[] data) {
        byte ret = (byte) 0;
        for (int index = 0; index < data.length; ++index) {
            ret = (byte) (data[index] ^ ret);
        }
        return ret;
    }
}
