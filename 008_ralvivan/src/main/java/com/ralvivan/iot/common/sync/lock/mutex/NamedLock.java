/*
 * Builds the shared NamedLock on a Data2 file named after the lock; create is the only factory.
 */
package com.ralvivan.iot.common.sync.lock.mutex;

import com.ralvivan.iot.core.sync.shared.counter.SharedCounter;

/**
 * The SDK's cross-process named lock under this name; see
 * {@link com.ralvivan.iot.common.sync.shared.lock.NamedLock}.
 */
public class NamedLock extends com.ralvivan.iot.common.sync.shared.lock.NamedLock {

    private NamedLock(String name) {
        // The lock file is the name plus ".lock", so processes using the same name share it.
        super(SharedCounter.Storage.Data2.file(name + ".lock"));
    }

    /**
     * @return the lock of this name
     */
    public static NamedLock create(String name) {
        return new NamedLock(name);
    }
}
