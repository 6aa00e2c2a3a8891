package com.digitalpersona.uareu;

/**
 * Stand-in of the fingerprint reader SDK's (006's) template importer.
 */
public interface Importer {

    /**
     * Reads a template from its bytes.
     */
    Fmd ImportFmd(byte[] data, Fmd.Format from, Fmd.Format to) throws UareUException;
}
