package com.ralvivan.iot.common.settings.choice;

/**
 * A persisted choice as read by the power sequences.
 *
 * @param <T> the options' type
 */
public interface PersistentChoice<T> {

    /**
     * @return the chosen option, or the default while none is chosen
     */
    T get();
}
