/*
 * Builds the firmware update request frames, with one enum constant per command byte.
 * buildWithPayload lays down the head, frame length, payload length, command and payload. It then
 * appends the checksum of everything written so far and the fixed tail. build is the same call
 * with an empty payload, and every call returns a new array.
 */
package com.ralvivan.iot.codec;

/**
 * The thermometer's firmware update requests. A request is laid out as the update replies are
 * read: head 0xDD, four zero bytes, the whole frame's length (2 bytes, big-endian) at 5, the
 * payload's length (2 bytes, big-endian) at 7, the command at 9, the payload, the
 * {@link FrameUtils#checksum} of every byte before it and the tail 0x0D 0x0A. The device's reply
 * repeats the command at 9; without payload a frame is 14 bytes long.
 */
public enum UpdateCommand {
    /** Starts an update. */
    updateBegin(0x10),
    /** Carries one block of the firmware. */
    updateTrans(0x01),
    /** Ends the update. */
    updateEnd(0x20);

    private static final byte HEAD = (byte) 0xDD;
    private static final byte[] TAIL = {0x0D, 0x0A};
    /** Head, four zero bytes, frame length, payload length. */
    private static final int HEADER_SIZE = 9;

    private final byte code;

    UpdateCommand(int code) {
        this.code = (byte) code;
    }

    /** The request without payload. */
    public byte[] build() {
        return buildWithPayload(new byte[0]);
    }

    /** The request carrying {@code payload}. */
    public byte[] buildWithPayload(byte[] payload) {
        // Header 9 plus command 1 plus payload plus checksum 2 plus tail 2; a 4-byte payload gives
        // 18, written as 00 12, with payload length 00 04.
        int length = HEADER_SIZE + 1 + payload.length + 2 + TAIL.length;
        byte[] frame = FrameUtils.concat(new byte[]{HEAD, 0, 0, 0, 0}, ByteUtils.longToBytesBE(length, 2),
                ByteUtils.longToBytesBE(payload.length, 2), new byte[]{code}, payload);
        // The checksum is computed before it is appended, so it covers the head through the
        // payload and not the tail.
        return FrameUtils.concat(frame, FrameUtils.checksum(frame), TAIL);
    }
}
