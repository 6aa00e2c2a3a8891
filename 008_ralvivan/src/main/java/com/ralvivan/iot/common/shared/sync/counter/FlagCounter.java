/*
 * Renames the core counter's update and query methods for a flag held across processes. Each
 * method forwards directly and adds no state.
 */
package com.ralvivan.iot.common.shared.sync.counter;

import com.ralvivan.iot.core.sync.shared.counter.SharedCounter;

/**
 * A claim flag shared by all processes, on the SDK's cross-process counter ({@link SharedCounter}):
 * {@link #count()} is the count over all processes and {@link #otherCount()} the other processes'
 * count.
 */
public class FlagCounter extends SharedCounter {

    /** The storage of the flag. */
    public enum Storage {
        Data2
    }

    private FlagCounter(Storage storage, String name) {
        super(storage, name);
    }

    /**
     * @return the flag of this name in this storage
     */
    public static FlagCounter create(Storage storage, String name) {
        return new FlagCounter(storage, name);
    }

    /**
     * @return this flag
     */
    @Override
    public FlagCounter shared() {
        // Overrides shared() to return this type, so chained calls stay typed.
        return this;
    }

    /**
     * No guard: each call forwards to increase, however often it is made.
     */
    public void increment() {
        increase();
    }

    /**
     * No check that the count is above zero, unlike ProcessLock.unlock.
     */
    public void decrement() {
        decrease();
    }

    public int count() {
        return getGlobalCount();
    }

    public int otherCount() {
        return getOthersCount();
    }
}
