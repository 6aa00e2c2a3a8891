package com.ralvivan.iot.common.base.config;

/**
 * Something that holds a persisted mode choice.
 *
 * @param <T> the options' type
 */
public interface ModeHolder<T> {
}
