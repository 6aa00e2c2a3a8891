/*
 * Exposes the core cross-process counter under counted-flag names, mapping each method onto the
 * inherited counter with no state of its own.
 */
package com.ralvivan.iot.core.shared.state.flag;

import com.ralvivan.iot.core.sync.shared.counter.SharedCounter;

/**
 * A claim flag shared by all processes, on the SDK's cross-process counter ({@link SharedCounter}):
 * {@link #increment()} and {@link #decrement()} change this process's count, {@link #heldCount()}
 * is the count over all processes and {@link #lockedCount()} the number of processes that hold it.
 */
public class CountedFlag extends SharedCounter {

    /** The storage of the flag. */
    public enum StorageArea {
        Data2
    }

    /**
     * StorageArea.Data2 resolves to the core Storage.Data2 by its constant name.
     */
    private CountedFlag(StorageArea storage, String name) {
        super(storage, name);
    }

    /**
     * @return the flag of this name in this storage
     */
    public static CountedFlag create(StorageArea storage, String name) {
        return new CountedFlag(storage, name);
    }

    /**
     * @return this flag
     */
    @Override
    public CountedFlag shared() {
        // Overrides shared() with a narrower return type, so chained calls keep the CountedFlag
        // type.
        return this;
    }

    public int localCount() {
        return getLocalCount();
    }

    public void increment() {
        increase();
    }

    public void decrement() {
        decrease();
    }

    /**
     * A count of 2 here and 1 in another running process gives heldCount 3 but lockedCount 2.
     */
    public int heldCount() {
        return getGlobalCount();
    }

    public int lockedCount() {
        return getHolderCount();
    }
}
