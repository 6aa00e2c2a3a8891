/*
 * Keeps one choice per slot as the chosen option's decimal id in a small text file, and reads that
 * file afresh on every query. No value is cached between calls, instances or processes. set checks
 * and writes the id, get and isSet parse it back through chosen, and reset deletes the file.
 * Anything unreadable or unmatched counts as no choice.
 */
package com.ralvivan.iot.common.config.store;

import com.ralvivan.iot.common.config.types.ConfigTypes.Identified;
import com.ralvivan.iot.core.sync.shared.counter.SharedCounter;
import com.ralvivan.iot.support.util.Checks;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A choice among a fixed set of options (a build mode, a module model) that outlives the process.
 * A choice with a slot persists the chosen option's id in the file {@code choice.<slot>} of the
 * {@code Data2} storage, where every process and every later instance reads it back; a choice
 * without a slot (null) is fixed at its default. The other choice names of the SDK build on this
 * class.
 *
 * @param <T> the options' type
 */
public class ConfigOption<T extends Identified> {

    /**
     * Null exactly when the choice is fixed; set, reset and chosen all branch on it.
     */
    private final File file;
    private final T defaultValue;
    private final Set<T> options;

    /**
     * @param slot         the persisted slot, or null for a choice fixed at its default
     * @param defaultValue the value while nothing is chosen; may be null
     * @param options      the values that may be chosen
     */
    protected ConfigOption(Integer slot, T defaultValue, T[] options) {
        // Slot 3, for example, maps to the file choice.3.
        this.file = slot == null ? null : SharedCounter.Storage.Data2.file("choice." + slot);
        this.defaultValue = defaultValue;
        // A LinkedHashSet keeps the array's order and drops equal duplicates; the wrapper makes
        // the exposed set read-only.
        this.options = Collections.unmodifiableSet(new LinkedHashSet<T>(Arrays.asList(options)));
    }

    /**
     * @return a choice persisted in this slot (null: fixed at the default) among these options
     */
    public static <T extends Identified> ConfigOption<T> create(Integer slot, T defaultValue,
            T[] options) {
        return new ConfigOption<T>(slot, defaultValue, options);
    }

    /**
     * @return the chosen option, or the default while none is chosen
     */
    public T get() {
        T chosen = chosen();
        // The default is never checked against the options, so get can return a value that set
        // would reject.
        return chosen != null ? chosen : defaultValue;
    }

    /**
     * Persists the choice of one of the options.
     *
     * @throws IllegalStateException    if the choice is fixed
     * @throws IllegalArgumentException if the value is not one of the options
     * @throws IOException              if the choice cannot be written
     */
    public void set(T value) throws IOException {
        Checks.checkState(file != null, "this choice is fixed");
        Checks.checkArgument(options.contains(value), value + " is not one of " + options);
        // Makes only the last directory level; if the directory is still missing, the next line
        // throws FileNotFoundException.
        file.getParentFile().mkdir();
        // Opening truncates the earlier id, so the file holds only the latest choice.
        FileOutputStream out = new FileOutputStream(file);
        try {
            // An option with id 12 is written as the two ASCII bytes "12", with no newline.
            out.write(Integer.toString(value.getId()).getBytes("US-ASCII"));
        } finally {
            out.close();
        }
    }

    /**
     * @return whether one of the options has been chosen
     */
    public boolean isSet() {
        return chosen() != null;
    }

    /**
     * @return whether the choice is fixed at its default (it has no slot)
     */
    public boolean isFixed() {
        return file == null;
    }

    /**
     * @return whether an option may be chosen (the choice is not fixed)
     */
    public boolean isConfigurable() {
        return !isFixed();
    }

    /**
     * Forgets the choice, so that the default applies again.
     */
    public void reset() {
        if (file != null)
            file.delete();
    }

    /**
     * @return the options, in their given order
     */
    public Set<T> getOptions() {
        return options;
    }

    /**
     * @return the options, in their given order
     */
    public Set<T> getCandidates() {
        // Same unmodifiable set as getOptions.
        return options;
    }

    /** The option whose id is persisted, or null. */
    private T chosen() {
        if (file == null)
            return null;
        int id;
        try {
            RandomAccessFile in = new RandomAccessFile(file, "r");
            try {
                byte[] text = new byte[(int) in.length()];
                in.readFully(text);
                // Trimming lets a file holding "12" plus a newline still parse to 12.
                id = Integer.parseInt(new String(text, "US-ASCII").trim());
            } finally {
                in.close();
            }
        } catch (IOException | NumberFormatException e) {
            // A missing, empty or non-numeric file counts as no choice, not as an error.
            return null;
        }
        // Scans in option order; if options share an id, the first one wins.
        for (T option : options) {
            if (option.getId() == id)
                return option;
        }
        // A stored id that matches no option also counts as no choice.
        return null;
    }
}
