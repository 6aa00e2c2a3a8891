/*
 * Keeps a fingerprint module's state in memory: an open flag, the last image taken from
 * FingerSensor, two feature buffers at indexes 1 and 2 (index 0 is never used), a 1000-slot
 * template library and a password. Every call must follow a, since each operation checks the open
 * flag first, and no call ever touches a real device. Enrolment runs ZAZGetImage, then ZAZGenChar
 * into buffers 1 and 2, then ZAZRegModule and ZAZStoreChar. ZAZMatch and ZAZHighSpeedSearch score
 * features with FingerSensor.similarity against the threshold of 50.
 */
package com.za.finger;

import com.ralvivan.stubs.finger.FingerSensor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Stand-in of 009's USB fingerprint module driver (the maker's JNI binding) and of the module
 * itself: an image buffer taken from the finger on {@link FingerSensor}, character buffers A (1)
 * and B (2) of 512-byte features, a library of 1000 slots and a 4-byte password (00 00 00 00 at
 * power-on). Every call returns the module's status: 0x00 Ok, 0x01 CommErr (not open, bad
 * buffer), 0x02 NoFinger, 0x07 LittleFeature, 0x08 NotMatch, 0x09 NotSearched, 0x0A MergeErr,
 * 0x0B AddressOver, 0x0C ReadErr, 0x0D UpTempErr, 0x10 DelTempErr, 0x13 InvalidPassword,
 * 0x15 InvalidImage. Two features match when at least half of their positions agree; the score
 * is that percentage. The open call {@link #a} answers 0 (Ok) on success, as its only caller
 * reads it through the same status table.
 */
public class ZAandroid {

    private static final int OK = 0x00, COMM_ERR = 0x01, NO_FINGER = 0x02, LITTLE_FEATURE = 0x07,
            NOT_MATCH = 0x08, NOT_SEARCHED = 0x09, MERGE_ERR = 0x0A, ADDRESS_OVER = 0x0B,
            READ_ERR = 0x0C, UP_TEMP_ERR = 0x0D, DEL_TEMP_ERR = 0x10, INVALID_PASSWORD = 0x13,
            INVALID_IMAGE = 0x15;
    private static final int WIDTH = 256, HEIGHT = 360, CHAR_LENGTH = 512, SLOTS = 1000, MATCH = 50;

    private boolean open;
    private byte[] image;
    private int imageRows = HEIGHT;
    private int charLength = CHAR_LENGTH;
    private final byte[][] buffers = new byte[3][];
    private final byte[][] library = new byte[SLOTS][];
    private byte[] password = new byte[4];

    /**
     * Opens the module on the USB connection's file descriptor.
     */
    public int a(int fd, int deviceType, int com, int baud, int packageSize, int deviceNumber) {
        if (fd < 0) {
            return COMM_ERR;
        }
        open = true;
        return OK;
    }

    /**
     * Closes the module.
     */
    public int ZAZCloseDeviceEx() {
        open = false;
        return OK;
    }

    /**
     * Takes an image of the finger on the sensor into the image buffer.
     */
    public int ZAZGetImage(int address) {
        if (!open) {
            return COMM_ERR;
        }
        byte[] taken = FingerSensor.capture(WIDTH, HEIGHT);
        if (!FingerSensor.isPressed(taken)) {
            return NO_FINGER;
        }
        image = taken;
        return OK;
    }

    /**
     * Sets the size of an uploaded image: 0 = 256×288, 1 = 256×360.
     */
    public int ZAZSetImageSize(int size) {
        imageRows = size == 0 ? 288 : HEIGHT;
        return OK;
    }

    /**
     * Uploads the image buffer into {@code out}; {@code length[0]} gets its length.
     */
    public int ZAZUpImage(int address, byte[] out, int[] length) {
        if (!open) {
            return COMM_ERR;
        }
        if (image == null) {
            return INVALID_IMAGE;
        }
        length[0] = WIDTH * imageRows;
        System.arraycopy(image, 0, out, 0, length[0]);
        return OK;
    }

    /**
     * Writes an image as an 8-bit grey BMP file, 256 pixels wide.
     */
    public int ZAZImgData2BMP(byte[] image, String path) {
        int rows = image.length / WIDTH;
        int offset = 14 + 40 + 1024;
        byte[] bmp = new byte[offset + WIDTH * rows];
        bmp[0] = 'B';
        bmp[1] = 'M';
        le(bmp, 2, bmp.length);
        le(bmp, 10, offset);
        le(bmp, 14, 40);
        le(bmp, 18, WIDTH);
        le(bmp, 22, rows);
        le(bmp, 26, 1 | 8 << 16);
        le(bmp, 34, WIDTH * rows);
        le(bmp, 46, 256);
        for (int grey = 0; grey < 256; grey++) {
            le(bmp, 54 + grey * 4, grey | grey << 8 | grey << 16);
        }
        for (int row = 0; row < rows; row++) {
            System.arraycopy(image, (rows - 1 - row) * WIDTH, bmp, offset + row * WIDTH, WIDTH);
        }
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(bmp);
            return OK;
        } catch (IOException e) {
            return COMM_ERR;
        }
    }

    private static void le(byte[] bytes, int at, int value) {
        for (int i = 0; i < 4; i++) {
            bytes[at + i] = (byte) (value >> 8 * i);
        }
    }

    /**
     * Makes the features of the image buffer into character buffer {@code buffer}.
     */
    public int ZAZGenChar(int address, int buffer) {
        if (!open || buffer < 1 || buffer > 2) {
            return COMM_ERR;
        }
        if (image == null) {
            return INVALID_IMAGE;
        }
        byte[] features = FingerSensor.features(image, CHAR_LENGTH);
        if (features == null) {
            return LITTLE_FEATURE;
        }
        buffers[buffer] = features;
        return OK;
    }

    /**
     * Sets the length of an uploaded template.
     */
    public int ZAZSetCharLen(int length) {
        charLength = length;
        return OK;
    }

    /**
     * Uploads character buffer {@code buffer} into {@code out}; {@code length[0]} gets its length.
     */
    public int ZAZUpChar(int address, int buffer, byte[] out, int[] length) {
        int status = check(buffer);
        if (status != OK) {
            return status;
        }
        length[0] = Math.min(charLength, CHAR_LENGTH);
        System.arraycopy(buffers[buffer], 0, out, 0, length[0]);
        return OK;
    }

    /**
     * Downloads {@code length} template bytes into character buffer {@code buffer}.
     */
    public int ZAZDownChar(int address, int buffer, byte[] template, int length) {
        if (!open || buffer < 1 || buffer > 2) {
            return COMM_ERR;
        }
        buffers[buffer] = Arrays.copyOf(template, CHAR_LENGTH);
        return OK;
    }

    /**
     * Merges buffers A and B into one template, held in both; they must show the same finger.
     */
    public int ZAZRegModule(int address) {
        int status = check(1) != OK ? check(1) : check(2);
        if (status != OK) {
            return status;
        }
        if (FingerSensor.similarity(buffers[1], buffers[2]) < MATCH) {
            return MERGE_ERR;
        }
        buffers[2] = buffers[1].clone();
        return OK;
    }

    /**
     * Matches buffer A against buffer B; {@code score[0]} gets the score.
     */
    public int ZAZMatch(int address, int[] score) {
        int status = check(1) != OK ? check(1) : check(2);
        if (status != OK) {
            return status;
        }
        score[0] = FingerSensor.similarity(buffers[1], buffers[2]);
        return score[0] >= MATCH ? OK : NOT_MATCH;
    }

    /**
     * Stores character buffer {@code buffer} in library slot {@code slot}.
     */
    public int ZAZStoreChar(int address, int buffer, int slot) {
        int status = check(buffer);
        if (status != OK) {
            return status;
        }
        if (slot < 0 || slot >= SLOTS) {
            return ADDRESS_OVER;
        }
        library[slot] = buffers[buffer].clone();
        return OK;
    }

    /**
     * Loads library slot {@code slot} into character buffer {@code buffer}.
     */
    public int ZAZLoadChar(int address, int buffer, int slot) {
        if (!open || buffer < 1 || buffer > 2) {
            return COMM_ERR;
        }
        if (slot < 0 || slot >= SLOTS) {
            return ADDRESS_OVER;
        }
        if (library[slot] == null) {
            return READ_ERR;
        }
        buffers[buffer] = library[slot].clone();
        return OK;
    }

    /**
     * Searches slots {@code start} to {@code start+count-1} for the best match of buffer
     * {@code buffer}; {@code found[0]} gets its slot, {@code found[1]} its score.
     */
    public int ZAZHighSpeedSearch(int address, int buffer, int start, int count, int[] found) {
        int status = check(buffer);
        if (status != OK) {
            return status;
        }
        int best = -1, bestScore = MATCH - 1;
        for (int slot = Math.max(start, 0); slot < Math.min(start + count, SLOTS); slot++) {
            if (library[slot] != null && FingerSensor.similarity(buffers[buffer], library[slot]) > bestScore) {
                best = slot;
                bestScore = FingerSensor.similarity(buffers[buffer], library[slot]);
            }
        }
        if (best < 0) {
            return NOT_SEARCHED;
        }
        found[0] = best;
        found[1] = bestScore;
        return OK;
    }

    /**
     * Deletes {@code count} library slots from {@code start}.
     */
    public int ZAZDelChar(int address, int start, int count) {
        if (!open) {
            return COMM_ERR;
        }
        if (start < 0 || count < 0 || start + count > SLOTS) {
            return DEL_TEMP_ERR;
        }
        Arrays.fill(library, start, start + count, null);
        return OK;
    }

    /**
     * Empties the library.
     */
    public int ZAZEmpty(int address) {
        if (!open) {
            return COMM_ERR;
        }
        Arrays.fill(library, null);
        return OK;
    }

    /**
     * Counts the templates in the library into {@code count[0]}.
     */
    public int ZAZTemplateNum(int address, int[] count) {
        if (!open) {
            return COMM_ERR;
        }
        count[0] = 0;
        for (byte[] template : library) {
            if (template != null) {
                count[0]++;
            }
        }
        return OK;
    }

    /**
     * Sets the module's password.
     */
    public int ZAZSetPwd(int address, byte[] password) {
        if (!open) {
            return COMM_ERR;
        }
        this.password = password.clone();
        return OK;
    }

    /**
     * Checks a password against the module's.
     */
    public int ZAZVfyPwd(int address, byte[] password) {
        if (!open) {
            return COMM_ERR;
        }
        return Arrays.equals(this.password, password) ? OK : INVALID_PASSWORD;
    }

    /**
     * Writes character buffer {@code buffer} to the file named by {@code path}.
     */
    public int ZAZUpChar2File(int address, int buffer, byte[] path) {
        int status = check(buffer);
        if (status != OK) {
            return status;
        }
        try {
            Files.write(new File(new String(path)).toPath(), buffers[buffer]);
            return OK;
        } catch (IOException e) {
            return UP_TEMP_ERR;
        }
    }

    /**
     * Reads a template from the file named by {@code path} into character buffer {@code buffer}.
     */
    public int ZAZDownCharFromFile(int address, int buffer, byte[] path) {
        if (!open || buffer < 1 || buffer > 2) {
            return COMM_ERR;
        }
        try {
            buffers[buffer] = Arrays.copyOf(Files.readAllBytes(new File(new String(path)).toPath()), CHAR_LENGTH);
            return OK;
        } catch (IOException e) {
            return COMM_ERR;
        }
    }

    private int check(int buffer) {
        if (!open || buffer < 1 || buffer > 2) {
            return COMM_ERR;
        }
        return buffers[buffer] == null ? UP_TEMP_ERR : OK;
    }
}
