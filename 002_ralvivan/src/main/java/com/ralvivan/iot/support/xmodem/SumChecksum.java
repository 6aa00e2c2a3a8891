/*
 * Adds the block's bytes as unsigned values and keeps the low byte, so 0xFF plus 0x02 gives 0x01.
 */
package com.ralvivan.iot.support.xmodem;

/**
 * The one-byte checksum of plain XMODEM: the sum of the block's bytes, modulo 256.
 */
public class SumChecksum implements Checksum {

    @Override
    public int getSize() {
        return 1;
    }

    @Override
    public long computeChecksum(byte[] block) {
        int sum = 0;
        for (byte b : block) {
            sum += b & 0xFF;
        }
        return sum & 0xFF;
    }
}
