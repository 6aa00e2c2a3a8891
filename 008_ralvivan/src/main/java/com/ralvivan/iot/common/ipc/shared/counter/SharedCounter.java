/*
 * Wraps the core cross-process counter with two interchangeable storage enums and fluent accessors
 * that return the same object. Counting forwards to the inherited increase and decrease.
 */
package com.ralvivan.iot.common.ipc.shared.counter;

/**
 * The SDK's cross-process use counter under this name; see
 * {@link com.ralvivan.iot.core.sync.shared.counter.SharedCounter}.
 */
public class SharedCounter extends com.ralvivan.iot.core.sync.shared.counter.SharedCounter {

    /** The storage of the counter. */
    public enum Space {
        Data2
    }

    /** The storage of the counter. */
    public enum Store {
        /**
         * A second storage enum with the same constant; both create overloads reach the one
         * private constructor.
         */
        Data2
    }

    /**
     * Takes Enum<?> so that one constructor serves both the Space and the Store factory.
     */
    private SharedCounter(Enum<?> storage, String name) {
        super(storage, name);
    }

    /**
     * @return the counter of this name in this storage
     */
    public static SharedCounter create(Space storage, String name) {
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
    @Override
    public SharedCounter shared() {
        // Overrides the inherited shared() only to narrow its return type to this class.
        return this;
    }

    /**
     * @return this counter
     */
    public SharedCounter synced() {
        // Returns this same object; no copy or new counter is made.
        return this;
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
