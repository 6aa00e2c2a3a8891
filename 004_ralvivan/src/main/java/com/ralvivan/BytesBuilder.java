/*
 * Exposes Bytes under another name and cannot be instantiated; create delegates to the inherited
 * newBuilder.
 */
package com.ralvivan;

import com.ralvivan.iot.support.utils.Bytes;

/**
 * The SDK's byte builder under this name; see {@link Bytes}.
 */
public final class BytesBuilder extends Bytes {

    private BytesBuilder() {
    }

    public static Builder create() {
        return newBuilder();
    }
}
