/*
 * Exposes the core cross-process counter with its own storage enum and method names. All methods
 * forward to inherited ones and keep no state of their own.
 */
package com.ralvivan.iot.common.ipc.sync.counter;

/**
 * The SDK's cross-process use counter under this name; see
 * {@link com.ralvivan.iot.core.sync.shared.counter.SharedCounter}. {@link #count()} and
 * {@link #localCount()} are the local count, {@link #othersCount()} the count of the other
 * processes.
 */
public class SharedCounter extends com.ralvivan.iot.core.sync.shared.counter.SharedCounter {

    /** The storage of the counter. */
    public enum Type {
        Data2
    }

    private SharedCounter(Type storage, String name) {
        super(storage, name);
    }

    /**
     * @return the counter of this name in this storage
     */
    public static SharedCounter create(Type storage, String name) {
        return new SharedCounter(storage, name);
    }

    /**
     * @return this counter
     */
    public SharedCounter state() {
        // Returns the same object, so calls can be chained; no snapshot is taken.
        return this;
    }

    /**
     * Identical to localCount; both forward to getLocalCount.
     */
    public int count() {
        return getLocalCount();
    }

    public int localCount() {
        return getLocalCount();
    }

    public int othersCount() {
        return getOthersCount();
    }

    /** Adds one to the local count. */
    public void incrementLocal() {
        // Forwards to increase with no guard against repeated calls.
        increase();
    }

    /** Takes one from the local count. */
    public void decrementLocal() {
        // Forwards to decrease with no check that the local count is above zero.
        decrease();
    }
}
