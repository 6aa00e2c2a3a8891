/*
 * Powers the infrared thermometer through ttyHSL1 and tracks its ownership through
 * FunctionPowerStatement.InfraredThermometer. open and close accept only the
 * DefaultAsJacketAsInfraredThermometerInRs485Place mode, which they read through the driver set's
 * thermometer driver. For any other mode they throw IllegalStateException before touching a line.
 * The stored mode lives in BuildModeTables.thermometerTable.
 */
package com.ralvivan.iot.support.f.peripheral;

import android.os.SystemClock;

import com.ralvivan.iot.support.control.ProductManager;

import java.io.IOException;
import java.util.Set;

final class InfraredThermometerHandle extends com.ralvivan.iot.support.control.ProductManager.DriverSet.ThermometerDriver {

    @Override
    public void closeDevice() {
        if (FunctionPowerStatement.InfraredThermometer.isHeld())
            FunctionPowerStatement.InfraredThermometer.release();
    }

    @Override
    public Set<ProductManager.Capability> fetchCapabilities() {
        return FunctionPowerStatement.InfraredThermometer.obtain();
    }

    @Override
    public boolean isPowered() {
        return FunctionPowerStatement.InfraredThermometer.isHeld();
    }

    @Override
    public String getPortName() {
        return Uart.ttyHSL1.getPath();
    }

    @Override
    public void open() {
        switch (ProductManager.getInstance().getDriverSet().getThermometerDriver().getConfig().getModeSelection().getMode()) {
            case DefaultAsJacketAsInfraredThermometerInRs485Place:
                // Power-up order: route the UART Out, hold rfid_io2 high while raising io_3v3_en
                // and uhf_en, wait 100 ms, drop rfid_io2, then wait another 15 ms before
                // returning. The device sees about 115 ms of timed edges, and removing a sleep
                // changes that spacing.
                Uart.ttyHSL1.route(Uart.UartPlace.Out);
                SysfsGpio.xt_reserved_rfid_io1.set(false);
                SysfsGpio.xt_reserved_rfid_io2.set(true);
                SysfsGpio.xt_reserved_io_3v3_en.set(true);
                SysfsGpio.xt_uhf_en.set(true);
                SystemClock.sleep(100);
                SysfsGpio.xt_reserved_rfid_io2.set(false);
                SystemClock.sleep(15);
                break;
            default:
                throw new IllegalStateException();
        }
    }

    @Override
    public void close() {
        switch (ProductManager.getInstance().getDriverSet().getThermometerDriver().getConfig().getModeSelection().getMode()) {
            case DefaultAsJacketAsInfraredThermometerInRs485Place:
                // Waits 20 ms before rerouting the UART to Top. It then raises rfid_io2 before
                // cutting the enables and finally drops both rfid lines, so all four lines touched
                // end low.
                SystemClock.sleep(20);
                Uart.ttyHSL1.route(Uart.UartPlace.Top);
                SysfsGpio.xt_reserved_rfid_io2.set(true);
                SysfsGpio.xt_uhf_en.set(false);
                SysfsGpio.xt_reserved_io_3v3_en.set(false);
                SysfsGpio.xt_reserved_rfid_io1.set(false);
                SysfsGpio.xt_reserved_rfid_io2.set(false);
                break;

            default:
                throw new IllegalStateException();
        }
    }

    @Override
    public ThermometerConfig getConfig() {
        return modeHandle;
    }

    /**
     * Package-visible and not final, unlike modeAccessor; getConfig returns whatever this field
     * holds at the time.
     */
    ThermometerConfig modeHandle = new ThermometerConfig() {
        @Override
        public ThermometerConfig.ThermometerModeSelection getModeSelection() {
            return modeAccessor;
        }

    };

    /**
     * get, set and isAvailable all delegate to thermometerTable, and setMode passes along the
     * table's IOException.
     */
    private final ThermometerConfig.ThermometerModeSelection modeAccessor = new ThermometerConfig.ThermometerModeSelection() {
        @Override
        public ThermometerBuildMode getMode() {
            return BuildModeTables.thermometerTable.get();
        }

        @Override
        public void setMode(ThermometerBuildMode infraredThermometerBuildMode) throws IOException {
            BuildModeTables.thermometerTable.set(infraredThermometerBuildMode);
        }

        @Override
        public boolean isAvailable() {
            return BuildModeTables.thermometerTable.isSettable();
        }
    };

}
