/*
 * Gives the core counter claim-and-release names and three count queries. Each is a direct
 * forward, with no state of its own.
 */
package com.ralvivan.iot.common.sync.flag.store;

import com.ralvivan.iot.core.sync.shared.counter.SharedCounter;

/**
 * A claim flag shared by all processes, on the SDK's cross-process counter
 * ({@link SharedCounter}), whose {@link #lock()} also serves as a named lock. {@link #acquire()}
 * and {@link #release()} change this process's count; {@link #countHere()},
 * {@link #countElsewhere()} and {@link #countAll()} are the local, the other processes' and the
 * whole count.
 */
public class Flag extends SharedCounter {

    /** The storage of the flag. */
    public enum Storage {
        Data2
    }

    /**
     * Private; create is the only way to get a Flag.
     */
    private Flag(Storage storage, String name) {
        super(storage, name);
    }

    /**
     * @return the flag of this name in this storage
     */
    public static Flag create(Storage storage, String name) {
        return new Flag(storage, name);
    }

    /**
     * Unguarded, unlike ProcessLock.lock: every call forwards to increase.
     */
    public void acquire() {
        increase();
    }

    /**
     * No check that this process holds a claim first, unlike ProcessLock.unlock.
     */
    public void release() {
        decrease();
    }

    public int countHere() {
        return getLocalCount();
    }

    public int countElsewhere() {
        return getOthersCount();
    }

    public int countAll() {
        return getGlobalCount();
    }
}
