/*
 * Gives the utils package a task entry point that hands every task to ShellExecutor.submit.
 */
package com.ralvivan.iot.support.utils;

import com.ralvivan.iot.support.shell.ShellExecutor;

/**
 * The SDK's worker threads under this name; see {@link ShellExecutor}.
 */
public final class ThreadPool {

    private ThreadPool() {
    }

    /** Runs {@code task} on a thread of its own at once. */
    public static void execute(Runnable task) {
        ShellExecutor.submit(task);
    }
}
