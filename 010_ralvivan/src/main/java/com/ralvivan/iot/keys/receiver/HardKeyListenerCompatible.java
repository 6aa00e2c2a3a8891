/*
 * Listens for every key broadcast the current model sends, rather than a single key, and passes
 * each event to one KeyEventCallback. The constructor puts the actions for DeviceInfo's model into
 * a single IntentFilter. start and stop register and unregister the receiver under the instance
 * lock, and a true result from the callback aborts an ordered broadcast.
 */
package com.ralvivan.iot.keys.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;

import com.ralvivan.iot.support.device.DeviceInfo;
import com.ralvivan.iot.support.logging.Logger;

import java.nio.channels.IllegalSelectorException;

public class HardKeyListenerCompatible implements KeyListener {
	private static final String TAG = "HardKeyListenerCompatible";
	final static String ACTION_KEYEVENT = "com.ralvivan.intent.action.broadcast.keyevent";
	final static String ACTION_SCAN = "com.ralvivan.intent.action.broadcast.keyevent.scan";
	final static String ACTION_SCAN_HANDLE = "com.ralvivan.intent.action.broadcast.keyevent.scan_handle";
	final static String ACTION_RFID = "com.ralvivan.intent.action.broadcast.keyevent.rfid";
	final static String ACTION_F1 = "com.ralvivan.intent.action.broadcast.keyevent.f1";
	final static String ACTION_F2 = "com.ralvivan.intent.action.broadcast.keyevent.f2";
	private final Context context;
	private final IntentFilter intentFilter = new IntentFilter();
	private final Handler handler;
	private boolean registered = false;
	private final KeyEventCallback callback;

	/**
	 * A null context throws NullPointerException; the callback is only checked in create, which is
	 * the sole caller.
	 */
	private HardKeyListenerCompatible(Context context, int priority, KeyEventCallback receiver, Handler looper) {
		if (null == context)
			throw new NullPointerException();
		this.context = context;
		this.callback = receiver;
		this.handler = looper;

		// The set of actions depends on the model at construction time; Model908, for example,
		// listens for the F1, F2 and Scan actions, and Model908V2 for Scan and Scan_Handle.
		switch (DeviceInfo.getInstance().getModel()) {
			case S917V3Os90:
			case S917V3Os90A:
			case S917V9Os10A:
			case S917V9Os10:
			case S917V9Os10B:
			case Model917A:
			case Model917B:
			case Model927:
			case S917V6Os90: {
				this.intentFilter.addAction(ACTION_F1);
				this.intentFilter.addAction(ACTION_F2);
				this.intentFilter.setPriority(priority);
				break;
			}
			// The generic-action models leave the filter at its default priority, so the priority
			// argument has no effect for them.
			case Model308: {
				this.intentFilter.addAction(ACTION_KEYEVENT);
				break;
			}
			case Model907:
			case Model917: {
				this.intentFilter.addAction(ACTION_KEYEVENT);
				break;
			}
			case Model907V60: {
				this.intentFilter.addAction(ACTION_SCAN);
				this.intentFilter.setPriority(priority);
				break;
			}
			case Model908V2: {
				this.intentFilter.addAction(ACTION_SCAN);
				this.intentFilter.addAction(ACTION_SCAN_HANDLE);
				this.intentFilter.setPriority(priority);
				break;
			}
			case S917Os81: {
				this.intentFilter.addAction(ACTION_SCAN);
				this.intentFilter.setPriority(priority);
				break;
			}
			case S917Os81B: {
				this.intentFilter.addAction(ACTION_SCAN);
				this.intentFilter.setPriority(priority);
				break;
			}
			case Model908:
			case Model908A: {
				this.intentFilter.addAction(ACTION_F1);
				this.intentFilter.addAction(ACTION_F2);
				this.intentFilter.addAction(ACTION_SCAN);
				this.intentFilter.setPriority(priority);
				break;
			}
			// Any other model throws IllegalSelectorException, so no listener can be created on
			// it.
			default: {
				throw new IllegalSelectorException();
			}
		}
	}

	/**
	 * There is no keycode filter: every intent that matches any registered action reaches the
	 * callback, and missing extras are read as 0 or false.
	 */
	private final BroadcastReceiver keyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, android.content.Intent intent) {

			int keycode = intent.getIntExtra("keyCode", 0);
			int action = intent.getIntExtra("action", 0);
			int repeatCount = intent.getIntExtra("repeatCount", 0);
			int metaState = intent.getIntExtra("metaState", 0);
			int flags = intent.getIntExtra("flags", 0);
			boolean canceled = intent.getBooleanExtra("canceled", false);

			if (Logger.isEnabled()) {
				Logger.debug(TAG, new Object[] { "onReceive: Intent:action:" + intent.getAction() });
			}

			if (Logger.isEnabled()) {
				Logger.debug(TAG, new Object[] {
						"onReceive: " + "action:" + action + " keycode:" + keycode
								+ " repeatCount:" + repeatCount + " metaState:" + metaState
								+ " flags:" + flags + " canceled:" + canceled });
			}

			// 接收者响应事件，返回true表示不再往下传递
			// 接收者不响应事件，返回false代表事件继续传播

			boolean willNotPass = callback.onKeyEvent(keycode, action, repeatCount,
					metaState, flags, canceled);

			// Only an ordered broadcast can be aborted; for any other broadcast, a true result
			// does not change delivery.
			if (willNotPass) {
				if (isOrderedBroadcast()) {
					if (Logger.isEnabled()) {
						Logger.debug(TAG, new Object[] { "abortBroadcast" });
					}
					abortBroadcast();
				}
			}
			else {
				if (Logger.isEnabled()) {
					Logger.debug(TAG, new Object[] { "no abortBroadcast" });
				}
			}
		}
	};

	/**
	 * When a Handler is given, its looper thread must be alive. A null Handler makes Android
	 * deliver events on the main thread.
	 */
	@Override
	public final synchronized void start() {
		if (null != handler) {
			if (!handler.getLooper().getThread().isAlive()) {
				throw new IllegalStateException();
			}
		}
		context.registerReceiver(keyReceiver, intentFilter, null, handler);
		this.registered = true;
	}

	/**
	 * unregisterReceiver throws IllegalArgumentException if start never registered the receiver.
	 */
	@Override
	public final synchronized void stop() {
		context.unregisterReceiver(keyReceiver);
		this.registered = false;
	}

	@Override
	public boolean isListening() {
		return this.registered;
	}


	/**
	 * Rejects a null context or callback with IllegalArgumentException before the constructor
	 * checks the model.
	 */
	public static HardKeyListenerCompatible create(Context context, int priority, KeyEventCallback reciever, Handler looper) {
		if (null == context)
			throw new IllegalArgumentException();
		if (null == reciever)
			throw new IllegalArgumentException();

		return new HardKeyListenerCompatible(context, priority, reciever, looper);
	}
}
