/*
 * Holds one process-wide thread pool that all submitted tasks share.
 */
package com.ralvivan.iot.support.shell;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The threads ShellRunner drains a command's output on: each task gets a thread at once, so the
 * stdout and stderr readers run side by side.
 */
public final class ShellExecutor {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "ShellExecutor");
        // Daemon threads, so a reader still blocked on a stream never keeps the process from
        // exiting.
        thread.setDaemon(true);
        return thread;
    });

    private ShellExecutor() {
    }

    public static Future<?> submit(Runnable task) {
        return EXECUTOR.submit(task);
    }
}
