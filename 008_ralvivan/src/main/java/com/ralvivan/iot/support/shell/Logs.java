/*
 * Adds nothing to the inherited log and is never instantiated.
 */
package com.ralvivan.iot.support.shell;

/**
 * The SDK's log under this name; see {@link com.ralvivan.iot.support.util.Logger}.
 */
public final class Logs extends com.ralvivan.iot.support.util.Logger {

    private Logs() {
    }
}
