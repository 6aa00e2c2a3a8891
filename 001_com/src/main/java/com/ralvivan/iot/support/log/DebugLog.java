/*
 * A log class under another name; its static calls all run through Logger.
 */
package com.ralvivan.iot.support.log;

/**
 * The SDK's log under this name; see {@link com.ralvivan.iot.support.util.Logger}.
 */
public final class DebugLog extends com.ralvivan.iot.support.util.Logger {

    private DebugLog() {
    }
}
