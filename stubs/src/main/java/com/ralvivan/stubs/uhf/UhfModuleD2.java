package com.ralvivan.stubs.uhf;

import com.ralvivan.stubs.device.SerialWire;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in of the terminal's UHF reader module "model D2" (the module 013's {@code UhfCommander}
 * drives) on the product's UHF tty, through {@link SerialWire}. It reads the host's frames
 * {@code A0 | len | addr | cmd | payload | checksum} and answers in the same framing from its own
 * state: firmware version, output power (saved and temporary), frequency region, temperature, link
 * profile, return loss, the {@link Gen2Tag}s and {@link Iso6bTag}s the caller puts in its field
 * (with their inventoried flags per session), its tag buffer, the EPC match and FastTID. A reply of
 * one payload byte is a status: 0x40 success, 0x41 failure, 0x42 bad parameter, 0x43 no tag,
 * 0x44 wrong password, 0x45 memory overrun, 0x46 memory locked.
 */
public final class UhfModuleD2 implements Closeable {

    private static final int SUCCESS = 0x40, FAIL = 0x41, PARAMETER = 0x42, NO_TAG = 0x43, PASSWORD = 0x44,
            OVERRUN = 0x45, LOCKED = 0x46;
    private static final int ANTENNA = 0;
    /** Duration of one inventory round, for the read rate. */
    private static final int ROUND_MS = 50;

    /** Stand-in of an ISO 18000-6B tag: an 8-byte UID and a byte memory whose bytes lock one by one. */
    public static final class Iso6bTag {
        private final byte[] uid;
        private final byte[] memory;
        private final boolean[] locked;

        public Iso6bTag(byte[] uid, byte[] memory) {
            this.uid = uid.clone();
            this.memory = memory.clone();
            this.locked = new boolean[memory.length];
        }

        public synchronized byte[] getMemory() {
            return memory.clone();
        }
    }

    private final SerialWire wire;
    private final Thread reader;
    private final byte[] firmware;
    private final List<Gen2Tag> field = new ArrayList<>();
    private final List<Iso6bTag> field6b = new ArrayList<>();
    /** inventoried flag per tag, one bit a session: 0 = A, 1 = B */
    private final Map<Gen2Tag, Integer> flags = new HashMap<>();
    /** tag buffer: tag and how often it was read */
    private final Map<Gen2Tag, Integer> buffer = new LinkedHashMap<>();
    private int savedPower = 30, power = 30;
    private int region = 0x03, start = 0, end = 19;
    private int temperature = 35, linkProfile = 1, returnLoss = 18;
    private byte[] epcMatch;
    private boolean fastTid;

    private UhfModuleD2(String path, int major, int minor) throws IOException {
        firmware = new byte[]{(byte) major, (byte) minor};
        wire = SerialWire.connect(path);
        reader = new Thread(this::serve, "UhfModuleD2 " + path);
        reader.setDaemon(true);
        reader.start();
    }

    /** Puts the module, with firmware {@code major.minor}, on the tty {@code path}. */
    public static UhfModuleD2 connect(String path, int major, int minor) throws IOException {
        return new UhfModuleD2(path, major, minor);
    }

    public synchronized void putTag(Gen2Tag tag) {
        field.add(tag);
    }

    public synchronized void putTag(Iso6bTag tag) {
        field6b.add(tag);
    }

    /** Sets the reader's temperature, in degrees Celsius. */
    public synchronized void setTemperature(int celsius) {
        temperature = celsius;
    }

    /** Sets the return loss the antenna port measures, in dB. */
    public synchronized void setReturnLoss(int dB) {
        returnLoss = dB;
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
                    while (!bytes.isEmpty() && bytes.get(0) != (byte) 0xA0)
                        bytes.remove(0);
                    if (bytes.size() < 2 || bytes.size() < 2 + (bytes.get(1) & 0xFF))
                        break;
                    byte[] frame = new byte[2 + (bytes.get(1) & 0xFF)];
                    for (int i = 0; i < frame.length; i++)
                        frame[i] = bytes.remove(0);
                    if (checksum(frame, frame.length - 1) == frame[frame.length - 1] && frame.length >= 5) {
                        List<byte[]> replies = new ArrayList<>();
                        handle(frame[3] & 0xFF, Arrays.copyOfRange(frame, 4, frame.length - 1), replies);
                        for (byte[] payload : replies)
                            reply(frame[3], payload);
                    }
                }
            }
        } catch (IOException e) {
            // the wire was closed
        }
    }

    private synchronized void handle(int cmd, byte[] p, List<byte[]> out) {
        switch (cmd) {
            case 0x70:
                power = savedPower;
                buffer.clear();
                epcMatch = null;
                return;
            case 0x72:
                out.add(firmware.clone());
                return;
            case 0x76:
            case 0x66:
                if ((p[0] & 0xFF) > 33) {
                    out.add(status(PARAMETER));
                    return;
                }
                power = p[0];
                savedPower = cmd == 0x76 ? power : savedPower;
                out.add(status(SUCCESS));
                return;
            case 0x77:
                out.add(new byte[]{(byte) power});
                return;
            case 0x78:
                if (p[0] < 1 || p[0] > 3 || p[1] < 0 || p[1] > p[2] || p[2] > 63) {
                    out.add(status(PARAMETER));
                    return;
                }
                region = p[0];
                start = p[1];
                end = p[2];
                out.add(status(SUCCESS));
                return;
            case 0x79:
                out.add(new byte[]{(byte) region, (byte) start, (byte) end});
                return;
            case 0x7B:
                out.add(new byte[]{(byte) (temperature < 0 ? 0 : 1), (byte) Math.abs(temperature)});
                return;
            case 0x69:
                if (p[0] < 0 || p[0] > 3) {
                    out.add(status(PARAMETER));
                    return;
                }
                linkProfile = p[0];
                out.add(status(SUCCESS));
                return;
            case 0x6A:
                out.add(new byte[]{(byte) linkProfile});
                return;
            case 0x7E:
                out.add(new byte[]{(byte) returnLoss});
                return;
            case 0x85:
                epcMatch = p[0] == 0 ? Arrays.copyOfRange(p, 2, 2 + p[1]) : null;
                out.add(status(SUCCESS));
                return;
            case 0x86:
                out.add(epcMatch == null ? new byte[]{1} : concat(new byte[]{0, (byte) epcMatch.length}, epcMatch));
                return;
            case 0x8C:
                fastTid = p[0] == (byte) 0x8D;
                out.add(status(p[0] == (byte) 0x8D || p[0] == 0 ? SUCCESS : PARAMETER));
                return;
            case 0x8E:
                out.add(new byte[]{(byte) (fastTid ? 0x8D : 0)});
                return;
            case 0x80:
            case 0x89:
            case 0x8B:
                inventory(cmd, p, out);
                return;
            case 0x90:
            case 0x91:
                tagBuffer(out);
                if (cmd == 0x91)
                    buffer.clear();
                return;
            case 0x92:
                out.add(new byte[]{(byte) (buffer.size() >> 8), (byte) buffer.size()});
                return;
            case 0x93:
                buffer.clear();
                out.add(status(SUCCESS));
                return;
            case 0x81:
            case 0x87:
                read(cmd, p, out);
                return;
            case 0x82:
            case 0x88:
            case 0x83:
            case 0x84:
                access(cmd, p, out);
                return;
            default:
                if (cmd >= 0xB0 && cmd <= 0xB4)
                    iso6b(cmd, p, out);
                else
                    out.add(status(FAIL));
        }
    }

    /** 80 into the buffer, 89 real-time, 8B real-time in a session for a target flag (which flips). */
    private void inventory(int cmd, byte[] p, List<byte[]> out) {
        int rounds = cmd == 0x8B ? 1 : Math.max(1, p[0] & 0xFF);
        int total = 0;
        List<Gen2Tag> seen = new ArrayList<>();
        for (int round = 0; round < rounds; round++) {
            for (Gen2Tag tag : field) {
                int flag = flags.getOrDefault(tag, 0);
                if (tag.isKilled() || cmd == 0x8B && ((flag >> p[0]) & 1) != p[1])
                    continue;
                if (cmd == 0x8B)
                    flags.put(tag, flag ^ (1 << p[0]));
                if (cmd == 0x80)
                    buffer.merge(tag, 1, Integer::sum);
                else
                    out.add(concat(new byte[]{frequencyAndAntenna()}, tag.getUii(), new byte[]{(byte) tag.getRssi()}));
                if (!seen.contains(tag))
                    seen.add(tag);
                total++;
            }
        }
        // In this stub every round runs at once with no radio time, and the read rate assumes
        // exactly 50 ms per round (for example 4 reads over 2 rounds give 4 * 1000 / 100 = 40 per
        // second). A real reader spends air time on each round.
        int rate = total * 1000 / (rounds * ROUND_MS);
        byte[] summary = {ANTENNA, (byte) (rate >> 8), (byte) rate, (byte) (total >> 24), (byte) (total >> 16),
                (byte) (total >> 8), (byte) total};
        if (cmd != 0x80)
            out.add(summary);
        else if (seen.isEmpty())
            out.add(status(NO_TAG));
        else
            out.add(concat(new byte[]{ANTENNA, (byte) (seen.size() >> 8), (byte) seen.size()}, Arrays.copyOfRange(summary, 1, 7)));
    }

    private void tagBuffer(List<byte[]> out) {
        if (buffer.isEmpty()) {
            out.add(status(NO_TAG));
            return;
        }
        for (Map.Entry<Gen2Tag, Integer> e : buffer.entrySet()) {
            byte[] uii = e.getKey().getBackscatter();
            out.add(concat(new byte[]{(byte) (buffer.size() >> 8), (byte) buffer.size(), (byte) (uii.length + 2)}, uii,
                    new byte[]{(byte) e.getKey().getRssi(), frequencyAndAntenna(), (byte) (int) e.getValue()}));
        }
    }

    /** The live tags an access reaches: those of the EPC match, when one is set. */
    private List<Gen2Tag> targets() {
        List<Gen2Tag> ret = new ArrayList<>();
        for (Gen2Tag tag : field) {
            if (!tag.isKilled() && (epcMatch == null || Arrays.equals(epcMatch, tag.getEpc())))
                ret.add(tag);
        }
        return ret;
    }

    /** 81 (one bank, or reserved, TID and user at once) and 87 (16-bit address, no password). */
    private void read(int cmd, byte[] p, List<byte[]> out) {
        boolean multi = cmd == 0x81 && p.length >= 14;
        List<Gen2Tag> tags = targets();
        if (multi) {
            tags.removeIf(tag -> ((flags.getOrDefault(tag, 0) >> p[10]) & 1) != p[11]);
            if (p[12] == 0 && tags.size() > 1)
                tags = tags.subList(0, 1);
        }
        List<byte[]> data = new ArrayList<>();
        int failure = NO_TAG;
        for (Gen2Tag tag : tags) {
            ByteArrayOutputStream read = new ByteArrayOutputStream();
            Gen2Tag.Result result = Gen2Tag.Result.OK;
            int[][] parts = multi ? new int[][]{{Gen2Tag.RESERVED, p[0], p[1]}, {Gen2Tag.TID, p[2], p[3]}, {Gen2Tag.USER, p[4], p[5]}}
                    : cmd == 0x81 ? new int[][]{{p[0], p[1] & 0xFF, p[2] & 0xFF}} : new int[][]{{p[0], number(p, 1, 2), p[3] & 0xFF}};
            byte[] password = multi ? Arrays.copyOfRange(p, 6, 10) : cmd == 0x81 ? Arrays.copyOfRange(p, 3, 7) : new byte[4];
            for (int[] part : parts) {
                byte[] words = new byte[part[2] * 2];
                if (result == Gen2Tag.Result.OK && part[2] > 0)
                    result = tag.read(part[0], part[1], part[2], password, words);
                read.write(words, 0, words.length);
            }
            if (result != Gen2Tag.Result.OK) {
                failure = code(result);
                continue;
            }
            byte[] uii = tag.getBackscatter();
            data.add(concat(new byte[]{0, 0, (byte) (uii.length + read.size())}, uii, read.toByteArray(),
                    new byte[]{(byte) read.size(), frequencyAndAntenna(), 1}));
        }
        for (byte[] d : data) {
            d[0] = (byte) (data.size() >> 8);
            d[1] = (byte) data.size();
            out.add(d);
        }
        if (data.isEmpty())
            out.add(status(failure));
    }

    /** 82 and 88 write, 83 lock, 84 kill: one reply for each tag reached, with its status. */
    private void access(int cmd, byte[] p, List<byte[]> out) {
        byte[] password = Arrays.copyOfRange(p, 0, 4);
        List<Gen2Tag> tags = targets();
        if (tags.isEmpty()) {
            out.add(status(NO_TAG));
            return;
        }
        if (cmd == 0x83 && (p[4] < 1 || p[4] > 5 || p[5] < 0 || p[5] > 3)) {
            out.add(status(PARAMETER));
            return;
        }
        for (Gen2Tag tag : tags) {
            byte[] uii = tag.getBackscatter();
            int code;
            if (cmd == 0x82 || cmd == 0x88) {
                int at = cmd == 0x82 ? 6 : 7;
                int address = cmd == 0x82 ? p[5] & 0xFF : number(p, 5, 2);
                code = code(tag.write(p[4], address, Arrays.copyOfRange(p, at + 1, at + 1 + (p[at] & 0xFF) * 2), password));
            } else if (cmd == 0x83) {
                code = code(tag.lock(5 - p[4], p[5], password));
            } else {
                code = tag.kill(password) == Gen2Tag.Result.OK ? SUCCESS : PASSWORD;
            }
            out.add(concat(new byte[]{(byte) (tags.size() >> 8), (byte) tags.size(), (byte) uii.length}, uii,
                    new byte[]{(byte) code, frequencyAndAntenna(), 1}));
        }
    }

    /** B0 inventory, B1 read, B2 write, B3 lock and B4 query lock of ISO 18000-6B tags. */
    private void iso6b(int cmd, byte[] p, List<byte[]> out) {
        if (cmd == 0xB0) {
            for (Iso6bTag tag : field6b)
                out.add(concat(new byte[]{ANTENNA}, tag.uid));
            out.add(new byte[]{ANTENNA, (byte) field6b.size()});
            return;
        }
        Iso6bTag tag = null;
        for (Iso6bTag t : field6b) {
            if (Arrays.equals(t.uid, Arrays.copyOfRange(p, 0, 8)))
                tag = t;
        }
        if (tag == null) {
            out.add(status(NO_TAG));
            return;
        }
        int address = p[8] & 0xFF;
        synchronized (tag) {
            int length = cmd == 0xB1 || cmd == 0xB2 ? p[9] & 0xFF : 1;
            if (address + length > tag.memory.length) {
                out.add(cmd == 0xB3 ? new byte[]{ANTENNA, 0x02} : status(OVERRUN));
            } else if (cmd == 0xB1) {
                out.add(concat(new byte[]{ANTENNA}, Arrays.copyOfRange(tag.memory, address, address + length)));
            } else if (cmd == 0xB2) {
                int written = 0;
                while (written < length && !tag.locked[address + written]) {
                    tag.memory[address + written] = p[10 + written];
                    written++;
                }
                out.add(written == 0 ? status(LOCKED) : new byte[]{ANTENNA, (byte) written});
            } else if (cmd == 0xB3) {
                out.add(new byte[]{ANTENNA, (byte) (tag.locked[address] ? 0x01 : 0x00)});
                tag.locked[address] = true;
            } else {
                out.add(new byte[]{ANTENNA, (byte) (tag.locked[address] ? 0x01 : 0x00)});
            }
        }
    }

    private static int code(Gen2Tag.Result result) {
        return result == Gen2Tag.Result.OK ? SUCCESS : result == Gen2Tag.Result.OVERRUN ? OVERRUN : LOCKED;
    }

    /** The frequency point the module works on (the first of its region) and the antenna. */
    private byte frequencyAndAntenna() {
        return (byte) (start << 2 | ANTENNA);
    }

    private void reply(byte cmd, byte[] payload) throws IOException {
        byte[] frame = new byte[5 + payload.length];
        frame[0] = (byte) 0xA0;
        frame[1] = (byte) (3 + payload.length);
        frame[2] = 0x01;
        frame[3] = cmd;
        System.arraycopy(payload, 0, frame, 4, payload.length);
        frame[frame.length - 1] = checksum(frame, frame.length - 1);
        wire.getOutputStream().write(frame);
        wire.getOutputStream().flush();
    }

    private static byte checksum(byte[] frame, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++)
            sum += frame[i];
        return (byte) -sum;
    }

    private static byte[] status(int code) {
        return new byte[]{(byte) code};
    }

    private static int number(byte[] p, int at, int length) {
        int value = 0;
        for (int i = 0; i < length; i++)
            value = value << 8 | (p[at + i] & 0xFF);
        return value;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts)
            out.write(part, 0, part.length);
        return out.toByteArray();
    }
}
