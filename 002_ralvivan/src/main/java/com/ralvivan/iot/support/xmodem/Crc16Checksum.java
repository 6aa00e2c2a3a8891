/*
 * Computes the bitwise XMODEM CRC-16 over a block, eight shift steps per byte, for
 * CommanderAdapter to append as two bytes.
 */
package com.ralvivan.iot.support.xmodem;

/**
 * The 16-bit CRC of XMODEM-CRC and YMODEM: polynomial 0x1021, initial value 0, sent high byte
 * first.
 */
public class Crc16Checksum implements Checksum {

    @Override
    public int getSize() {
        return 2;
    }

    @Override
    public long computeChecksum(byte[] block) {
        int crc = 0;
        for (byte b : block) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        // The shifts push bits above bit 15 of the int; this mask keeps only the 16-bit CRC.
        return crc & 0xFFFF;
    }
}
