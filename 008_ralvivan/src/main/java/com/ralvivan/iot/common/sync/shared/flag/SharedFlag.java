/*
 * Puts claim-flag names on the core cross-process counter; acquire() and release() only add one to
 * or take one from this process's count, and never wait for or check the others.
 */
package com.ralvivan.iot.common.sync.shared.flag;

import com.ralvivan.iot.core.sync.shared.counter.SharedCounter;

/**
 * A claim flag shared by all processes, on the SDK's cross-process counter ({@link SharedCounter}):
 * {@link #acquire()} and {@link #release()} change this process's count, {@link #lockCount()} is
 * the number of processes that hold it and {@link #waiterCount()} the count of the other
 * processes.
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
    public static SharedFlag create(Storage storage, String name) {
        return new SharedFlag(storage, name);
    }

    /**
     * @return this flag
     */
    public SharedFlag handle() {
        return this;
    }

    public int localCount() {
        return getLocalCount();
    }

    public void acquire() {
        increase();
    }

    public void release() {
        decrease();
    }

    /**
     * The sum of the other running processes' counts, not how many they are: two others with
     * counts 2 and 1 give 3.
     */
    public int waiterCount() {
        return getOthersCount();
    }

    /**
     * Processes whose count is above 0, this one included.
     */
    public int lockCount() {
        return getHolderCount();
    }
}
