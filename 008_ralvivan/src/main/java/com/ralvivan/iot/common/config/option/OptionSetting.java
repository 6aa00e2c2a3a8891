/*
 * Renames part of ConfigOption's API. Every method here forwards directly to an inherited one, so
 * reading, writing and the file layout stay those of ConfigOption.
 */
package com.ralvivan.iot.common.config.option;

import com.ralvivan.iot.common.config.store.ConfigOption;
import com.ralvivan.iot.common.config.types.ConfigTypes.Identified;

import java.util.Set;

/**
 * The SDK's persisted choice under this name; see {@link ConfigOption}.
 *
 * @param <T> the options' type
 */
public class OptionSetting<T extends Identified> extends ConfigOption<T> {

    private OptionSetting(Integer slot, T defaultValue, T[] options) {
        super(slot, defaultValue, options);
    }

    /**
     * @return a choice persisted in this slot (null: fixed at the default) among these options
     */
    public static <T extends Identified> OptionSetting<T> of(Integer slot, T defaultValue,
            T[] options) {
        return new OptionSetting<T>(slot, defaultValue, options);
    }

    /**
     * @return whether one of the options has been chosen
     */
    public boolean isConfigured() {
        // True only when the slot file holds the id of one of the options; a fixed choice is never
        // configured.
        return isSet();
    }

    /**
     * Forgets the choice, so that the default applies again.
     */
    public void clear() {
        // Deletes the slot file; on a fixed choice nothing happens.
        reset();
    }

    /**
     * @return whether an option may be chosen
     */
    public boolean isSettable() {
        return isConfigurable();
    }

    /**
     * @return the options, in their given order
     */
    public Set<T> getSupported() {
        // The set is unmodifiable and ordered as the array given to of, with equal duplicates
        // dropped.
        return getOptions();
    }
}
