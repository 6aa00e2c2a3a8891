/*
 * Names the enter and exit pair of the shared named lock; one name makes one mutex in the Data2
 * storage.
 */
package com.ralvivan.iot.common.sync.shared.lock;

import com.ralvivan.iot.core.sync.shared.counter.SharedCounter;

/**
 * The SDK's cross-process named lock under this name, entered and left; see {@link NamedLock}.
 */
public class Locker extends NamedLock {

    private Locker(String name) {
        // The same file as NamedLock.create(name), so a Locker and a NamedLock of one name share
        // one state and shut each other out.
        super(SharedCounter.Storage.Data2.file(name + ".lock"));
    }

    /**
     * @return the lock of this name
     */
    public static Locker create(String name) {
        return new Locker(name);
    }

    /** Waits for the lock, as {@link #lock()}. */
    public void enter() {
        lock();
    }

    /** Gives up one hold, as {@link #unlock()}. */
    public void exit() {
        unlock();
    }
}
