/*
 * Extends PersistentOption, and through it ConfigOption, with selection-named methods and marks it
 * as a ModeHolder. Every method forwards unchanged to an inherited one.
 */
package com.ralvivan.iot.common.config.setting;

import com.ralvivan.iot.common.base.config.ModeHolder;
import com.ralvivan.iot.common.config.store.ConfigOption;
import com.ralvivan.iot.common.prefs.option.PersistentOption;
import com.ralvivan.iot.common.config.types.ConfigTypes.Identified;

import java.io.IOException;
import java.util.Set;

/**
 * The SDK's persisted choice under this name; see {@link ConfigOption}.
 *
 * @param <T> the options' type
 */
public class SelectableSetting<T extends Identified> extends PersistentOption<T>
        implements ModeHolder<T> {

    private SelectableSetting(Integer slot, T defaultValue, T[] options) {
        super(slot, defaultValue, options);
    }

    /**
     * @return a choice persisted in this slot (null: fixed at the default) among these options
     */
    public static <T extends Identified> SelectableSetting<T> of(Integer slot, T defaultValue,
            T[] options) {
        return new SelectableSetting<T>(slot, defaultValue, options);
    }

    /**
     * @return the chosen option, or the default while none is chosen
     */
    public T getSelected() {
        // Returns the default, which may be null, when no valid id is stored or the choice is
        // fixed.
        return get();
    }

    /**
     * Persists the choice; see {@link #set}.
     */
    public void select(T value) throws IOException {
        set(value);
    }

    /**
     * @return whether one of the options has been chosen
     */
    public boolean hasSelection() {
        // Unlike getSelected, this tells a stored default apart from no stored choice: selecting
        // the default makes it true.
        return isSet();
    }

    /**
     * @return the options, in their given order
     */
    public Set<T> getChoices() {
        // Unmodifiable; adding to it throws UnsupportedOperationException.
        return getOptions();
    }
}
