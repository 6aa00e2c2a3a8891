/*
 * Builds immutable descriptions of a serial line: a tty path, a baud rate and three optional
 * format items. Every holder type (Config, Settings, Setting, Params, PortConfig, Handle) extends
 * Descriptor and differs only in its name and the factories it offers. Every factory chain ends in
 * a private constructor that hands the values to Descriptor unchanged. Nothing is checked here: a
 * null path or a baud rate of 0 is kept as given for the consumer to handle, as SerialCommander
 * consumes Config.create(path, baudRate, 0).
 */
package com.ralvivan.support.util;

import com.ralvivan.support.util.serial.SerialSettings;

/**
 * The serial port a peripheral sits on, as the product's drivers describe it: the tty path, the
 * speed and the line format. The byte-stream ports open a line from a {@link Descriptor}
 * ({@code com.ralvivan.iot.support.util.SerialTransport.create}).
 */
public final class SerialPort {

    /**
     * Only a namespace for the description types; no instance of it is ever made.
     */
    private SerialPort() {
    }

    /**
     * A serial line: tty path, baud rate, data bits, parity and stop bits. A format item left null
     * means 8 data bits, no parity, 1 stop bit. The open flags the drivers pass (0x182 =
     * O_RDWR|O_EXCL|O_NOCTTY) are those of a native open; the byte-stream ports always open the
     * path for reading and writing.
     */
    public static class Descriptor {
        /**
         * The tty path, kept as given even when null.
         */
        private final String path;
        /**
         * Stored as given, with no range check, so 0 or a negative rate passes through.
         */
        private final int baudRate;
        /**
         * Each format item may be null on its own, so a description can set parity yet keep the
         * default char size.
         */
        private final SerialSettings.CharSize charSize;
        private final SerialSettings.Parity parity;
        private final SerialSettings.StopBits stopBits;

        /**
         * Protected so the nested holders can reach it through super. The path string and the enum
         * values are immutable, so storing them as given keeps the description immutable.
         */
        protected Descriptor(String path, int baudRate, SerialSettings.CharSize charSize,
                             SerialSettings.Parity parity, SerialSettings.StopBits stopBits) {
            this.path = path;
            this.baudRate = baudRate;
            this.charSize = charSize;
            this.parity = parity;
            this.stopBits = stopBits;
        }

        /** The tty path, e.g. {@code /dev/ttyHSL1}. */
        public String getPath() {
            return path;
        }

        public int getBaudRate() {
            return baudRate;
        }

        /** Data bits, or null for 8. */
        public SerialSettings.CharSize getCharSize() {
            return charSize;
        }

        /** Parity, or null for none. */
        public SerialSettings.Parity getParity() {
            return parity;
        }

        /** Stop bits, or null for 1. */
        public SerialSettings.StopBits getStopBits() {
            return stopBits;
        }
    }

    /** A port description under this name. */
    public static final class Config extends Descriptor {
        /**
         * Private, so a Config comes only from its static factories.
         */
        private Config(String path, int baudRate, SerialSettings.CharSize charSize,
                       SerialSettings.Parity parity, SerialSettings.StopBits stopBits) {
            super(path, baudRate, charSize, parity, stopBits);
        }

        /**
         * Short form: all three format items are null, which reads as 8 data bits, no parity and 1
         * stop bit.
         */
        public static Config create(String path, int baudRate, int flags) {
            return create(path, baudRate, flags, null, null, null);
        }

        /**
         * The full form, where every other Config factory ends.
         */
        public static Config create(String path, int baudRate, int flags, SerialSettings.CharSize charSize,
                                    SerialSettings.Parity parity, SerialSettings.StopBits stopBits) {
            return new Config(path, baudRate, charSize, parity, stopBits);
        }

        /**
         * Same result as the three-argument create.
         */
        public static Config of(String path, int baudRate, int flags) {
            return create(path, baudRate, flags);
        }
    }

    /** A port description under this name. */
    public static final class Settings extends Descriptor {
        private Settings(String path, int baudRate, SerialSettings.CharSize charSize,
                         SerialSettings.Parity parity, SerialSettings.StopBits stopBits) {
            super(path, baudRate, charSize, parity, stopBits);
        }

        /**
         * Short form with 8N1 defaults, by way of the six-argument create.
         */
        public static Settings create(String path, int baudRate, int flags) {
            return create(path, baudRate, flags, null, null, null);
        }

        public static Settings create(String path, int baudRate, int flags, SerialSettings.CharSize charSize,
                                      SerialSettings.Parity parity, SerialSettings.StopBits stopBits) {
            return new Settings(path, baudRate, charSize, parity, stopBits);
        }

        /**
         * Gives exactly what the six-argument create gives.
         */
        public static Settings createWithOptions(String path, int baudRate, int flags, SerialSettings.CharSize charSize,
                                                 SerialSettings.Parity parity, SerialSettings.StopBits stopBits) {
            return create(path, baudRate, flags, charSize, parity, stopBits);
        }

        /**
         * Another name for the three-argument create.
         */
        public static Settings of(String path, int baudRate, int flags) {
            return create(path, baudRate, flags);
        }

        /**
         * Another name for the six-argument create.
         */
        public static Settings of(String path, int baudRate, int flags, SerialSettings.CharSize charSize,
                                  SerialSettings.Parity parity, SerialSettings.StopBits stopBits) {
            return create(path, baudRate, flags, charSize, parity, stopBits);
        }
    }

    /** A port description under this name. */
    public static final class Setting extends Descriptor {
        private Setting(String path, int baudRate, SerialSettings.CharSize charSize,
                        SerialSettings.Parity parity, SerialSettings.StopBits stopBits) {
            super(path, baudRate, charSize, parity, stopBits);
        }

        /**
         * Short form with null format items, meaning 8N1.
         */
        public static Setting create(String path, int baudRate, int flags) {
            return create(path, baudRate, flags, null, null, null);
        }

        /**
         * The full form that every Setting factory reaches.
         */
        public static Setting create(String path, int baudRate, int flags, SerialSettings.CharSize charSize,
                                     SerialSettings.Parity parity, SerialSettings.StopBits stopBits) {
            return new Setting(path, baudRate, charSize, parity, stopBits);
        }

        public static Setting of(String path, int baudRate, int flags) {
            return create(path, baudRate, flags);
        }

        public static Setting of(String path, int baudRate, int flags, SerialSettings.CharSize charSize,
                                 SerialSettings.Parity parity, SerialSettings.StopBits stopBits) {
            return create(path, baudRate, flags, charSize, parity, stopBits);
        }
    }

    /** A port description under this name. */
    public static final class Params extends Descriptor {
        private Params(String path, int baudRate, SerialSettings.CharSize charSize,
                       SerialSettings.Parity parity, SerialSettings.StopBits stopBits) {
            super(path, baudRate, charSize, parity, stopBits);
        }

        /**
         * The only Params factory. All six arguments are required, though the format items may
         * still be null.
         */
        public static Params of(String path, int baudRate, int flags, SerialSettings.CharSize charSize,
                                SerialSettings.Parity parity, SerialSettings.StopBits stopBits) {
            return new Params(path, baudRate, charSize, parity, stopBits);
        }
    }

    /** A port description under this name. */
    public static final class PortConfig extends Descriptor {
        /**
         * Takes no format items, so a PortConfig always describes an 8N1 line.
         */
        private PortConfig(String path, int baudRate) {
            super(path, baudRate, null, null, null);
        }

        public static PortConfig create(String path, int baudRate, int flags) {
            return new PortConfig(path, baudRate);
        }
    }

    /** A port description under this name; a driver without a serial port returns null. */
    public static final class Handle extends Descriptor {
        private Handle() {
            // Every item is empty: null path, baud 0 and null format items.
            super(null, 0, null, null, null);
        }
    }
}
