package com.ralvivan.stubs.device;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in of the terminal's serial wiring: puts a module's stand-in on one of the product's tty
 * paths (e.g. {@code /dev/ttyHS3}). It starts
 * {@code socat pty,raw,echo=0,link=<product path> pty,raw,echo=0,link=<product path>.peer}, so
 * that bytes the product writes on its path come out of {@link #getInputStream()} and bytes written
 * to {@link #getOutputStream()} reach the product. Runs inside {@code stubs/terminal-env}, where
 * /dev is private.
 */
public final class SerialWire implements Closeable {

    private static final long START_TIMEOUT_MS = 5000;

    private final Process socat;
    private final FileInputStream in;
    private final FileOutputStream out;

    private SerialWire(String productPath) throws IOException {
        String peerPath = productPath + ".peer";
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + productPath,
                "pty,raw,echo=0,link=" + peerPath).redirectErrorStream(true).start();
        try {
            long deadline = System.currentTimeMillis() + START_TIMEOUT_MS;
            while (!new File(productPath).exists() || !new File(peerPath).exists()) {
                if (!socat.isAlive()) {
                    throw new IOException("socat on " + productPath + ": " + output(socat.getInputStream()));
                }
                if (System.currentTimeMillis() > deadline) {
                    throw new IOException("socat did not link " + productPath);
                }
                Thread.sleep(10);
            }
            in = new FileInputStream(peerPath);
            out = new FileOutputStream(peerPath);
        } catch (IOException e) {
            stop();
            throw e;
        } catch (InterruptedException e) {
            stop();
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while linking " + productPath, e);
        }
    }

    /**
     * Links a new serial line at {@code productPath} and opens its module end.
     *
     * @throws IOException when socat cannot start or does not make the links in time
     */
    public static SerialWire connect(String productPath) throws IOException {
        return new SerialWire(productPath);
    }

    /** Bytes the product writes on its path. */
    public InputStream getInputStream() {
        return in;
    }

    /** Bytes written here are read by the product on its path. */
    public OutputStream getOutputStream() {
        return out;
    }

    /** Stops socat, which removes both links; a read blocked on the module's end then fails. */
    @Override
    public void close() {
        stop();
        try {
            in.close();
            out.close();
        } catch (IOException ignored) {
        }
    }

    private void stop() {
        socat.destroy();
        boolean interrupted = false;
        while (true) {
            try {
                socat.waitFor();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    private static String output(InputStream stream) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        byte[] buffer = new byte[256];
        for (int n; (n = stream.read(buffer)) > 0; ) {
            text.write(buffer, 0, n);
        }
        return text.toString().trim();
    }
}
