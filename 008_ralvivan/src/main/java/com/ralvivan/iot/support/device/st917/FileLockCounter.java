package com.ralvivan.iot.support.device.st917;

import android.os.SystemClock;

import com.ralvivan.iot.support.control.FileLockHandle;

/**
 * 文件锁重入器
 *
 */
final class FileLockCounter {


    /**
     * 申请句柄
     */
    synchronized void acquire() {
        // Re-entry by a holder only bumps the depth; the file lock is taken once per outermost
        // acquire.
        if (depth > 0) {
            depth++;
            return;
        }
        // Spins until the file lock is won, sleeping 0 to 99 ms at random between tries; there is
        // no timeout.
        while (true) {
            if (lock.tryLock())
                break;
            SystemClock.sleep((int) (Math.random() * 100));
        }
        depth++;
    }

    /**
     * 释放句柄
     */
    synchronized public void release() {
        // Releasing while not locked or at depth zero is a no-op, so extra releases cannot drive
        // the depth negative.
        if (!lock.isLocked())
            return;
        if (depth == 0)
            return;
        if (depth > 0)
            depth--;
        if (depth > 0)
            return;
        // The file lock is dropped only when the outermost holder releases.
        lock.unlock();
    }

    /**
     * 重入深度
     */
    private int depth = 0;
    private FileLockHandle lock;

    FileLockCounter(String lockFile) {
        lock = new FileLockHandle(lockFile);
    }


}
