/*
 * Renames the core counter's operations for a flag that processes claim and release. Every method
 * forwards to one inherited method, with no state or checks of its own.
 */
package com.ralvivan.iot.common.ipc.shared.flag;

import com.ralvivan.iot.core.sync.shared.counter.SharedCounter;

/**
 * A claim flag shared by all processes, on the SDK's cross-process counter ({@link SharedCounter}):
 * {@link #acquire()} and {@link #release()} change this process's count, {@link #useCount()} is
 * the count over all processes and {@link #lockCount()} the number of processes that hold it.
 */
public class SharedFlag extends SharedCounter {

    /** The storage of the flag. */
    public enum Storage {
        Data2
    }

    private SharedFlag(Storage storage, String name) {
        super(storage, name);
    }

    /**
     * @return the flag of this name in this storage
     */
    public static SharedFlag of(Storage storage, String name) {
        return new SharedFlag(storage, name);
    }

    /**
     * @return this flag
     */
    @Override
    public SharedFlag shared() {
        // Overrides shared() only to narrow the return type to this class.
        return this;
    }

    /**
     * This process's share alone, unlike useCount.
     */
    public int localCount() {
        return getLocalCount();
    }

    /**
     * Forwards to increase with no guard, unlike ProcessLock.lock, which claims only while the
     * local count is zero.
     */
    public void acquire() {
        increase();
    }

    public void release() {
        decrease();
    }

    public int useCount() {
        return getGlobalCount();
    }

    public int lockCount() {
        return getHolderCount();
    }
}
