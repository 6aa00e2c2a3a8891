/*
 * Listens for one hardware key that arrives as an Android broadcast and hands its events to a
 * KeyEventCallback. The factories turn a key code into the broadcast action the current model
 * uses, through the keycodeToAction table that is built once at class load. The constructor builds
 * an IntentFilter for that action with the requested priority. start registers keyReceiver on the
 * optional Handler's thread and stop unregisters it. The receiver forwards only intents whose
 * keyCode extra equals this listener's code, and a callback that returns true aborts an ordered
 * broadcast, so lower-priority receivers never see the key.
 */
package com.ralvivan.iot.keys.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;

import com.ralvivan.iot.keys.KeyCode;
import com.ralvivan.iot.support.device.DeviceInfo;
import com.ralvivan.iot.support.logging.Logger;

import java.nio.channels.IllegalSelectorException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class HardKeyListener implements KeyListener {
    private static final String TAG = "HardKeyListener";

    /**
     * ACTION_KEYEVENT carries every key of the models mapped to it below, while the other actions
     * each carry a single key.
     */
    final static String ACTION_KEYEVENT = "com.ralvivan.intent.action.broadcast.keyevent";
    final static String ACTION_SCAN = "com.ralvivan.intent.action.broadcast.keyevent.scan";
    final static String ACTION_SCAN_HANDLE = "com.ralvivan.intent.action.broadcast.keyevent.scan_handle";
    final static String ACTION_RFID = "com.ralvivan.intent.action.broadcast.keyevent.rfid";
    final static String ACTION_F1 = "com.ralvivan.intent.action.broadcast.keyevent.f1";
    final static String ACTION_F2 = "com.ralvivan.intent.action.broadcast.keyevent.f2";

    private final Context context;
    private final IntentFilter intentFilter;
    private final IntentFilter compatFilter;
    private final Handler handler;
    /**
     * The single key code this instance reacts to; events with any other code that arrive on the
     * same action are ignored.
     */
    private final int keycode;
    /**
     * Set after start registers the receiver and cleared after stop; isListening reports it.
     */
    private boolean registered = false;
    private final KeyEventCallback callback;


    /**
     * Throws NullPointerException for a null context or action. The only caller, createForAction,
     * has already rejected a null callback.
     */
    private HardKeyListener(Context context, String action,
                            int keycodes, int priority,
                            KeyEventCallback receiver,
                            Handler looper) {
        if (null == context)
            throw new NullPointerException();
        if (null == action)
            throw new NullPointerException();

        this.context = context;
        this.keycode = keycodes;

        // Priority only affects ordered broadcasts, where receivers with higher values get the
        // intent earlier and may abort it.
        this.intentFilter = new IntentFilter(action);
        this.intentFilter.setPriority(priority);

        // this model also delivers keys through the generic key event action
        if (DeviceInfo.getInstance().getModel() == DeviceInfo.Model.Model908) {
            // The extra filter keeps the default priority. Both filters feed the same keyReceiver,
            // whose keycode check discards the other keys on the generic action.
            this.compatFilter = new IntentFilter(ACTION_KEYEVENT);
        }
        else {
            this.compatFilter = null;
        }

        this.callback = receiver;
        this.handler = looper;
    }


    private final BroadcastReceiver keyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, android.content.Intent intent) {

            // Missing extras fall back to 0 or false.
            int keycode = intent.getIntExtra("keyCode", 0);
            int action = intent.getIntExtra("action", 0);
            int repeatCount = intent.getIntExtra("repeatCount", 0);
            int metaState = intent.getIntExtra("metaState", 0);
            int flags = intent.getIntExtra("flags", 0);
            boolean canceled = intent.getBooleanExtra("canceled", false);

            if (Logger.isEnabled()) {
                Logger.debug(TAG, new Object[]{"onReceive: Intent:action:" + intent.getAction()});
            }

            if (Logger.isEnabled()) {
                Logger.debug(TAG, new Object[]{"onReceive: "
                        + "action:" + action
                        + " keycode:" + keycode
                        + " repeatCount:" + repeatCount
                        + " metaState:" + metaState
                        + " flags:" + flags
                        + " canceled:" + canceled});
            }

            // This check is needed because the generic action and the Model908 extra filter can
            // deliver codes for other keys.
            if (HardKeyListener.this.keycode == keycode) {

                // 接收者响应事件，返回true表示不再往下传递
                // 接收者不响应事件，返回false代表事件继续传播

                boolean willNotPass = callback.onKeyEvent(keycode, action, repeatCount,
                        metaState, flags, canceled);

                if (willNotPass) {
                    // Only an ordered broadcast can be aborted, so a normal broadcast is left
                    // alone even when the callback consumed the event.
                    if (isOrderedBroadcast()) {
                        if (Logger.isEnabled()) {
                            Logger.debug(TAG, new Object[]{"abortBroadcast"});
                        }
                        abortBroadcast();
                    }
                }
                else {
                    if (Logger.isEnabled()) {
                        Logger.debug(TAG, new Object[]{"no abortBroadcast"});
                    }
                }
            }
        }
    };

    /**
     * If a Handler is given, its looper thread must still be alive or IllegalStateException is
     * thrown. With a null Handler, Android runs onReceive on the main thread.
     */
    @Override
    public final void start() {
        if (null != handler) {
            if (!handler.getLooper().getThread().isAlive()) {
                throw new IllegalStateException();
            }
        }
        // A null permission accepts broadcasts from any sender, and the handler decides which
        // thread the callback runs on.
        context.registerReceiver(keyReceiver, intentFilter, null, handler);
        if (null != compatFilter) {
            // The same receiver object is registered under a second filter, so the single
            // unregisterReceiver in stop removes both registrations.
            context.registerReceiver(keyReceiver, compatFilter, null, handler);
        }
        this.registered = true;
    }

    /**
     * Android throws IllegalArgumentException from unregisterReceiver when the receiver is not
     * registered, so stop must follow a start.
     */
    @Override
    public final void stop() {
        context.unregisterReceiver(keyReceiver);
        this.registered = false;
    }

    @Override
    public boolean isListening() {
        return this.registered;
    }

    /**
     * Factory:Create listener for scan
     */
    public static HardKeyListener createForScan(
            Context context,
            int priority,
            KeyEventCallback reciever,
            Handler looper) {
        // A null context or callback gives IllegalArgumentException before any key lookup happens.
        if (null == context)
            throw new IllegalArgumentException();
        if (null == reciever)
            throw new IllegalArgumentException();

        // A model whose Scan column is null, for example Model917, fails here with
        // IllegalStateException.
        if (!KeyCode.Scan.isAvailable()) {
            throw new IllegalStateException();
        }

        // On Model908 this passes 224, which the table maps to ACTION_SCAN.
        return createForKeycode(context, KeyCode.Scan.getCode(), priority, reciever, looper);
    }

    /**
     * Factory:Create listener For Keycode(include onKeyDown and onKeyUp event)
     *
     * @param reciever 注意受到handler的影响，受到的event具体在那个线程中触发，由该handler决定
     */
    public static HardKeyListener createForKeycode(
            Context context,
            final int keycodes,
            int priority,
            KeyEventCallback reciever,
            Handler looper) {
        if (null == context)
            throw new IllegalArgumentException();
        if (null == reciever)
            throw new IllegalArgumentException();
        // Only codes that the table holds for the current model are accepted; on Model908V2, for
        // example, that means just 421 and 422.
        if (!keycodeToAction.containsKey(keycodes))
            throw new IllegalArgumentException();

        return createForAction(context, keycodeToAction.get(keycodes), keycodes, priority,
                reciever, looper);
    }

    /**
     * Factory:Create listener For Action(include onKeyDown and onKeyUp event)
     */
    private static HardKeyListener createForAction(
            Context context, String action,
            int keycodes,
            int priority,
            KeyEventCallback reciever,
            Handler looper) {
        // Checks the arguments again because this is the only path into the private constructor.
        if (null == context)
            throw new IllegalArgumentException();
        if (null == action)
            throw new IllegalArgumentException();
        if (null == reciever)
            throw new IllegalArgumentException();

        return new HardKeyListener(context, action, keycodes, priority,
                reciever, looper);
    }


    /**
     * Unmodifiable, and fixed to the model that was read during class initialisation.
     */
    private static final Map<Integer, String> keycodeToAction;

    // maps each key code available on the current device model to the broadcast action delivering it
    static {
        // The model is read again for every constant, but the same branch is chosen each time.
        Map<Integer, String> m = new HashMap<>();
        for (KeyCode keycode : KeyCode.values()) {
            // In the inner switches, continue moves to the next KeyCode without a put. break
            // leaves the inner switch and the following break leaves the model switch, so both end
            // the current iteration.
            switch (DeviceInfo.getInstance().getModel()) {
                case Model917A:
                case Model927:
                case Model917B: {
                    if (!keycode.isAvailable()) {
                        continue;
                    }
                    // On these models only F1 and F2 get entries, mapping 131 to ACTION_F1 and 132
                    // to ACTION_F2.
                    switch (keycode) {
                        case F1: {
                            m.put(keycode.getCode(), ACTION_F1);
                            break;
                        }
                        case F2: {
                            m.put(keycode.getCode(), ACTION_F2);
                            break;
                        }
                        default: {
                            continue;
                        }
                    }
                    break;
                }
                case Model308:
                case Model907:
                case Model917: {
                    if (!keycode.isAvailable()) {
                        continue;
                    }
                    // Every available key shares the generic action. On Model308 that maps 221,
                    // 131, 132, 158 and 222, and the repeated 131 simply overwrites itself with
                    // the same action.
                    m.put(keycode.getCode(), ACTION_KEYEVENT);
                    break;
                }
                case Model907V60: {
                    if (!keycode.isAvailable()) {
                        continue;
                    }

                    switch (keycode) {
                        case Scan: {
                            m.put(keycode.getCode(), ACTION_SCAN);
                            break;
                        }
                        default: {
                            continue;
                        }
                    }
                    break;
                }

                case Model908V2: {
                    if (!keycode.isAvailable()) {
                        continue;
                    }

                    // Here 421 maps to ACTION_SCAN and 422 to ACTION_SCAN_HANDLE.
                    switch (keycode) {
                        case Scan: {
                            m.put(keycode.getCode(), ACTION_SCAN);
                            break;
                        }
                        case Scan_Handle: {
                            m.put(keycode.getCode(), ACTION_SCAN_HANDLE);
                            break;
                        }
                        default: {
                            continue;
                        }
                    }
                    break;
                }

                case S917Os81: {
                    if (!keycode.isAvailable()) {
                        continue;
                    }

                    switch (keycode) {
                        case Scan: {
                            m.put(keycode.getCode(), ACTION_SCAN);
                            break;
                        }
                        default: {
                            continue;
                        }
                    }
                    break;
                }
                case S917Os81B: {
                    if (!keycode.isAvailable()) {
                        continue;
                    }

                    switch (keycode) {
                        case Scan: {
                            m.put(keycode.getCode(), ACTION_SCAN);
                            break;
                        }
                        default: {
                            continue;
                        }
                    }
                    break;
                }

                case S917V3Os90:
                case S917V3Os90A: {
                    if (!keycode.isAvailable()) {
                        continue;
                    }
                    switch (keycode) {
                        case F1: {
                            m.put(keycode.getCode(), ACTION_F1);
                            break;
                        }
                        case F2: {
                            m.put(keycode.getCode(), ACTION_F2);
                            break;
                        }
                        default: {
                            continue;
                        }
                    }
                    break;
                }

                case S917V9Os10A:
                case S917V9Os10:
                case S917V9Os10B:
                case S917V6Os90: {
                    if (!keycode.isAvailable()) {
                        continue;
                    }
                    switch (keycode) {
                        case F1: {
                            m.put(keycode.getCode(), ACTION_F1);
                            break;
                        }
                        case F2: {
                            m.put(keycode.getCode(), ACTION_F2);
                            break;
                        }
                        default: {
                            continue;
                        }
                    }
                    break;
                }
                // Scan_Handle and F1 both have 131 in the 908 column, but only F1 is put, so 131
                // maps to ACTION_F1 and Scan's 224 maps to ACTION_SCAN.
                case Model908:
                case Model908A: {
                    if (!keycode.isAvailable()) {
                        continue;
                    }
                    switch (keycode) {
                        case Scan: {
                            m.put(keycode.getCode(), ACTION_SCAN);
                            break;
                        }
                        case F1: {
                            m.put(keycode.getCode(), ACTION_F1);
                            break;
                        }
                        case F2: {
                            m.put(keycode.getCode(), ACTION_F2);
                            break;
                        }
                        default: {
                            continue;
                        }
                    }
                    break;
                }
                // A model outside these cases throws during static initialisation, so the class
                // cannot be loaded on it.
                default: {
                    throw new IllegalSelectorException();
                }
            }
        }

        keycodeToAction = Collections.unmodifiableMap(m);
    }

}
