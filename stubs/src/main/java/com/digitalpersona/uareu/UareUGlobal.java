package com.digitalpersona.uareu;

import android.content.Context;

/**
 * Stand-in of the fingerprint reader SDK's (006's) entry: the readers attached over USB and the
 * engine that makes and compares templates.
 */
public final class UareUGlobal {

    private UareUGlobal() {
    }

    /**
     * The readers attached to this device, listed by {@link ReaderCollection#GetReaders()}.
     */
    public static ReaderCollection GetReaderCollection(Context context) throws UareUException {
        return new ReaderCollection(context.getApplicationContext());
    }

    /**
     * The template engine.
     */
    public static Engine GetEngine() {
        return new Engine();
    }
}
