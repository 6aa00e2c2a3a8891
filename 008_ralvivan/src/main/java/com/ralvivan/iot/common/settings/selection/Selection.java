/*
 * Renames ConfigOption's configurability check and option list. Both forward unchanged, and create
 * is the only construction path.
 */
package com.ralvivan.iot.common.settings.selection;

import com.ralvivan.iot.common.config.store.ConfigOption;
import com.ralvivan.iot.common.config.types.ConfigTypes.Identified;

import java.util.Set;

/**
 * The SDK's persisted choice under this name; see {@link ConfigOption}.
 *
 * @param <T> the options' type
 */
public class Selection<T extends Identified> extends ConfigOption<T> {

    private Selection(Integer slot, T defaultValue, T[] options) {
        super(slot, defaultValue, options);
    }

    /**
     * @return a choice persisted in this slot (null: fixed at the default) among these options
     */
    public static <T extends Identified> Selection<T> create(Integer slot, T defaultValue,
            T[] options) {
        // Option copying and the slot-to-file mapping happen in ConfigOption's constructor.
        return new Selection<T>(slot, defaultValue, options);
    }

    /**
     * @return whether an option may be chosen
     */
    public boolean isChangeable() {
        // Settable means a slot was given; the stored file is not consulted.
        return isConfigurable();
    }

    /**
     * @return the options, in their given order
     */
    public Set<T> getSupported() {
        // The same unmodifiable, order-keeping set on every call, not a copy.
        return getOptions();
    }
}
