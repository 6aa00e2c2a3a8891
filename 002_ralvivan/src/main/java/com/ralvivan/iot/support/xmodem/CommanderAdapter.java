/*
 * Drives the sender side of an XMODEM or YMODEM transfer. awaitReceiverReady learns from the
 * receiver's first request whether blocks carry a CRC-16 or a one-byte sum. sendDataBlocks cuts a
 * stream into numbered blocks, and sendBlock frames each one and resends it until it is
 * acknowledged. sendEot and finishSession then end the data. Replies are single bytes polled from
 * the commander every few milliseconds against an ElapsedTimer, and a CAN from the receiver ends
 * the transfer with an IOException.
 */
package com.ralvivan.iot.support.xmodem;

import com.ralvivan.iot.support.reader.DeviceCommander;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * The sending side of an XMODEM/YMODEM line on the HF module's port: writes blocks through
 * {@link DeviceCommander#writeUpdateData(byte[])} and reads the receiver's control bytes one by
 * one through {@link DeviceCommander#readUpdateReply()}.
 */
class CommanderAdapter {

    private static final byte SOH = 0x01;
    private static final byte STX = 0x02;
    private static final byte EOT = 0x04;
    private static final byte ACK = 0x06;
    private static final byte NAK = 0x15;
    private static final byte CAN = 0x18;
    private static final byte CRC_REQUEST = 'C';
    /** Fills the rest of a file's last block. */
    private static final byte CPMEOF = 0x1A;

    /** How often a block or EOT is sent before the transfer is given up. */
    private static final int MAX_TRIES = 10;
    /** How long the receiver may take to answer a block or EOT. */
    private static final long REPLY_TIMEOUT_MS = 3000;
    /**
     * The pause between polls while the commander has no reply byte yet.
     */
    private static final long POLL_MS = 5;

    private final DeviceCommander commander;

    CommanderAdapter(DeviceCommander commander) {
        this.commander = commander;
    }

    /**
     * Waits for the receiver to ask for a block.
     *
     * @return true when it asked for CRC-16 checks ('C'), false for one-byte sums (NAK)
     * @throws IOException when the timer expires or the receiver cancels
     */
    boolean awaitReceiverReady(ElapsedTimer timer) throws IOException {
        while (true) {
            // Bytes other than C, NAK and CAN are skipped, and the caller's timer bounds the whole
            // wait.
            int reply = readByte(timer);
            if (reply == CRC_REQUEST) {
                return true;
            } else if (reply == NAK) {
                return false;
            } else if (reply == CAN) {
                throw new IOException("transfer cancelled by the receiver");
            } else if (reply == -1) {
                throw new IOException("timeout waiting for the receiver");
            }
        }
    }

    /**
     * Sends one block, resending it on NAK or silence, until the receiver acknowledges it. The
     * block's bytes after {@code dataLength} are filled with CPMEOF.
     *
     * @throws IOException when the receiver cancels or does not take the block
     */
    void sendBlock(int blockNo, byte[] block, int dataLength, Checksum checksum) throws IOException {
        // Pads the tail in place, so the caller's buffer is changed: a 100-byte tail in a 128-byte
        // block gets 28 CPMEOF bytes.
        Arrays.fill(block, dataLength, block.length, CPMEOF);
        int size = checksum.getSize();
        // The checksum covers the whole padded block, not the three header bytes.
        long value = checksum.computeChecksum(block);
        byte[] packet = new byte[3 + block.length + size];
        // A 1024-byte block takes the STX header and any other size takes SOH. A 128-byte block
        // with CRC makes a packet of 3 + 128 + 2 = 133 bytes.
        packet[0] = block.length == 1024 ? STX : SOH;
        // Block numbers wrap modulo 256, so block 256 is sent as 0, and the next byte is the
        // complement: block 1 gives 0x01, 0xFE.
        packet[1] = (byte) blockNo;
        packet[2] = (byte) ~blockNo;
        System.arraycopy(block, 0, packet, 3, block.length);
        // Fills from the end starting with the low byte, so the checksum goes high byte first: CRC
        // 0x1234 ends the packet with 0x12, 0x34.
        for (int i = 0; i < size; i++) {
            packet[packet.length - 1 - i] = (byte) (value >> (8 * i));
        }
        // Each try writes the same packet and waits a fresh REPLY_TIMEOUT_MS. NAK or silence leads
        // to a resend, up to MAX_TRIES writes in all.
        for (int tries = 0; tries < MAX_TRIES; tries++) {
            commander.writeUpdateData(packet);
            if (awaitAck()) {
                return;
            }
        }
        throw new IOException("block " + blockNo + " was not taken");
    }

    /** Sends the stream's content in numbered blocks of {@code blockBuf}'s size. */
    void sendDataBlocks(DataInputStream data, int firstBlockNo, Checksum checksum, byte[] blockBuf)
            throws IOException {
        int blockNo = firstBlockNo;
        int length;
        // fill returns 0 at the end of the stream, which ends the loop. A short last block is
        // padded by sendBlock, and blockBuf is reused for every block.
        while ((length = fill(data, blockBuf)) > 0) {
            sendBlock(blockNo++, blockBuf, length, checksum);
        }
    }

    /** Ends the file's data. */
    void sendEot() throws IOException {
        commander.writeUpdateData(new byte[]{EOT});
    }

    /**
     * Waits for the receiver to acknowledge the end of the data, sending EOT again on NAK or
     * silence.
     *
     * @throws IOException when the receiver cancels or never acknowledges it
     */
    void finishSession() throws IOException {
        // Nine waits, each followed by a resent EOT on NAK or silence, and then a final wait
        // decides: ten waits and nine EOTs sent here.
        for (int tries = 1; tries < MAX_TRIES; tries++) {
            if (awaitAck()) {
                return;
            }
            sendEot();
        }
        if (!awaitAck()) {
            throw new IOException("end of data was not acknowledged");
        }
    }

    /** @return true on ACK, false on NAK or timeout; throws on CAN */
    private boolean awaitAck() throws IOException {
        // A fresh timer on every call gives each block or EOT the full REPLY_TIMEOUT_MS.
        ElapsedTimer timer = new ElapsedTimer(REPLY_TIMEOUT_MS).start();
        while (true) {
            // Bytes other than ACK, NAK and CAN are ignored until the timer ends.
            int reply = readByte(timer);
            if (reply == ACK) {
                return true;
            } else if (reply == NAK || reply == -1) {
                return false;
            } else if (reply == CAN) {
                throw new IOException("transfer cancelled by the receiver");
            }
        }
    }

    /** @return the next byte from the receiver, or -1 once the timer has expired */
    private int readByte(ElapsedTimer timer) throws IOException {
        while (!timer.isExpired()) {
            // -1 is treated as no byte yet, and polling continues until the timer expires.
            int reply = commander.readUpdateReply();
            if (reply != -1) {
                return reply;
            }
            try {
                Thread.sleep(POLL_MS);
            } catch (InterruptedException e) {
                // The flag is restored and the transfer ends, since the wait was cut short.
                Thread.currentThread().interrupt();
                throw new IOException("interrupted while waiting for the receiver", e);
            }
        }
        return -1;
    }

    /** Reads until the buffer is full or the stream ends; returns the count read. */
    private static int fill(DataInputStream data, byte[] buffer) throws IOException {
        int length = 0;
        int n;
        // Loops because a read may return fewer bytes than asked for; -1 or 0 ends the loop.
        while (length < buffer.length && (n = data.read(buffer, length, buffer.length - length)) > 0) {
            length += n;
        }
        return length;
    }
}
