/*
 * Adds its own storage enum and a guard accessor to the core cross-process counter; counting
 * itself is inherited unchanged.
 */
package com.ralvivan.iot.common.sync.ipc.counter;

/**
 * The SDK's cross-process use counter under this name; see
 * {@link com.ralvivan.iot.core.sync.shared.counter.SharedCounter}.
 */
public class SharedCounter extends com.ralvivan.iot.core.sync.shared.counter.SharedCounter {

    /** The storage of the counter. */
    public enum Area {
        Data2
    }

    private SharedCounter(Area storage, String name) {
        super(storage, name);
    }

    /**
     * @return the counter of this name in this storage
     */
    public static SharedCounter create(Area storage, String name) {
        return new SharedCounter(storage, name);
    }

    /**
     * @return this counter
     */
    public SharedCounter guard() {
        // Returns this same object; no new state or lock is created.
        return this;
    }
}
