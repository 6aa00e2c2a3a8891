/*
 * Combines ConfigOption with the Setting interface, whose get is met by the inherited get. It adds
 * the renamed clear and isModifiable, and create is the only way to build one.
 */
package com.ralvivan.iot.common.settings.selection;

import com.ralvivan.iot.common.config.store.ConfigOption;
import com.ralvivan.iot.common.config.store.Setting;
import com.ralvivan.iot.common.config.types.ConfigTypes.Identified;

/**
 * The SDK's persisted choice under this name; see {@link ConfigOption}.
 *
 * @param <T> the options' type
 */
public class Modelor<T extends Identified> extends ConfigOption<T>
        implements Setting<T> {

    private Modelor(Integer slot, T defaultValue, T[] options) {
        super(slot, defaultValue, options);
    }

    /**
     * @return a choice persisted in this slot (null: fixed at the default) among these options
     */
    public static <T extends Identified> Modelor<T> create(Integer slot, T defaultValue,
            T[] options) {
        return new Modelor<T>(slot, defaultValue, options);
    }

    /**
     * Forgets the choice, so that the default applies again.
     */
    public void clear() {
        // Deletes the slot file; a fixed choice is left untouched.
        reset();
    }

    /**
     * @return whether an option may be chosen
     */
    public boolean isModifiable() {
        // False exactly when the choice was created with a null slot.
        return isConfigurable();
    }
}
