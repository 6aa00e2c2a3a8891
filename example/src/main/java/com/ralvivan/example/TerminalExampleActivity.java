/*
 * Builds its layout in code, two buttons and a text view in a vertical LinearLayout, then prints
 * the product that ProductManager reports. Each click starts a new thread that runs fingerprint or
 * inventory, so module calls never block the main thread. show logs each line and appends it to
 * the screen on the UI thread. fingerprint captures into buffers A and B, merges, saves into slot
 * 1, then captures again and searches. inventory collects EPCs into a sorted map for one second.
 */
package com.ralvivan.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvivan.function.openapi.unstable.FingerprintB;
import com.ralvivan.function.openapi.unstable.FingerprintB.ModuleMode1Api2;
import com.ralvivan.function.openapi.unstable.FingerprintB.ModuleMode1Api2.ErrorCode;
import com.ralvivan.function.openapi.unstable.FingerprintB.ModuleMode1Api2.FingerprintCharacterBuffer;
import com.ralvivan.function.openapi.unstable.FingerprintB.ModuleMode1Api2.Password;
import com.ralvivan.iot.codec.ByteUtils;
import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.iot.support.openapi.uhf.UhfI2;

import java.util.Map;
import java.util.TreeMap;

/**
 * An app's use of the SDK: it shows the detected terminal; its first button enrols the finger on the
 * sensor of fingerprint module B and identifies it again, its second takes one second of UHF
 * inventory. Each step is shown on screen and in the log.
 */
public class TerminalExampleActivity extends Activity {
    private static final String TAG = "TerminalExample";
    /**
     * Short aliases of the module's buffer ids, used as capture targets and as the buffer saved
     * and searched.
     */
    private static final int A = FingerprintCharacterBuffer.CharacterBufferA;
    private static final int B = FingerprintCharacterBuffer.CharacterBufferB;

    private TextView screen;
    private Button fingerprintButton;
    private Button inventoryButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        fingerprintButton = button(layout, "Enrol and identify", new Runnable() {
            @Override
            public void run() {
                fingerprint();
            }
        });
        inventoryButton = button(layout, "UHF inventory", new Runnable() {
            @Override
            public void run() {
                inventory();
            }
        });
        screen = new TextView(this);
        layout.addView(screen);
        setContentView(layout);
        show("terminal: " + ProductManager.getInstance().getProduct());
    }

    /** A button that runs {@code step} off the main thread. */
    private Button button(LinearLayout layout, String text, final Runnable step) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new thread per click, named TAG, keeps the module calls off the main thread.
                new Thread(step, TAG).start();
            }
        });
        layout.addView(button);
        return button;
    }

    /** Enrols the finger on the sensor into slot 1 and identifies the next touch in the library. */
    private void fingerprint() {
        ModuleMode1Api2 module = FingerprintB.getInstance().getModuleAs(ModuleMode1Api2.class);
        // Stops here unless init returns Ok, so uninit in the finally below runs only after a
        // successful init.
        ErrorCode opened = module.init(Password.newInstanceOfDefaultPassword2());
        show("fingerprint module: " + opened);
        if (opened != ErrorCode.Ok) {
            return;
        }
        try {
            // Two captures: the first fills buffer A, the second buffer B, which the merge then
            // combines.
            for (int buffer : new int[]{A, B}) {
                module.tryCaptureFingerprintOnSensor();
                module.generateCharacterByImageOnChip(buffer);
            }
            // Runs only after both buffers are filled; the save then stores buffer A into slot 1.
            module.mergeCharacterBufferAAndB();
            show("enrol into slot 1: " + module.saveCharacter(A, 1));
            // The third capture reuses buffer A, so it must come after the save that read A.
            module.tryCaptureFingerprintOnSensor();
            module.generateCharacterByImageOnChip(A);
            // Searches with buffer A; the result carries the status, the slot found and a score.
            FingerprintB.ModuleMode1Api2.Result.ResultOfSearch found = module.search(A, 0, 1000);
            show("identify: " + found.errorCode() + ", slot " + found.indexOfTemplateInLibrary()
                    + ", score " + found.score());
        } finally {
            // Releases the module even when a step throws.
            module.uninit();
        }
    }

    /** Lists the tags the UHF reader sees in one second, with their RSSI. */
    private void inventory() {
        UhfI2 uhf = UhfI2.getInstance();
        if (!uhf.init()) {
            show("UHF reader: not ready");
            return;
        }
        // TreeMap sorts the printout by EPC, and keying by hex EPC lists a tag seen many times
        // once, with its last RSSI.
        final Map<String, Integer> tags = new TreeMap<>();
        try {
            show("UHF reader: " + uhf.getVersion().getFirmwareVersion());
            uhf.startInventory(new UhfI2.OnNewTagInventoried() {
                @Override
                public void onNewUiiReceived(UhfI2.UII uii, int rssi, int rssiCounts, int frequencyPoint, byte[] uiiBytes) {
                    // Locked because the callback may run on a thread other than the one that
                    // prints the map.
                    synchronized (tags) {
                        tags.put(ByteUtils.toHexString(uii.getEpc().getBytes()), rssi);
                    }
                }
            });
            // The inventory runs for this second; if sleep is interrupted, stopInventory is
            // skipped and only uninit in finally runs.
            Thread.sleep(1000);
            uhf.stopInventory();
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the thread's owner can still see it.
            Thread.currentThread().interrupt();
        } finally {
            uhf.uninit();
        }
        // Holds the same lock as the callback while reading the map.
        synchronized (tags) {
            show("tags seen: " + tags.size());
            for (Map.Entry<String, Integer> tag : tags.entrySet()) {
                show("  EPC " + tag.getKey() + "  RSSI " + tag.getValue());
            }
        }
    }

    private void show(final String line) {
        Log.i(TAG, line);
        // A TextView may only be changed on the UI thread, hence runOnUiThread; Log.i runs on the
        // caller's thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                screen.append(line + "\n");
            }
        });
    }

    /** The button that enrols and identifies a finger. */
    public Button getFingerprintButton() {
        // Null until onCreate has run.
        return fingerprintButton;
    }

    /** The button that takes the UHF inventory. */
    public Button getInventoryButton() {
        return inventoryButton;
    }

    /** What the screen shows. */
    public CharSequence getScreenText() {
        // Throws NullPointerException if called before onCreate, since screen is set there.
        return screen.getText();
    }
}
