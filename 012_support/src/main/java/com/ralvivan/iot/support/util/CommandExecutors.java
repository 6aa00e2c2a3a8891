/*
 * An executor gets its port when SerialCommander.register calls attach. From then on, write goes
 * to that port, and frames the port reads reach receive when their id is one of the executor's
 * ids. ResponseExecutor makes this a blocking request: execute clears its queue, writes, then
 * waits on the queue that receive fills. SendOnlyExecutor writes and drops every reply.
 */
package com.ralvivan.iot.support.util;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The executors of a {@link SerialCommander}: each sends one command's frames and takes the
 * replies whose command id is one of its ids. {@code utils.CommandExecutors} names the same
 * executors otherwise.
 */
public class CommandExecutors {

    private static final String TAG = "CommandExecutors";

    protected CommandExecutors() {
    }

    public static final class Options {
        private Options() {
        }

        public enum SendMode {
            STANDARD
        }

        public enum ReceiveMode {
            STANDARD
        }
    }

    /** Sends on the port it is registered with and receives the replies to its command ids. */
    public abstract static class Executor<ID, F> {
        private final List<ID> ids;
        /**
         * Volatile, because register sets it on one thread while callers and the reading thread
         * read it without a lock.
         */
        private volatile SerialCommander<?, ID, F> port;

        protected Executor(ID[] ids) {
            // The array is cloned, so later changes to the caller's array do not change which ids
            // match.
            this.ids = Arrays.asList(ids.clone());
        }

        final void attach(SerialCommander<?, ID, F> port) {
            this.port = port;
        }

        final boolean accepts(Object id) {
            // Matches by equals, with id an Object. A boxed Integer 5 matches an Integer id of 5,
            // but a Byte 5 does not.
            return ids.contains(id);
        }

        /** A reply to one of this executor's ids, on the port's reading thread. */
        protected abstract void receive(F frame);

        /** Writes {@code frame} to the port. */
        protected void write(byte[] frame) throws IOException {
            port().write(frame);
        }

        /** Drops the bytes read that make no whole frame yet. */
        protected void clearBuffer() {
            // Read once into a local so the check and the call see the same port. Before
            // registration, clearBuffer and post do nothing, while write throws.
            SerialCommander<?, ID, F> p = port;
            if (p != null)
                p.clearInput();
        }

        /** Runs {@code task} on the port's delivery thread. */
        protected void post(Runnable task) {
            SerialCommander<?, ID, F> p = port;
            if (p != null)
                p.post(task);
        }

        private SerialCommander<?, ID, F> port() throws IOException {
            SerialCommander<?, ID, F> p = port;
            if (p == null)
                throw new IOException("executor of " + ids + " is not registered");
            return p;
        }
    }

    /**
     * Sends a request and waits for the first reply to it.
     *
     * @param <P> request parameter
     * @param <R> result made of the reply
     */
    public abstract static class ResponseExecutor<ID, F, P, R> extends Executor<ID, F> {
        private final long timeoutMs;
        /**
         * Filled by receive on the port's reading thread and drained by execute on the caller's
         * thread.
         */
        private final BlockingQueue<F> replies = new LinkedBlockingQueue<>();

        protected ResponseExecutor(long timeoutMs, Options.SendMode sendMode, Options.ReceiveMode receiveMode, ID[] ids) {
            super(ids);
            this.timeoutMs = timeoutMs;
        }

        protected abstract byte[] buildRequest(P parameter);

        protected abstract R handleResponse(F frame);

        /**
         * Sends the request built of {@code parameter} and waits for the reply.
         *
         * @return the result made of the reply, or null when none came within the timeout
         * @throws IOException when the port is not open or the write fails
         */
        public synchronized R execute(P parameter) throws IOException {
            // Cleared before the write, so a late reply to an earlier timed-out request is not
            // taken as this one's answer, and a fast reply to this request is not wiped.
            replies.clear();
            write(buildRequest(parameter));
            F frame;
            try {
                // Waits at most timeoutMs. With 500, the caller blocks up to half a second and
                // then gets null.
                frame = replies.poll(timeoutMs, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // The interrupt flag is set again, and the wait ends as an InterruptedIOException.
                // That is an IOException, so callers handle one exception type.
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("waiting for a reply");
            }
            if (frame == null) {
                if (DebugLogger.isEnabled())
                    DebugLogger.log(TAG, "no reply within " + timeoutMs + " ms");
                return null;
            }
            // Only the first reply is used; any further ones wait in the queue until the next
            // execute clears it.
            return handleResponse(frame);
        }

        @Override
        protected void receive(F frame) {
            replies.offer(frame);
        }
    }

    /**
     * Sends frames without waiting for a reply; replies that come are not kept.
     *
     * @param <P> request parameter
     * @param <R> what sending returns
     */
    public abstract static class SendOnlyExecutor<ID, F, P, R> extends Executor<ID, F> {

        protected SendOnlyExecutor(ID[] ids) {
            super(ids);
        }

        public abstract R sendFrame(P parameter) throws IOException;

        @Override
        protected void receive(F frame) {
        }
    }
}
