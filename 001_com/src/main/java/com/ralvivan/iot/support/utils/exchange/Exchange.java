/*
 * Base for one request/reply exchange. A subclass's transfer calls write, which marks the exchange
 * as awaiting and sends through the attached channel. It then calls read to take replies from a
 * queue that the channel fills through deliver on its reading thread. Only messages whose
 * acknowledgement kind is in the constructor's set are queued, and only while awaiting. reset
 * stops taking messages, and clearResponses drops the ones already queued.
 */
package com.ralvivan.iot.support.utils.exchange;

import com.ralvivan.iot.support.utils.Channel;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * One request/reply exchange on a {@link Channel}: it writes, and takes the messages of the kinds
 * it names that arrive after its write, until it is reset.
 *
 * @param <A> the kind of acknowledgement
 * @param <M> the messages
 * @param <P> what {@link #transfer} sends
 * @param <R> what {@link #transfer} returns
 */
public abstract class Exchange<A, M extends Channel.Message<A>, P, R> {
    private final Set<A> kinds;
    /**
     * Unbounded, so offer always succeeds and deliver's result depends only on awaiting and the
     * kind.
     */
    private final BlockingQueue<M> responses = new LinkedBlockingQueue<>();
    private volatile Channel<?, A, M> channel;
    private volatile boolean awaiting;

    /**
     * @param kinds the kinds of acknowledgement this exchange takes
     */
    protected Exchange(A[] kinds) {
        // Copied into a set, so duplicate kinds collapse into one entry.
        this.kinds = new HashSet<>(Arrays.asList(kinds));
    }

    /** Sends {@code parameter} and returns the reply. */
    public abstract R transfer(P parameter) throws IOException, TimeoutException;

    /** Called by {@link Channel#register}: this exchange writes through {@code channel}. */
    public void attach(Channel<?, A, M> channel) {
        this.channel = channel;
    }

    /**
     * Called by the channel with a message read after this exchange's write.
     *
     * @return false when this exchange does not take it (reset, or a kind it does not name)
     */
    public boolean deliver(M message) {
        // A message whose kind is in the set is queued while awaiting, and true is returned. After
        // reset, the same message gets false and the channel logs it as unclaimed.
        return awaiting && kinds.contains(message.getAckKind()) && responses.offer(message);
    }

    /** Drops the messages received and not read yet. */
    protected void clearResponses() {
        responses.clear();
    }

    /** Takes no more messages until the next write. */
    protected void reset() {
        // Messages already queued stay; call clearResponses as well to start the next exchange
        // empty.
        awaiting = false;
    }

    /**
     * Writes to the channel; the messages read after it come to this exchange.
     *
     * @throws IOException when it is not registered on a channel, or the write fails
     */
    protected void write(byte[] data) throws IOException {
        final Channel<?, A, M> c = channel;
        if (c == null) {
            throw new IOException("not registered on a channel");
        }
        // Set before the channel write so that a reply arriving during the write is accepted.
        awaiting = true;
        c.write(this, data);
    }

    /**
     * The next message, waiting at most {@code timeoutMs} milliseconds.
     *
     * @return null when none came in time (or the wait was interrupted, whose flag stays set)
     */
    protected M read(long timeoutMs) {
        try {
            return responses.poll(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // poll clears the interrupt flag when it throws, so the flag is restored here for the
            // caller to see.
            Thread.currentThread().interrupt();
            return null;
        }
    }
}
