package com.ralvivan.iot.support.function.control;

import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.support.util.SerialPort;
import com.ralvivan.support.util.serial.SerialParams;

import java.io.IOException;
import java.util.Set;

final class FarIrHandle extends ProductManager.DriverSet.SerialDriver {

    @Override
    public SerialPort.Settings getPort() {
        // The far infrared port shares the barcode serial device and is told apart by routing it
        // to the ttysWk2 place on open.
        return SerialPort.Settings.create(SerialPortDevice.ttyHSL1.getPath(), 1200
                , 386, SerialParams.CharSize.CSize8, SerialParams.Parity.Event, SerialParams.StopBits.StopBits1
        );
    }

    @Override
    synchronized public void open() {
        XtPin.XT_SCAN_EN.setEnabled(true);
        // Battery output is raised on open but not lowered on close, since the UHF out-of-body
        // mode also uses it.
        XtPin.XT_VBAT_OUT_EN.setEnabled(true);
        XtPin.XT_GPIO_112.setEnabled(true);
        SerialPortDevice.ttyHSL1.applyPlace(SerialPortDevice.TtysWakeState.ttysWk2);
    }


    @Override
    synchronized public void close() {
        // Scan power is cut here even if barcode still uses it; the barcode driver only guards the
        // opposite case.
        XtPin.XT_SCAN_EN.setEnabled(false);
        XtPin.XT_GPIO_112.setEnabled(false);
        // Routing goes back to ttysWk0, the place the barcode driver selects, on every close.
        SerialPortDevice.ttyHSL1.applyPlace(SerialPortDevice.TtysWakeState.ttysWk0);

    }


    @Override
    synchronized public Set<ProductManager.Capability> fetchCapabilities() {

        // Empty set means the claim succeeded; otherwise it lists the conflicting held
        // capabilities.
        return PowerFunction.FarIr.obtain();
    }


    @Override
    synchronized public void closeDevice() {
        if (PowerFunction.FarIr.isLockedHere()) {
            PowerFunction.FarIr.release();
        }
    }


    @Override
    synchronized public boolean isPowered() {
        return PowerFunction.FarIr.isLockedHere();
    }


    @Override
    public SerialConfig getConfig() {
        return configControl;
    }

    /**
     * 串口配置控制
     */
    private final SerialConfig configControl = new SerialConfig() {

        @Override
        public SerialModeSelection getModeSelection() {
            return buildModeControl;
        }
    };

    /**
     * 串口模组分配选择
     */
    private final SerialConfig.SerialModeSelection buildModeControl = new SerialConfig.SerialModeSelection() {
        @Override
        public SerialBuildMode getMode() {
            return BuildModeConfigs.farIrBuildModeConfig.get();
        }

        @Override
        public void setMode(SerialBuildMode farIrBuildMode) throws IOException {
            BuildModeConfigs.farIrBuildModeConfig.set(farIrBuildMode);
        }

        @Override
        public boolean isAvailable() {
            return BuildModeConfigs.farIrBuildModeConfig.isFixed();
        }
    };
    private final static String TAG = "HandleOfFarIr";
}
