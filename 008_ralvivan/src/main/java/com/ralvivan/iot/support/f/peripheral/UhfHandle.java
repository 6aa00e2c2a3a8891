/*
 * Powers the UHF reader on ttyHSL1 and tracks its ownership, both through the
 * FunctionPowerStatement looked up for Capability.Uhf. open asks that statement to enable its pins
 * and then routes the UART Out. close asks it to disable them and leaves the routing unchanged.
 * The build mode is stored in BuildModeTables.buildOutTable, but open and close do not read it.
 */
package com.ralvivan.iot.support.f.peripheral;

import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.iot.support.shell.Log;

import java.io.IOException;
import java.util.Set;

final class UhfHandle extends com.ralvivan.iot.support.control.ProductManager.DriverSet.RfidDriver {
    @Override
    public String getPortName() {
        return Uart.ttyHSL1.getPath();
    }

    @Override
    public synchronized void open() {
        if (Log.isEnabled())
            Log.e(logTag, "uhfHandle:powerOn");

        FunctionPowerStatement uhfFunctionStatement = FunctionPowerStatement.fromPowerType(ProductManager.Capability.Uhf);
        // Which lines change is decided by the statement, not here; the UART is routed only after
        // they are enabled.
        uhfFunctionStatement.enablePins();
        Uart.ttyHSL1.route(Uart.UartPlace.Out);
    }

    @Override
    public synchronized void close() {
        if (Log.isEnabled())
            Log.e(logTag, "uhfHandle:powerOff");

        FunctionPowerStatement uhfFunctionStatement = FunctionPowerStatement.fromPowerType(ProductManager.Capability.Uhf);

        // The UART is not routed back to Top here, unlike the FarIr and Rs485 handles.
        uhfFunctionStatement.disablePins();
    }

    @Override
    public RfidConfig getConfig()  {

        return modeHandle;
    }

    /**
     * Only mode selection is backed; capability selection returns null.
     */
    private final RfidConfig modeHandle = new RfidConfig() {
        @Override
        public RfidConfig.RfidModeSelection getModeSelection() {
            return modeAccessor;
        }

        @Override
        public RfidConfig.RfidCapabilitySelection getCapabilitySelection() {
            return null;
        }
    };

    private final RfidConfig.RfidModeSelection modeAccessor = new RfidConfig.RfidModeSelection() {

        @Override
        public RfidBuildMode getMode() {
            return BuildModeTables.buildOutTable.get();
        }

        @Override
        public void setMode(RfidBuildMode uhfConfiguration) throws IOException {
            BuildModeTables.buildOutTable.set(uhfConfiguration);
        }

        @Override
        public boolean isAvailable() {
            return BuildModeTables.buildOutTable.isSettable();
        }

        // Returns null rather than a set, so callers cannot list modes for this reader the way
        // LfHandle allows.
        @Override
        public Set<RfidBuildMode> getModes() {
            return null;
        }

    };

    private static final String logTag = "HandleOfUhf";

    @Override
    public synchronized Set<ProductManager.Capability> fetchCapabilities() {
        if (Log.isEnabled())
            Log.e(logTag, "uhfHandle:obtainOrCollision");

        FunctionPowerStatement uhfFunctionStatement = FunctionPowerStatement.fromPowerType(ProductManager.Capability.Uhf);
        return uhfFunctionStatement.obtain();
    }

    @Override
    public synchronized void closeDevice() {
        if (Log.isEnabled())
            Log.e(logTag, "uhfHandle:relinquish");

        FunctionPowerStatement uhfFunctionStatement = FunctionPowerStatement.fromPowerType(ProductManager.Capability.Uhf);

        // Releasing only when held makes closeDevice before fetchCapabilities a no-op.
        if (uhfFunctionStatement.isHeld()) {
            uhfFunctionStatement.release();
        }
    }

    @Override
    public synchronized boolean isPowered() {
        if (Log.isEnabled())
            Log.e(logTag, "uhfHandle:isObtainedHere");

        // Reports ownership of the statement, which open and close do not change.
        return FunctionPowerStatement.fromPowerType(ProductManager.Capability.Uhf).isHeld();
    }
}
