/*
 * Declares the per-model control that a product supplies, namely its barcode driver, its other
 * drivers and the capabilities that block one another, together with the pin helpers the controls
 * use. Pin and Switch are contracts whose default methods all lead to each other, so an
 * implementation supplies one of them and gets the rest. SysfsNode and its subclasses are concrete
 * node files: each holds a path and writes text to it, throwing an unchecked exception on failure.
 */
package com.ralvivan.iot.support.control;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Set;

/**
 * The control of one terminal model: ProductManager creates one per product and asks it for the
 * barcode driver, the other peripherals' drivers and the capabilities that block a capability.
 * The pin types below are the sysfs nodes through which the controls power their peripherals.
 */
public abstract class PinControl {
    /**
     * Tag of the pin write log lines.
     */
    private static final String TAG = "PinControl";

    /**
     * @return the barcode scanner's driver
     */
    public abstract ProductManager.DeviceDriver getDriver();

    /**
     * @return the drivers of the other peripherals
     */
    public abstract ProductManager.DriverSet getDriverSet();

    /**
     * @return the capabilities that, while held, keep the given one from being obtained
     */
    public abstract Set<ProductManager.Capability> getCapabilities(ProductManager.Capability capability);

    /**
     * A pin of the board. Its one property, the path of its sysfs node, goes by four names; a pin
     * implements one of them and the others lead to it.
     */
    public interface Pin {
        /**
         * The four getters call each other in a ring, from getPath to getValue to readValue to
         * read and back to getPath. Implementing readValue alone, for example, lets every getter
         * reach it; implementing none makes any of them recurse until StackOverflowError.
         */
        default String getPath() {
            return getValue();
        }

        default String getValue() {
            return readValue();
        }

        default String readValue() {
            return read();
        }

        default String read() {
            return getPath();
        }

        /**
         * A pin that is switched on and off; it implements one of the two names.
         */
        interface Switch {
            /**
             * setEnabled and set call each other in the same way, so an implementation must
             * override one of them.
             */
            default void setEnabled(boolean enable) {
                set(enable);
            }

            default void set(boolean enable) {
                setEnabled(enable);
            }
        }

        /**
         * A sysfs node file: "1" switches it on, "0" off, and any text may be written to it.
         */
        class SysfsNode {
            /**
             * SysfsNode is a class nested in an interface, hence public and static, and it does
             * not implement Pin or Switch; its own getters return the path directly.
             */
            private final String path;

            protected SysfsNode(String dir, String name) {
                // Built with new File(dir, name).getPath(); a null dir leaves the name itself as
                // the path.
                this.path = new File(dir, name).getPath();
            }

            public static SysfsNode create(String dir, String name) {
                return new SysfsNode(dir, name);
            }

            public static SysfsNode of(String dir, String name) {
                // create is static, so this always builds a plain SysfsNode: Config.of and
                // Handle.of resolve here and give a SysfsNode, not their subclass, whereas Node
                // declares its own of.
                return create(dir, name);
            }

            /**
             * @return the node's file path; the value getters name the same path
             */
            public String getPath() {
                return path;
            }

            public String getValue() {
                return path;
            }

            public String readValue() {
                return path;
            }

            public String read() {
                return path;
            }

            public String path() {
                return path;
            }

            /**
             * Writes the text to the node.
             *
             * @throws UncheckedIOException when the node can't be written
             */
            public void write(String content) {
                // Opens the node for writing, truncating it, and try-with-resources closes it on
                // every path.
                try (FileOutputStream out = new FileOutputStream(path)) {
                    // Characters outside ASCII are written as '?'.
                    out.write(content.getBytes(StandardCharsets.US_ASCII));
                    Log.v(TAG, "pin write:" + path + " :" + content);
                } catch (IOException e) {
                    Log.e(TAG, "pin write:" + path + " " + content + " failed: " + e.getMessage());
                    // Logged, then rethrown unchecked, so callers need no throws clause but still
                    // see the failure.
                    throw new UncheckedIOException(e);
                }
            }

            public void setValue(String content) {
                write(content);
            }

            public void writeValue(String content) {
                write(content);
            }

            /**
             * Writes "1" to switch the node on, "0" to switch it off.
             */
            public void setEnabled(boolean enable) {
                // true writes "1" and false writes "0", the same as setValue("1") and
                // setValue("0").
                write(enable ? "1" : "0");
            }

            /**
             * Overloads setValue(String); a boolean argument picks this one.
             */
            public void setValue(boolean enable) {
                setEnabled(enable);
            }

            public void set(boolean enable) {
                setEnabled(enable);
            }
        }

        /** A sysfs node under the name XtPin uses. */
        class Config extends SysfsNode {
            /**
             * Private constructor: instances come only from Config.create.
             */
            private Config(String dir, String name) {
                super(dir, name);
            }

            public static Config create(String dir, String name) {
                return new Config(dir, name);
            }
        }

        /** A sysfs node under the name the S917V9 GMS pins use. */
        class Handle extends SysfsNode {
            private Handle(String dir, String name) {
                super(dir, name);
            }

            public static Handle create(String dir, String name) {
                return new Handle(dir, name);
            }
        }

        /** A sysfs node under the name the S917V12, S917V9 and ST907V60 pins use. */
        class Node extends SysfsNode {
            private Node(String dir, String name) {
                super(dir, name);
            }

            public static Node create(String dir, String name) {
                return new Node(dir, name);
            }

            public static Node of(String dir, String name) {
                return create(dir, name);
            }
        }
    }

    /**
     * Gpio levels of a peripheral's power table.
     */
    public static final class Gpio {
        /**
         * Private: Gpio only groups Level and is never instantiated.
         */
        private Gpio() {
        }

        /**
         * {@code l}: high while the peripheral is enabled, low when disabled; {@code o}: low while
         * it is enabled; {@code x}: left untouched.
         */
        public enum Level {
            l, o, x
        }
    }

    /**
     * Sysfs nodes of the USB switch.
     */
    public static final class Sysfs {
        /**
         * Private: Sysfs only groups the node classes.
         */
        private Sysfs() {
        }

        /** A node; a null directory leaves the name alone as its path. */
        public static final class Node extends Pin.SysfsNode {
            /**
             * The path comes from new File(dir, name).getPath(), so create(null, "/x/y") gives
             * "/x/y".
             */
            private Node(String dir, String name) {
                super(dir, name);
            }

            public static Node create(String dir, String name) {
                return new Node(dir, name);
            }
        }

        /** A node under the name the radio USB pins use. */
        public static final class PinFile extends Pin.SysfsNode {
            /**
             * Adds nothing to SysfsNode but its type; PinFile.of resolves to SysfsNode.of and
             * gives a plain SysfsNode.
             */
            private PinFile(String dir, String name) {
                super(dir, name);
            }

            public static PinFile create(String dir, String name) {
                return new PinFile(dir, name);
            }
        }
    }
}
