package com.ralvivan.iot.keycode.listener;

import android.view.KeyEvent;

public interface KeyListener {
    void start();

    boolean isRunning();

    void stop();


    /**
     * Sends each action to one callback. Callbacks return false (not consumed) unless overridden,
     * and an unknown action also returns false.
     */
    abstract class KeyEventAdapter implements KeyDispatcher {

        @Override
        public final boolean dispatchKeyEvent(int keycode, int action, int repeatCount, int metaState, int flags, boolean canceled) {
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

    interface KeyDispatcher {
        boolean dispatchKeyEvent(int keyCode, int action, int repeatCount, int metaState, int flags, boolean canceled);
    }
}
