/*
 * Runs in a separate JVM to hold a shared counter count, a named lock or a lock file, so tests can
 * see state held by another process. start() launches main() on the test classpath and blocks
 * until the child prints "holding". The child then waits for end of input, which stop() produces
 * by closing the pipe, and afterwards gives back the lock or count and exits.
 */
package com.ralvivan.iot.support.handle;

import com.ralvivan.iot.common.sync.shared.lock.NamedLock;
import com.ralvivan.iot.support.control.FileLockHandle;
import com.ralvivan.iot.core.sync.shared.counter.SharedCounter;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Test helper: another process of the terminal, in its own JVM. With "count NAME" it holds one
 * count of the shared counter NAME (Data2), with "lock NAME" the named lock NAME, with "try NAME"
 * the lock file of NAME if no one holds it, until its standard input closes.
 */
public final class OtherProcess {

    private OtherProcess() {
    }

    public static void main(String[] args) throws IOException {
        // Counter and lock are both built from the name in args[1]; args[0] chooses what is taken.
        SharedCounter counter = SharedCounter.create(SharedCounter.Storage.Data2, args[1]);
        NamedLock lock = NamedLock.create(args[1]);
        if (args[0].equals("lock"))
            lock.lock();
        else if (args[0].equals("try")) {
            // If the lock file is already held, the child prints "refused" and exits, which
            // start() turns into an exception.
            if (!new FileLockHandle(args[1]).tryLock()) {
                System.out.println("refused");
                return;
            }
        } else
            counter.increase();
        System.out.println("holding");
        // The flush sends the line at once, since start() blocks until it reads it.
        System.out.flush();
        // read() returns -1 only at end of stream, that is, once stop() closes the pipe.
        while (System.in.read() >= 0) {
            // held until the input ends
        }
        if (args[0].equals("lock"))
            lock.unlock();
        else if (args[0].equals("count"))
            counter.decrease();
    }

    /** Starts the helper and returns once it holds. */
    public static Process start(String what, String name) throws IOException {
        String java = new File(new File(System.getProperty("java.home"), "bin"), "java").getPath();
        // Merging stderr puts a child's error output in the line start() reads, so it shows up in
        // the exception message.
        Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                OtherProcess.class.getName(), what, name).redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(process.getInputStream()))
                .readLine();
        // A null line, from a child that exited silently, or "refused" also fails here.
        if (!"holding".equals(line))
            throw new IllegalStateException("helper process failed: " + line);
        return process;
    }

    /** Makes the helper let go and waits for its end. */
    public static void stop(Process process) throws InterruptedException, IOException {
        // Closing the child's stdin ends its wait loop; waitFor() returns after the child has let
        // go and exited.
        process.getOutputStream().close();
        process.waitFor();
    }
}
