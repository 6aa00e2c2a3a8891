/*
 * Checks that KeyCode looks up each key's code for whichever terminal ProductManager detects,
 * switching the label several times inside one test.
 */
package com.ralvivan.iot.keys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.os.SystemProperties;

import com.ralvivan.iot.support.control.ProductManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/**
 * The key codes of the terminal ProductManager detects, on a few terminals: the manager is
 * forgotten before each.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyCodeTest {

    private static void terminal(String label) throws ReflectiveOperationException {
        // Clears the cached ProductManager; otherwise the next KeyCode call would still use the
        // previous label.
        Field instance = ProductManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        SystemProperties.set("pt.label", label);
    }

    @Test
    public void eachTerminalHasItsOwnKeyCodes() throws ReflectiveOperationException {
        terminal("ST-T006");
        assertEquals(Integer.valueOf(421), KeyCode.Scan.getCode());
        // On ST-T006, Scan has code 421 and F1 is not available.
        assertFalse(KeyCode.F1.isAvailable());

        terminal("ST-T013");
        assertEquals(KeyCode.F2, KeyCode.findByCode(132));
        // On ST-T013, F2 is found by 132 and Scan has no code, so getCode returns null.
        assertNull(KeyCode.Scan.getCode());

        terminal("ST-300");
        assertEquals(Integer.valueOf(222), KeyCode.Rfid.getCode());

        terminal("ST-T099");
        // For a label with no key table, getCode throws instead of returning null.
        assertThrows(UnsupportedOperationException.class, KeyCode.F1::getCode);
    }
}
