/*
 * Gives Bytes' helpers a further name; adds no members and has no instances.
 */
package com.ralvivan.iot.support.utils;

/**
 * The SDK's byte helpers under this name; see {@link com.ralvivan.iot.support.utils.Bytes}.
 */
public final class ByteUtils extends Bytes {

    private ByteUtils() {
    }
}
