/*
 * Creates SerialTransport ports from a device path and baud rate through create, which passes null
 * for the superclass's three remaining constructor arguments.
 */
package com.ralvivan.iot.support.util;

/**
 * The SDK's byte-stream port under this name; see {@link SerialTransport}.
 */
public final class SerialPort extends SerialTransport {

    private SerialPort(String path, int baudRate) {
        super(path, baudRate, null, null, null);
    }

    /** A port on the tty {@code path} at {@code baudRate}, 8 data bits, no parity, 1 stop bit. */
    public static SerialPort create(String path, int baudRate) {
        return new SerialPort(path, baudRate);
    }
}
