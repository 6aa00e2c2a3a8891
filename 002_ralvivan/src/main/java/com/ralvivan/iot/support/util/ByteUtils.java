/*
 * Another name for the Bytes helpers. It adds ByteBuffer, a builder type obtained only through
 * newBuffer or newByteBuffer.
 */
package com.ralvivan.iot.support.util;

import com.ralvivan.iot.support.utils.Bytes;

/**
 * The SDK's byte helpers under this name, with their {@link ByteBuffer}; see {@link Bytes}.
 */
public final class ByteUtils extends Bytes {

    private ByteUtils() {
    }

    /** A byte builder read out with {@link #toByteArray()}. */
    public static final class ByteBuffer extends ByteBuilder {
        /**
         * Private, so buffers come only from the factory methods.
         */
        private ByteBuffer() {
        }
    }

    public static ByteBuffer newBuffer() {
        return new ByteBuffer();
    }

    public static ByteBuffer newByteBuffer() {
        return newBuffer();
    }
}
