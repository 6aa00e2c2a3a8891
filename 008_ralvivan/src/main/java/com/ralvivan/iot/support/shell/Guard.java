/*
 * Retries a blocking call until it finishes without an interrupt, then restores any interrupt it
 * swallowed. The void form wraps its task as one that returns null.
 */
package com.ralvivan.iot.support.shell;

/**
 * Runs a blocking task to its end: an interrupt makes it try again, and the thread's interrupt
 * flag is set once more when the task is done.
 */
public final class Guard {

    /** A blocking task with a result. */
    public interface Task<T> {
        T call() throws InterruptedException;
    }

    /** A blocking task without a result. */
    public interface VoidTask {
        void call() throws InterruptedException;
    }

    private Guard() {
    }

    public static <T> T run(Task<T> task) {
        boolean interrupted = false;
        try {
            while (true) {
                try {
                    // A task interrupted midway starts over from its beginning, so it must be safe
                    // to call again.
                    return task.call();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
        } finally {
            // Restored only after the loop, because setting the flag inside it would make the next
            // call throw at once, forever.
            if (interrupted)
                Thread.currentThread().interrupt();
        }
    }

    public static void run(final VoidTask task) {
        run(new Task<Void>() {
            @Override
            public Void call() throws InterruptedException {
                task.call();
                return null;
            }
        });
    }
}
