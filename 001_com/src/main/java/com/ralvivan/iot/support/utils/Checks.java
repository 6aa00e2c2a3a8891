/*
 * A check class under another name; it inherits every static check.
 */
package com.ralvivan.iot.support.utils;

/**
 * The SDK's checks under this name; see {@link com.ralvivan.iot.support.util.Checks}.
 */
public final class Checks extends com.ralvivan.iot.support.util.Checks {

    private Checks() {
    }
}
