/*
 * Names three serial device nodes, each constant holding the /dev path that callers open.
 */
package com.ralvivan.iot.support.control.device;

enum  TtyPort {
    ttyHS1("/dev/ttyHS1"),
    ttyHS2("/dev/ttyHS2"),
    ttyHS3("/dev/ttyHS3");

    public final String getPath() {
        return path;
    }

    private final String path;

    TtyPort(final String tty) {
        this.path = tty;
    }
}
