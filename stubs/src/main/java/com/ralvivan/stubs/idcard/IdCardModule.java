package com.ralvivan.stubs.idcard;

import com.ralvivan.stubs.device.SerialWire;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stand-in of the terminal's resident ID card reader module (007) on a serial line. Requests are
 * {@code AA AA AA 96 69 | LEN(2) | CMD PARA | XOR}, replies
 * {@code AA AA AA 96 69 | LEN(2) | 00 00 SW | data | XOR}, the XOR taken over the length and what
 * follows it. Find (20 01) answers 9F when a card lies on the reader (else 80), select (20 02) 90
 * when the card was found (else 81), read (30 10) 90 with the text length, the photo length, a
 * zero fingerprint length, the card's 256-byte text and its photo when the card was selected (else
 * 41). Taking the card away forgets the find and the select. A frame with a wrong XOR gets 10, an
 * unknown command 21.
 */
public final class IdCardModule implements Closeable {

    private static final byte[] HEADER = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69};

    private final SerialWire wire;
    private final Thread listener;

    private Card card;
    private boolean found;
    private boolean selected;

    private IdCardModule(String path) throws IOException {
        wire = SerialWire.connect(path);
        listener = new Thread(this::listen, "idcard " + path);
        listener.setDaemon(true);
        listener.start();
    }

    /** Puts a card reader on the product's tty {@code path}, with no card on it. */
    public static IdCardModule connect(String path) throws IOException {
        return new IdCardModule(path);
    }

    /** Lays {@code card} on the reader, or takes the card away (null). */
    public synchronized void setCard(Card card) {
        this.card = card;
        found = false;
        selected = false;
    }

    @Override
    public void close() {
        wire.close();
    }

    private void listen() {
        InputStream in = wire.getInputStream();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        try {
            for (int n; (n = in.read(chunk)) > 0; ) {
                buffer.write(chunk, 0, n);
                byte[] bytes = buffer.toByteArray();
                int at;
                int end = 0;
                // answers every whole request, keeps what may be the start of the next one
                while ((at = indexOf(bytes, end)) >= 0 && bytes.length >= at + 7
                        && bytes.length >= at + 7 + ((bytes[at + 5] & 0xFF) << 8 | (bytes[at + 6] & 0xFF))) {
                    end = at + 7 + ((bytes[at + 5] & 0xFF) << 8 | (bytes[at + 6] & 0xFF));
                    answer(Arrays.copyOfRange(bytes, at + 5, end));
                }
                int keep = at >= 0 ? at : Math.max(end, bytes.length - HEADER.length + 1);
                buffer.reset();
                buffer.write(bytes, keep, bytes.length - keep);
            }
        } catch (IOException e) {
            // the line closed
        }
    }

    private static int indexOf(byte[] bytes, int from) {
        for (int i = Math.max(0, from); i + HEADER.length <= bytes.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(bytes, i, i + HEADER.length), HEADER)) {
                return i;
            }
        }
        return -1;
    }

    /** Answers one request: {@code frame} holds its length, command, parameter and XOR. */
    private void answer(byte[] frame) throws IOException {
        if (xor(frame, frame.length - 1) != frame[frame.length - 1]) {
            send(0x10, new byte[0]);
            return;
        }
        int command = frame.length < 5 ? -1 : (frame[2] & 0xFF) << 8 | (frame[3] & 0xFF);
        synchronized (this) {
            if (command == 0x2001) {
                found = card != null;
                send(found ? 0x9F : 0x80, found ? new byte[4] : new byte[0]);
            } else if (command == 0x2002) {
                selected = found;
                send(selected ? 0x90 : 0x81, selected ? new byte[8] : new byte[0]);
            } else if (command == 0x3010) {
                send(selected ? 0x90 : 0x41, selected ? card.record() : new byte[0]);
            } else {
                send(0x21, new byte[0]);
            }
        }
    }

    private void send(int status, byte[] data) throws IOException {
        int length = 3 + data.length + 1;
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write(HEADER);
        reply.write(length >> 8);
        reply.write(length);
        reply.write(0);
        reply.write(0);
        reply.write(status);
        reply.write(data);
        byte[] bytes = reply.toByteArray();
        byte[] frame = Arrays.copyOf(bytes, bytes.length + 1);
        frame[bytes.length] = xor(Arrays.copyOfRange(bytes, 5, bytes.length), bytes.length - 5);
        OutputStream out = wire.getOutputStream();
        out.write(frame);
        out.flush();
    }

    private static byte xor(byte[] bytes, int count) {
        byte x = 0;
        for (int i = 0; i < count; i++) {
            x ^= bytes[i];
        }
        return x;
    }

    /** A card: its 256-byte text record (UTF-16LE fields, padded with spaces) and its photo. */
    public static final class Card {
        private final byte[] text;
        private final byte[] photo;

        private Card(String[] fields, int[] widths, byte[] photo) {
            ByteArrayOutputStream record = new ByteArrayOutputStream();
            for (int i = 0; i < fields.length; i++) {
                record.write(field(fields[i], widths[i]), 0, widths[i]);
            }
            byte[] padding = field("", 256 - record.size());
            record.write(padding, 0, padding.length);
            this.text = record.toByteArray();
            this.photo = photo.clone();
        }

        /**
         * A resident ID card.
         *
         * @param sex    "1" male, "2" female
         * @param ethnic the two-digit ethnic code, e.g. "01"
         * @param birth  the birth date, yyyyMMdd, as are the validity dates
         */
        public static Card resident(String name, String sex, String ethnic, String birth, String address,
                                    String number, String issuer, String start, String end, byte[] photo) {
            return new Card(new String[]{name, sex, ethnic, birth, address, number, issuer, start, end},
                    new int[]{30, 2, 4, 16, 70, 36, 30, 16, 16}, photo);
        }

        /**
         * A foreigner's permanent residence card (type 'I').
         *
         * @param nationality the three-letter country code, e.g. "USA"
         */
        public static Card foreignResident(String latinName, String sex, String number, String nationality,
                                           String name, String start, String end, String birth,
                                           String version, String issuer, byte[] photo) {
            return new Card(new String[]{latinName, sex, number, nationality, name, start, end, birth, version,
                    issuer, "I"}, new int[]{120, 2, 30, 6, 30, 16, 16, 16, 4, 8, 2}, photo);
        }

        /** Lengths of the text, the photo and the fingerprint (none), the text, the photo. */
        private byte[] record() {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            data.write(text.length >> 8);
            data.write(text.length);
            data.write(photo.length >> 8);
            data.write(photo.length);
            data.write(0);
            data.write(0);
            data.write(text, 0, text.length);
            data.write(photo, 0, photo.length);
            return data.toByteArray();
        }

        /** {@code value} in UTF-16LE, padded with spaces to {@code width} bytes. */
        private static byte[] field(String value, int width) {
            StringBuilder padded = new StringBuilder(value);
            while (padded.length() * 2 < width) {
                padded.append(' ');
            }
            return Arrays.copyOf(padded.toString().getBytes(StandardCharsets.UTF_16LE), width);
        }
    }
}
