/*
 * Adapts the executors of util.CommandExecutors to the model D2's commander. SyncExecutor always
 * runs in the base's STANDARD send and receive modes and routes the build and handle hooks to
 * encodeParameter and parseResponse. AsyncExecutor routes sendFrame to execute, and its receive
 * hands each reply to the listener set at that moment through post. Any runtime exception the
 * listener throws is logged and the reply dropped.
 */
package com.ralvivan.iot.support.utils;

import java.io.IOException;

/**
 * The executors of {@code util.CommandExecutors} under the names the model D2's commander uses:
 * {@link SyncExecutor} waits for the reply, {@link AsyncExecutor} hands every reply to its
 * {@link AsyncExecutor.Listener}.
 */
public class CommandExecutors extends com.ralvivan.iot.support.util.CommandExecutors {

    /**
     * Log tag for replies dropped because the listener threw.
     */
    private static final String TAG = "CommandExecutors";

    protected CommandExecutors() {
    }

    public static final class Options {
        private Options() {
        }

        /**
         * Only value; SyncExecutor takes it but does not pass it on.
         */
        public enum ResponseMode {
            SINGLE
        }

        public enum MatchMode {
            BY_ID
        }
    }

    /** Sends a request and waits for the first reply; {@code execute} gives null when none came in time. */
    public abstract static class SyncExecutor<ID, F, P, R> extends ResponseExecutor<ID, F, P, R> {

        protected SyncExecutor(long timeoutMs, Options.ResponseMode responseMode, Options.MatchMode matchMode, ID[] ids) {
            // responseMode and matchMode are not forwarded; the base always gets STANDARD send and
            // receive modes and the ids.
            super(timeoutMs, com.ralvivan.iot.support.util.CommandExecutors.Options.SendMode.STANDARD,
                    com.ralvivan.iot.support.util.CommandExecutors.Options.ReceiveMode.STANDARD, ids);
        }

        protected abstract byte[] encodeParameter(P parameter);

        protected abstract R parseResponse(F frame);

        @Override
        protected final byte[] buildRequest(P parameter) {
            // final, so subclasses change encoding only through encodeParameter.
            return encodeParameter(parameter);
        }

        @Override
        protected final R handleResponse(F frame) {
            return parseResponse(frame);
        }
    }

    /**
     * Sends a request and returns; every reply to its ids goes to the listener set last, on the
     * port's delivery thread.
     */
    public abstract static class AsyncExecutor<ID, F, P, R> extends SendOnlyExecutor<ID, F, P, R> {
        /**
         * volatile, so a listener set on one thread is seen by the thread that receives replies.
         */
        private volatile Listener<F> listener;

        protected AsyncExecutor(ID[] ids) {
            super(ids);
        }

        public abstract R execute(P parameter) throws IOException;

        @Override
        public final R sendFrame(P parameter) throws IOException {
            return execute(parameter);
        }

        /** Drops the bytes read that make no whole frame yet. */
        protected void prepare() {
            clearBuffer();
        }

        protected void send(byte[] frame) throws IOException {
            write(frame);
        }

        public void setOnResponseListener(Listener<F> listener) {
            this.listener = listener;
        }

        @Override
        protected void receive(final F frame) {
            // Read once into a local, so a concurrent setOnResponseListener can't clear or swap it
            // between the null test and the call.
            final Listener<F> l = listener;
            // With no listener the frame is dropped, not kept for one set later.
            if (l == null)
                return;
            post(() -> {
                try {
                    l.onResponse(frame);
                } catch (RuntimeException e) {
                    Logger.warn(TAG, "a reply the listener could not take was dropped", e);
                }
            });
        }

        public static abstract class Listener<F> {
            protected abstract void onResponse(F frame);
        }
    }
}
