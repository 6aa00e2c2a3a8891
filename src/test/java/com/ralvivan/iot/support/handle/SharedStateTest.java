/*
 * Checks the state that several processes share: counted power rails, function claims, the
 * function lock, and build choices that persist between instances. A second JVM started by
 * OtherProcess holds a count, a claim or a lock, and each test then watches what this process
 * sees, by reading rail files, claim results, or a value read back through a fresh setting.
 * tearDown drops the Uhf claim and the saved lf build choice so that the next test starts clean.
 */
package com.ralvivan.iot.support.handle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ralvivan.iot.common.config.setting.SelectableSetting;
import com.ralvivan.iot.support.control.FileLockHandle;
import com.ralvivan.iot.support.control.ProductManager.Capability;
import com.ralvivan.iot.support.control.ProductManager.DriverSet.SerialDriver.SerialBuildMode;
import com.ralvivan.iot.support.control.ProductManager.DriverSet.UhfDriver.UhfBuildMode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

/**
 * The S917V3 controls' cross-process state: counted rails, function claims and their lock, and
 * persisted build choices. "Other processes" are {@link OtherProcess} JVMs.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedStateTest {

    @After
    public void tearDown() {
        // Several tests obtain the Uhf claim, and the claim outlives the test unless it is
        // released here.
        PowerFunction.Uhf.release();
        // Clears the BuildOut choice that chosenBuildModeIsReadBackByANewInstance persists, so no
        // later test reads it back.
        BuildModeTable.lfBuildModes.reset();
    }

    @Test
    public void countedRailStaysOnUntilItsLastUserInAnyProcessReleasesIt() throws Exception {
        PowerPin rail = PowerPin.senter_vbatt_en;
        rail.acquire();
        assertEquals("1", read(rail.getPath()));

        // The child registers as a second user of the same rail, named by its node path, so the
        // release below still leaves the count at one and the file stays "1".
        Process other = OtherProcess.start("count", "pin_senter_ctrl/senter_vbatt_en");
        rail.release();
        assertEquals("1", read(rail.getPath()));

        OtherProcess.stop(other);
        // With the child stopped, one acquire and release here are enough to bring the rail to
        // "0", so the child's use no longer counts.
        rail.acquire();
        rail.release();
        assertEquals("0", read(rail.getPath()));
    }

    @Test
    public void claimIsRefusedWhileAnotherProcessHoldsIt() throws Exception {
        // While the child holds the Uhf flag, obtain returns the set of capabilities in the way,
        // here Uhf itself, and does not take the claim.
        Process other = OtherProcess.start("count", "FunctionPowerStatementFlag.Uhf");
        try {
            assertEquals(Collections.singleton(Capability.Uhf), PowerFunction.Uhf.obtain());
            assertFalse(PowerFunction.Uhf.isObtained());
        } finally {
            OtherProcess.stop(other);
        }
        // An empty set means the claim was taken.
        assertTrue(PowerFunction.Uhf.obtain().isEmpty());
        assertTrue(PowerFunction.Uhf.isObtained());
    }

    @Test
    public void claimWaitsWhileAnotherProcessHoldsTheFunctionLock() throws Exception {
        Process other = OtherProcess.start("lock", "functionLocker");
        Thread claim = new Thread(new Runnable() {
            @Override
            public void run() {
                PowerFunction.Uhf.obtain();
            }
        });
        claim.start();
        // Still alive after 500 ms means obtain is blocked on the lock the child holds, not
        // finished.
        claim.join(500);
        assertTrue(claim.isAlive());
        OtherProcess.stop(other);
        claim.join(10000);
        assertFalse(claim.isAlive());
        assertTrue(PowerFunction.Uhf.isObtained());
    }

    @Test
    public void aSecondHandleOfThisProcessLeavesTheLockFileToItsHolder() throws Exception {
        FileLockHandle holder = new FileLockHandle("handles");
        assertTrue(holder.tryLock());
        try {
            // Even within one process, a second handle on the same lock name is refused while the
            // first one holds it.
            assertFalse(new FileLockHandle("handles").tryLock());
            // A child that tries the same lock makes OtherProcess.start throw
            // IllegalStateException.
            assertThrows(IllegalStateException.class, () -> OtherProcess.start("try", "handles"));
        } finally {
            holder.unlock();
        }
    }

    @Test
    public void chosenBuildModeIsReadBackByANewInstance() throws Exception {
        new LfHandle().getConfig().getModeSelection().setMode(UhfBuildMode.BuildOut);

        // A separately built setting with id 2, the same default and the same options reads
        // BuildOut, so the choice was stored and not only kept in the handle.
        SelectableSetting<UhfBuildMode> again = SelectableSetting.of(2,
                UhfBuildMode.DefaultAsBuildIn,
                new UhfBuildMode[]{UhfBuildMode.DefaultAsBuildIn, UhfBuildMode.BuildOut});
        assertEquals(UhfBuildMode.BuildOut, again.get());
    }

    @Test(expected = IllegalStateException.class)
    public void aModeFixedAtItsDefaultRefusesAChoice() throws Exception {
        // FarIrHandle's serial build mode is fixed, so even choosing its own default throws.
        new FarIrHandle().getConfig().getModeSelection().setMode(SerialBuildMode.DefaultAsBuildOut);
    }

    /**
     * Compared exactly with "1" or "0", so any trailing byte in the file would fail the
     * assertions.
     */
    private static String read(String path) throws IOException {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.US_ASCII);
    }
}
