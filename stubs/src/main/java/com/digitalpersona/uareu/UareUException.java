package com.digitalpersona.uareu;

/**
 * Stand-in of the fingerprint reader SDK's (006's) error: a reader or an engine call failed.
 */
public class UareUException extends Exception {

    /**
     * An error with the reason.
     */
    public UareUException(String message) {
        super(message);
    }
}
