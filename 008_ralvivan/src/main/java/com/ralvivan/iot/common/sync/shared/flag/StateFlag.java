/*
 * Exposes the core cross-process counter under flag names; each method delegates one to one, and
 * none of them waits or takes the counter's lock.
 */
package com.ralvivan.iot.common.sync.shared.flag;

import com.ralvivan.iot.core.sync.shared.counter.SharedCounter;

/**
 * A claim flag shared by all processes, on the SDK's cross-process counter ({@link SharedCounter}):
 * {@link #localCount()} is this process's count, {@link #othersCount()} the other processes' and
 * {@link #totalCount()} the count over all processes.
 */
public class StateFlag extends SharedCounter {

    /** The storage of the flag. */
    public enum Region {
        Data2
    }

    private StateFlag(Region storage, String name) {
        super(storage, name);
    }

    /**
     * @return the flag of this name in this storage
     */
    public static StateFlag create(Region storage, String name) {
        return new StateFlag(storage, name);
    }

    /**
     * @return this flag
     */
    public StateFlag counter() {
        return this;
    }

    public void increment() {
        increase();
    }

    public void decrement() {
        decrease();
    }

    public int localCount() {
        return getLocalCount();
    }

    /**
     * Total minus local: a count of 2 here and 3 in one other running process gives 5 - 2 = 3.
     */
    public int othersCount() {
        return getOthersCount();
    }

    /**
     * Includes this process's own count.
     */
    public int totalCount() {
        return getGlobalCount();
    }
}
