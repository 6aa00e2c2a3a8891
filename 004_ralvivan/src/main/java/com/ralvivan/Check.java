/*
 * Exposes the Checks helpers under another name; it cannot be instantiated.
 */
package com.ralvivan;

/**
 * The SDK's checks under this name; see {@link com.ralvivan.iot.support.util.Checks}.
 */
public final class Check extends com.ralvivan.iot.support.util.Checks {

    private Check() {
    }
}
