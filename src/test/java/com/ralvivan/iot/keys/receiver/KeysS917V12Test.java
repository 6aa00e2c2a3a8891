/*
 * Checks the shortcut keys on the terminal labelled ST-T013: which keys are supported, a monitor
 * for F2 that reports down and up until it is stopped, and the compatible listener getting both F1
 * and F2. Presses go through Keys908V2Test.press, which sends an ordered broadcast and runs the
 * pending receivers.
 */
package com.ralvivan.iot.keys.receiver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemProperties;
import android.view.KeyEvent;

import com.ralvivan.support.openapi.StKeyManager.ShortcutKey;
import com.ralvivan.support.openapi.StKeyManager.ShortcutKeyMonitor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The shortcut keys of the S917V12 (F1 131 and F2 132 on their own broadcasts), sent as ordered
 * broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class KeysS917V12Test {

    private static final String F1 = "com.ralvivan.intent.action.broadcast.keyevent.f1";
    private static final String F2 = "com.ralvivan.intent.action.broadcast.keyevent.f2";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();

    @Before
    public void detectTheS917V12() {
        SystemProperties.set("pt.label", "ST-T013");
    }

    /**
     * Key down logs the keycode it is given; key up logs the event's own keycode, so the event
     * must carry it too.
     */
    private final ShortcutKeyMonitor.ShortcutKeyListener listener = new ShortcutKeyMonitor.ShortcutKeyListener() {
        @Override
        public void onKeyDown(int keycode, int repeatCount, ShortcutKeyMonitor.ShortcutKeyEvent event) {
            events.add("down " + keycode);
        }

        @Override
        public void onKeyUp(int keycode, int repeatCount, ShortcutKeyMonitor.ShortcutKeyEvent event) {
            events.add("up " + event.getKeycode());
        }
    };

    @Test
    public void reportsTheShortcutKeysOfTheModel() {
        assertArrayEquals(new ShortcutKey[]{ShortcutKey.F1, ShortcutKey.F2}, ShortcutKeyMonitorImpl.getSupportedKeys());
        assertTrue(ShortcutKeyMonitorImpl.isSupported(ShortcutKey.F2));
        assertFalse(ShortcutKeyMonitorImpl.isSupported(ShortcutKey.Scan));
    }

    @Test
    public void theMonitorDeliversDownAndUpUntilStopped() {
        ShortcutKeyMonitor f2 = ShortcutKeyMonitorImpl.getMonitor(ShortcutKey.F2);
        // Reset comes before start, to bind the listener and context the monitor will use.
        f2.reset(context, listener, null);
        assertTrue(f2.startMonitor());
        assertTrue(f2.isMonitoring());
        Keys908V2Test.press(context, F2, 132, KeyEvent.ACTION_DOWN);
        Keys908V2Test.press(context, F2, 132, KeyEvent.ACTION_UP);
        // F1 is pressed while F2 is monitored and must not be reported.
        Keys908V2Test.press(context, F1, 131, KeyEvent.ACTION_DOWN);
        f2.stopMonitor();
        assertFalse(f2.isMonitoring());
        // Sent after stop, so no event follows.
        Keys908V2Test.press(context, F2, 132, KeyEvent.ACTION_DOWN);

        assertEquals(List.of("down 132", "up 132"), events);
    }

    @Test
    public void theCompatibleListenerGetsF1AndF2() {
        List<Integer> received = new ArrayList<>();
        HardKeyListenerCompatible all = HardKeyListenerCompatible.create(context, 10,
                (keycode, action, repeatCount, metaState, flags, canceled) -> received.add(keycode), null);
        all.start();
        Keys908V2Test.press(context, F1, 131, KeyEvent.ACTION_DOWN);
        Keys908V2Test.press(context, F2, 132, KeyEvent.ACTION_DOWN);
        all.stop();

        assertEquals(List.of(131, 132), received);
    }
}
