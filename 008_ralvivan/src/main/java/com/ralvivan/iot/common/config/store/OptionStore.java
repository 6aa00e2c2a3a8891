/*
 * Adds isSelected to ConfigOption as a forward to isSet. Construction goes only through create,
 * which passes its arguments straight to ConfigOption.
 */
package com.ralvivan.iot.common.config.store;

import com.ralvivan.iot.common.config.types.ConfigTypes.Identified;

/**
 * The SDK's persisted choice under this name; see {@link ConfigOption}.
 *
 * @param <T> the options' type
 */
public class OptionStore<T extends Identified> extends ConfigOption<T> {

    private OptionStore(Integer slot, T defaultValue, T[] options) {
        super(slot, defaultValue, options);
    }

    /**
     * @return a choice persisted in this slot (null: fixed at the default) among these options
     */
    public static <T extends Identified> OptionStore<T> create(Integer slot, T defaultValue,
            T[] options) {
        return new OptionStore<T>(slot, defaultValue, options);
    }

    /**
     * @return whether one of the options has been chosen
     */
    public boolean isSelected() {
        // False for a fixed choice and whenever the slot file is missing or holds an unknown id.
        return isSet();
    }
}
