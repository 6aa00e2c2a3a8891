package com.ralvivan.stubs.hf;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in of a contact or contactless smart card's operating system (a SAM card in the HF
 * module's slot, or the chip of a CPU card in its field): transparent files that the caller puts
 * in, answering ISO 7816-4 SELECT (by file id), READ BINARY, UPDATE BINARY and GET CHALLENGE.
 */
public final class SmartCard {

    private static final byte[] OK = {(byte) 0x90, 0x00};

    private final Map<Integer, byte[]> files = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private byte[] selected;

    /** Puts a transparent file with the two-byte id {@code fileId} on the card. */
    public synchronized SmartCard putFile(int fileId, byte[] content) {
        files.put(fileId & 0xFFFF, content.clone());
        return this;
    }

    /** @return a copy of the file's content, or null when the card has no such file */
    public synchronized byte[] getFile(int fileId) {
        byte[] content = files.get(fileId & 0xFFFF);
        return content == null ? null : content.clone();
    }

    /** Powers the card up again: nothing is selected. */
    synchronized void reset() {
        selected = null;
    }

    /** @return the card's answer to one command APDU, status word last */
    synchronized byte[] transmit(byte[] apdu) {
        if (apdu.length < 4) {
            return sw(0x67, 0x00);
        }
        if (apdu[0] != 0x00) {
            return sw(0x6E, 0x00);
        }
        // A set top bit of P1 is just dropped here, whereas ISO 7816-4 READ BINARY and UPDATE
        // BINARY take P1's low five bits as a short file id and P2 as the offset.
        int offset = ((apdu[2] & 0x7F) << 8) | (apdu[3] & 0xFF);
        int lc = apdu.length > 5 ? apdu[4] & 0xFF : 0;
        int le = apdu.length == 5 ? apdu[4] & 0xFF : 0;
        if (apdu.length > 5 && apdu.length < 5 + lc) {
            return sw(0x67, 0x00);
        }
        byte[] data = Arrays.copyOfRange(apdu, Math.min(5, apdu.length), Math.min(5 + lc, apdu.length));
        switch (apdu[1] & 0xFF) {
            // P1 and P2 are ignored, so the data is always taken as a file id, whereas in ISO
            // 7816-4 P1 picks the selection method.
            case 0xA4:
                if (data.length != 2) {
                    return sw(0x67, 0x00);
                }
                byte[] file = files.get(((data[0] & 0xFF) << 8) | (data[1] & 0xFF));
                if (file == null) {
                    return sw(0x6A, 0x82);
                }
                selected = file;
                return OK.clone();
            case 0xB0:
                if (selected == null) {
                    return sw(0x69, 0x86);
                }
                if (offset > selected.length) {
                    return sw(0x6B, 0x00);
                }
                int end = le == 0 ? selected.length : Math.min(selected.length, offset + le);
                return concat(Arrays.copyOfRange(selected, offset, end), OK);
            case 0xD6:
                if (selected == null) {
                    return sw(0x69, 0x86);
                }
                if (offset + data.length > selected.length) {
                    return sw(0x6B, 0x00);
                }
                System.arraycopy(data, 0, selected, offset, data.length);
                return OK.clone();
            case 0x84:
                byte[] challenge = new byte[le == 0 ? 8 : le];
                random.nextBytes(challenge);
                return concat(challenge, OK);
            default:
                return sw(0x6D, 0x00);
        }
    }

    private static byte[] sw(int sw1, int sw2) {
        return new byte[]{(byte) sw1, (byte) sw2};
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] both = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }
}
