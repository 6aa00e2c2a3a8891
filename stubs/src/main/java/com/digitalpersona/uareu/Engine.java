package com.digitalpersona.uareu;

import com.ralvivan.stubs.finger.FingerSensor;

import java.util.Arrays;

/**
 * Stand-in of the fingerprint reader SDK's (006's) engine: a template holds 64 features of the
 * image; two templates compare to a dissimilarity score, the percentage of features that differ
 * (0 for the same finger).
 */
public class Engine {

    private static final int FEATURES = 64;

    Engine() {
    }

    /**
     * The template of the image's first view.
     */
    public Fmd CreateFmd(Fid fid, Fmd.Format format) throws UareUException {
        // The format argument is ignored here.
        byte[] features = FingerSensor.features(fid.getViews()[0].getImageData(), FEATURES);
        if (features == null) {
            throw new UareUException("no finger in the image");
        }
        byte[] data = Arrays.copyOf(Fmd.HEADER, Fmd.HEADER.length + FEATURES);
        System.arraycopy(features, 0, data, Fmd.HEADER.length, FEATURES);
        return new Fmd(data);
    }

    /**
     * The dissimilarity of two templates, 0 (same) to 100.
     */
    public int Compare(Fmd fmd0, int view0, Fmd fmd1, int view1) throws UareUException {
        // The real SDK's score runs up to 0x7FFFFFFF, not 100; both view indexes are ignored here.
        return 100 - FingerSensor.similarity(fmd0.features(), fmd1.features());
    }

    /**
     * A template read from its bytes: the header and at least one feature.
     */
    public static Fmd importFmd(byte[] data) throws UareUException {
        if (data == null || data.length <= Fmd.HEADER.length
                || !Arrays.equals(Arrays.copyOf(data, Fmd.HEADER.length), Fmd.HEADER)) {
            throw new UareUException("not a template record");
        }
        return new Fmd(data.clone());
    }
}
