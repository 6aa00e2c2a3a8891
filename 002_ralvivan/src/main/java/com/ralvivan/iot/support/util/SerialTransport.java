/*
 * Opens a peripheral as a pair of file streams and runs a daemon thread that reads chunks and
 * hands copies to a listener. For a tty, the read and write paths are the same file, and the line
 * is configured by running stty once the streams are open. For the I2C bridge, two sysfs paths are
 * used, and the read side is reopened each time it yields no data. open, write, isOpen and close
 * are synchronized on the instance. The reader field serves both as the open flag and as the
 * signal that stops the reading thread.
 */
package com.ralvivan.iot.support.util;

import com.ralvivan.iot.support.shell.Guard;
import com.ralvivan.support.util.serial.SerialSettings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A byte stream to a peripheral. On a serial port the tty is opened for reading and writing and
 * its line (speed, data bits, parity, stop bits, raw) is set with {@code stty}; on the STM8S I2C
 * bridge bytes are read from one sysfs node and written to another. A background thread hands
 * every chunk read to the listener. {@code util.SerialPort} and {@code util.SerialLink} are the
 * same port under other names.
 */
public class SerialTransport {

    private static final String TAG = "SerialTransport";

    /** Pause before a sysfs node, which ends after each reading, is read anew. */
    private static final long NODE_POLL_MS = 20;
    /** How long {@link #close()} waits for the reading thread. */
    private static final long STOP_WAIT_MS = 1000;

    /** Receives the bytes read, on the reading thread. */
    public interface OnDataReceivedListener {
        void onDataReceived(byte[] data);
    }

    private final String readPath;
    private final String writePath;
    /** {@code stty} settings of a tty; null for a sysfs node pair. */
    private final List<String> line;
    /**
     * Even parity is applied by a second stty call after the line is set, because line always
     * includes -parenb.
     */
    private final boolean evenParity;

    /**
     * Volatile because callers set it while the reading thread reads it for each chunk.
     */
    private volatile OnDataReceivedListener listener;
    /**
     * Non-null exactly while the port is open. The reading thread keeps looping only while this
     * field still holds that thread.
     */
    private volatile Thread reader;
    /**
     * Touched only under the instance lock. The input stream is not kept here; it belongs to the
     * reading thread.
     */
    private FileOutputStream out;

    /** A port on the serial line the descriptor names. */
    protected SerialTransport(com.ralvivan.support.util.SerialPort.Descriptor port) {
        this(port.getPath(), port.getBaudRate(), port.getCharSize(), port.getParity(), port.getStopBits());
    }

    /**
     * A port on the tty {@code path}. A format item left null means 8 data bits, no parity, 1 stop
     * bit.
     */
    protected SerialTransport(String path, int baudRate, SerialSettings.CharSize charSize,
                              SerialSettings.Parity parity, SerialSettings.StopBits stopBits) {
        // Read and write go to the same tty. Any parity other than SerialSettings.Parity.Event
        // leaves the line without parity.
        this(path, path, line(baudRate, charSize, stopBits), parity == SerialSettings.Parity.Event);
    }

    private SerialTransport(String readPath, String writePath, List<String> line, boolean evenParity) {
        this.readPath = readPath;
        this.writePath = writePath;
        this.line = line;
        this.evenParity = evenParity;
    }

    /** A port on the serial line the descriptor names. */
    public static SerialTransport create(com.ralvivan.support.util.SerialPort.Descriptor port) {
        return new SerialTransport(port);
    }

    /** A port on the I2C bridge: bytes are read from {@code readPath}, written to {@code writePath}. */
    public static SerialTransport createI2c(String readPath, String writePath) {
        // A null line marks the sysfs case: no stty is run, and the reading thread reopens the
        // read node after each read that yields nothing.
        return new SerialTransport(readPath, writePath, null, false);
    }

    /**
     * The {@code stty} settings of a raw line without parity. A read waits at most a tenth of a
     * second (min 0 time 1), so that the reading thread sees {@link #close()}.
     */
    private static List<String> line(int baudRate, SerialSettings.CharSize charSize,
                                     SerialSettings.StopBits stopBits) {
        // Example: 115200 baud with null size and stop bits gives "115200 raw -echo min 0 time 1
        // cs8 -parenb -cstopb". Two stop bits turn -cstopb into cstopb.
        return Arrays.asList(String.valueOf(baudRate), "raw", "-echo", "min", "0", "time", "1",
                "cs" + (charSize == null ? 8 : charSize.getBits()), "-parenb",
                stopBits != null && stopBits.getCount() == 2 ? "cstopb" : "-cstopb");
    }

    /** Sets who receives the bytes read; set it before {@link #open()} to miss none. */
    public void setOnDataReceivedListener(OnDataReceivedListener listener) {
        this.listener = listener;
    }

    /**
     * Opens the port and starts reading. Does nothing when it is open already.
     *
     * @throws IOException when a path is missing or cannot be opened, or the line cannot be set
     */
    public synchronized void open() throws IOException {
        // A second open while the thread is running returns without touching the streams.
        if (reader != null) {
            return;
        }
        FileInputStream in = null;
        try {
            // The write side opens first. existing throws FileNotFoundException naming the path
            // when the file is absent.
            out = new FileOutputStream(existing(writePath));
            in = new FileInputStream(existing(readPath));
            if (line != null) {
                // stty runs on readPath, which for a tty is the same path as writePath.
                String failure = stty(readPath, line);
                if (failure != null) {
                    throw new IOException(failure);
                }
                // A line that takes no parity (a pseudo-terminal) is used without it.
                if (evenParity && (failure = stty(readPath, Arrays.asList("parenb", "-parodd"))) != null) {
                    Logger.warn(TAG, failure);
                }
            }
        } catch (IOException e) {
            // On any failure, both streams are closed and out is reset. reader stays null, so the
            // port remains closed and open can be tried again.
            close(in);
            close(out);
            out = null;
            throw e;
        }
        // A final copy for the anonymous Runnable. From here on the thread owns the stream and
        // closes it when it ends.
        final InputStream first = in;
        reader = new Thread(new Runnable() {
            @Override
            public void run() {
                read(first);
            }
        }, TAG + " " + readPath);
        // Daemon, so a port left open does not keep the process alive.
        reader.setDaemon(true);
        reader.start();
    }

    public synchronized boolean isOpen() {
        return reader != null;
    }

    /**
     * Writes all bytes to the port.
     *
     * @throws IOException when the port is not open or the write fails
     */
    public synchronized void write(byte[] data) throws IOException {
        // reader, not out, is the open test; both are set and cleared together under the lock.
        if (reader == null) {
            throw new IOException(writePath + " is not open");
        }
        out.write(data);
        out.flush();
    }

    /** Stops reading and closes the port. Does nothing when it is not open. */
    public synchronized void close() {
        final Thread stopped = reader;
        if (stopped == null) {
            return;
        }
        // Cleared first so the reading thread's loop test fails on its next pass. With min 0 time
        // 1, a tty read returns within about a tenth of a second.
        reader = null;
        close(out);
        out = null;
        // Waits up to STOP_WAIT_MS for the thread to end. The thread closes its own input stream
        // on exit.
        Guard.run(new Guard.VoidTask() {
            @Override
            public void call() throws InterruptedException {
                stopped.join(STOP_WAIT_MS);
            }
        });
    }

    private void read(InputStream in) {
        byte[] buffer = new byte[4096];
        try {
            // The loop stops once close clears reader or a later open replaces it with another
            // thread.
            while (reader == Thread.currentThread()) {
                // When a timed tty read brings nothing, n is not positive and the loop simply
                // tries again without reopening.
                int n = in.read(buffer);
                if (n > 0) {
                    OnDataReceivedListener l = listener;
                    if (l != null) {
                        // Each chunk is copied at its exact length because buffer is reused by the
                        // next read.
                        l.onDataReceived(Arrays.copyOf(buffer, n));
                    }
                } else if (line == null) {
                    // A sysfs node reads to its end each time: read it again from the start.
                    in.close();
                    Thread.sleep(NODE_POLL_MS);
                    in = new FileInputStream(readPath);
                }
            }
        } catch (IOException | InterruptedException e) {
            // Errors on a thread that close has already retired are not logged; only a failure of
            // the live reader is.
            if (reader == Thread.currentThread()) {
                Logger.warn(TAG, "reading " + readPath + " stopped", e);
            }
        } finally {
            // Closes whichever stream is current, including one reopened on the sysfs path.
            close(in);
        }
    }

    private static File existing(String path) throws FileNotFoundException {
        File file = new File(path);
        // Checked first so that a missing device fails with just its path as the message.
        if (!file.exists()) {
            throw new FileNotFoundException(path);
        }
        return file;
    }

    /**
     * Sets the line of the tty {@code path}.
     *
     * @return null, or what {@code stty} said when it failed
     * @throws IOException when {@code stty} cannot run
     */
    private static String stty(String path, List<String> settings) throws IOException {
        List<String> command = new ArrayList<>(Arrays.asList("stty", "-F", path));
        command.addAll(settings);
        // Error output is merged into standard output so that the failure text holds what stty
        // complained about.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The output is drained fully before waitFor, so stty cannot block on a full pipe.
        try (InputStream in = process.getInputStream()) {
            byte[] buffer = new byte[256];
            for (int n; (n = in.read(buffer)) > 0; ) {
                output.write(buffer, 0, n);
            }
        }
        try {
            if (process.waitFor() == 0) {
                return null;
            }
        } catch (InterruptedException e) {
            // An interrupted wait kills stty, restores the flag, and is reported as an IOException
            // subtype, so open's cleanup still runs.
            process.destroy();
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("stty " + path);
        }
        // Example: a failed "parenb -parodd" call returns "stty parenb -parodd: " followed by what
        // stty printed.
        return "stty " + String.join(" ", settings) + ": " + output.toString().trim();
    }

    private static void close(java.io.Closeable stream) {
        if (stream != null) {
            try {
                // Close failures are ignored; there is nothing further to release.
                stream.close();
            } catch (IOException ignored) {
            }
        }
    }
}
