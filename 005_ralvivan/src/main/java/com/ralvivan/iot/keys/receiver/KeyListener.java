/*
 * Defines a start/stop contract for a key receiver, plus a callback that takes a key event as
 * plain values and an adapter that routes that callback by Android KeyEvent action to down, up and
 * multiple handlers.
 */
package com.ralvivan.iot.keys.receiver;

import android.view.KeyEvent;

public interface KeyListener {
    void start();

    boolean isListening();

    void stop();


    /**
     * Sends each action to one callback. Callbacks return false (not consumed) unless overridden,
     * and an unknown action also returns false.
     */
    abstract class KeyEventAdapter implements KeyEventCallback {

        /**
         * Marked final so subclasses change behaviour only by overriding the three per-action
         * methods, whose return value is passed straight back to the caller.
         */
        @Override
        public final boolean onKeyEvent(int keycode, int action, int repeatCount, int metaState, int flags, boolean canceled) {
            switch (action) {
                case KeyEvent.ACTION_DOWN:
                    return onKeyDown(keycode, repeatCount, metaState, flags, canceled);
                case KeyEvent.ACTION_UP:
                    return onKeyUp(keycode, repeatCount, metaState, flags, canceled);
                case KeyEvent.ACTION_MULTIPLE:
                    return onKeyMultiple(keycode, repeatCount, metaState, flags, canceled);
                default:
                    return false;
            }
        }

        public boolean onKeyDown(int keyCode, int repeatCount, int metaState, int flags, boolean canceled) {
            return false;
        }

        public boolean onKeyUp(int keyCode, int repeatCount, int metaState, int flags, boolean canceled) {
            return false;
        }

        public boolean onKeyMultiple(int keyCode, int repeatCount, int metaState, int flags, boolean canceled) {
            return false;
        }
    }

    /**
     * The adapter compares the action argument against KeyEvent's ACTION_ constants, and a true
     * return marks the event consumed.
     */
    interface KeyEventCallback {
        boolean onKeyEvent(int keyCode, int action, int repeatCount, int metaState, int flags, boolean canceled);
    }
}
