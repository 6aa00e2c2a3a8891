/*
 * Puts driver-model names on a persisted ConfigOption choice: each method passes straight to the
 * inherited get, set, isSet, reset, getOptions or isConfigurable. The stored state and the rules
 * for it are therefore those of ConfigOption, and this class keeps no fields of its own.
 */
package com.ralvivan.iot.core.config.model;

import com.ralvivan.iot.common.config.store.ConfigOption;
import com.ralvivan.iot.common.config.types.ConfigTypes.Identified;
import com.ralvivan.iot.common.settings.choice.PersistentChoice;

import java.io.IOException;
import java.util.Set;

/**
 * The SDK's persisted choice under this name; see {@link ConfigOption}.
 *
 * @param <T> the options' type
 */
public class DriverModelSet<T extends Identified> extends ConfigOption<T>
        implements PersistentChoice<T> {

    /**
     * Private, so create is the only way in; the arguments go to ConfigOption unchanged.
     */
    private DriverModelSet(Integer slot, T defaultValue, T[] options) {
        super(slot, defaultValue, options);
    }

    /**
     * @return a choice persisted in this slot (null: fixed at the default) among these options
     */
    @SafeVarargs
    public static <T extends Identified> DriverModelSet<T> create(Integer slot, T defaultValue,
            T... options) {
        // @SafeVarargs may sit here because the method is static; the generic varargs array is
        // passed on as it is.
        return new DriverModelSet<T>(slot, defaultValue, options);
    }

    /**
     * @return the chosen model, or the default while none is chosen
     */
    public T getModel() {
        return get();
    }

    /**
     * Persists the choice; see {@link #set}.
     */
    public void setModel(T model) throws IOException {
        set(model);
    }

    /**
     * @return whether one of the models has been chosen
     */
    public boolean isModelSelected() {
        return isSet();
    }

    /**
     * Forgets the choice, so that the default applies again.
     */
    public void clearModel() {
        reset();
    }

    /**
     * @return the models, in their given order
     */
    public Set<T> getSupportedModels() {
        return getOptions();
    }

    /**
     * @return whether a model may be chosen
     */
    public boolean isSelectable() {
        return isConfigurable();
    }
}
