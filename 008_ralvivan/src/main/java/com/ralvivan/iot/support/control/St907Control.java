/*
 * A PinControl for models with no drivers to give: getDriver throws, getDriverSet returns an empty
 * anonymous DriverSet, and getCapabilities returns an empty set.
 */
package com.ralvivan.iot.support.control;

import java.util.Collections;
import java.util.Set;

/**
 * The control of a terminal whose peripherals the SDK does not drive (ST907, ST308): every driver
 * getter refuses with {@link IllegalAccessError}, and no capability blocks another.
 */
public class St907Control extends PinControl {

    @Override
    public ProductManager.DeviceDriver getDriver() {
        // IllegalAccessError is an Error, so catch (Exception) does not catch it.
        throw new IllegalAccessError();
    }

    @Override
    public ProductManager.DriverSet getDriverSet() {
        return new ProductManager.DriverSet() {
        };
    }

    @Override
    public Set<ProductManager.Capability> getCapabilities(ProductManager.Capability capability) {
        return Collections.emptySet();
    }
}
