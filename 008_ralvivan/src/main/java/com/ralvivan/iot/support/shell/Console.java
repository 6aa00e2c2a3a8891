/*
 * Writes each message twice: to standard output as "tag: message", and to the Android log at
 * warning level.
 */
package com.ralvivan.iot.support.shell;

/**
 * Prints a message for the person running the app: on the console and in the log.
 */
public final class Console {

    private Console() {
    }

    public static void print(String tag, String message) {
        System.out.println(tag + ": " + message);
        android.util.Log.w(tag, message);
    }
}
