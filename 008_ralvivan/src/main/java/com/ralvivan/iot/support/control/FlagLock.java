/*
 * Builds a try-only claim that one process at a time can hold, on a shared counter. A claim is a
 * local count of 1, and a process holds the flag when its count is positive and no other running
 * process has a count.
 */
package com.ralvivan.iot.support.control;

import com.ralvivan.iot.core.sync.shared.counter.SharedCounter;

/**
 * A claim flag shared by all processes, on the SDK's cross-process counter in the {@code Data2}
 * storage: held by at most one process at a time, as far as {@link #tryLock()} decides.
 */
public class FlagLock {

    private final SharedCounter flag;

    /**
     * @param name the flag's name; the same name gives the same flag in every process
     */
    public FlagLock(String name) {
        flag = SharedCounter.create(SharedCounter.Storage.Data2, name);
    }

    /**
     * Claims the flag for this process unless another process holds it.
     *
     * @return whether this process holds it now
     */
    public synchronized boolean tryLock() {
        // Any count elsewhere means another process holds it or is claiming it.
        if (flag.getOthersCount() > 0)
            return false;
        boolean added = false;
        // A count already here is reused, so repeated tryLock calls keep it at 1 and a single
        // unlock frees it.
        if (flag.getLocalCount() == 0) {
            flag.increase();
            added = true;
        }
        // Checked again after the increase: if two processes add at the same moment, each sees the
        // other and both back out, so neither holds the flag and both get false.
        if (flag.getOthersCount() > 0) {
            // Only a count that this call added is taken back.
            if (added)
                flag.decrease();
            return false;
        }
        return true;
    }

    /**
     * Gives up this process's claim, if it has one.
     */
    public synchronized void unlock() {
        if (flag.getLocalCount() > 0)
            flag.decrease();
    }

    /**
     * @return whether this process holds the flag
     */
    public boolean isHeldHere() {
        return flag.getLocalCount() > 0;
    }

    /**
     * @return whether any process, this one included, holds the flag, so that a function that
     * may not run beside it has to wait
     */
    public boolean isBlocked() {
        return flag.getGlobalCount() > 0;
    }

    /**
     * @return whether any process, this one included, holds the flag
     */
    public boolean isLocked() {
        return flag.getGlobalCount() > 0;
    }
}
