package com.ralvivan.iot.common.config.store;

/**
 * A persisted choice as read by the power sequences.
 *
 * @param <T> the options' type
 */
public interface Setting<T> {

    /**
     * @return the chosen option, or the default while none is chosen
     */
    T get();
}
