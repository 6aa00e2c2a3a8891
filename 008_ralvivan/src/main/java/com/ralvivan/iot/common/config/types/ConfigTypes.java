/*
 * Groups the types that persisted choices need.
 */
package com.ralvivan.iot.common.config.types;

/**
 * Types of the persisted configuration choices.
 */
public interface ConfigTypes {

    /**
     * A choosable value with a stable id: the id is what a persisted choice stores.
     */
    interface Identified {
        /**
         * Persisted as decimal text and matched by == on read.
         */
        int getId();
    }
}
