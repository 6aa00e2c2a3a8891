/*
 * Powers the far-infrared peripheral on and off and describes its serial link on ttyHSL1. open and
 * close each take FunctionPowerStatement.statementLock, read the current build mode, and then
 * route the UART and drive GPIO lines for that mode. Ownership of the function goes through
 * FunctionPowerStatement.FarIr: fetchCapabilities obtains it, isPowered asks whether it is held,
 * and closeDevice releases it. The stored build mode lives in BuildModeTables.jacketIrTable and is
 * reached through the config and mode-selection objects below.
 */
package com.ralvivan.iot.support.f.peripheral;

import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.support.util.SerialPort;
import com.ralvivan.support.util.serial.SerialSettings;

import java.io.IOException;
import java.util.Set;

final class FarIrHandle
        extends com.ralvivan.iot.support.control.ProductManager.DriverSet.SerialDriver {
    @Override
    public SerialPort.Params getPort() {
        // Fixed link settings of 1200 baud, 8 data bits, Parity.Event and one stop bit on the
        // ttyHSL1 path; the 386 argument is the same value PrinterHandle passes.
        return SerialPort.Params.of(Uart.ttyHSL1.getPath(),
                1200,
                386,
                SerialSettings.CharSize.CSize8,
                SerialSettings.Parity.Event,
                SerialSettings.StopBits.StopBits1
        );
    }

    @Override
    public synchronized void open() {
        // The lock is taken before the try, so finally unlocks only a lock that was actually
        // acquired; it keeps these pin changes from interleaving with any other code holding the
        // same lock.
        FunctionPowerStatement.statementLock.lock();
        try {
            // The mode is read again on every call, so if it changes between open and close, close
            // clears the lines of the new mode, not the ones open raised.
            switch (ProductManager.getInstance().getDriverSet().getConfig().getConfig().getModeSelection().getMode()) {
                case DefaultAsBuildIn:
                    Uart.ttyHSL1.route(Uart.UartPlace.Inner);
                    SysfsGpio.xt_lf_en.set(true);
                    break;

                // Jacket mode sends the UART outward and raises three lines in place of xt_lf_en.
                case JacketAsFarIrWithRs485:
                    Uart.ttyHSL1.route(Uart.UartPlace.Out);
                    SysfsGpio.xt_uhf_en.set(true);
                    SysfsGpio.xt_reserved_rfid_io1.set(true);
                    SysfsGpio.xt_reserved_io_3v3_en.set(true);
                    break;
                // Any other mode is rejected before a line is touched, and finally still releases
                // the lock.
                default:
                    throw new IllegalStateException();
            }
        } finally {
            FunctionPowerStatement.statementLock.unlock();
        }
    }

    @Override
    public synchronized void close() {
        FunctionPowerStatement.statementLock.lock();
        try {
            switch (ProductManager.getInstance().getDriverSet().getConfig().getConfig().getModeSelection().getMode()) {
                case DefaultAsBuildIn:
                    // Both modes route the UART back to Top on close, whichever place open chose.
                    Uart.ttyHSL1.route(Uart.UartPlace.Top);
                    SysfsGpio.xt_lf_en.set(false);
                    break;
                case JacketAsFarIrWithRs485:
                    Uart.ttyHSL1.route(Uart.UartPlace.Top);
                    SysfsGpio.xt_uhf_en.set(false);
                    SysfsGpio.xt_reserved_rfid_io1.set(false);
                    SysfsGpio.xt_reserved_io_3v3_en.set(false);
                    break;
                default:
                    throw new IllegalStateException();
            }
        } finally {
            FunctionPowerStatement.statementLock.unlock();
        }
    }

    @Override
    public synchronized Set<ProductManager.Capability> fetchCapabilities() {
        return FunctionPowerStatement.FarIr.obtain();
    }

    @Override
    public synchronized void closeDevice() {
        // The isHeld check makes a second closeDevice, or one before fetchCapabilities, do
        // nothing.
        if (FunctionPowerStatement.FarIr.isHeld())
            FunctionPowerStatement.FarIr.release();
    }

    @Override
    public synchronized boolean isPowered() {
        return FunctionPowerStatement.FarIr.isHeld();
    }

    @Override
    public SerialConfig getConfig() {
        return modeHandle;
    }

    /**
     * Config handed out by getConfig; getModeSelection reads modeAccessor at call time, so
     * declaring that field after this one is harmless once construction has finished.
     */
    private final SerialConfig modeHandle = new SerialConfig() {
        @Override
        public SerialConfig.SerialModeSelection getModeSelection() {
            return modeAccessor;
        }
    };

    /**
     * Reads and writes go straight to jacketIrTable; isAvailable reports whether that table can be
     * set, and setMode passes on any IOException from it.
     */
    private final SerialConfig.SerialModeSelection modeAccessor = new SerialConfig.SerialModeSelection() {

        @Override
        public SerialBuildMode getMode() {
            return BuildModeTables.jacketIrTable.get();
        }

        @Override
        public void setMode(SerialBuildMode farIrBuildMode) throws IOException {
            BuildModeTables.jacketIrTable.set(farIrBuildMode);
        }

        @Override
        public boolean isAvailable() {
            return BuildModeTables.jacketIrTable.isSettable();
        }
    };

}
