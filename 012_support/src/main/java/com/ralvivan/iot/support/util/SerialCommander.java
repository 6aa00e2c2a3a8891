/*
 * Register executors and set the frame picker, then call open, which builds the transport, hooks
 * onBytes to it and starts the delivery thread. Each chunk read is appended to the byte buffer
 * under the buffer's own lock, and the picker cuts frames off it. Only after that lock is released
 * are each frame's targets chosen, under the engine lock, and then called outside it. The buffer
 * list guards the bytes; the engine itself guards the executors, the transport and the delivery
 * thread.
 */
package com.ralvivan.iot.support.util;

import com.ralvivan.support.util.SerialPort;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A command engine on a serial line: it opens the tty's byte stream ({@link SerialTransport}),
 * keeps the bytes read, lets the {@link FramePicker} cut them into frames and hands each frame to
 * every registered executor ({@link CommandExecutors}) whose command ids hold the frame's id.
 * Replies that go to a listener are handed on on one delivery thread of the port, in the order they
 * came, so that a listener may send the next command. {@code utils.CommandPort} is the same engine
 * under other names.
 *
 * @param <K>  key an executor is registered under
 * @param <ID> command id of a frame
 * @param <F>  frame type the picker makes, a {@link Response}
 */
public class SerialCommander<K, ID, F> {

    private static final String TAG = "SerialCommander";

    /** A frame to send. */
    public abstract static class Request {
        public abstract byte[] toBytes();
    }

    /** A frame received; {@link #getValue()} is the command id it answers. */
    public abstract static class Response<ID> {
        public Response() {
        }

        public abstract Object getValue();
    }

    /** Cuts whole frames off the front of the bytes received; a partial frame stays for later. */
    public abstract static class FramePicker<F> {
        /**
         * The picker must remove the bytes it consumes from in; bytes it leaves are offered again
         * with the next chunk.
         */
        public abstract void pickFrames(List<Byte> in, List<F> out);
    }

    /** What a send-only executor returns: nothing is awaited. */
    public static class Reply {
        protected Reply() {
        }
    }

    private final String path;
    private final int baudRate;
    /**
     * Kept in registration order, so executors that match one frame receive it in that order. A
     * second register with the same key replaces the map entry.
     */
    private final Map<K, CommandExecutors.Executor<ID, F>> executors = new LinkedHashMap<>();
    private final List<Byte> received = new ArrayList<>();
    /**
     * Volatile so it can be set without the engine lock; onBytes reads it once per chunk.
     */
    private volatile FramePicker<F> picker;
    private SerialTransport transport;
    private ExecutorService delivery;

    protected SerialCommander(String path, int baudRate) {
        this.path = path;
        this.baudRate = baudRate;
    }

    /** An engine on the tty {@code path} at {@code baudRate}, 8N1; open it with {@link #open()}. */
    public static <K, ID, F> SerialCommander<K, ID, F> create(String path, int baudRate) {
        return new SerialCommander<>(path, baudRate);
    }

    /** Registers {@code executor} under {@code key}; it then sends on this port and gets its replies. */
    public synchronized void register(K key, CommandExecutors.Executor<ID, F> executor) {
        executor.attach(this);
        executors.put(key, executor);
    }

    /** @return the executor registered under {@code key}, or null */
    public synchronized CommandExecutors.Executor<ID, F> getExecutor(K key) {
        return executors.get(key);
    }

    /** Sets who cuts the bytes read into frames; set it before {@link #open()}. */
    public void setFramePicker(FramePicker<F> picker) {
        this.picker = picker;
    }

    /**
     * Opens the tty and starts reading. Does nothing when it is open already.
     *
     * @throws IOException when the tty is missing or its line cannot be set
     */
    public synchronized void open() throws IOException {
        if (transport != null)
            return;
        // Flags 0 and null format items give an 8N1 line at the engine's baud rate.
        SerialTransport port = SerialTransport.create(SerialPort.Config.create(path, baudRate, 0));
        port.setOnDataReceivedListener(this::onBytes);
        // Drops bytes from before a close, so a partial frame from an old session cannot join new
        // data.
        clearInput();
        // If this throws, transport stays null and no delivery thread exists, so open can be tried
        // again.
        port.open();
        transport = port;
        // One thread, so posted tasks run one at a time in posting order. For the path
        // /dev/ttyHSL1, the thread is named "SerialCommander /dev/ttyHSL1".
        delivery = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, TAG + " " + path);
            thread.setDaemon(true);
            return thread;
        });
    }

    /** Stops reading and closes the tty; replies not yet handed on are dropped. */
    public synchronized void close() {
        if (transport == null)
            return;
        transport.close();
        transport = null;
        delivery.shutdownNow();
        delivery = null;
    }

    /**
     * Synchronized on the engine, so frames from several executors are never interleaved and a
     * write cannot overlap close.
     */
    synchronized void write(byte[] frame) throws IOException {
        if (transport == null)
            throw new IOException(path + " is not open");
        if (DebugLogger.isEnabled())
            DebugLogger.log(TAG, "-> " + ByteUtil.toHexString(frame));
        transport.write(frame);
    }

    /** Drops the bytes read that make no whole frame yet. */
    void clearInput() {
        synchronized (received) {
            received.clear();
        }
    }

    /** Runs {@code task} on the port's delivery thread; dropped when the port is closed. */
    synchronized void post(Runnable task) {
        if (delivery != null)
            delivery.execute(task);
    }

    private void onBytes(byte[] data) {
        List<F> frames = new ArrayList<>();
        FramePicker<F> p = picker;
        synchronized (received) {
            for (byte b : data)
                received.add(b);
            // With no picker, bytes only pile up. Once a picker is set, the next chunk lets it see
            // all of them.
            if (p != null)
                p.pickFrames(received, frames);
        }
        for (F frame : frames) {
            // Every frame must be a Response; any other type fails with ClassCastException on the
            // reading thread.
            Object id = ((Response<?>) frame).getValue();
            // Targets are copied under the engine lock and called outside it, so a slow receive
            // does not hold up register or close.
            List<CommandExecutors.Executor<ID, F>> targets = new ArrayList<>();
            synchronized (this) {
                for (CommandExecutors.Executor<ID, F> executor : executors.values()) {
                    // An executor registered under two keys still gets each frame once: registered
                    // under keys a and b, it enters targets only the first time.
                    if (executor.accepts(id) && !targets.contains(executor))
                        targets.add(executor);
                }
            }
            // receive runs on the thread that called onBytes, not on the delivery thread.
            for (CommandExecutors.Executor<ID, F> executor : targets)
                executor.receive(frame);
        }
    }
}
