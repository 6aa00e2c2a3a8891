/*
 * Writes log lines at the verbose, debug, info, warn and error levels through android.util.Log,
 * and each level can be reached under several method names. The message is the concatenation of
 * the varargs parts. A Throwable given as the last part is passed to Log as the error rather than
 * joined into the text. isEnabled reports the build switch, but the write methods write regardless
 * of it, so callers such as Channel test it first.
 */
package com.ralvivan.iot.support.util;

import android.util.Log;

import com.ralvivan.support.config.BaseLibraryConfig;

/**
 * The SDK's log: every level writes through {@link android.util.Log}. The other log names of the
 * SDK extend this class, so their static calls land here.
 */
public class Logger {

    protected Logger() {
    }

    /**
     * @return whether debug output is on; it follows the base library's build switch
     */
    public static boolean isEnabled() {
        return BaseLibraryConfig.ENABLED;
    }

    public static boolean isDebugEnabled() {
        return isEnabled();
    }

    public static void verbose(String tag, Object... parts) {
        Log.v(tag, text(parts), thrown(parts));
    }

    public static void trace(String tag, Object... parts) {
        verbose(tag, parts);
    }

    public static void debug(String tag, Object... parts) {
        Log.d(tag, text(parts), thrown(parts));
    }

    public static void d(String tag, Object... parts) {
        debug(tag, parts);
    }

    public static void print(String tag, Object... parts) {
        debug(tag, parts);
    }

    public static void log(String tag, Object... parts) {
        debug(tag, parts);
    }

    public static void info(String tag, Object... parts) {
        Log.i(tag, text(parts), thrown(parts));
    }

    public static void warn(String tag, Object... parts) {
        Log.w(tag, text(parts), thrown(parts));
    }

    public static void error(String tag, Object... parts) {
        Log.e(tag, text(parts), thrown(parts));
    }

    public static void e(String tag, Object... parts) {
        error(tag, parts);
    }

    public static void record(String tag, Object... parts) {
        error(tag, parts);
    }

    /** Joins the parts; a trailing Throwable is handed to Log as the error. */
    private static String text(Object[] parts) {
        StringBuilder sb = new StringBuilder();
        // A trailing Throwable is left out of the text. For parts ("reading ", path, e), the text
        // is "reading " followed by the path, and e goes to Log. With no parts, the text is empty.
        int end = thrown(parts) == null ? parts.length : parts.length - 1;
        for (int i = 0; i < end; i++) {
            // StringBuilder.append writes a null part as "null".
            sb.append(parts[i]);
        }
        return sb.toString();
    }

    private static Throwable thrown(Object[] parts) {
        // Only the last part is checked. A Throwable earlier in the list is joined into the text
        // through its toString.
        if (parts.length > 0 && parts[parts.length - 1] instanceof Throwable)
            return (Throwable) parts[parts.length - 1];
        return null;
    }
}
