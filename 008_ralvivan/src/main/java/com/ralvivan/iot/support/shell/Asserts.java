/*
 * Inherits every check unchanged; final, and never instantiated through its private constructor.
 */
package com.ralvivan.iot.support.shell;

/**
 * The SDK's checks under this name; see {@link com.ralvivan.iot.support.util.Checks}.
 */
public final class Asserts extends com.ralvivan.iot.support.util.Checks {

    private Asserts() {
    }
}
