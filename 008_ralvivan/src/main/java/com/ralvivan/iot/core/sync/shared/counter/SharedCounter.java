/*
 * Keeps one small text file per process that holds that process's count. increase and decrease
 * rewrite only the process's own file, while the global, others and holder readings list the count
 * directory, drop entries that are not the id of a running process, and sum or count the rest. A
 * count of 0 is stored as no file at all. The process id is read once from /proc/self, and any
 * file that cannot be read counts as 0.
 */
package com.ralvivan.iot.core.sync.shared.counter;

import com.ralvivan.iot.common.sync.shared.lock.NamedLock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A named use counter shared by all processes of the device. Each process keeps its own count in a
 * file named by its process id, in the directory {@code <name>.count} of the chosen storage; a
 * count of a process that no longer runs is not counted. The counts:
 * <ul>
 * <li>local: this process's count;</li>
 * <li>global: the sum of the counts of all running processes, this one included;</li>
 * <li>others: global minus local;</li>
 * <li>holders: how many running processes have a count above 0.</li>
 * </ul>
 * {@link #lock()} takes the counter's {@link NamedLock} (file {@code <name>.lock}), under which
 * callers read and change the counts as one step. The other counter, flag and claim names of the
 * SDK build on this class.
 */
public class SharedCounter {

    /**
     * The shared storage directories; the device environment creates them. The counters, locks and
     * persisted choices live in a folder {@code iot-shared} inside.
     */
    public enum Storage {
        Data2("/data/local/tmp"),
        MntSdcard("/mnt/sdcard");

        private static final char[] HEX = "0123456789ABCDEF".toCharArray();
        private final File dir;

        Storage(String root) {
            dir = new File(root, "iot-shared");
        }

        /**
         * The file for a name in this storage. Any byte of the name other than a letter, digit,
         * '.', '_' or '-' is written as %XX, so a name with '/' stays one file and each name has
         * its own file.
         */
        public File file(String name) {
            StringBuilder safe = new StringBuilder();
            // Works on UTF-8 bytes, so 'é' becomes %C3%A9 and '/' becomes %2F; '%' itself is
            // escaped to %25, so an escaped name never equals a literal one.
            for (byte b : name.getBytes(java.nio.charset.Charset.forName("UTF-8"))) {
                // Masking keeps the bytes from 0x80 up out of the letter ranges, so non-ASCII
                // bytes are always escaped.
                char c = (char) (b & 0xff);
                if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                        || c == '.' || c == '_' || c == '-') {
                    safe.append(c);
                } else {
                    safe.append('%').append(HEX[(b >> 4) & 0xf]).append(HEX[b & 0xf]);
                }
            }
            return new File(dir, safe.toString());
        }
    }

    /**
     * Resolved once, at class load; if /proc/self cannot be resolved, the class fails to
     * initialise.
     */
    private static final String PID = currentPid();

    private final NamedLock mutex;
    private final File counts;

    /**
     * @param storage a storage constant; constants of other enums are taken by their name
     * @param name    the counter's name; the same name gives the same counter in every process
     */
    protected SharedCounter(Enum<?> storage, String name) {
        // Any enum constant named Data2 or MntSdcard maps here; any other name makes valueOf throw
        // IllegalArgumentException.
        Storage where = Storage.valueOf(storage.name());
        // For the name "x", the lock file is x.lock and the per-process counts lie in the
        // directory x.count, both inside iot-shared.
        mutex = new NamedLock(where.file(name + ".lock"));
        counts = where.file(name + ".count");
    }

    /**
     * @return the counter of this name in this storage
     */
    public static SharedCounter create(Storage storage, String name) {
        return new SharedCounter(storage, name);
    }

    /**
     * @return this counter
     */
    public SharedCounter shared() {
        return this;
    }

    /**
     * Waits for the counter's cross-process lock; reentrant for the holding thread.
     *
     * @return how many times this thread now holds it (at least 1)
     */
    public int lock() {
        return mutex.lock();
    }

    /**
     * Gives up one hold of the lock; does nothing if this thread does not hold it.
     */
    public void unlock() {
        mutex.unlock();
    }

    /**
     * Adds one to the local count.
     *
     * @throws IllegalStateException if the count file cannot be written
     */
    public void increase() {
        add(1);
    }

    /**
     * Takes one from the local count; it does not go below 0.
     */
    public void decrease() {
        add(-1);
    }

    /**
     * @return this process's count
     */
    public int getLocalCount() {
        return read(new File(counts, PID));
    }

    /**
     * @return the sum of the counts of all running processes
     */
    public int getGlobalCount() {
        return total(false);
    }

    /**
     * @return the counts of the other running processes
     */
    public int getOthersCount() {
        return getGlobalCount() - getLocalCount();
    }

    /**
     * @return how many running processes have a count above 0
     */
    public int getHolderCount() {
        return total(true);
    }

    private int total(boolean holders) {
        // null while the count directory does not exist or cannot be listed, which gives 0.
        String[] pids = counts.list();
        int total = 0;
        if (pids == null)
            return 0;
        for (String pid : pids) {
            // Skips names that are not all digits, such as a <pid>.new being written, and ids with
            // no /proc entry, so a crashed process's leftover count drops out without being
            // deleted.
            if (!pid.matches("[0-9]+") || !new File("/proc", pid).exists())
                continue;
            int count = read(new File(counts, pid));
            // In holder mode each positive count adds 1, however large it is.
            total += holders ? (count > 0 ? 1 : 0) : count;
        }
        return total;
    }

    private void add(int delta) {
        File own = new File(counts, PID);
        // A missing file starts from 0, so decrease at 0 gives -1, which is handled below as 0.
        int count = read(own) + delta;
        // A count of 0 is kept as no file; deleting a file that is absent does no harm.
        if (count <= 0) {
            own.delete();
            return;
        }
        // The new value goes to <pid>.new and is then renamed over the own file, so the file is
        // replaced whole rather than rewritten in place; total skips the .new name because it is
        // not all digits.
        File next = new File(counts, PID + ".new");
        try {
            // Creates iot-shared and the count directory on every write; mkdir does nothing when
            // they exist, and the storage root itself is not created.
            counts.getParentFile().mkdir();
            counts.mkdir();
            FileOutputStream out = new FileOutputStream(next);
            try {
                out.write(Integer.toString(count).getBytes("US-ASCII"));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot write " + own, e);
        }
        if (!next.renameTo(own))
            throw new IllegalStateException("cannot write " + own);
    }

    /**
     * Any failure to open, read or parse, a missing file included, yields 0; surrounding
     * whitespace is trimmed before parsing.
     */
    private static int read(File file) {
        try {
            RandomAccessFile in = new RandomAccessFile(file, "r");
            try {
                byte[] text = new byte[(int) in.length()];
                in.readFully(text);
                return Integer.parseInt(new String(text, "US-ASCII").trim());
            } finally {
                in.close();
            }
        } catch (IOException | NumberFormatException e) {
            return 0;
        }
    }

    private static String currentPid() {
        try {
            // /proc/self links to /proc/<pid>, so the canonical file's name is this process's id.
            return new File("/proc/self").getCanonicalFile().getName();
        } catch (IOException e) {
            throw new IllegalStateException("no process id", e);
        }
    }
}
