/*
 * Renames ConfigOption's read and write as load and save. Both forward unchanged, so a value saved
 * here is seen by every other handle on the same slot.
 */
package com.ralvivan.iot.common.config.option;

import com.ralvivan.iot.common.config.store.ConfigOption;
import com.ralvivan.iot.common.config.types.ConfigTypes.Identified;

import java.io.IOException;

/**
 * The SDK's persisted choice under this name; see {@link ConfigOption}.
 *
 * @param <T> the options' type
 */
public class PersistedOption<T extends Identified> extends ConfigOption<T> {

    private PersistedOption(Integer slot, T defaultValue, T[] options) {
        super(slot, defaultValue, options);
    }

    /**
     * @return a choice persisted in this slot (null: fixed at the default) among these options
     */
    public static <T extends Identified> PersistedOption<T> create(Integer slot, T defaultValue,
            T[] options) {
        return new PersistedOption<T>(slot, defaultValue, options);
    }

    /**
     * @return the chosen option, or the default while none is chosen
     */
    public T load() {
        // Reads the slot file on every call, so a choice saved by another process shows up at
        // once; an unreadable file or unknown id yields the default.
        return get();
    }

    /**
     * Persists the choice; see {@link #set}.
     */
    public void save(T value) throws IOException {
        set(value);
    }

    /**
     * @return whether an option may be chosen
     */
    public boolean isWritable() {
        return isConfigurable();
    }
}
