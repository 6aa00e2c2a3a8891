/*
 * Imitates the module on a serial wire. A daemon thread rebuilds the host's frames from the byte
 * stream, checks each frame's CRC and answers from state guarded by the instance lock. Until
 * command 0x04 switches it to application mode, it answers only the version command 0x03. An
 * inventory (0x22) refills the tag buffer, which later 0x29 commands drain frame by frame.
 */
package com.ralvivan.stubs.uhf;

import com.ralvivan.stubs.device.SerialWire;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in of the terminal's UHF reader module "model I" (the module 012's {@code UhfReader}
 * drives) on the product's UHF tty, through {@link SerialWire}. It reads the host's frames
 * {@code FF | len | cmd | payload | CRC16} and answers {@code FF | len | cmd | status(2) | payload | CRC16}
 * from its own state: its version, bootloader or application mode, read and write power, the
 * {@link Gen2Tag}s the caller puts in its field, the tag buffer of its last inventory.
 */
public final class UhfModuleI implements Closeable {

    private static final int OK = 0x0000, UNKNOWN_COMMAND = 0x0101, CRC_ERROR = 0x0200, NO_TAG = 0x0400,
            KILL_PASSWORD = 0x040C, MEMORY_OVERRUN = 0x0423, MEMORY_LOCKED = 0x0424;
    /** Frequency the module reports a tag on, in kHz. */
    private static final int FREQUENCY_KHZ = 920625;

    private final SerialWire wire;
    private final Thread reader;
    private final byte[] version;
    private final List<Gen2Tag> field = new ArrayList<>();
    private final List<Gen2Tag> buffer = new ArrayList<>();
    private boolean application;
    private int readPower = 3000, writePower = 3000;
    /** bank, word address, word count of the data embedded in the last inventory; null for none */
    private int[] embedded;

    private UhfModuleI(String path, byte[] version) throws IOException {
        this.version = version.clone();
        wire = SerialWire.connect(path);
        reader = new Thread(this::serve, "UhfModuleI " + path);
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Puts the module on the tty {@code path}.
     *
     * @param version its 16 version bytes: bootloader (4), hardware (4), 4 more, firmware (4)
     */
    public static UhfModuleI connect(String path, byte[] version) throws IOException {
        return new UhfModuleI(path, version);
    }

    /** Brings a tag into the module's field. */
    public synchronized void putTag(Gen2Tag tag) {
        field.add(tag);
    }

    public synchronized boolean isApplicationMode() {
        return application;
    }

    /** @return read and write power, in hundredths of a dBm */
    public synchronized int[] getPower() {
        return new int[]{readPower, writePower};
    }

    @Override
    public void close() {
        wire.close();
        try {
            reader.join(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void serve() {
        InputStream in = wire.getInputStream();
        List<Byte> bytes = new ArrayList<>();
        byte[] chunk = new byte[512];
        try {
            for (int n; (n = in.read(chunk)) > 0; ) {
                for (int i = 0; i < n; i++)
                    bytes.add(chunk[i]);
                while (true) {
                    while (!bytes.isEmpty() && bytes.get(0) != (byte) 0xFF)
                        bytes.remove(0);
                    if (bytes.size() < 5 || bytes.size() < 5 + (bytes.get(1) & 0xFF))
                        break;
                    byte[] frame = new byte[5 + (bytes.get(1) & 0xFF)];
                    for (int i = 0; i < frame.length; i++)
                        frame[i] = bytes.remove(0);
                    answer(frame);
                }
            }
        } catch (IOException e) {
            // the wire was closed
        }
    }

    private void answer(byte[] frame) throws IOException {
        int cmd = frame[2] & 0xFF;
        byte[] p = Arrays.copyOfRange(frame, 3, frame.length - 2);
        if (crc(frame, frame.length - 2) != ((frame[frame.length - 2] & 0xFF) << 8 | frame[frame.length - 1] & 0xFF)) {
            reply(cmd, CRC_ERROR, new byte[0]);
            return;
        }
        if (cmd == 0x22)
            sleep(((p[3] & 0xFF) << 8) | (p[4] & 0xFF));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int status = handle(cmd, p, out);
        reply(cmd, status, status == OK ? out.toByteArray() : new byte[0]);
    }

    private synchronized int handle(int cmd, byte[] p, ByteArrayOutputStream out) {
        if (cmd == 0x03) {
            out.write(version, 0, 16);
            return OK;
        }
        if (cmd == 0x04) {
            application = true;
            return OK;
        }
        if (!application)
            return UNKNOWN_COMMAND;
        switch (cmd) {
            case 0x91:
                readPower = word(p, 2);
                writePower = word(p, 4);
                return OK;
            case 0x61:
                out.write(new byte[]{p[0], 1, (byte) (readPower >> 8), (byte) readPower,
                        (byte) (writePower >> 8), (byte) writePower}, 0, 6);
                return OK;
            case 0x22:
                return inventory(p, out);
            case 0x29:
                return tagBuffer(p, out);
            default:
                return access(cmd, p, out);
        }
    }

    /** Inventory: the live tags in the field go to the tag buffer. */
    private int inventory(byte[] p, ByteArrayOutputStream out) {
        embedded = (p[2] & 0x04) != 0 ? new int[]{p[11], (int) number(p, 12, 4), p[16] & 0xFF} : null;
        buffer.clear();
        for (Gen2Tag tag : field) {
            if (!tag.isKilled())
                buffer.add(tag);
        }
        if (buffer.isEmpty())
            return NO_TAG;
        out.write(new byte[]{p[0], p[1], p[2], (byte) buffer.size()}, 0, 4);
        return OK;
    }

    /** Tag buffer: as many records as a frame holds, each read count, RSSI, frequency, data, UII. */
    private int tagBuffer(byte[] p, ByteArrayOutputStream out) {
        if (buffer.isEmpty())
            return NO_TAG;
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        int count = 0;
        while (!buffer.isEmpty()) {
            Gen2Tag tag = buffer.get(0);
            byte[] data = new byte[embedded == null ? 0 : embedded[2] * 2];
            if (embedded != null && tag.read(embedded[0], embedded[1], embedded[2], new byte[4], data) != Gen2Tag.Result.OK)
                data = new byte[0];
            byte[] uii = tag.getBackscatter();
            if (4 + records.size() + 9 + data.length + uii.length > 255)
                break;
            records.write(new byte[]{1, (byte) tag.getRssi(), (byte) (FREQUENCY_KHZ >> 16), (byte) (FREQUENCY_KHZ >> 8),
                    (byte) FREQUENCY_KHZ, (byte) (data.length * 8 >> 8), (byte) (data.length * 8)}, 0, 7);
            records.write(data, 0, data.length);
            records.write(new byte[]{(byte) (uii.length * 8 >> 8), (byte) (uii.length * 8)}, 0, 2);
            records.write(uii, 0, uii.length);
            buffer.remove(0);
            count++;
        }
        out.write(new byte[]{p[0], p[1], p[2], (byte) count}, 0, 4);
        out.write(records.toByteArray(), 0, records.size());
        return OK;
    }

    /** Read (28), write EPC (23), write (24), lock (25) and kill (26) on the selected tag. */
    private int access(int cmd, byte[] p, ByteArrayOutputStream out) {
        int option = p[2] & 0xFF;
        int i = 3;
        int bank = 0, address = 0, words = 0;
        if (cmd == 0x28) {
            bank = p[i++];
            address = (int) number(p, i, 4);
            words = p[i + 4] & 0xFF;
            i += 5;
        } else if (cmd == 0x24) {
            address = (int) number(p, i, 4);
            bank = p[i + 4];
            i += 5;
        } else if (cmd != 0x23 && cmd != 0x25 && cmd != 0x26) {
            return UNKNOWN_COMMAND;
        }
        byte[] password = Arrays.copyOfRange(p, i, i + 4);
        i += 4;
        int mask = 0, action = 0;
        if (cmd == 0x25) {
            mask = (int) number(p, i, 2);
            action = (int) number(p, i + 2, 2);
            i += 4;
        } else if (cmd == 0x26) {
            i++;
        }
        Gen2Tag tag = null;
        int selectBank = (option & 0x1F) == 4 ? Gen2Tag.EPC : (option & 0x1F) == 2 ? Gen2Tag.TID
                : (option & 0x1F) == 3 ? Gen2Tag.USER : -1;
        int pointer = 0, bits = 0;
        byte[] filter = null;
        if (selectBank >= 0) {
            pointer = (int) number(p, i, 4);
            int width = (option & 0x20) != 0 ? 2 : 1;
            bits = (int) number(p, i + 4, width);
            i += 4 + width;
            filter = Arrays.copyOfRange(p, i, i + (bits + 7) / 8);
            i += filter.length;
        }
        for (Gen2Tag t : field) {
            if (!t.isKilled() && (filter == null || t.matches(selectBank, pointer, bits, filter))) {
                tag = t;
                break;
            }
        }
        if (tag == null)
            return NO_TAG;
        byte[] rest = Arrays.copyOfRange(p, i, p.length);
        Gen2Tag.Result result;
        switch (cmd) {
            case 0x28:
                byte[] data = new byte[words * 2];
                result = tag.read(bank, address, words, password, data);
                out.write(option);
                out.write(data, 0, data.length);
                break;
            case 0x23:
                result = tag.writeEpc(rest, password);
                break;
            case 0x24:
                result = tag.write(bank, address, rest, password);
                break;
            case 0x25:
                result = Gen2Tag.Result.OK;
                for (int field = 0; field < 5 && result == Gen2Tag.Result.OK; field++) {
                    int shift = 8 - 2 * field;
                    if (((mask >> shift) & 3) != 0)
                        result = tag.lock(field, lockAction((mask >> shift) & 3, (action >> shift) & 3), password);
                }
                break;
            default:
                return tag.kill(password) == Gen2Tag.Result.OK ? OK : KILL_PASSWORD;
        }
        return result == Gen2Tag.Result.OK ? OK : result == Gen2Tag.Result.OVERRUN ? MEMORY_OVERRUN : MEMORY_LOCKED;
    }

    /** Mask and action bits of one field: 10/00 open, 10/10 lock, 11/01 perma-open, 11/11 perma-lock. */
    private static int lockAction(int mask, int action) {
        // Under Gen2 the two action bits of a field are pwd-write, then permalock. So mask 11 with
        // action 00 or 10 leaves that field open or locked, with its permalock bit cleared. Here
        // both of those give PERMA_OPEN.
        if (mask == 3)
            return action == 3 ? Gen2Tag.PERMA_LOCK : Gen2Tag.PERMA_OPEN;
        return (action & 2) != 0 ? Gen2Tag.LOCK : Gen2Tag.OPEN;
    }

    private void reply(int cmd, int status, byte[] payload) throws IOException {
        byte[] frame = new byte[7 + payload.length];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) payload.length;
        frame[2] = (byte) cmd;
        frame[3] = (byte) (status >> 8);
        frame[4] = (byte) status;
        System.arraycopy(payload, 0, frame, 5, payload.length);
        int crc = crc(frame, frame.length - 2);
        frame[frame.length - 2] = (byte) (crc >> 8);
        frame[frame.length - 1] = (byte) crc;
        wire.getOutputStream().write(frame);
        wire.getOutputStream().flush();
    }

    /** The line's CRC: register 0xFFFF, polynomial 0x1021, bits shifted in high first, over bytes 1..length-1. */
    private static int crc(byte[] frame, int length) {
        int crc = 0xFFFF;
        for (int i = 1; i < length; i++) {
            for (int bit = 7; bit >= 0; bit--) {
                boolean carry = (crc & 0x8000) != 0;
                crc = (crc << 1 | (frame[i] >> bit) & 1) & 0xFFFF;
                if (carry)
                    crc ^= 0x1021;
            }
        }
        return crc;
    }

    private static int word(byte[] p, int at) {
        return (int) number(p, at, 2);
    }

    private static long number(byte[] p, int at, int length) {
        long value = 0;
        for (int i = 0; i < length; i++)
            value = value << 8 | (p[at + i] & 0xFF);
        return value;
    }

    private static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
