/*
 * Forwards to Guard. call passes the task straight through, since Task extends Guard.Task, while
 * run adapts an Action into a Guard.VoidTask.
 */
package com.ralvivan.iot.support.shell;

/**
 * {@link Guard} under the names XtPin calls: the task runs again after each interrupt, and the
 * interrupt flag is set again at the end.
 */
public final class InterruptGuard {

    /** A blocking task with a result. */
    public interface Task<T> extends Guard.Task<T> {
    }

    /** A blocking task without a result. */
    public interface Action {
        void run() throws InterruptedException;
    }

    private InterruptGuard() {
    }

    public static <T> T call(Task<T> task) {
        return Guard.run(task);
    }

    public static void run(final Action action) {
        // Action declares run, not call, so it needs this adapter rather than a cast.
        Guard.run(new Guard.VoidTask() {
            @Override
            public void call() throws InterruptedException {
                action.run();
            }
        });
    }
}
