/*
 * Two layers make one mutex: a ReentrantLock keeps the threads of this process apart, and only the
 * outermost hold polls a FileLockHandle until no other process has the file. Instances for one
 * absolute path share a single Shared record, so locking through one instance and unlocking
 * through another acts on the same state.
 */
package com.ralvivan.iot.common.sync.shared.lock;

import com.ralvivan.iot.core.sync.shared.counter.SharedCounter;
import com.ralvivan.iot.support.control.FileLockHandle;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A mutex known by name to all processes of the device. Inside a process it is reentrant for the
 * thread that holds it and shuts out the other threads; across processes the outermost hold takes
 * a {@link FileLockHandle} on the name's file, waiting as long as another process has it. All
 * locks of one name (or file) in a process share one state, so any variant of the named locks
 * that uses the same name is the same mutex.
 */
public class NamedLock {

    /**
     * Pause between polls of the file lock while another process holds it.
     */
    private static final long RETRY_MS = 5;
    /**
     * Entries are never removed, so each lock path keeps its Shared for the life of the process.
     */
    private static final Map<String, Shared> BY_PATH = new HashMap<String, Shared>();

    private static final class Shared {
        final ReentrantLock threads = new ReentrantLock();
        final FileLockHandle file;

        Shared(File lockFile) {
            file = new FileLockHandle(lockFile);
        }
    }

    private final Shared shared;

    /**
     * @param lockFile the file whose lock stands for this mutex across processes
     */
    public NamedLock(File lockFile) {
        // Guarded so that two threads creating a lock for the same path still end up with one
        // Shared.
        synchronized (BY_PATH) {
            Shared known = BY_PATH.get(lockFile.getAbsolutePath());
            if (known == null) {
                known = new Shared(lockFile);
                BY_PATH.put(lockFile.getAbsolutePath(), known);
            }
            shared = known;
        }
    }

    /**
     * @param name the mutex's name; its lock file lies in the {@code Data2} storage directory
     */
    public static NamedLock create(String name) {
        return new NamedLock(SharedCounter.Storage.Data2.file(name + ".lock"));
    }

    /**
     * Waits until this thread holds the mutex. An interrupt does not end the wait; the thread's
     * interrupt flag is set again once the mutex is held.
     *
     * @return how many times this thread now holds it (at least 1)
     */
    public int lock() {
        shared.threads.lock();
        // Only the first hold touches the file; nested holds just raise the ReentrantLock count,
        // so a thread never waits on its own file lock.
        if (shared.threads.getHoldCount() == 1) {
            boolean interrupted = false;
            try {
                while (!shared.file.tryLock()) {
                    try {
                        Thread.sleep(RETRY_MS);
                    } catch (InterruptedException e) {
                        interrupted = true;
                    }
                }
            } catch (RuntimeException e) {
                shared.threads.unlock();
                throw e;
            } finally {
                if (interrupted)
                    Thread.currentThread().interrupt();
            }
        }
        return shared.threads.getHoldCount();
    }

    /**
     * Gives up one hold of this thread; the last one lets other processes in. Does nothing if this
     * thread does not hold the mutex.
     */
    public void unlock() {
        if (!shared.threads.isHeldByCurrentThread())
            return;
        // The file is released first, while the thread lock still shuts out the other threads
        // here, so the next thread in finds the file free instead of polling for it.
        if (shared.threads.getHoldCount() == 1)
            shared.file.unlock();
        shared.threads.unlock();
    }
}
