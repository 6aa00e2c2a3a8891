/*
 * Drives the printer on ttyHSL1 at 9600 baud with 8 data bits, Parity.Non and one stop bit. open
 * raises xt_dc_in_en and then routes the UART to Bottom, while close only lowers xt_dc_in_en and
 * leaves the routing as it is. Ownership goes through FunctionPowerStatement.Printer.
 */
package com.ralvivan.iot.support.f.peripheral;

import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.support.util.SerialPort;
import com.ralvivan.support.util.serial.SerialSettings;

import java.util.Set;

final class PrinterHandle extends com.ralvivan.iot.support.control.ProductManager.DriverSet.PrinterDriver {
    @Override
    public SerialPort.Params getPort() {
        return SerialPort.Params.of(Uart.ttyHSL1.getPath(), 9600, 386, SerialSettings.CharSize.CSize8, SerialSettings.Parity.Non, SerialSettings.StopBits.StopBits1);
    }

    @Override
    public void open() {
        SysfsGpio.xt_dc_in_en.set(true);
        Uart.ttyHSL1.route(Uart.UartPlace.Bottom);
    }

    @Override
    public void close() {
        SysfsGpio.xt_dc_in_en.set(false);
    }

    @Override
    public Set<ProductManager.Capability> fetchCapabilities() {
        return FunctionPowerStatement.Printer.obtain();
    }

    @Override
    public void closeDevice() {
        // Releasing only when held makes closeDevice a no-op if nothing was obtained.
        if (FunctionPowerStatement.Printer.isHeld())
            FunctionPowerStatement.Printer.release();
    }

    @Override
    public boolean isPowered() {
        return FunctionPowerStatement.Printer.isHeld();
    }

}
