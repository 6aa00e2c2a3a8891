/*
 * Adapts the StKeyManager shortcut-key API onto HardKeyListener. getMonitor hands out one monitor
 * per ShortcutKey. reset turns that key into the model's key code and builds a HardKeyListener
 * whose callback passes events to a ShortcutKeyDispatcher and always reports them as consumed.
 * startMonitor and stopMonitor then start and stop that listener, so reset must come before the
 * first start. isSupported and getSupportedKeys report, per model, which keys are handled.
 */
package com.ralvivan.iot.keys.receiver;

import android.content.Context;
import android.os.Handler;

import com.ralvivan.iot.keys.KeyCode;
import com.ralvivan.iot.support.device.DeviceInfo;
import com.ralvivan.support.openapi.StKeyManager;

import java.util.HashMap;

public class ShortcutKeyMonitorImpl extends StKeyManager.ShortcutKeyMonitor {
    /**
     * Used as the broadcast filter priority. Receivers with higher priority see an ordered
     * broadcast first and may abort it before it reaches this listener.
     */
    private static final int SHORTCUT_PRIORITY = 100;

    /**
     * The key this monitor serves, fixed for the life of the instance; getMonitor keys its cache
     * by it.
     */
    private final StKeyManager.ShortcutKey key;


    protected ShortcutKeyMonitorImpl(StKeyManager.ShortcutKey key) {
        if (null == key)
            throw new IllegalArgumentException();
        this.key = key;
    }


    // 使用HardKeyListener
    private HardKeyListener monitor;

    /**
     * Throws IllegalStateException until reset has built a listener. It always returns true,
     * because failures surface as exceptions from HardKeyListener.start.
     */
    @Override
    public synchronized boolean startMonitor() {
        if (null == monitor) {
            throw new IllegalStateException("please execute method(reset) first");
        }
        monitor.start();
        return true;
    }

    /**
     * Does nothing before reset. After reset it unregisters, which Android rejects with
     * IllegalArgumentException if the listener was never started.
     */
    @Override
    public synchronized void stopMonitor() {
        if (null == monitor) {
        } else {
            monitor.stop();
        }
    }

    /**
     * <pre>
     * 只能针对本类支持的按键进行键盘消息监听.
     * </pre>
     */
    public static boolean isSupported(StKeyManager.ShortcutKey shortcutKey) {
        if (null == shortcutKey)
            throw new IllegalArgumentException();
        // The answer depends only on the model. Model907 and Model308 support no key, and an
        // unlisted model throws IllegalStateException instead of returning false.
        switch (DeviceInfo.getInstance().getModel()) {
            case Model907: {
                switch (shortcutKey) {
                    default: {
                        return false;
                    }
                }
            }
            case S917V9Os10A:
            case S917V9Os10:
            case S917V9Os10B:
            case S917V6Os90:
            case S917V3Os90:
            case S917V3Os90A: {
                switch (shortcutKey) {
                    case F1: {
                        return true;
                    }
                    case F2: {
                        return true;
                    }
                    default: {
                        return false;
                    }
                }
            }
            case Model308: {
                switch (shortcutKey) {
                    default: {
                        return false;
                    }
                }
            }

            case Model908:
            case Model908A: {
                switch (shortcutKey) {
                    case Scan: {
                        return true;
                    }
                    case F1: {
                        return true;
                    }
                    case F2: {
                        return true;
                    }
                    default: {
                        return false;
                    }
                }
            }
            case Model907V60: {
                switch (shortcutKey) {
                    case Scan: {
                        return true;
                    }
                    default: {
                        return false;
                    }
                }
            }
            case Model908V2: {
                switch (shortcutKey) {
                    case Scan: {
                        return true;
                    }
                    case Scan_Handle: {
                        return true;
                    }
                    default: {
                        return false;
                    }
                }
            }
            case Model917:
            case Model917A:
            case Model917B:
            case Model927: {
                switch (shortcutKey) {

                    case F1: {
                        return true;
                    }
                    case F2: {
                        return true;
                    }
                    default: {
                        return false;
                    }
                }
            }

            case S917Os81: {
                switch (shortcutKey) {
                    case Scan: {
                        return true;
                    }
                    default: {
                        return false;
                    }
                }
            }

            case S917Os81B: {
                switch (shortcutKey) {
                    case Scan: {
                        return true;
                    }
                    default: {
                        return false;
                    }
                }
            }
            default: {
                throw new IllegalStateException();
            }
        }
    }

    /**
     * Builds a new array on each call. Unlike isSupported, an unlisted model yields an empty array
     * instead of throwing.
     */
    public static StKeyManager.ShortcutKey[] getSupportedKeys() {
        switch (DeviceInfo.getInstance().getModel()) {
            case Model907:
            case Model308: {
                return new StKeyManager.ShortcutKey[]{};
            }
            case Model908:
            case Model908A: {
                return new StKeyManager.ShortcutKey[]{StKeyManager.ShortcutKey.Scan, StKeyManager.ShortcutKey.F1, StKeyManager.ShortcutKey.F2};
            }
            case Model917B:
            case Model917A:
            case Model927:
            case S917V9Os10:
            case S917V9Os10A:
            case S917V9Os10B:
            case S917V3Os90A:
            case S917V3Os90:
            case S917V6Os90: {
                return new StKeyManager.ShortcutKey[]{StKeyManager.ShortcutKey.F1, StKeyManager.ShortcutKey.F2};
            }
            case Model917: {
                return new StKeyManager.ShortcutKey[]{StKeyManager.ShortcutKey.F1, StKeyManager.ShortcutKey.F2,};
            }
            case Model907V60:
            case S917Os81:
            case S917Os81B: {
                return new StKeyManager.ShortcutKey[]{StKeyManager.ShortcutKey.Scan};
            }
            case Model908V2: {
                return new StKeyManager.ShortcutKey[]{StKeyManager.ShortcutKey.Scan, StKeyManager.ShortcutKey.Scan_Handle};
            }
            default: {
                return new StKeyManager.ShortcutKey[]{};
            }
        }

    }

    /**
     * getCode returns an Integer, so a key with no code on the current model unboxes null and
     * throws NullPointerException; Rfid on Model907 is one such key.
     */
    private static int toKeyCode(StKeyManager.ShortcutKey shortcutKey) {
        if (null == shortcutKey)
            throw new IllegalArgumentException();
        switch (shortcutKey) {
            case F1:
                return KeyCode.F1.getCode();
            case F2:
                return KeyCode.F2.getCode();
            case Scan:
                return KeyCode.Scan.getCode();
            case Scan_Handle:
                return KeyCode.Scan_Handle.getCode();
            case Rfid:
                return KeyCode.Rfid.getCode();
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * One monitor per key for the whole process, guarded by the class lock that getMonitor holds.
     */
    private static final HashMap<StKeyManager.ShortcutKey, StKeyManager.ShortcutKeyMonitor> monitors = new HashMap<>();

    public final synchronized static StKeyManager.ShortcutKeyMonitor getMonitor(StKeyManager.ShortcutKey key) {
        if (null == key)
            throw new IllegalArgumentException();
        // The first request for a key creates its monitor; later requests share that same instance
        // and its listener.
        if (!monitors.containsKey(key)) {
            monitors.put(key, new ShortcutKeyMonitorImpl(key));
        }
        return monitors.get(key);
    }

    /**
     * Returns false before reset; afterwards it reports the listener's start/stop flag.
     */
    @Override
    public synchronized boolean isMonitoring() {
        if (null == monitor) {
            return false;
        } else {
            return monitor.isListening();
        }
    }

    @Override
    public synchronized void reset(Context context, StKeyManager.ShortcutKeyMonitor.ShortcutKeyListener listener, Handler processHandler) {
        // Refuses while the current listener is registered, because replacing it would leave the
        // old receiver registered with no reference left to unregister it.
        if (null == monitor) {
        } else {
            if (monitor.isListening()) {
                throw new IllegalStateException();
            }
        }

        // A null listener throws IllegalArgumentException here, before the monitor is replaced. A
        // null context, or a key with no table entry, also throws before the assignment, so the
        // old monitor stays in place.
        final ShortcutKeyDispatcher adapter = new ShortcutKeyDispatcher(listener);
        // The callback always returns true, so ordered key broadcasts are aborted after dispatch.
        // The new listener is not started here; startMonitor must follow.
        monitor = HardKeyListener.createForKeycode(context, toKeyCode(this.key), SHORTCUT_PRIORITY, new KeyListener.KeyEventCallback() {
            @Override
            public boolean onKeyEvent(int keycode, int action, int repeatCount, int metaState, int falgs, boolean canceled) {
                adapter.dispatch(keycode, action, repeatCount, metaState, falgs, canceled);
                return true;
            }
        }, processHandler);

    }


    /**
     * An immutable snapshot of one broadcast's extras, created afresh for each dispatched down or
     * up event.
     */
    public final static class ShortcutKeyEventImpl extends StKeyManager.ShortcutKeyMonitor.ShortcutKeyEvent {
        private final int keycode;
        private final int action;
        private final int repeatCount;
        private final int metaState;
        private final int flags;
        private final boolean canceled;

        ShortcutKeyEventImpl(int keycode, int action, int repeatCount, int metaState, int flags, boolean canceled) {
            this.keycode = keycode;
            this.action = action;
            this.repeatCount = repeatCount;
            this.metaState = metaState;
            this.flags = flags;
            this.canceled = canceled;
        }

        public int getKeycode() {
            return keycode;
        }

        public int getAction() {
            return action;
        }

        public int getRepeatCount() {
            return repeatCount;
        }

        public int getMetaState() {
            return metaState;
        }

        public int getFlags() {
            return flags;
        }

        public boolean isCanceled() {
            return canceled;
        }
    }

    public static class ShortcutKeyDispatcher {
        private final StKeyManager.ShortcutKeyMonitor.ShortcutKeyListener listener;

        ShortcutKeyDispatcher(StKeyManager.ShortcutKeyMonitor.ShortcutKeyListener apiListener) {
            if (null == apiListener)
                throw new IllegalArgumentException();
            this.listener = apiListener;
        }

        /**
         * Routes by Android KeyEvent action, where ACTION_DOWN is 0 and ACTION_UP is 1. Because a
         * missing action extra was read as 0, such an intent is dispatched as a key down, and any
         * other action value is dropped.
         */
        public final void dispatch(int keycode, int action, int repeatCount, int metaState, int flags, boolean canceled) {
            switch (action) {
                case android.view.KeyEvent.ACTION_DOWN:
                    listener.onKeyDown(keycode, repeatCount, new ShortcutKeyEventImpl(keycode, action, repeatCount, metaState, flags, canceled));
                    break;
                case android.view.KeyEvent.ACTION_UP:
                    listener.onKeyUp(keycode, repeatCount, new ShortcutKeyEventImpl(keycode, action, repeatCount, metaState, flags, canceled));
                    break;
                default:
            }
        }
    }

}
