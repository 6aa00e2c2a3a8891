/*
 * Adds nothing to Logger and is never instantiated.
 */
package com.ralvivan.iot.support.util;

/**
 * The SDK's log under this name; see {@link com.ralvivan.iot.support.util.Logger}.
 */
public final class DebugLogger extends Logger {

    private DebugLogger() {
    }
}
