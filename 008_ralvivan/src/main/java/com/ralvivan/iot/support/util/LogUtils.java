/*
 * Inherits Logger unchanged and cannot be instantiated from outside.
 */
package com.ralvivan.iot.support.util;

/**
 * The SDK's log under this name; see {@link com.ralvivan.iot.support.util.Logger}.
 */
public final class LogUtils extends Logger {

    private LogUtils() {
    }
}
