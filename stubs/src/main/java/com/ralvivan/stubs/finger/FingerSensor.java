package com.ralvivan.stubs.finger;

import java.util.Arrays;
import java.util.Random;

/**
 * Stand-in of a fingerprint sensor's surface, shared by the stand-ins of the fingerprint SDKs
 * (com.digitalpersona.uareu, com.za.finger.ZAandroid, com.IDWORLD.LAPI): the finger the caller
 * places, the grey image the sensor takes of it, the features taken from an image and the plain
 * rule that scores two sets of features.
 */
public final class FingerSensor {

    /** Grey level of a pixel no ridge touches: the whole image of an empty sensor. */
    public static final byte BLANK = (byte) 0xFF;

    private static volatile Long finger;

    private FingerSensor() {
    }

    /**
     * Places a finger on the sensor; the same number is the same finger (the same ridges).
     */
    public static void place(long finger) {
        FingerSensor.finger = finger;
    }

    /**
     * Lifts the finger off the sensor.
     */
    public static void lift() {
        finger = null;
    }

    /**
     * The grey image (one byte a pixel, row by row) the sensor takes now: the placed finger's
     * ridges, darker than blank everywhere, or a blank image while no finger lies on it.
     */
    public static byte[] capture(int width, int height) {
        byte[] image = new byte[width * height];
        Long placed = finger;
        if (placed == null) {
            Arrays.fill(image, BLANK);
            return image;
        }
        Random ridges = new Random(placed);
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) ridges.nextInt(0xFF);
        }
        return image;
    }

    /**
     * Whether the image shows a finger: some pixel is darker than blank.
     */
    public static boolean isPressed(byte[] image) {
        for (byte pixel : image) {
            if (pixel != BLANK) {
                return true;
            }
        }
        return false;
    }

    /**
     * The features of an image: the image cut into {@code length} runs of pixels, each run's sum
     * modulo 256; null when the image shows no finger.
     */
    public static byte[] features(byte[] image, int length) {
        if (!isPressed(image)) {
            return null;
        }
        byte[] features = new byte[length];
        for (int i = 0; i < length; i++) {
            int sum = 0;
            for (int p = i * image.length / length; p < (i + 1) * image.length / length; p++) {
                sum += image[p] & 0xFF;
            }
            features[i] = (byte) sum;
        }
        return features;
    }

    /**
     * The similarity of two sets of features, 0 to 100: the percentage of positions (over the
     * longer one) that hold the same value.
     */
    public static int similarity(byte[] a, byte[] b) {
        int length = Math.max(a.length, b.length);
        if (length == 0) {
            return 0;
        }
        int same = 0;
        for (int i = 0; i < Math.min(a.length, b.length); i++) {
            if (a[i] == b[i]) {
                same++;
            }
        }
        return same * 100 / length;
    }
}
