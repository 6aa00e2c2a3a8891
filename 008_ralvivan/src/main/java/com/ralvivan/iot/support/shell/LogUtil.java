/*
 * Same log under another name; the private constructor keeps it instance-free.
 */
package com.ralvivan.iot.support.shell;

/**
 * The SDK's log under this name; see {@link com.ralvivan.iot.support.util.Logger}.
 */
public final class LogUtil extends com.ralvivan.iot.support.util.Logger {

    private LogUtil() {
    }
}
