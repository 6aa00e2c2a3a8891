/*
 * Declares the shortcut key contract without behavior: the key names, an abstract monitor for one
 * key, and that monitor's listener and event. A monitor is given its listener and handler through
 * reset before startMonitor, since startMonitor delivers to the listener that reset set.
 * stopMonitor ends delivery, and isMonitoring reports whether delivery is running.
 */
package com.ralvivan.support.openapi;

import android.content.Context;
import android.os.Handler;

/**
 * The terminal's shortcut keys and the monitor of one of them; the monitors are
 * {@code com.ralvivan.iot.keys.receiver.ShortcutKeyMonitorImpl.getMonitor(ShortcutKey)}.
 */
public final class StKeyManager {

    /**
     * Only a namespace for the nested types; never instantiated.
     */
    private StKeyManager() {
    }

    /** The shortcut keys a terminal may have. */
    public enum ShortcutKey {
        /**
         * Plain constants with no codes attached; the keycode of a press comes with each listener
         * call.
         */
        F1, F2, Scan, Scan_Handle, Rfid
    }

    /** Delivers one shortcut key's down and up to a listener. */
    public abstract static class ShortcutKeyMonitor {

        /** Starts delivering the key to the listener given to {@link #reset}. */
        public abstract boolean startMonitor();

        /** Stops delivering the key. */
        public abstract void stopMonitor();

        /** Whether the key is being delivered. */
        public abstract boolean isMonitoring();

        /** Sets the listener and the handler whose thread it is called on (null: the main thread). */
        public abstract void reset(Context context, ShortcutKeyListener listener, Handler processHandler);

        /** Receives the key's down and up. */
        public interface ShortcutKeyListener {

            /** The key went down. */
            void onKeyDown(int keycode, int repeatCount, ShortcutKeyEvent event);

            /** The key went up. */
            void onKeyUp(int keycode, int repeatCount, ShortcutKeyEvent event);
        }

        /** One key event. */
        public abstract static class ShortcutKeyEvent {

            /** The key's code. */
            public abstract int getKeycode();

            /** {@code KeyEvent.ACTION_DOWN} or {@code ACTION_UP}. */
            public abstract int getAction();
        }
    }
}
