/*
 * Static guards that throw when a condition is false. The check, require and checkState forms
 * throw IllegalStateException, checkArgument throws IllegalArgumentException, and checkOrThrow
 * throws a failure the caller has already built.
 */
package com.ralvivan.iot.support.util;

/**
 * The SDK's checks: a false state fails with {@link IllegalStateException}, a false argument with
 * {@link IllegalArgumentException}. The other check names of the SDK extend this class.
 */
public class Checks {

    /**
     * Protected so that the other check classes can extend this one and inherit its static
     * methods.
     */
    protected Checks() {
    }

    /**
     * check and require are the state form, so a false condition gives IllegalStateException, not
     * IllegalArgumentException.
     */
    public static void check(boolean condition) {
        checkState(condition);
    }

    public static void check(boolean condition, String message) {
        checkState(condition, message);
    }

    public static void require(boolean condition, String message) {
        checkState(condition, message);
    }

    public static void checkState(boolean condition) {
        if (!condition)
            throw new IllegalStateException();
    }

    public static void checkState(boolean condition, String message) {
        if (!condition)
            throw new IllegalStateException(message);
    }

    public static void checkArgument(boolean condition) {
        if (!condition)
            throw new IllegalArgumentException();
    }

    public static void checkArgument(boolean condition, String message) {
        if (!condition)
            throw new IllegalArgumentException(message);
    }

    /** Throws the given exception when the condition is false. */
    public static <E extends RuntimeException> void checkOrThrow(boolean condition, E failure) {
        // The failure argument is evaluated before the test, so the exception object is created
        // even when the condition holds.
        if (!condition)
            throw failure;
    }
}
