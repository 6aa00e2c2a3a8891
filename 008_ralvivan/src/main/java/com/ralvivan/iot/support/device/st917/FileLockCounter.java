package com.ralvivan.iot.support.device.st917;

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
        // Re-entry by the holding thread only bumps the depth; the file lock is taken once per
        // outermost acquire.
        if (depth > 0 && owner == Thread.currentThread()) {
            depth++;
            return;
        }
        // Spins until the file lock is won, waiting 1 to 100 ms at random between tries, with this
        // counter free for its holder's release; there is no timeout.
        while (true) {
            if (lock.tryLock())
                break;
            try {
                wait(1 + (int) (Math.random() * 100));
            } catch (InterruptedException e) {
                // like the sleep it stands for, an interrupt does not end the wait
            }
        }
        owner = Thread.currentThread();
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
    /** The thread that holds the file lock while the depth is above zero. */
    private Thread owner;
    private FileLockHandle lock;

    FileLockCounter(String lockFile) {
        lock = new FileLockHandle(lockFile);
    }


}
