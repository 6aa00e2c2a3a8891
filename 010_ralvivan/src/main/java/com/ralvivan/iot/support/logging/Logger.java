/*
 * Shares the simple name Logger with its superclass; only the packages differ.
 */
package com.ralvivan.iot.support.logging;

/**
 * The SDK's log under this name; see {@link com.ralvivan.iot.support.util.Logger}.
 */
public final class Logger extends com.ralvivan.iot.support.util.Logger {

    private Logger() {
    }
}
