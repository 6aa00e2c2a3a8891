package com.digitalpersona.uareu.dpfj;

import com.digitalpersona.uareu.Engine;
import com.digitalpersona.uareu.Fmd;
import com.digitalpersona.uareu.Importer;
import com.digitalpersona.uareu.UareUException;

/**
 * Stand-in of the fingerprint reader SDK's (006's) importer: takes bytes that hold a template
 * record (header and features) and refuses anything else.
 */
public class ImporterImpl implements Importer {

    @Override
    public Fmd ImportFmd(byte[] data, Fmd.Format from, Fmd.Format to) throws UareUException {
        // The from and to formats are ignored here.
        return Engine.importFmd(data);
    }
}
