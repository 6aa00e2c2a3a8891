/*
 * Checks the hard key listeners on the terminal labelled ST-T007, with key presses sent as ordered
 * broadcasts to the same receivers. Each test's listener runs ahead of a receiver registered at
 * priority -100, so passedOn records only the keys no listener consumed. The recording callback
 * adds each keycode to received and returns whether to consume it, which is how the tests choose
 * whether the key goes on.
 */
package com.ralvivan.iot.keys.receiver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemProperties;
import android.view.KeyEvent;

import com.ralvivan.support.openapi.StKeyManager.ShortcutKey;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The hardware keys of the ST908V20 (Scan 421, Scan_Handle 422), sent as the ROM sends them:
 * ordered broadcasts, with a receiver of lower priority standing for the rest of the system.
 */
@RunWith(RobolectricTestRunner.class)
public class Keys908V2Test {

    static final String SCAN = "com.ralvivan.intent.action.broadcast.keyevent.scan";
    static final String SCAN_HANDLE = "com.ralvivan.intent.action.broadcast.keyevent.scan_handle";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Integer> received = new ArrayList<>();
    private final List<Integer> passedOn = new ArrayList<>();

    @Before
    public void detectTheSt908V20() {
        SystemProperties.set("pt.label", "ST-T007");
        // Registered at priority -100 for both actions, so it runs after the listeners and sees
        // only the broadcasts they did not abort.
        IntentFilter rest = new IntentFilter(SCAN);
        rest.addAction(SCAN_HANDLE);
        rest.setPriority(-100);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                passedOn.add(intent.getIntExtra("keyCode", 0));
            }
        }, rest, Context.RECEIVER_EXPORTED);
    }

    /**
     * Shared with KeysS917V12Test; the idle runs all pending receivers, so results can be checked
     * right after the call.
     */
    static void press(Context context, String action, int keycode, int keyAction) {
        context.sendOrderedBroadcast(new Intent(action).putExtra("keyCode", keycode).putExtra("action", keyAction), null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private KeyListener.KeyEventCallback recording(boolean consume) {
        // ArrayList.add always returns true, so the callback's result is exactly consume.
        return (keycode, action, repeatCount, metaState, flags, canceled) -> received.add(keycode) && consume;
    }

    @Test
    public void theScanListenerGetsTheScanKeyAloneAndConsumesIt() {
        HardKeyListener scan = HardKeyListener.createForScan(context, 10, recording(true), null);
        scan.start();
        assertTrue(scan.isListening());
        press(context, SCAN, 421, KeyEvent.ACTION_DOWN);
        press(context, SCAN, 422, KeyEvent.ACTION_DOWN);
        press(context, SCAN_HANDLE, 422, KeyEvent.ACTION_DOWN);
        scan.stop();
        assertFalse(scan.isListening());
        // Sent after stop, so only the lower-priority receiver gets it.
        press(context, SCAN, 421, KeyEvent.ACTION_DOWN);

        assertEquals(List.of(421), received);
        // Only 421 on the scan action is consumed; 422 on either action passes, and so does the
        // 421 sent after stop.
        assertEquals(List.of(422, 422, 421), passedOn);
    }

    @Test
    public void aKeycodeListenerThatDoesNotConsumeLetsTheKeyPass() {
        HardKeyListener handle = HardKeyListener.createForKeycode(context, 422, 10, recording(false), null);
        handle.start();
        press(context, SCAN_HANDLE, 422, KeyEvent.ACTION_UP);
        handle.stop();

        assertEquals(List.of(422), received);
        // The callback returned false, so the key was not consumed and still reaches the
        // lower-priority receiver.
        assertEquals(List.of(422), passedOn);
        assertThrows(IllegalArgumentException.class,
                () -> HardKeyListener.createForKeycode(context, 131, 10, recording(false), null));
    }

    @Test
    public void theCompatibleListenerGetsAllOfTheModelsKeys() {
        HardKeyListenerCompatible all = HardKeyListenerCompatible.create(context, 10, recording(true), null);
        all.start();
        press(context, SCAN, 421, KeyEvent.ACTION_DOWN);
        press(context, SCAN_HANDLE, 422, KeyEvent.ACTION_DOWN);
        // The compatible listener hears only this terminal's key actions; the F1 action reaches
        // neither it nor the test's receiver.
        press(context, "com.ralvivan.intent.action.broadcast.keyevent.f1", 131, KeyEvent.ACTION_DOWN);
        all.stop();

        assertEquals(List.of(421, 422), received);
        // Both keys were consumed, so nothing passes on.
        assertEquals(List.of(), passedOn);
    }

    @Test
    public void theShortcutKeysAreBothScanKeys() {
        // Both scan keys are supported, in this order.
        assertArrayEquals(new ShortcutKey[]{ShortcutKey.Scan, ShortcutKey.Scan_Handle}, ShortcutKeyMonitorImpl.getSupportedKeys());
        assertTrue(ShortcutKeyMonitorImpl.isSupported(ShortcutKey.Scan_Handle));
    }
}
