/*
 * Builds the shared NamedLock on a file named after the lock, so processes that use the same name
 * contend for one file.
 */
package com.ralvivan.iot.common.ipc.shared.lock;

import com.ralvivan.iot.common.sync.shared.lock.NamedLock;
import com.ralvivan.iot.core.sync.shared.counter.SharedCounter;

/**
 * The SDK's cross-process named lock under this name; see
 * {@link NamedLock}.
 */
public class SharedLock extends NamedLock {

    private SharedLock(String name) {
        // The name modem, for example, maps to modem.lock in the Data2 storage.
        super(SharedCounter.Storage.Data2.file(name + ".lock"));
    }

    /**
     * @return the lock of this name
     */
    public static SharedLock of(String name) {
        return new SharedLock(name);
    }
}
