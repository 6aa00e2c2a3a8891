/*
 * Exposes the inherited Bytes helpers under another name; it cannot be instantiated.
 */
package com.ralvivan.iot.support.util;

/**
 * The SDK's byte helpers under this name; see {@link com.ralvivan.iot.support.utils.Bytes}.
 */
public final class HexUtils extends com.ralvivan.iot.support.utils.Bytes {

    private HexUtils() {
    }
}
