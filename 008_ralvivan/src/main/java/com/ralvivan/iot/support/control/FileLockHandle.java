/*
 * Wraps an OS file lock taken through a FileChannel: tryLock opens the file and takes the lock
 * without blocking, and unlock closes the channel, which lets the lock go. A process-wide set of
 * canonical paths records the files this process holds, so a second handle, or a second tryLock on
 * the same handle, gets false instead of a channel exception.
 */
package com.ralvivan.iot.support.control;

import com.ralvivan.iot.core.sync.shared.counter.SharedCounter;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.OverlappingFileLockException;
import java.util.HashSet;
import java.util.Set;

/**
 * An exclusive lock on one file, shared by all processes of the device: while one handle holds it,
 * every other handle on the same file, in this process or another, fails to take it. It has no
 * re-entry of its own ({@code device.st917.FileLockCounter} and the named locks add that).
 */
public class FileLockHandle {

    /** Canonical paths of the lock files that handles of this process hold; guards opening and closing them. */
    private static final Set<String> HELD = new HashSet<>();

    private final File file;
    /**
     * Non-null exactly while this handle holds the lock.
     */
    private FileChannel channel;
    /**
     * The canonical path this handle put into HELD, so unlock removes the same entry.
     */
    private String heldPath;

    /**
     * @param name the lock's name; its file lies in the {@code Data2} storage directory
     */
    public FileLockHandle(String name) {
        // The same file as NamedLock.create(name) for the same name.
        this(SharedCounter.Storage.Data2.file(name + ".lock"));
    }

    /**
     * @param file the lock file, created when first locked
     */
    public FileLockHandle(File file) {
        this.file = file;
    }

    /**
     * Takes the lock without waiting.
     *
     * @return true if this handle now holds it; false if any holder (this handle included) has it
     * @throws IllegalStateException if the lock file cannot be opened
     */
    public synchronized boolean tryLock() {
        // tryLock and unlock both take the handle's monitor first and HELD second, always in that
        // order.
        synchronized (HELD) {
            FileChannel candidate = null;
            try {
                // Creates iot-shared if needed; the storage root must already exist.
                file.getParentFile().mkdir();
                String path = file.getCanonicalPath();
                // Java file locks belong to the whole process, so a second channel here would
                // throw OverlappingFileLockException; this check answers false first.
                if (HELD.contains(path))
                    return false; // another handle of this process holds it
                candidate = new RandomAccessFile(file, "rw").getChannel();
                // null means another process holds the file.
                if (candidate.tryLock() != null) {
                    channel = candidate;
                    heldPath = path;
                    HELD.add(path);
                    return true;
                }
            } catch (OverlappingFileLockException e) {
                // another handle of this process holds it
            } catch (IOException e) {
                close(candidate);
                throw new IllegalStateException("cannot open lock file " + file, e);
            }
            // A channel that did not get the lock is closed, so no file descriptor stays open.
            close(candidate);
            return false;
        }
    }

    /**
     * @return whether this handle holds the lock
     */
    public synchronized boolean isLocked() {
        return channel != null;
    }

    /**
     * Lets the lock go; does nothing if this handle does not hold it.
     */
    public synchronized void unlock() {
        synchronized (HELD) {
            // Closing the channel releases the file lock; the path leaves HELD only afterwards,
            // under the same guard, so no other handle sees it free too early.
            close(channel);
            channel = null;
            if (heldPath != null)
                HELD.remove(heldPath);
            heldPath = null;
        }
    }

    private static void close(FileChannel channel) {
        if (channel == null)
            return;
        try {
            channel.close();
        } catch (IOException e) {
            // closing releases the lock; nothing is left to do
        }
    }
}
