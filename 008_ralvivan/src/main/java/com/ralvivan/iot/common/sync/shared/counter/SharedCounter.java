/*
 * Gives the core cross-process counter a second set of names: a Location or Store constant picks
 * the storage, and every method passes straight to the inherited counter, so all of them read or
 * change the same per-process count files.
 */
package com.ralvivan.iot.common.sync.shared.counter;

/**
 * The SDK's cross-process use counter under this name; see
 * {@link com.ralvivan.iot.core.sync.shared.counter.SharedCounter}. {@link #count()} and
 * {@link #localCount()} are the local count, {@link #globalCount()} the global one.
 */
public class SharedCounter extends com.ralvivan.iot.core.sync.shared.counter.SharedCounter {

    /** The storage of the counter. */
    public enum Location {
        Data2
    }

    /** The storage of the counter. */
    public enum Store {
        Data2
    }

    /**
     * Both enum types are accepted because the core constructor looks the storage up by the
     * constant's name, so Location.Data2 and Store.Data2 both land on Storage.Data2.
     */
    private SharedCounter(Enum<?> storage, String name) {
        super(storage, name);
    }

    /**
     * @return the counter of this name in this storage
     */
    public static SharedCounter create(Location storage, String name) {
        return new SharedCounter(storage, name);
    }

    /**
     * @return the counter of this name in this storage
     */
    public static SharedCounter create(Store storage, String name) {
        return new SharedCounter(storage, name);
    }

    /**
     * @return this counter
     */
    public SharedCounter access() {
        return this;
    }

    /**
     * @return this counter
     */
    public SharedCounter handle() {
        return this;
    }

    /**
     * Same value as localCount(); neither one sums the other processes.
     */
    public int count() {
        return getLocalCount();
    }

    public int localCount() {
        return getLocalCount();
    }

    public int globalCount() {
        return getGlobalCount();
    }

    /** Adds one to the local count. */
    public void increment() {
        increase();
    }

    /** Takes one from the local count. */
    public void decrement() {
        decrease();
    }
}
