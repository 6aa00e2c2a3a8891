/*
 * Drives the example activity through a fingerprint step and then an inventory step, both against
 * modules connected on the same serial path, and checks what the screen shows after each. Each
 * step puts input on a module, clicks the activity's button, and uses waitFor to pump the main
 * looper until the expected text appears. The fingerprint module is closed before the UHF module
 * connects, so only one of them holds TTY at any time. The screen text at the end is printed to
 * standard output.
 */
package com.ralvivan.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemProperties;

import com.ralvivan.stubs.fingerprint.FingerprintModuleB;
import com.ralvivan.stubs.uhf.Gen2Tag;
import com.ralvivan.stubs.uhf.UhfModuleI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Random;

/**
 * Runs {@link TerminalExampleActivity} on an S917V12 whose fingerprint module and UHF module are the
 * stand-ins of stubs/ (they share the terminal's /dev/ttyHS3, one at a time): a finger on the
 * sensor, then two tags in the reader's field. Prints what the screen shows. Run it inside the
 * device environment: {@code stubs/terminal-env mvn -B -q test -Dtest=TerminalExampleRun}.
 */
@RunWith(RobolectricTestRunner.class)
public class TerminalExampleRun {
    private static final String TTY = "/dev/ttyHS3";

    @Test
    public void run() throws Exception {
        // The label is set before the activity is built so that everything the activity sets up
        // sees it.
        SystemProperties.set("pt.label", "ST-T013");
        TerminalExampleActivity activity = Robolectric.buildActivity(TerminalExampleActivity.class).setup().get();

        FingerprintModuleB fingerprint = FingerprintModuleB.connect(TTY,
                "/sys/class/senter_gpio/senter_vcc_3p3_en/value", new byte[4]);
        byte[] finger = new byte[FingerprintModuleB.IMAGE_BYTES];
        // A fixed seed gives the same image bytes on every run, which keeps the screen text the
        // assertions look for reproducible.
        new Random(7).nextBytes(finger);
        fingerprint.putFinger(finger);
        activity.getFingerprintButton().performClick();
        waitFor(activity, "identify: ");
        // Closing here frees TTY for the UHF connect below; connecting the UHF module while this
        // one is still open would put both on one line.
        fingerprint.close();
        assertTrue(activity.getScreenText().toString().contains("identify: Ok, slot 1,"));

        UhfModuleI uhf = UhfModuleI.connect(TTY, new byte[]{1, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 3, 1, 0, 0});
        // The two tags get different EPCs (0xE2..0xED and 0x30..0x3B), so the screen can count
        // them as two; -48 is the stronger signal and the text waitFor looks for.
        uhf.putTag(new Gen2Tag(epc(0xE2), new byte[8], new byte[8]).setRssi(-48));
        uhf.putTag(new Gen2Tag(epc(0x30), new byte[8], new byte[8]).setRssi(-63));
        activity.getInventoryButton().performClick();
        waitFor(activity, "RSSI -48");
        uhf.close();
        assertTrue(activity.getScreenText().toString().contains("tags seen: 2"));

        System.out.println("\n--- the example's screen ---\n" + activity.getScreenText());
    }

    /**
     * Builds a 12-byte EPC that counts up from first, e.g. first 0x30 gives 0x30, 0x31, ..., 0x3B;
     * the byte cast wraps past 0xFF, so 0xFA gives ..., 0xFF, 0x00, ...
     */
    private static byte[] epc(int first) {
        byte[] epc = new byte[12];
        for (int i = 0; i < epc.length; i++) {
            epc[i] = (byte) (first + i);
        }
        return epc;
    }

    /** Runs the main looper until the screen shows {@code text}. */
    private static void waitFor(TerminalExampleActivity activity, String text) throws InterruptedException {
        // Checks the text before each round, so it returns at once if the text is already shown;
        // otherwise it tries up to 300 rounds of 50 ms (about 15 s), idling the main looper each
        // time so posted UI updates reach the screen text.
        for (int i = 0; i < 300 && !activity.getScreenText().toString().contains(text); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails with the missing text in the message if the loop ran out of rounds.
        assertTrue("the screen shows " + text, activity.getScreenText().toString().contains(text));
    }
}
