/*
 * Runs a shell command through ShellRunner with pt.label set to "ST-T013" and checks the lines it
 * returns against the messages it posts. Lines from both stdout and stderr are returned, and each
 * is also posted to the handler as a message with what 1 and the line under "Result".
 */
package com.ralvivan.iot.support.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Commands through the S917V12's command agent (its stand-in, placed by stubs/terminal-env).
 */
@RunWith(RobolectricTestRunner.class)
public class ShellRunnerTest {

    @Test
    public void runsACommandAndHandsEachLineToTheHandler() {
        SystemProperties.set("pt.label", "ST-T013");
        final List<String> posted = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                assertEquals(1, msg.what);
                posted.add(msg.getData().getString("Result"));
            }
        };

        List<String> lines = ShellRunner.runShellWithHandler("echo one; echo two; echo oops >&2", handler);
        // Posted messages sit in Robolectric's main looper until it is idled, so the handler runs
        // only at this call.
        shadowOf(Looper.getMainLooper()).idle();

        // The returned list is checked in full order, with the stderr line last.
        assertEquals(Arrays.asList("one", "two", "oops"), lines);
        // Each stream posts from its own thread, so only the order within a stream is fixed.
        assertEquals(3, posted.size());
        assertTrue(posted.remove("oops"));
        assertEquals(Arrays.asList("one", "two"), posted);
    }
}
