/*
 * Offers the core cross-process counter in this package with its own Storage enum; Storage.Data2
 * reaches the core Data2 storage by constant name, and all the counting is inherited.
 */
package com.ralvivan.iot.core.util.ipc.counter;

/**
 * The SDK's cross-process use counter under this name; see
 * {@link com.ralvivan.iot.core.sync.shared.counter.SharedCounter}.
 */
public class SharedCounter extends com.ralvivan.iot.core.sync.shared.counter.SharedCounter {

    /** The storage of the counter. */
    public enum Storage {
        Data2
    }

    private SharedCounter(Storage storage, String name) {
        super(storage, name);
    }

    /**
     * @return the counter of this name in this storage
     */
    public static SharedCounter create(Storage storage, String name) {
        return new SharedCounter(storage, name);
    }
}
