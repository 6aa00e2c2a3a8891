/*
 * Ties a SerialTransport to a set of keyed Exchange objects. Bytes from the transport's reading
 * thread are appended to a shared buffer, the current Decoder cuts complete messages from it, and
 * each message is offered to whichever exchange wrote last. Exchanges are registered under a key
 * and attached, so their writes go through write, which records the writer in waiting before
 * sending. open must come before writing, and close drops the waiting exchange so later messages
 * reach no one.
 */
package com.ralvivan.iot.support.utils;

import com.ralvivan.iot.support.util.SerialTransport;
import com.ralvivan.iot.support.utils.exchange.Exchange;
import com.ralvivan.support.util.SerialPort;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A command channel on a serial port: the bytes read are kept in one buffer, the decoder cuts
 * messages out of it, and each message goes to the exchange that wrote last, the one waiting for
 * a reply.
 *
 * @param <K> the key under which an exchange is registered
 * @param <A> the kind of acknowledgement a message is
 * @param <M> the messages the decoder makes
 */
public class Channel<K, A, M extends Channel.Message<A>> {
    private static final String TAG = "Channel";

    private final SerialTransport transport;
    /**
     * Guarded by the channel's monitor through register and getHandler. A second register for the
     * same key replaces the first handler.
     */
    private final Map<K, Exchange<A, M, ?, ?>> handlers = new HashMap<>();
    /** Bytes not yet cut into messages; what is left of a partial message waits for the rest. */
    private final List<Byte> received = new ArrayList<>();
    /**
     * Volatile because callers set it while the transport's reading thread reads it.
     */
    private volatile Decoder<M> decoder;
    /**
     * Holds the last writer. It is re-read for every message, so a write that happens between two
     * messages of one chunk sends the remaining messages to the new writer.
     */
    private volatile Exchange<A, M, ?, ?> waiting;

    private Channel(SerialTransport transport) {
        this.transport = transport;
    }

    /**
     * A channel on the serial line the descriptor names; {@link #open()} opens it.
     */
    public static <K, A, M extends Message<A>> Channel<K, A, M> create(SerialPort.Descriptor port) {
        return new Channel<K, A, M>(SerialTransport.create(port));
    }

    /**
     * Opens the port with an empty buffer and starts reading.
     *
     * @throws IOException when the port cannot be opened
     */
    public void open() throws IOException {
        synchronized (received) {
            // Clearing before the listener is set keeps bytes left from an earlier session out of
            // the new one.
            received.clear();
        }
        // The listener is set before the port opens so the first chunk read is not missed.
        transport.setOnDataReceivedListener(this::receive);
        transport.open();
    }

    /** Stops reading and closes the port; does nothing when it is not open. */
    public void close() {
        transport.close();
        waiting = null;
    }

    /** Registers the exchange that handles {@code key}; it writes through this channel. */
    public synchronized void register(K key, Exchange<A, M, ?, ?> handler) {
        handlers.put(key, handler);
        handler.attach(this);
    }

    /** Sets what cuts the bytes read into messages. */
    public void setDecoder(Decoder<M> decoder) {
        this.decoder = decoder;
    }

    /** The exchange registered for {@code key}, or null. */
    public synchronized Exchange<A, M, ?, ?> getHandler(K key) {
        return handlers.get(key);
    }

    /**
     * Writes for {@code handler}, which then receives the messages read, until another exchange
     * writes.
     *
     * @throws IOException when the port is not open or the write fails
     */
    public void write(Exchange<A, M, ?, ?> handler, byte[] data) throws IOException {
        // Set before the bytes go out so that a reply arriving before transport.write returns
        // already finds its exchange.
        waiting = handler;
        transport.write(data);
    }

    private void receive(byte[] data) {
        final List<M> messages = new ArrayList<>();
        // Appending and decoding share one lock. Messages are collected here and delivered after
        // the lock is released, so exchanges run without holding the buffer.
        synchronized (received) {
            for (byte b : data) {
                received.add(b);
            }
            // Read once into a local so a concurrent setDecoder cannot swap it during the call.
            // With no decoder set, bytes just accumulate in the buffer.
            final Decoder<M> d = decoder;
            if (d != null) {
                d.decode(received, messages);
            }
        }
        for (M message : messages) {
            final Exchange<A, M, ?, ?> handler = waiting;
            // A message is dropped, with a debug line when logging is on, if no exchange is
            // waiting or the waiting one refuses its kind.
            if (handler == null || !handler.deliver(message)) {
                if (DebugLog.isEnabled()) {
                    DebugLog.debug(TAG, "nobody waits for ", message.getAckKind());
                }
            }
        }
    }

    /**
     * Cuts complete messages from the front of the buffer into {@code out}; bytes of an
     * incomplete message stay in the buffer for the next call.
     */
    public abstract static class Decoder<M> {
        public abstract void decode(List<Byte> buffer, List<M> out);
    }

    /**
     * A message read from the channel.
     */
    public abstract static class Message<A> {
        /** The kind of acknowledgement this message is; exchanges take the kinds they name. */
        public abstract A getAckKind();
    }
}
