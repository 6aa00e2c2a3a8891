package com.ralvivan.stubs.fingerprint;

import com.ralvivan.stubs.device.SerialWire;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

/**
 * Stand-in of fingerprint module B, the module on the terminal's fingerprint serial line that
 * {@code FingerPrintModelB} drives. It sits on the product's tty through {@link SerialWire} and
 * answers {@code EF 01} frames (address, packet type, length, payload, 16-bit sum) from its own
 * state: the image taken from the finger the caller put on the sensor, the two feature buffers,
 * a library of 1000 slots, 16 notepad pages of 32 bytes, the password and the security level.
 * Commands other than the password check are refused until the password was verified. It answers
 * only while its power node reads 1; without power it forgets the image, the buffers and the
 * verification.
 * <p>
 * Its plain rules: an image is 256 x 360 pixels of 4 bits (46080 bytes); the feature of an image
 * is, for each of 512 runs of 90 bytes, the low byte of their sum; the score of two features is
 * the number of equal bytes, and they match when it reaches 100 x the security level.
 */
public final class FingerprintModuleB implements Closeable {
    /** Bytes of a captured image. */
    public static final int IMAGE_BYTES = 256 * 360 / 2;
    private static final int FEATURE_BYTES = 512;
    private static final int SLOTS = 1000;
    private static final int PACKET = 128;

    private final SerialWire wire;
    private final File powerNode;
    private final Thread worker;
    private final Random random = new Random();

    private byte[] finger;
    private byte[] image;
    private final byte[][] buffers = new byte[3][];
    private final byte[][] library = new byte[SLOTS][];
    private final byte[][] notepad = new byte[16][32];
    private byte[] password;
    private boolean verified;
    private int securityLevel = 3;

    private FingerprintModuleB(String tty, String powerNode, byte[] password) throws IOException {
        this.wire = SerialWire.connect(tty);
        this.powerNode = new File(powerNode);
        this.password = password.clone();
        this.worker = new Thread(this::serve, "FingerprintModuleB " + tty);
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Puts the module on {@code tty}, powered while {@code powerNode} reads 1, holding
     * {@code password} (4 bytes).
     */
    public static FingerprintModuleB connect(String tty, String powerNode, byte[] password) throws IOException {
        return new FingerprintModuleB(tty, powerNode, password);
    }

    /** Puts a finger on the sensor: the image (IMAGE_BYTES) the next capture takes. */
    public synchronized void putFinger(byte[] image) {
        finger = image.clone();
    }

    /** Takes the finger off the sensor. */
    public synchronized void liftFinger() {
        finger = null;
    }

    @Override
    public void close() {
        wire.close();
        try {
            worker.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void serve() {
        DataInputStream in = new DataInputStream(wire.getInputStream());
        try {
            while (true) {
                byte[] frame = readFrame(in);
                synchronized (this) {
                    if (!powered()) {
                        image = null;
                        Arrays.fill(buffers, null);
                        verified = false;
                    } else if (frame == null) {
                        ack(1);
                    } else if (frame[0] == 0x01 && frame.length > 1) {
                        command(in, frame);
                    }
                }
            }
        } catch (IOException e) {
            // the wire closed
        }
    }

    private boolean powered() {
        try {
            return new String(Files.readAllBytes(powerNode.toPath())).trim().equals("1");
        } catch (IOException e) {
            return false;
        }
    }

    /** Packet type followed by the payload, or null for a frame whose sum is wrong. */
    private static byte[] readFrame(DataInputStream in) throws IOException {
        int previous = 0;
        for (int b; (b = in.read()) != 0x01 || previous != 0xEF; previous = b) {
            if (b < 0) {
                throw new EOFException();
            }
        }
        byte[] head = new byte[7];
        in.readFully(head);
        int length = ((head[5] & 0xff) << 8) | (head[6] & 0xff);
        if (length < 2) {
            return null;
        }
        byte[] rest = new byte[length];
        in.readFully(rest);
        byte[] frame = new byte[length - 1];
        frame[0] = head[4];
        System.arraycopy(rest, 0, frame, 1, length - 2);
        int sum = (head[4] & 0xff) + (head[5] & 0xff) + (head[6] & 0xff);
        for (int i = 0; i < length - 2; i++) {
            sum += rest[i] & 0xff;
        }
        int got = ((rest[length - 2] & 0xff) << 8) | (rest[length - 1] & 0xff);
        return (sum & 0xffff) == got ? frame : null;
    }

    private void send(int type, byte[] payload) throws IOException {
        int length = payload.length + 2;
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(new byte[]{(byte) 0xEF, 0x01, -1, -1, -1, -1, (byte) type, (byte) (length >> 8), (byte) length});
        frame.write(payload);
        int sum = type + (length >> 8) + (length & 0xff);
        for (byte b : payload) {
            sum += b & 0xff;
        }
        frame.write(sum >> 8);
        frame.write(sum);
        OutputStream out = wire.getOutputStream();
        out.write(frame.toByteArray());
        out.flush();
    }

    private void ack(int status, byte... result) throws IOException {
        byte[] payload = new byte[result.length + 1];
        payload[0] = (byte) status;
        System.arraycopy(result, 0, payload, 1, result.length);
        send(0x07, payload);
    }

    /** Sends {@code data} in Data packets, the last one as End. */
    private void upload(byte[] data) throws IOException {
        for (int i = 0; i < data.length; i += PACKET) {
            send(i + PACKET >= data.length ? 0x08 : 0x02, Arrays.copyOfRange(data, i, Math.min(data.length, i + PACKET)));
        }
    }

    /** Joins the payloads of the Data packets the host sends, up to its End packet. */
    private static byte[] download(DataInputStream in) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] frame;
        do {
            frame = readFrame(in);
            if (frame != null) {
                data.write(frame, 1, frame.length - 1);
            }
        } while (frame == null || frame[0] != 0x08);
        return data.toByteArray();
    }

    private static int u16(byte[] p, int at) {
        return ((p[at] & 0xff) << 8) | (p[at + 1] & 0xff);
    }

    private static byte[] u16(int value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    private static byte[] feature(byte[] image) {
        byte[] feature = new byte[FEATURE_BYTES];
        int run = image.length / FEATURE_BYTES;
        for (int i = 0; i < FEATURE_BYTES; i++) {
            int sum = 0;
            for (int k = i * run; k < (i + 1) * run; k++) {
                sum += image[k] & 0xff;
            }
            feature[i] = (byte) sum;
        }
        return feature;
    }

    private static int score(byte[] a, byte[] b) {
        int score = 0;
        for (int i = 0; a != null && b != null && i < FEATURE_BYTES; i++) {
            score += a[i] == b[i] ? 1 : 0;
        }
        return score;
    }

    private boolean matches(int score) {
        return score >= 100 * securityLevel;
    }

    private void command(DataInputStream in, byte[] frame) throws IOException {
        byte[] p = Arrays.copyOfRange(frame, 2, frame.length);
        int code = frame[1] & 0xff;
        if (code == 0x13) {
            verified = p.length == 4 && Arrays.equals(p, password);
            ack(verified ? 0x00 : 0x13);
            return;
        }
        if (!verified) {
            ack(0x21);
            return;
        }
        int buffer = p.length > 0 ? p[0] & 0xff : 0;
        boolean validBuffer = buffer == 1 || buffer == 2;
        switch (code) {
            case 0x01:
                image = finger == null ? image : finger.clone();
                ack(finger == null ? 0x02 : 0x00);
                break;
            case 0x02:
                if (!validBuffer || image == null) {
                    ack(0x15);
                } else if (isBlank(image)) {
                    ack(0x06);
                } else {
                    buffers[buffer] = feature(image);
                    ack(0x00);
                }
                break;
            case 0x03: {
                int score = score(buffers[1], buffers[2]);
                ack(matches(score) ? 0x00 : 0x08, u16(score));
                break;
            }
            case 0x04:
            case 0x1B:
                search(validBuffer ? buffers[buffer] : null, u16(p, 1), u16(p, 3));
                break;
            case 0x05:
                if (matches(score(buffers[1], buffers[2]))) {
                    buffers[2] = buffers[1].clone();
                    ack(0x00);
                } else {
                    ack(0x0A);
                }
                break;
            case 0x06: {
                int slot = u16(p, 1);
                if (slot >= SLOTS) {
                    ack(0x0B);
                } else if (!validBuffer || buffers[buffer] == null) {
                    ack(0x01);
                } else {
                    library[slot] = buffers[buffer].clone();
                    ack(0x00);
                }
                break;
            }
            case 0x07: {
                int slot = u16(p, 1);
                if (slot >= SLOTS) {
                    ack(0x0B);
                } else if (!validBuffer || library[slot] == null) {
                    ack(0x0C);
                } else {
                    buffers[buffer] = library[slot].clone();
                    ack(0x00);
                }
                break;
            }
            case 0x08:
                if (!validBuffer || buffers[buffer] == null) {
                    ack(0x0D);
                } else {
                    ack(0x00);
                    upload(buffers[buffer]);
                }
                break;
            case 0x09:
                ack(validBuffer ? 0x00 : 0x0E);
                if (validBuffer) {
                    byte[] data = download(in);
                    buffers[buffer] = data.length == FEATURE_BYTES ? data : null;
                }
                break;
            case 0x0A:
                if (image == null) {
                    ack(0x0F);
                } else {
                    ack(0x00);
                    upload(image);
                }
                break;
            case 0x0B: {
                ack(0x00);
                byte[] data = download(in);
                image = data.length == IMAGE_BYTES ? data : null;
                break;
            }
            case 0x0C: {
                int start = u16(p, 0);
                int count = u16(p, 2);
                if (start + count > SLOTS) {
                    ack(0x10);
                } else {
                    Arrays.fill(library, start, start + count, null);
                    ack(0x00);
                }
                break;
            }
            case 0x0D:
                Arrays.fill(library, null);
                ack(0x00);
                break;
            case 0x0E:
                if (p.length < 2 || p[0] != 5) {
                    ack(0x1A);
                } else if (p[1] < 1 || p[1] > 5) {
                    ack(0x1B);
                } else {
                    securityLevel = p[1];
                    ack(0x00);
                }
                break;
            case 0x12:
                password = Arrays.copyOf(p, 4);
                ack(0x00);
                break;
            case 0x14: {
                byte[] number = new byte[4];
                random.nextBytes(number);
                ack(0x00, number);
                break;
            }
            case 0x18:
            case 0x19: {
                int page = p.length > 0 ? p[0] & 0xff : 16;
                if (page >= notepad.length) {
                    ack(0x1C);
                } else if (code == 0x18) {
                    notepad[page] = Arrays.copyOfRange(p, 1, 33);
                    ack(0x00);
                } else {
                    ack(0x00, notepad[page]);
                }
                break;
            }
            case 0x1D: {
                int count = 0;
                for (byte[] template : library) {
                    count += template == null ? 0 : 1;
                }
                ack(0x00, u16(count));
                break;
            }
            case 0x1F: {
                byte[] map = new byte[32];
                for (int bit = 0; bit < 256; bit++) {
                    int slot = buffer * 256 + bit;
                    if (slot < SLOTS && library[slot] != null) {
                        map[bit / 8] |= (byte) (1 << (bit % 8));
                    }
                }
                ack(0x00, map);
                break;
            }
            default:
                ack(0x01);
        }
    }

    private static boolean isBlank(byte[] image) {
        for (byte b : image) {
            if (b != image[0]) {
                return false;
            }
        }
        return true;
    }

    private void search(byte[] sample, int start, int count) throws IOException {
        int best = -1;
        int bestScore = 0;
        for (int slot = start; sample != null && slot < Math.min(SLOTS, start + count); slot++) {
            int score = score(sample, library[slot]);
            if (library[slot] != null && score > bestScore) {
                best = slot;
                bestScore = score;
            }
        }
        if (best >= 0 && matches(bestScore)) {
            ack(0x00, u16(best)[0], u16(best)[1], u16(bestScore)[0], u16(bestScore)[1]);
        } else {
            ack(0x09);
        }
    }
}
