package com.ralvivan.iot.common.prefs.option;

import com.ralvivan.iot.common.config.store.ConfigOption;
import com.ralvivan.iot.common.config.types.ConfigTypes.Identified;

/**
 * The SDK's persisted choice under this name; see {@link ConfigOption}.
 *
 * @param <T> the options' type
 */
public class PersistentOption<T extends Identified> extends ConfigOption<T> {

    private PersistentOption(Integer slot, T defaultValue, T[] options) {
        super(slot, defaultValue, options);
    }

    /**
     * @return a choice persisted in this slot (null: fixed at the default) among these options
     */
    public static <T extends Identified> PersistentOption<T> create(Integer slot, T defaultValue,
            T[] options) {
        return new PersistentOption<T>(slot, defaultValue, options);
    }
}
