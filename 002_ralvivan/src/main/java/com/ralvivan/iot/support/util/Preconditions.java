/*
 * A check class under another name; it inherits every static check.
 */
package com.ralvivan.iot.support.util;

/**
 * The SDK's checks under this name; see {@link com.ralvivan.iot.support.util.Checks}.
 */
public final class Preconditions extends Checks {

    private Preconditions() {
    }
}
