/*
 * Switches the low-frequency reader models on ttyHSL1, choosing the GPIO line and UART place from
 * both the requested UhfModel and the build mode stored in BuildModeTables.outTable. setCapability
 * powers a model on and records it in currentModel. start powers that recorded model off and
 * clears currentModel, and setCapability calls it first, so the previous model is switched off
 * before the next one. Ownership is tracked separately through the FunctionPowerStatement for
 * Capability.Lf via fetchCapabilities, closeDevice and isPowered. Model and mode pairs this code
 * does not drive call showOutdatedMessage and throw IllegalArgumentException.
 */
package com.ralvivan.iot.support.f.peripheral;

import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.iot.support.shell.Log;

import java.io.IOException;
import java.util.Set;

final class LfHandle extends com.ralvivan.iot.support.control.ProductManager.DriverSet.UhfDriver {
    @Override
    public String getPortName() {
        return Uart.ttyHSL1.getPath();
    }

    /**
     * Model currently powered, or null when nothing is on; start uses it to choose which lines to
     * clear.
     */
    private UhfModel currentModel;

    @Override
    public synchronized void setCapability(UhfModel transceiverModel) {
        // A null model is rejected before any state or pin changes.
        if (transceiverModel == null)
            throw new IllegalArgumentException();
        // Example: moving from ModelA_134k6900 in DefaultAsBuildIn to ModelB_134k6830 first clears
        // xt_rfid_5v_en and then raises xt_lf_en. If this start throws, the new model is never
        // powered.
        if (currentModel != null)
            start();
        if (Log.isEnabled())
            Log.e(logTag, "lfHandle:powerOn");
        switch (transceiverModel) {
            // These three models share one path and work only in built-in mode, via xt_lf_en with
            // the UART on the Inner place.
            case ModelB_134k6830:
            case ModelB2_134k6830:
            case ModelC_125k6930:
                switch (ProductManager.getInstance().getDriverSet().getUhfDriver().getConfig().getModeSelection().getMode()) {
                    case DefaultAsBuildIn:
                        Uart.ttyHSL1.route(Uart.UartPlace.Inner);
                        SysfsGpio.xt_lf_en.set(true);
                        // currentModel is set only after the line is raised, so on every throwing
                        // branch it stays null, either as it was or as start left it.
                        currentModel = transceiverModel;
                        break;
                    case BuildOut:
                        // BuildOut is not driven for these models, so the message is shown and the
                        // call fails without touching a pin.
                        ProductManager.getInstance().showOutdatedMessage();
                        throw new IllegalArgumentException();

                    default:
                        throw new IllegalStateException();
                }
                break;
            // ModelA is the only model with both modes: built-in uses xt_rfid_5v_en on Inner, and
            // build-out uses xt_uhf_en on Out.
            case ModelA_134k6900:
                switch (ProductManager.getInstance().getDriverSet().getUhfDriver().getConfig().getModeSelection().getMode()) {
                    case DefaultAsBuildIn:
                        Uart.ttyHSL1.route(Uart.UartPlace.Inner);
                        SysfsGpio.xt_rfid_5v_en.set(true);
                        currentModel = transceiverModel;
                        break;
                    case BuildOut:
                        Uart.ttyHSL1.route(Uart.UartPlace.Out);
                        SysfsGpio.xt_uhf_en.set(true);
                        currentModel = transceiverModel;
                        break;

                    default:
                        throw new IllegalStateException();
                }
                break;


            // ModelD is the reverse of ModelB/C: only build-out works, and built-in shows the
            // message and throws.
            case ModelD_134kSmcHrm20:
                switch (ProductManager.getInstance().getDriverSet().getUhfDriver().getConfig().getModeSelection().getMode()) {
                    case DefaultAsBuildIn:
                        ProductManager.getInstance().showOutdatedMessage();
                        throw new IllegalArgumentException();

                    case BuildOut:
                        Uart.ttyHSL1.route(Uart.UartPlace.Out);
                        SysfsGpio.xt_uhf_en.set(true);
                        currentModel = transceiverModel;
                        break;
                    default:
                        throw new IllegalStateException();
                }
                break;
            // Any model value not listed above is rejected as an argument.
            default:
                throw new IllegalArgumentException();
        }

    }

    @Override
    public synchronized void start() {
        if (Log.isEnabled())
            Log.e(logTag, "lfHandle:powerOff");
        // With nothing open, start does nothing and changes no pins.
        if (currentModel == null)
            return;
        // The lines cleared depend on the model stored by setCapability, while the build mode is
        // read again now; if the mode changed meanwhile, a throwing branch may be taken and
        // currentModel stays set.
        switch (currentModel) {
            // Each power-off branch routes the UART to Top and lowers the same line its power-on
            // branch raised, then clears currentModel.
            case ModelB_134k6830:
            case ModelB2_134k6830:
            case ModelC_125k6930:
                switch (ProductManager.getInstance().getDriverSet().getUhfDriver().getConfig().getModeSelection().getMode()) {
                    case DefaultAsBuildIn:
                        Uart.ttyHSL1.route(Uart.UartPlace.Top);
                        SysfsGpio.xt_lf_en.set(false);
                        currentModel = null;
                        break;
                    case BuildOut:
                        // This branch can only be reached if the mode changed after setCapability,
                        // because setCapability never stores these models while the mode is
                        // BuildOut.
                        ProductManager.getInstance().showOutdatedMessage();
                        throw new IllegalArgumentException();

                    default:
                        throw new IllegalStateException();
                }
                break;
            case ModelA_134k6900:
                switch (ProductManager.getInstance().getDriverSet().getUhfDriver().getConfig().getModeSelection().getMode()) {
                    case DefaultAsBuildIn:
                        Uart.ttyHSL1.route(Uart.UartPlace.Top);
                        SysfsGpio.xt_rfid_5v_en.set(false);
                        currentModel = null;
                        break;
                    case BuildOut:
                        Uart.ttyHSL1.route(Uart.UartPlace.Top);
                        SysfsGpio.xt_uhf_en.set(false);
                        currentModel = null;
                        break;
                    default:
                        throw new IllegalStateException();
                }
                break;
            case ModelD_134kSmcHrm20:
                switch (ProductManager.getInstance().getDriverSet().getUhfDriver().getConfig().getModeSelection().getMode()) {
                    case DefaultAsBuildIn:
                        // Likewise reachable only after a mode change, since setCapability never
                        // stores ModelD under DefaultAsBuildIn.
                        ProductManager.getInstance().showOutdatedMessage();
                        throw new IllegalArgumentException();

                    case BuildOut:
                        Uart.ttyHSL1.route(Uart.UartPlace.Top);
                        SysfsGpio.xt_uhf_en.set(false);
                        currentModel = null;
                        break;
                    default:
                        throw new IllegalStateException();
                }
                break;
            default:
                throw new IllegalStateException();
        }

    }

    /**
     * Config returned by getConfig; capability selection is not provided and returns null.
     */
    UhfConfig modeHandle = new UhfConfig() {
        @Override
        public UhfConfig.UhfModeSelection getModeSelection() {
            return modeAccessor;
        }

        @Override
        public UhfConfig.UhfCapabilitySelection getCapabilitySelection() {
            return null;
        }
    };

    /**
     * Backed by outTable. getModes reports the table's supported set, which a caller can check
     * before setMode, and setMode may throw IOException.
     */
    private final UhfConfig.UhfModeSelection modeAccessor = new UhfConfig.UhfModeSelection() {

        @Override
        public UhfBuildMode getMode() {
            return BuildModeTables.outTable.get();
        }

        @Override
        public void setMode(UhfBuildMode lfBuildMode) throws IOException {
            BuildModeTables.outTable.set(lfBuildMode);
        }

        @Override
        public boolean isAvailable() {
            return BuildModeTables.outTable.isSettable();
        }

        @Override
        public Set<UhfBuildMode> getModes() {
            return BuildModeTables.outTable.getSupported();
        }
    };

    @Override
    public UhfConfig getConfig() {
        return modeHandle;
    }

    private static final String logTag = "HandleOfLf";

    @Override
    public synchronized Set<ProductManager.Capability> fetchCapabilities() {
        if (Log.isEnabled())
            Log.e(logTag, "lfHandle:obtainOrCollision");

        // The statement is looked up per call, and obtain's result is logged and then returned
        // unchanged.
        FunctionPowerStatement uhfFunctionStatement = FunctionPowerStatement.fromPowerType(ProductManager.Capability.Lf);
        Set<ProductManager.Capability> ret = uhfFunctionStatement.obtain();

        if (Log.isEnabled())
            Log.e(logTag, "lfHandle:obtainOrCollision:" + ret);
        return ret;
    }

    @Override
    public synchronized void closeDevice() {
        if (Log.isEnabled())
            Log.e(logTag, "lfHandle:relinquish");

        FunctionPowerStatement uhfFunctionStatement = FunctionPowerStatement.fromPowerType(ProductManager.Capability.Lf);

        // Releasing ownership is separate from the pins: closeDevice does not call start, so a
        // powered model stays on until start runs.
        if (uhfFunctionStatement.isHeld()) {
            uhfFunctionStatement.release();
        }
    }

    @Override
    public synchronized boolean isPowered() {
        // Reports ownership only; currentModel is not consulted, so this can be true with no model
        // powered, or false with one on.
        return FunctionPowerStatement.fromPowerType(ProductManager.Capability.Lf).isHeld();
    }
}
