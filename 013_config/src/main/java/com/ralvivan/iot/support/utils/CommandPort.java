/*
 * Thin subclass of SerialCommander that renames its pieces for the model D2's commander. InFrame
 * seals getValue to return getCommandId, so the id a reply names is the value the engine sees for
 * it. FramePicker seals pickFrames to call pick with the same byte list and output list. Instances
 * are made through create.
 */
package com.ralvivan.iot.support.utils;

import com.ralvivan.iot.support.util.SerialCommander;

import java.util.List;

/**
 * The command engine of {@link SerialCommander} under the names the model D2's commander uses:
 * {@link OutFrame} is a request, {@link InFrame} a reply that names its command id,
 * {@link FramePicker#pick} cuts the frames.
 */
public class CommandPort<K, ID, F> extends SerialCommander<K, ID, F> {

    /**
     * Protected, so outside subclasses go through create.
     */
    protected CommandPort(String path, int baudRate) {
        super(path, baudRate);
    }

    /** An engine on the tty {@code path} at {@code baudRate}, 8N1; open it with {@link #open()}. */
    public static <K, ID, F> CommandPort<K, ID, F> create(String path, int baudRate) {
        return new CommandPort<>(path, baudRate);
    }

    public abstract static class OutFrame extends Request {
    }

    public abstract static class InFrame<ID> extends Response<ID> {
        public abstract ID getCommandId();

        @Override
        public final Object getValue() {
            // final, so a subclass can change what the engine sees only by its command id.
            return getCommandId();
        }
    }

    public abstract static class FramePicker<F> extends SerialCommander.FramePicker<F> {
        public abstract void pick(List<Byte> in, List<F> out);

        @Override
        public final void pickFrames(List<Byte> in, List<F> out) {
            // Passes both lists straight through; whatever pick leaves in in or adds to out is
            // what the engine gets.
            pick(in, out);
        }
    }

    /** What an asynchronous executor returns: the replies go to its listener. */
    public static final class Result extends Reply {
        /**
         * Private constructor: no instance is created in this code.
         */
        private Result() {
        }
    }
}
