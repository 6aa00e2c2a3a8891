package com.digitalpersona.uareu;

/**
 * Stand-in of the fingerprint reader SDK's (006's) template: the record header "FMR\0" followed
 * by the features of the image.
 */
public class Fmd {

    /** Template formats. */
    public enum Format { ANSI_378_2004 }

    /** The record header. */
    static final byte[] HEADER = {'F', 'M', 'R', 0};

    private final byte[] data;

    Fmd(byte[] data) {
        this.data = data;
    }

    /**
     * The template's bytes.
     */
    public byte[] getData() {
        return data.clone();
    }

    byte[] features() {
        return java.util.Arrays.copyOfRange(data, HEADER.length, data.length);
    }
}
