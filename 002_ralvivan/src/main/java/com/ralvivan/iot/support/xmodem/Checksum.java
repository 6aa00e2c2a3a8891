package com.ralvivan.iot.support.xmodem;

/**
 * Checksum algorithm interface.
 *
 */
public interface Checksum {
    /**
     * Get the size of resulting checksum.
     *
     * @return the size of checksum in bytes.
     */
    int getSize();

    /**
     * Compute checksum
     *
     * @param block data block
     * @return result checksum
     */
    long computeChecksum(byte[] block);
}
