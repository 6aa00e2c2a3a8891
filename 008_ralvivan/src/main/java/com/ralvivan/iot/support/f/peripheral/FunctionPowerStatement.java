/*
 * Models each powered function as a process-wide claim plus a fixed pin pattern. A caller maps a
 * Capability to a statement with fromPowerType and claims it with obtain, which checks the
 * FunctionConflict row for locked statements that cannot run alongside it. The caller then applies
 * the statement's GPIO levels with enablePins, later undoes them with disablePins, and finally
 * gives the claim up with release. One shared ProcessLock, statementLock, serialises these steps
 * across all constants, while each constant owns a separate flag marking its claim. Pin writes are
 * refused unless this process holds the claim.
 */
package com.ralvivan.iot.support.f.peripheral;

import com.ralvivan.iot.common.sync.process.lock.ProcessLock;
import com.ralvivan.iot.support.control.PinControl.Gpio.Level;
import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.iot.support.control.ProductManager.Capability;
import com.ralvivan.iot.support.control.ProductManager.DriverSet.RfidDriver;
import com.ralvivan.iot.support.util.LogUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static com.ralvivan.iot.support.control.PinControl.Gpio.Level.l;
import static com.ralvivan.iot.support.control.PinControl.Gpio.Level.o;
import static com.ralvivan.iot.support.control.PinControl.Gpio.Level.x;

enum FunctionPowerStatement {
    /**
     * The eleven levels follow the constructor's pin order. l drives a pin high on enable and low
     * on disable, o drives it low on enable only, and x leaves it alone. Example: Barcode raises
     * xt_scan_en and lowers both UART select pins.
     */
    Barcode(Capability.Barcode,
            l,
            x,
            x,
            x,
            x,
            x,
            x,
            x,
            x,
            o,
            o, "Barcode"
    ),
    /**
     * With every level x, enablePins and disablePins write no pin for this statement, nor for
     * BarcodeOfHoneywellN6603, Rs485 or InfraredThermometer; obtain and release still work as a
     * claim.
     */
    BarcodeOfSe4710(Capability.Barcode,
            x,
            x,
            x,
            x,
            x,
            x,
            x,
            x,
            x,
            x,
            x, "BarcodeOfZebraSe4710"
    ),
    BarcodeOfHoneywellN6603(Capability.Barcode,
            x,
            x,
            x,
            x,
            x,
            x,
            x,
            x,
            x,
            x,
            x, "BarcodeOfHoneywellN6603"
    ),
    FingerPrint(Capability.FingerPrint,
            x,
            x,
            x,
            x,
            x,
            x,
            x,
            x,
            x,
            l,
            o, "FingerPrint"
    ),
    Printer(Capability.Printer,
            x,
            x,
            x,
            x,
            x,
            x,
            x,
            x,
            x,
            l,
            o, "Printer"
    ),
    /**
     * Example: enablePins on UhfOuter sets xt_uhf_en and xt_uart_b high and xt_uart_a low;
     * disablePins lowers xt_uhf_en and xt_uart_b and leaves xt_uart_a as it is.
     */
    UhfOuter(Capability.Uhf,
            x,
            x,
            l,
            x,
            x,
            x,
            x,
            x,
            x,
            o,
            l, "UhfOuter"
    ),
    UhfInner(Capability.Uhf,
            x,
            x,
            x,
            x,
            x,
            x,
            x,
            x,
            x,
            l,
            l, "UhfInner"
    ),
    Lf(Capability.Lf,
            x,
            x,
            x,
            x,
            x,
            x,
            x,
            x,
            x,
            l,
            l, "Lf"
    ),
    FarIr(Capability.FarIr,
            x,
            x,
            x,
            x,
            x,
            x,
            x,
            x,
            x,
            l,
            l, "FarIr"
    ),
    Rs485(Capability.Rs485,
            x,
            x,
            x,
            x,
            x,
            x,
            x,
            x,
            x,
            x,
            x, "Rs485"
    ),
    InfraredThermometer(Capability.InfraredThermometer,
            x,
            x,
            x,
            x,
            x,
            x,
            x,
            x,
            x,
            x,
            x, "InfraredThermometer");


    private final static String TAG = "FunctionStatement";
    /**
     * Taken by every method that reads or changes a flag, and held across obtain's conflict check
     * and claim so that both happen as one step under this lock.
     */
    final static ProcessLock statementLock = ProcessLock.create("FunctionPowerStatementFlag");
    final Capability powerType;

    /**
     * Named from the constant's identifierId, which differs for every constant, so each statement
     * has a separate flag.
     */
    private final ProcessLock statementFlag;

    /**
     * Holds all eleven pins for every constant; it is built from a HashMap, so enablePins and
     * disablePins visit the pins in no fixed order.
     */
    private final Map<SysfsGpio, Level> pinStates;

    FunctionPowerStatement(Capability powerType,
                           Level scanEn,
                           Level DcInEn,
                           Level UhfEn,
                           Level lf,
                           Level rfid5v,
                           Level io3v3En,
                           Level printer,
                           Level rfid1,
                           Level rfid2,
                           Level uartA,
                           Level uartB, String identifierId) {
        this.powerType = powerType;
        final Map<SysfsGpio, Level> pinsStates = new HashMap<>();
        pinsStates.put(SysfsGpio.xt_scan_en, scanEn);
        pinsStates.put(SysfsGpio.xt_dc_in_en, DcInEn);
        pinsStates.put(SysfsGpio.xt_uhf_en, UhfEn);
        pinsStates.put(SysfsGpio.xt_lf_en, lf);
        pinsStates.put(SysfsGpio.xt_rfid_5v_en, rfid5v);
        pinsStates.put(SysfsGpio.xt_reserved_io_3v3_en, io3v3En);
        pinsStates.put(SysfsGpio.xt_reserved_print_io, printer);
        pinsStates.put(SysfsGpio.xt_reserved_rfid_io1, rfid1);
        pinsStates.put(SysfsGpio.xt_reserved_rfid_io2, rfid2);
        pinsStates.put(SysfsGpio.xt_uart_a, uartA);
        pinsStates.put(SysfsGpio.xt_uart_b, uartB);

        this.pinStates = Collections.unmodifiableMap(pinsStates);

        this.statementFlag = ProcessLock.createFlag("FunctionPowerStatementFlag." + identifierId);

    }

    /**
     * Fails with IllegalArgumentException for capabilities that fromPowerType does not map, such
     * as HfB.
     */
    public synchronized static Set<FunctionPowerStatement> forFunction(Capability newFunction) {
        return getConflictingStatements(fromPowerType(newFunction));
    }

    public static Set<FunctionPowerStatement> getConflictingStatements(FunctionPowerStatement newFunctionPowerStatement) {
        // A statement this process already holds reports no conflicts; obtain checks the same
        // condition itself before calling here.
        if (newFunctionPowerStatement.isHeld()) {
            return Collections.unmodifiableSet(new HashSet<FunctionPowerStatement>());
        }
        final HashSet<FunctionPowerStatement> 当前冲突的功能集合 = new HashSet<>();

        // 判断锁住的冲突功能
        {
            try {
                statementLock.lock();
                final HashMap<FunctionPowerStatement, Boolean> parallellMapForParameterFunctionStatement = new HashMap<>();
                // The row is copied so the loop reads a private map. A false entry means the two
                // statements cannot run together, and such a statement counts as a conflict only
                // when its flag is locked. Because the diagonal is false, a statement whose flag
                // reports locked while isHeld is false lists itself.
                parallellMapForParameterFunctionStatement.putAll(FunctionConflict.getConflictMap().get(newFunctionPowerStatement));
                for (FunctionPowerStatement statement : parallellMapForParameterFunctionStatement.keySet()) {
                    if (parallellMapForParameterFunctionStatement.get(statement) == null) {
                        continue;
                    } else if (parallellMapForParameterFunctionStatement.get(statement)) {
                        continue;
                    } else if (statement.isLocked()) {
                        if (LogUtils.isEnabled()) {
                            LogUtils.debug(TAG, "发现一个冲突功能：" + statement.powerType);
                        }
                        当前冲突的功能集合.add(statement);
                    } else {
                        continue;
                    }
                }
            } finally {
                statementLock.unlock();
            }
        }
        return Collections.unmodifiableSet(当前冲突的功能集合);
    }

    public static FunctionPowerStatement fromPowerType(Capability function) {
        switch (function) {
            case Barcode:
                // Only ZebraSE4710 selects BarcodeOfSe4710; every other model, HoneywellN6603
                // included, maps to the plain Barcode statement.
                switch (ProductManager.getInstance().getDriver().getConfig().getCapabilitySelection().getCapability()) {
                    case ZebraSE4710:
                        return BarcodeOfSe4710;
                    default:
                        return Barcode;
                }
            case FarIr:
                return FarIr;
            case FingerPrint:
                return FingerPrint;
            case Lf:
                return Lf;
            case Printer:
                return Printer;
            case Uhf:
                // Uhf picks UhfOuter when the RFID driver's build mode is DefaultAsBuildOut, and
                // UhfInner for any other mode.
                return ProductManager.getInstance().getDriverSet().getRfidDriver().getConfig().getModeSelection().getMode() == RfidDriver.RfidBuildMode.DefaultAsBuildOut ? UhfOuter : UhfInner;
            case Rs485:
                return Rs485;
            case InfraredThermometer:
                return InfraredThermometer;
            default:
                throw new IllegalArgumentException();

        }
    }

    /**
     * Returns an empty set both when the claim is newly taken and when this process already held
     * it. A non-empty set lists the capability types of the blocking statements and means nothing
     * was claimed.
     */
    public Set<Capability> obtain() {
        statementLock.lock();
        try {
            if (statementFlag.isHeld()) {
                if (LogUtils.isEnabled()) {
                    LogUtils.info(TAG, "obtain:", powerType.name(), " is locked here");
                }
                return new HashSet<>();
            } else {
                final Set<FunctionPowerStatement> fpss = getConflictingStatements(this);
                // The names are joined only for the log line. The returned set holds capability
                // types, so two blocking statements of the same type, such as UhfInner and
                // UhfOuter, give one entry.
                if (fpss.size() > 0) {

                    final StringBuilder sb = new StringBuilder();
                    for (FunctionPowerStatement fps : fpss) {
                        sb.append(" " + fps.name());
                    }
                    if (LogUtils.isEnabled()) {
                        LogUtils.info(TAG, "obtain:", powerType.name(), " failed with collision :", sb);
                    }
                    HashSet<Capability> retRaw = new HashSet<>();
                    for (FunctionPowerStatement fs : fpss) {
                        retRaw.add(fs.powerType);
                    }
                    return Collections.unmodifiableSet(retRaw);
                } else {
                    if (LogUtils.isEnabled()) {
                        LogUtils.trace(TAG, "obtain:", powerType.name(), " is not locked here");
                    }

                    // The flag is locked while statementLock is still held, so no other caller
                    // using that lock can claim a conflicting statement between the check above
                    // and this step.
                    statementFlag.lock();
                    if (LogUtils.isEnabled()) {
                        LogUtils.info(TAG, "obtain:" + powerType.name() + " relock success? " + true);
                    }
                    return new HashSet<>();
                }
            }
        } finally {
            statementLock.unlock();
        }
    }

    /**
     * Conflict checks use isLocked, while obtain, BarcodeChannel and the pin methods use isHeld;
     * both read the flag under statementLock.
     */
    public boolean isLocked() {
        statementLock.lock();
        try {
            return statementFlag.isLocked();
        } finally {
            statementLock.unlock();
        }
    }

    public boolean isHeld() {
        statementLock.lock();
        try {
            return statementFlag.isHeld();
        } finally {
            statementLock.unlock();
        }
    }

    /**
     * Unlocks the flag, releasing the claim taken by obtain.
     */
    public synchronized void release() {
        // Callers such as BarcodeChannel.stop check isHeld first, so on that path release is
        // reached only for a claim this process holds.
        statementLock.lock();
        try {
            statementFlag.unlock();
        } finally {
            statementLock.unlock();
        }
    }

    public synchronized void enablePins() {
        statementLock.lock();
        try {
            // Throws before touching any pin if the claim is not held. Example: enabling Printer
            // sets xt_uart_a high and xt_uart_b low and writes no other pin.
            if (!isHeld()) {
                throw new IllegalStateException("Obtain the function first please");
            } else {
                for (SysfsGpio pin : pinStates.keySet()) {
                    final Level state = pinStates.get(pin);
                    if (state == null) {
                        throw new IllegalStateException("This function has not been implemented");
                    } else {
                        switch (state) {
                            case l:
                                pin.set(true);
                                break;
                            case o:
                                pin.set(false);
                                break;
                            case x:
                                break;
                            default:
                                throw new IllegalArgumentException();
                        }
                    }
                }
            }
        } finally {
            statementLock.unlock();
        }
    }

    public synchronized void disablePins() {
        statementLock.lock();
        try {
            // Only l pins are driven back low; pins that enable set low with o keep that level,
            // and x pins are never touched.
            if (!isHeld()) {
                throw new IllegalStateException("Obtain the function first please");
            } else {
                for (SysfsGpio pin : pinStates.keySet()) {
                    final Level state = pinStates.get(pin);
                    if (state == null) {
                        throw new IllegalStateException("This function has not been implemented");
                    } else {
                        switch (state) {
                            case l:
                                pin.set(false);
                                break;
                            case o:
                            case x:
                                break;
                            default:
                                throw new IllegalArgumentException();
                        }
                    }
                }
            }
        } finally {
            statementLock.unlock();
        }
    }
}
