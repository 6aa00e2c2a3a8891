/*
 * Wraps SerialTransport around a port descriptor. Callers receive read bytes through the simpler
 * DataListener, which is adapted onto the superclass's OnDataReceivedListener.
 */
package com.ralvivan.iot.support.util;

/**
 * The SDK's byte-stream port under this name; see {@link SerialTransport}.
 */
public final class SerialLink extends SerialTransport {

    /** Receives the bytes read, on the reading thread. */
    public interface DataListener {
        void onData(byte[] data);
    }

    private SerialLink(com.ralvivan.support.util.SerialPort.Descriptor port) {
        super(port);
    }

    /** A port on the serial line the descriptor names. */
    public static SerialLink create(com.ralvivan.support.util.SerialPort.Descriptor port) {
        return new SerialLink(port);
    }

    /** Sets who receives the bytes read; see {@link #setOnDataReceivedListener}. */
    public void setDataListener(final DataListener listener) {
        // A null listener is passed on as null rather than wrapped, so the adapter never calls
        // onData on a null listener.
        setOnDataReceivedListener(listener == null ? null : new OnDataReceivedListener() {
            @Override
            public void onDataReceived(byte[] data) {
                listener.onData(data);
            }
        });
    }
}
