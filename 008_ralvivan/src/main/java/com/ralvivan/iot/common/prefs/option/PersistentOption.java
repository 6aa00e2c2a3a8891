/*
 * Exposes ConfigOption's constructor to subclasses under this name. It adds no behaviour and has
 * no factory of its own; SelectableSetting builds on it.
 */
package com.ralvivan.iot.common.prefs.option;

import com.ralvivan.iot.common.config.store.ConfigOption;
import com.ralvivan.iot.common.config.types.ConfigTypes.Identified;

/**
 * The SDK's persisted choice under the name the S917V12 handles give their options; see
 * {@link ConfigOption}.
 *
 * @param <T> the options' type
 */
public class PersistentOption<T extends Identified> extends ConfigOption<T> {

    protected PersistentOption(Integer slot, T defaultValue, T[] options) {
        super(slot, defaultValue, options);
    }
}
