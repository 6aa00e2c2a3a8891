/*
 * Gives the core cross-process counter a storage enum and method names of its own. Each method
 * forwards one-to-one to an inherited method.
 */
package com.ralvivan.iot.common.base.ipc.counter;

/**
 * The SDK's cross-process use counter under this name; see
 * {@link com.ralvivan.iot.core.sync.shared.counter.SharedCounter}.
 */
public class SharedCounter extends com.ralvivan.iot.core.sync.shared.counter.SharedCounter {

    /** The storage of the counter. */
    public enum Slot {
        /**
         * The only storage; the constant is passed on to the superclass constructor as is.
         */
        Data2
    }

    /**
     * Private, so create is the only way to get an instance.
     */
    private SharedCounter(Slot storage, String name) {
        super(storage, name);
    }

    /**
     * @return the counter of this name in this storage
     */
    public static SharedCounter create(Slot storage, String name) {
        return new SharedCounter(storage, name);
    }

    /** Adds one to the local count. */
    public void increment() {
        increase();
    }

    /** Takes one from the local count. */
    public void decrement() {
        decrease();
    }

    /**
     * @return the count left once this process's share is taken away: the other processes' count
     */
    public int getRemainingCount() {
        return getOthersCount();
    }
}
