/*
 * Renames the core counter's methods for a flag that processes claim and release, with Partition
 * as its storage enum. Every method forwards to a single inherited call.
 */
package com.ralvivan.iot.common.sync.lock.flag;

import com.ralvivan.iot.core.sync.shared.counter.SharedCounter;

/**
 * A claim flag shared by all processes, on the SDK's cross-process counter ({@link SharedCounter}):
 * {@link #acquire()} and {@link #release()} change this process's count, {@link #heldCount()} is
 * the count over all processes and {@link #lockedCount()} the number of processes that hold it.
 */
public class SharedFlag extends SharedCounter {

    /** The storage of the flag. */
    public enum Partition {
        Data2
    }

    private SharedFlag(Partition storage, String name) {
        super(storage, name);
    }

    /**
     * @return the flag of this name in this storage
     */
    public static SharedFlag create(Partition storage, String name) {
        return new SharedFlag(storage, name);
    }

    /**
     * @return this flag
     */
    public SharedFlag counter() {
        // Returns this same object rather than a separate counter.
        return this;
    }

    public int localCount() {
        return getLocalCount();
    }

    /**
     * Unguarded: repeated calls each forward to increase, unlike ProcessLock.lock.
     */
    public void acquire() {
        increase();
    }

    /**
     * No check that a claim is held before forwarding to decrease.
     */
    public void release() {
        decrease();
    }

    public int heldCount() {
        return getGlobalCount();
    }

    public int lockedCount() {
        return getHolderCount();
    }
}
