/*
 * Puts two cross-process mechanisms behind one lock and unlock pair. Exactly one of mutex and flag
 * is non-null, set by the chosen factory, and every method branches on whether flag is null. In
 * flag mode, lock acts only while the local count is zero and unlock only while it is positive.
 */
package com.ralvivan.iot.common.sync.process.lock;

import com.ralvivan.iot.common.sync.shared.lock.NamedLock;
import com.ralvivan.iot.core.sync.shared.counter.SharedCounter;

/**
 * Either a cross-process named lock ({@link #create}) or a claim flag ({@link #createFlag}) on the
 * SDK's cross-process counter, whose {@link #lock()} claims for this process and {@link #unlock()}
 * gives the claim up.
 */
public class ProcessLock {

    private final NamedLock mutex;
    /**
     * Null in lock mode; exactly one of the two fields is set.
     */
    private final SharedCounter flag;

    private ProcessLock(NamedLock mutex, SharedCounter flag) {
        this.mutex = mutex;
        this.flag = flag;
    }

    /**
     * @return the named lock of this name
     */
    public static ProcessLock create(String name) {
        return new ProcessLock(NamedLock.create(name), null);
    }

    /**
     * @return the claim flag of this name, in the {@code Data2} storage
     */
    public static ProcessLock createFlag(String name) {
        return new ProcessLock(null, SharedCounter.create(SharedCounter.Storage.Data2, name));
    }

    /**
     * A lock: waits for it. A flag: claims it for this process (once; a second call changes
     * nothing).
     */
    public void lock() {
        if (flag == null)
            mutex.lock();
        else if (flag.getLocalCount() == 0)
            flag.increase();
    }

    /**
     * A lock: gives up one hold. A flag: gives up this process's claim, if it has one.
     */
    public void unlock() {
        if (flag == null)
            mutex.unlock();
        else if (flag.getLocalCount() > 0)
            flag.decrease();
    }

    /**
     * @return whether this process holds the flag
     */
    public boolean isHeld() {
        // Flag mode only: in lock mode flag is null and this throws NullPointerException.
        return flag.getLocalCount() > 0;
    }

    /**
     * @return whether any process, this one included, holds the flag
     */
    public boolean isLocked() {
        // Also flag mode only; the global count includes this process's own claim.
        return flag.getGlobalCount() > 0;
    }
}
