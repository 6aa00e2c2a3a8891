/*
 * Powers the RS485 port on ttyHSL1 and tracks its ownership through FunctionPowerStatement.Rs485.
 * open and close act only in the JacketAsFarIrWithRs485 mode, which is stored in
 * BuildModeTables.nonTable. DefaultAsNon and any other mode throw IllegalStateException without
 * touching a line. Each direction is a fixed sequence of GPIO edges separated by SystemClock
 * sleeps.
 */
package com.ralvivan.iot.support.f.peripheral;

import android.os.SystemClock;

import com.ralvivan.iot.support.control.ProductManager;

import java.io.IOException;
import java.util.Set;

final class Rs485Handle extends com.ralvivan.iot.support.control.ProductManager.DriverSet.Rs485Driver {
    @Override
    public void closeDevice() {
        if (FunctionPowerStatement.Rs485.isHeld())
            FunctionPowerStatement.Rs485.release();
    }

    @Override
    public Set<ProductManager.Capability> fetchCapabilities() {
        return FunctionPowerStatement.Rs485.obtain();
    }

    @Override
    public boolean isPowered() {
        return FunctionPowerStatement.Rs485.isHeld();
    }

    @Override
    public String getPortName() {
        return Uart.ttyHSL1.getPath();
    }

    @Override
    public void open() {
        switch (ProductManager.getInstance().getDriverSet().getRs485Driver().getConfig().getModeSelection().getMode()) {
            case DefaultAsNon:
                throw new IllegalStateException();
            case JacketAsFarIrWithRs485:
                // Power-up takes about 210 ms. rfid_io2 is held high while io_3v3_en rises, uhf_en
                // rises 100 ms later, rfid_io2 drops after another 100 ms, and a final 10 ms wait
                // follows.
                Uart.ttyHSL1.route(Uart.UartPlace.Out);
                SysfsGpio.xt_reserved_rfid_io1.set(false);
                SysfsGpio.xt_reserved_rfid_io2.set(true);

                SysfsGpio.xt_reserved_io_3v3_en.set(true);

                SystemClock.sleep(100);

                SysfsGpio.xt_uhf_en.set(true);
                SystemClock.sleep(100);
                SysfsGpio.xt_reserved_rfid_io2.set(false);
                SystemClock.sleep(10);
                break;
            default:
                throw new IllegalStateException();
        }
    }

    @Override
    public void close() {
        switch (ProductManager.getInstance().getDriverSet().getRs485Driver().getConfig().getModeSelection().getMode()) {
            case DefaultAsNon:
                throw new IllegalStateException();
            case JacketAsFarIrWithRs485:
                // Power-down uses its own gaps of 20, 100 and 10 ms, 130 ms in all. It raises
                // rfid_io2 first and ends with both rfid lines low.
                Uart.ttyHSL1.route(Uart.UartPlace.Top);

                SysfsGpio.xt_reserved_rfid_io2.set(true);

                SystemClock.sleep(20);

                SysfsGpio.xt_uhf_en.set(false);
                SystemClock.sleep(100);

                SysfsGpio.xt_reserved_io_3v3_en.set(false);

                SystemClock.sleep(10);

                SysfsGpio.xt_reserved_rfid_io1.set(false);
                SysfsGpio.xt_reserved_rfid_io2.set(false);
                break;

            default:
                throw new IllegalStateException();
        }
    }

    @Override
    public Rs485Config getConfig() {
        return modeHandle;
    }

    /**
     * Only mode selection is exposed. Reads and writes go to nonTable, and setMode may throw
     * IOException from it.
     */
    private final Rs485Config modeHandle = new Rs485Config() {
        @Override
        public Rs485Config.Rs485ModeSelection getModeSelection() {
            return modeAccessor;
        }

    };

    private final Rs485Config.Rs485ModeSelection modeAccessor = new Rs485Config.Rs485ModeSelection() {

        @Override
        public Rs485BuildMode getMode() {
            return BuildModeTables.nonTable.get();
        }

        @Override
        public void setMode(Rs485BuildMode rs485BuildMode) throws IOException {
            BuildModeTables.nonTable.set(rs485BuildMode);
        }

        @Override
        public boolean isAvailable() {
            return BuildModeTables.nonTable.isSettable();
        }
    };
}
