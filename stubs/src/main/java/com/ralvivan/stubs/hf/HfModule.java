/*
 * A daemon worker thread reads framed requests from the serial wire and checks their XOR byte. It
 * answers each one under the object's lock, from state that the public methods also change: SAM
 * slots, the card in the field, field and protocol, the selected card, the authenticated sector
 * and the transfer buffer. A card must be found with 0x30 before the CPU, authentication and block
 * commands succeed, and MIFARE Classic block access needs an earlier authentication of that
 * block's sector. The reboot frame resets this state. With 0xA5 it also runs the YMODEM boot
 * loader on the same thread and then resets again.
 */
package com.ralvivan.stubs.hf;

import com.ralvivan.stubs.device.SerialWire;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in of the terminal's HF reader module (ISO14443A/B, ISO15693, MIFARE, SAM card slots) on
 * a serial line, put on the product's tty with {@link SerialWire}. It answers request frames
 * {@code 02 | LEN(2) | CMD | payload | XOR | 03} with {@code 02 | LEN | CMD | STATUS | data | XOR
 * | 03} from its own state: the SAM cards in its slots, the card held in its field (see
 * {@link HfCard}), its RF field and protocol, the authenticated sector and the value transfer
 * buffer. After the reboot-to-boot frame ({@code 00 02 A5 A5}) its boot loader takes a firmware
 * file by YMODEM (CRC-16), then the module restarts with it.
 */
public final class HfModule implements Closeable {

    static final int OK = 0x00;
    static final int ILLEGAL_COMMAND = 0x01;
    static final int RECEIVE_ERROR = 0x03;
    static final int RECEIVE_TIMEOUT = 0x04;
    static final int SAM_RESET_FAILED = 0x10;
    static final int SAM_BAUD_RATE_FAILED = 0x11;
    static final int SAM_NOT_ACTIVATED = 0x12;
    static final int RF_REQUEST_FAILED = 0x20;
    static final int RF_LOAD_KEY_FAILED = 0x23;
    static final int RF_AUTHENTICATION_FAILED = 0x24;
    static final int RF_READ_FAILED = 0x25;
    static final int RF_WRITE_FAILED = 0x26;
    static final int RF_BACKUP_FAILED = 0x27;
    static final int RF_TRANSMIT_FAILED = 0x28;
    static final int RF_ADD_FAILED = 0x29;
    static final int RF_SUBTRACTION_FAILED = 0x2A;
    static final int RF_CPU_OPERATE_FAILED = 0x2B;

    /** RF protocols chosen by the RF init command's type byte. */
    private static final int ISO14443A = 0;
    private static final int ISO14443B = 1;
    private static final int ISO15693 = 2;

    private static final int SOH = 0x01, STX = 0x02, EOT = 0x04, ACK = 0x06, NAK = 0x15, CRC = 'C';
    private static final Set<Integer> SAM_BAUD_RATES =
            new HashSet<>(Arrays.asList(9600, 19200, 38400, 57600, 115200));

    private final SerialWire wire;
    private final InputStream in;
    private final OutputStream out;
    private final Thread worker;
    private volatile boolean closed;

    private final String hardwareVersion;
    private final Map<Integer, SmartCard> sams = new HashMap<>();
    private final Set<Integer> activeSams = new HashSet<>();
    private HfCard card;
    private boolean fieldOn;
    private int protocol = ISO14443A;
    private HfCard selected;
    private int authenticatedSector = -1;
    private boolean cpuActive;
    private Integer transferBuffer;
    private String firmwareName = "";
    private byte[] firmware = new byte[0];

    private HfModule(String path, String hardwareVersion) throws IOException {
        this.hardwareVersion = hardwareVersion;
        wire = SerialWire.connect(path);
        in = wire.getInputStream();
        out = wire.getOutputStream();
        worker = new Thread(this::serve, "HfModule " + path);
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Puts the module on the tty {@code path}.
     *
     * @param hardwareVersion what the module reports as its hardware version
     */
    public static HfModule connect(String path, String hardwareVersion) throws IOException {
        return new HfModule(path, hardwareVersion);
    }

    /** Puts a SAM card into a slot; null takes it out. */
    public synchronized void insertSam(int slot, SmartCard sam) {
        sams.put(slot, sam);
        activeSams.remove(slot);
    }

    /** Holds a card in the field; null takes it away. */
    public synchronized void putCard(HfCard card) {
        this.card = card;
        halt();
    }

    /** @return the name of the firmware last received by the boot loader ("" before any) */
    public synchronized String getFirmwareName() {
        return firmwareName;
    }

    /** @return the firmware last received by the boot loader */
    public synchronized byte[] getFirmware() {
        return firmware.clone();
    }

    @Override
    public void close() {
        closed = true;
        try {
            worker.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        wire.close();
    }

    private void serve() {
        try {
            while (!closed) {
                byte[] body = readFrame();
                if (body != null) {
                    handle(body);
                }
            }
        } catch (IOException e) {
            if (!closed) {
                e.printStackTrace();
            }
        }
    }

    /** @return the CMD..payload bytes of the next whole frame, or null after a dropped one */
    private byte[] readFrame() throws IOException {
        if (read(-1) != 0x02) {
            return null;
        }
        int length = read(-1) << 8 | read(-1);
        byte[] body = new byte[length];
        for (int i = 0; i < length; i++) {
            body[i] = (byte) read(-1);
        }
        int xor = read(-1);
        if (read(-1) != 0x03 || length == 0) {
            return null;
        }
        if (xor != (xor(body) & 0xFF)) {
            reply(body[0], RECEIVE_ERROR);
            return null;
        }
        return body;
    }

    private void handle(byte[] body) throws IOException {
        int cmd = body[0] & 0xFF;
        byte[] p = Arrays.copyOfRange(body, 1, body.length);
        if (cmd == 0x00 && p.length == 3 && p[0] == 2 && p[1] == p[2]
                && (p[1] == 0x5A || p[1] == (byte) 0xA5)) {
            restart();
            if (p[1] == (byte) 0xA5) {
                runBootLoader();
                restart();
            }
            return;
        }
        byte[][] answer;
        synchronized (this) {
            try {
                answer = answer(cmd, p);
            } catch (ArrayIndexOutOfBoundsException e) {
                answer = status(RECEIVE_ERROR);
            }
        }
        reply(body[0], answer[0][0], Arrays.copyOfRange(answer, 1, answer.length));
    }

    /** @return the status (alone in the first array), then the reply's data */
    private byte[][] answer(int cmd, byte[] p) {
        switch (cmd) {
            case 0x00:
                if (p.length != 1 || (p[0] != 0 && p[0] != 1)) {
                    return status(ILLEGAL_COMMAND);
                }
                String info = p[0] == 0 ? hardwareVersion : firmwareName;
                return status(OK, Arrays.copyOf(info.getBytes(StandardCharsets.US_ASCII), 16));
            case 0x10:
                return samInit(p[0], p[1] << 24 | (p[2] & 0xFF) << 16 | (p[3] & 0xFF) << 8 | (p[4] & 0xFF));
            case 0x40: {
                SmartCard sam = sams.get((int) p[0]);
                if (sam == null || !activeSams.contains((int) p[0])) {
                    return status(SAM_NOT_ACTIVATED);
                }
                return withLength(sam.transmit(Arrays.copyOfRange(p, 3, 3 + lengthAt(p, 1))));
            }
            case 0x11:
                if (p[0] < ISO14443A || p[0] > ISO15693) {
                    return status(ILLEGAL_COMMAND);
                }
                protocol = p[0];
                halt();
                return status(OK);
            case 0x12:
                // The low-power byte (p[1]) changes nothing that the module answers.
                fieldOn = p[0] != 0;
                if (!fieldOn) {
                    halt();
                }
                return status(OK);
            case 0x30:
                return findCard();
            case 0x20:
                if (!inField(ISO15693, HfCard.Kind.VICINITY)) {
                    return status(RECEIVE_TIMEOUT);
                }
                byte[] vicinity = vicinity(p);
                return vicinity == null ? status(RECEIVE_TIMEOUT) : status(OK, vicinity);
            case 0x50:
                if (!inField(ISO14443B, HfCard.Kind.TYPE_B)) {
                    return status(RECEIVE_TIMEOUT);
                }
                return status(OK, typeB(p));
            case 0x31:
                if (selected == null || selected.kind != HfCard.Kind.CPU) {
                    return status(RF_CPU_OPERATE_FAILED);
                }
                selected.chip.reset();
                cpuActive = true;
                return status(OK);
            case 0x3A:
                if (!cpuActive) {
                    return status(RF_CPU_OPERATE_FAILED);
                }
                return withLength(selected.chip.transmit(Arrays.copyOfRange(p, 2, 2 + lengthAt(p, 0))));
            case 0x32:
                return authenticate(Arrays.copyOfRange(p, 0, 6), p[6] & 0xFF, p[7] & 0xFF);
            case 0x33:
                return readBlock(p[0] & 0xFF);
            case 0x34:
                return writeBlock(p[0] & 0xFF, Arrays.copyOf(Arrays.copyOfRange(p, 1, 5),
                        selected != null && selected.kind == HfCard.Kind.CLASSIC ? 16 : 4));
            case 0x35:
                return operate(p[0], p[1] & 0xFF, Arrays.copyOfRange(p, 2, p.length - 1));
            default:
                return status(ILLEGAL_COMMAND);
        }
    }

    private byte[][] samInit(int slot, int baudRate) {
        SmartCard sam = sams.get(slot);
        activeSams.remove(slot);
        if (sam == null) {
            return status(SAM_RESET_FAILED, new byte[]{(byte) slot, 0});
        }
        if (!SAM_BAUD_RATES.contains(baudRate)) {
            return status(SAM_BAUD_RATE_FAILED, new byte[]{(byte) slot, 0});
        }
        sam.reset();
        activeSams.add(slot);
        return status(OK, new byte[]{(byte) slot, 1});
    }

    private byte[][] findCard() {
        halt();
        if (!fieldOn || protocol != ISO14443A || card == null || !card.isTypeA()) {
            return status(RF_REQUEST_FAILED);
        }
        selected = card;
        byte[] uid = card.getUid();
        // type, UID length, the UID in a field of at least 8 bytes, SAK
        byte[] data = new byte[3 + Math.max(8, uid.length) + 1];
        System.arraycopy(card.getAtqa(), 0, data, 0, 2);
        data[2] = (byte) uid.length;
        System.arraycopy(uid, 0, data, 3, uid.length);
        data[data.length - 1] = card.getSak();
        return status(OK, data);
    }

    private byte[][] authenticate(byte[] key, int keyType, int block) {
        authenticatedSector = -1;
        if (selected == null || selected.kind != HfCard.Kind.CLASSIC || !selected.hasBlock(block)) {
            return status(RF_AUTHENTICATION_FAILED);
        }
        boolean keyB = keyType == 0x01 || keyType == 0x61;
        if (!keyB && keyType != 0x00 && keyType != 0x60) {
            return status(RF_LOAD_KEY_FAILED);
        }
        if (!selected.keyMatches(block, keyB, key)) {
            // A wrong key only clears the authentication here, and the card stays selected. A real
            // MIFARE Classic card drops to idle after a failed authentication and must be selected
            // again.
            return status(RF_AUTHENTICATION_FAILED);
        }
        authenticatedSector = block / 4;
        return status(OK);
    }

    /** @return whether the selected card may be read or written at the block */
    private boolean mayAccess(int block) {
        if (selected == null || !selected.hasBlock(block)) {
            return false;
        }
        return selected.kind == HfCard.Kind.ULTRALIGHT
                || selected.kind == HfCard.Kind.CLASSIC && authenticatedSector == block / 4;
    }

    private byte[][] readBlock(int block) {
        return mayAccess(block) ? status(OK, selected.read16(block)) : status(RF_READ_FAILED);
    }

    /** Block 0 (Classic) and pages 0 and 1 (Ultralight) hold the UID and cannot be written. */
    private byte[][] writeBlock(int block, byte[] data) {
        if (!mayAccess(block) || block < (selected.kind == HfCard.Kind.CLASSIC ? 1 : 2)) {
            return status(RF_WRITE_FAILED);
        }
        // Ultralight pages 2 and 3 are overwritten here like any other page, and lock bits are
        // never enforced. On a real Ultralight tag, writes to the lock bytes and to the
        // one-time-programmable page 3 can only set bits.
        selected.setBlock(block, data);
        return status(OK);
    }

    /** Write (0), restore to the transfer buffer (1), transfer (2), increment (3), decrement (4). */
    private byte[][] operate(int op, int block, byte[] data) {
        int[] failures = {RF_WRITE_FAILED, RF_BACKUP_FAILED, RF_TRANSMIT_FAILED, RF_ADD_FAILED, RF_SUBTRACTION_FAILED};
        if (op < 0 || op > 4) {
            return status(ILLEGAL_COMMAND);
        }
        if (op == 0) {
            return writeBlock(block, data);
        }
        Integer value = mayAccess(block) && selected.kind == HfCard.Kind.CLASSIC ? selected.getValue(block) : null;
        if (op == 2 ? !mayAccess(block) || transferBuffer == null : value == null) {
            return status(failures[op]);
        }
        if (op == 2) {
            selected.setValue(block, transferBuffer);
            transferBuffer = null;
        } else {
            int operand = op == 1 ? 0 : HfCard.littleEndian(data, 0);
            transferBuffer = op == 4 ? value - operand : value + operand;
        }
        return status(OK);
    }

    private boolean inField(int cardProtocol, HfCard.Kind kind) {
        return fieldOn && protocol == cardProtocol && card != null && card.kind == kind;
    }

    /** The tag's answer to an ISO15693 request: inventory, read or write single block. */
    private byte[] vicinity(byte[] request) {
        if (request.length < 2) {
            return null;
        }
        int at = 2;
        // The address flag (0x20) counts only outside inventory requests (flag 0x04).
        if ((request[0] & 0x24) == 0x20) {
            if (request.length < 10 || !Arrays.equals(Arrays.copyOfRange(request, 2, 10), card.getUid())) {
                return null;
            }
            at = 10;
        }
        switch (request[1]) {
            case 0x01:
                return SmartCard.concat(new byte[]{0x00, 0x00}, card.getUid());
            case 0x20:
                if (request.length <= at || !card.hasBlock(request[at] & 0xFF)) {
                    return new byte[]{0x01, 0x10};
                }
                return SmartCard.concat(new byte[]{0x00}, card.getBlock(request[at] & 0xFF));
            case 0x21:
                if (request.length < at + 5 || !card.hasBlock(request[at] & 0xFF)) {
                    return new byte[]{0x01, 0x10};
                }
                card.setBlock(request[at] & 0xFF, Arrays.copyOfRange(request, at + 1, at + 5));
                return new byte[]{0x00};
            default:
                return new byte[]{0x01, 0x01};
        }
    }

    /** The card's answer to an ISO14443B request: ATQB to REQB/WUPB, else its chip's answer. */
    private byte[] typeB(byte[] request) {
        if (request.length == 3 && request[0] == 0x05) {
            return SmartCard.concat(SmartCard.concat(new byte[]{0x50}, card.getUid()),
                    new byte[]{0, 0, 0, 0, 0x00, (byte) 0x81, 0x71});
        }
        return card.chip.transmit(request);
    }

    /** A new selection: the previous card's authentication, CPU session and buffer end. */
    private void halt() {
        selected = null;
        authenticatedSector = -1;
        cpuActive = false;
        transferBuffer = null;
    }

    private synchronized void restart() {
        halt();
        fieldOn = false;
        protocol = ISO14443A;
        activeSams.clear();
    }

    /**
     * The boot loader: receives YMODEM batches until the closing empty block 0; each file
     * received becomes the module's firmware.
     */
    private void runBootLoader() throws IOException {
        while (true) {
            byte[] header = awaitBlock(0, CRC);
            if (header == null) {
                write(ACK);
                continue;
            }
            write(ACK);
            if (header[0] == 0) {
                return;
            }
            int nameEnd = indexOf(header, 0);
            String name = new String(header, 0, nameEnd, StandardCharsets.US_ASCII);
            String size = new String(header, nameEnd + 1, indexOf(header, nameEnd + 1) - nameEnd - 1,
                    StandardCharsets.US_ASCII).split(" ")[0];
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            boolean eotSeen = false;
            int request = CRC;
            for (int next = 1; ; ) {
                byte[] block = awaitBlock(next, request);
                request = 0;
                if (block == null) {
                    // The first EOT is answered with NAK, the repeated one with ACK.
                    write(eotSeen ? ACK : NAK);
                    if (eotSeen) {
                        break;
                    }
                    eotSeen = true;
                    continue;
                }
                file.write(block);
                write(ACK);
                next++;
            }
            synchronized (this) {
                firmwareName = name;
                firmware = Arrays.copyOf(file.toByteArray(), Integer.parseInt(size));
            }
        }
    }

    /**
     * Waits for block {@code number}, sending {@code request} ('C', NAK, or 0 for nothing) first
     * and again whenever the line stays silent; a repeated previous block is acknowledged again.
     *
     * @return the block's data, or null for EOT
     */
    private byte[] awaitBlock(int number, int request) throws IOException {
        while (true) {
            if (request != 0) {
                write(request);
            }
            int head = read(request == CRC ? 300 : 1000);
            if (head == -1) {
                request = request == CRC ? CRC : NAK;
                continue;
            }
            if (head == EOT) {
                return null;
            }
            if (head != SOH && head != STX) {
                continue;
            }
            byte[] packet = new byte[2 + (head == SOH ? 128 : 1024) + 2];
            int i = 0;
            for (int b; i < packet.length && (b = read(1000)) != -1; i++) {
                packet[i] = (byte) b;
            }
            byte[] data = Arrays.copyOfRange(packet, 2, packet.length - 2);
            int crc = crc16(data);
            if (i < packet.length || (packet[0] ^ packet[1]) != -1
                    || ((packet[packet.length - 2] & 0xFF) << 8 | (packet[packet.length - 1] & 0xFF)) != crc) {
                request = NAK;
            } else if ((packet[0] & 0xFF) == (number & 0xFF)) {
                return data;
            } else if ((packet[0] & 0xFF) == ((number - 1) & 0xFF)) {
                write(ACK);
                request = 0;
            } else {
                request = NAK;
            }
        }
    }

    /** @return the next byte, or -1 when none came within {@code timeoutMs} (never, when negative) */
    private int read(long timeoutMs) throws IOException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!closed) {
            if (in.available() > 0) {
                return in.read();
            }
            if (timeoutMs >= 0 && System.currentTimeMillis() > deadline) {
                return -1;
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new EOFException("interrupted");
            }
        }
        throw new EOFException("closed");
    }

    private void write(int b) throws IOException {
        out.write(b);
        out.flush();
    }

    private void reply(byte cmd, byte status, byte[]... data) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(cmd);
        body.write(status);
        for (byte[] d : data) {
            body.write(d);
        }
        byte[] b = body.toByteArray();
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0x02);
        frame.write(b.length >> 8);
        frame.write(b.length);
        frame.write(b);
        frame.write(xor(b));
        frame.write(0x03);
        out.write(frame.toByteArray());
        out.flush();
    }

    private void reply(byte cmd, int status) throws IOException {
        reply(cmd, (byte) status);
    }

    private static byte[][] status(int status, byte[]... data) {
        byte[][] answer = new byte[1 + data.length][];
        answer[0] = new byte[]{(byte) status};
        System.arraycopy(data, 0, answer, 1, data.length);
        return answer;
    }

    /** An OK answer carrying the response with its two-byte length first. */
    private static byte[][] withLength(byte[] response) {
        return status(OK, new byte[]{(byte) (response.length >> 8), (byte) response.length}, response);
    }

    private static int lengthAt(byte[] p, int at) {
        return (p[at] & 0xFF) << 8 | (p[at + 1] & 0xFF);
    }

    private static byte xor(byte[] bytes) {
        byte x = 0;
        for (byte b : bytes) {
            x ^= b;
        }
        return x;
    }

    private static int indexOf(byte[] bytes, int from) {
        for (int i = from; i < bytes.length; i++) {
            if (bytes[i] == 0) {
                return i;
            }
        }
        return bytes.length;
    }

    /** CRC-16/XMODEM, one data bit at a time, most significant first. */
    private static int crc16(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            for (int bit = 7; bit >= 0; bit--) {
                boolean feedback = ((crc >> 15 ^ b >> bit) & 1) != 0;
                crc = (crc << 1 & 0xFFFF) ^ (feedback ? 0x1021 : 0);
            }
        }
        return crc;
    }
}
