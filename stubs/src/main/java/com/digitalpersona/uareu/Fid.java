package com.digitalpersona.uareu;

/**
 * Stand-in of the fingerprint reader SDK's (006's) captured image: one view of grey pixels.
 */
public class Fid {

    /** Image formats. */
    public enum Format { ANSI_381_2004 }

    /** One view of the finger. */
    public static class Fiv {
        private final byte[] data;
        private final int width;
        private final int height;

        Fiv(byte[] data, int width, int height) {
            this.data = data;
            this.width = width;
            this.height = height;
        }

        /** Grey pixels, one byte each, row by row. */
        public byte[] getImageData() {
            return data.clone();
        }

        /** Width in pixels. */
        public int getWidth() {
            return width;
        }

        /** Height in pixels. */
        public int getHeight() {
            return height;
        }
    }

    private final Fiv[] views;

    Fid(byte[] data, int width, int height) {
        views = new Fiv[]{new Fiv(data, width, height)};
    }

    /**
     * The views of the finger (one).
     */
    public Fiv[] getViews() {
        return views.clone();
    }
}
