/*
 * Checks how ProductManager picks the product model from system properties: pt.label decides
 * first, ro.product.name is used when the label is blank, a software version ending in "OG"
 * selects the GMS variant, and an unknown label is refused. Each case forgets the cached manager
 * and blanks all three properties, so detection runs again from only what that case sets.
 */
package com.ralvivan.iot.support.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/**
 * Terminal detection from the system properties, one terminal per case: the manager is forgotten
 * before each.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductManagerTest {

    @Before
    public void forgetTheTerminal() throws Exception {
        // The manager is cached in the private static field "instance". Nulling it makes the next
        // getInstance or tryInit detect again, so the model found by an earlier case does not
        // carry over.
        Field instance = ProductManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Blanking all three properties keeps a value set by an earlier case from steering
        // detection in the next one.
        SystemProperties.set("pt.label", "");
        SystemProperties.set("ro.product.name", "");
        SystemProperties.set("ro.software.version", "");
    }

    @Test
    public void labelSt_T013IsTheS917V12WithItsDrivers() {
        // The padded, lower-case label still yields S917V12, so the label is matched after
        // trimming and regardless of case.
        SystemProperties.set("pt.label", " st-t013 ");

        ProductManager manager = ProductManager.getInstance();

        assertEquals(ProductManager.ProductModel.S917V12, manager.getProduct());
        assertEquals("/dev/ttyHS3", manager.getDriverSet().getRfidDriver().getPortName());
        assertEquals("/dev/ttyHS2", manager.getDriver().getPath());
    }

    @Test
    public void anUnknownTerminalGetsTheOutdatedSdkRefusal() {
        SystemProperties.set("pt.label", "ST-T099");

        // tryInit reports an unknown terminal as false without throwing, while getInstance throws
        // with the English outdated-SDK text.
        assertFalse(ProductManager.tryInit());
        UnsupportedOperationException refusal =
                assertThrows(UnsupportedOperationException.class, ProductManager::getInstance);
        assertEquals(ProductManager.OUTDATED_SDK_MESSAGE_EN, refusal.getMessage());
    }

    @Test
    public void withoutALabelTheProductNameDecides() {
        // pt.label is blank here, so the product name alone decides, and "st309_abc" yields ST308.
        SystemProperties.set("ro.product.name", "st309_abc");

        assertTrue(ProductManager.tryInit());
        assertEquals(ProductManager.ProductModel.ST308, ProductManager.getInstance().getProduct());
        // This model has no RFID driver, so getRfidDriver throws IllegalAccessError rather than
        // returning null.
        assertThrows(IllegalAccessError.class,
                () -> ProductManager.getInstance().getDriverSet().getRfidDriver());
    }

    @Test
    public void softwareVersionEndingInOgIsTheGmsVariant() {
        SystemProperties.set("pt.label", "ST-T012");
        // With label ST-T012, the "OG" suffix on the software version turns detection into
        // S917V9_GMS.
        SystemProperties.set("ro.software.version", "V1.2OG");

        assertEquals(ProductManager.ProductModel.S917V9_GMS, ProductManager.getInstance().getProduct());
    }
}
