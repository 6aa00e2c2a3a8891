/*
 * Checks the bytes CommandFrame produces for the SAM init command, and its argument check on RF
 * init.
 */
package com.ralvivan.iot.support.reader.frame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class CommandFrameTest {

    @Test
    public void samInitFrameIsFramedWithBigEndianLengthAndBaudAndXorChecksum() {
        byte[] frame = CommandFrame.samInitFrame((byte) 1, 115200, 500).toBytes();

        assertArrayEquals(new byte[]{0x02, 0x00, 0x07, 0x10, 0x01, 0x00, 0x01, (byte) 0xC2, 0x00, 0x32,
                (byte) 0xE0, 0x03}, frame);
    }

    @Test
    public void radioFrequencyInitRefusesValuesThatDoNotFitInAByte() {
        // 300 is larger than 255, the largest unsigned byte, so building the frame throws
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> CommandFrame.radioFrequencyInitFrame(300, 0, 100));
    }
}
