/*
 * Tracks, for each hardware function, whether this process holds its power claim, and decides
 * whether a new claim may be taken. Each constant wraps a SharedFlag whose local count is checked
 * to be 0 or 1. obtain() asks findConflicts(), which uses ConflictGroup's table to find exclusive
 * functions whose flag has a nonzero locked count; it acquires the flag only when there are none.
 * relinquish() releases the flag again. findConflicts, obtain, isHeld, isBlocked, isObtained and
 * relinquish all do their flag work while holding the static locker.
 */
package com.ralvivan.iot.support.device.peripheral;

import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.iot.support.shell.Checks;
import com.ralvivan.iot.support.shell.LogUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

enum FunctionStatement {
    /**
     * Barcode and BarcodeOf2100 share one capability, so a conflict set built from powerType
     * values cannot tell them apart.
     */
    Barcode(ProductManager.Capability.Barcode, "Barcode"),
    BarcodeOf2100(ProductManager.Capability.Barcode, "Barcode0f2100"),
    FingerPrint(ProductManager.Capability.FingerPrint, "FingerPrint"),
    Lf(ProductManager.Capability.Lf, "Lf"),
    Uhf(ProductManager.Capability.Uhf, "Uhf"),
    FarIr(ProductManager.Capability.FarIr, "FarIr"),
    LaserIrMeter(ProductManager.Capability.LaserIrMeter, "LaserIrMeter"),
    HfB(ProductManager.Capability.HfB, "HfB"),
    InfraredThermometer(ProductManager.Capability.InfraredThermometer, "InfraredThermometer"),
    LaserRanging(ProductManager.Capability.LaserRanging, "LaserRanging"),
    Idcard(ProductManager.Capability.Idcard, "Idcard"),
    SamCard(ProductManager.Capability.SamCard, "SamCard"),
    ;
    /**
     * One lock shared by every constant, rather than one per function.
     */
    private static final com.ralvivan.iot.common.sync.lock.mutex.NamedLock locker = com.ralvivan.iot.common.sync.lock.mutex.NamedLock.create("functionLocker");

    private final ProductManager.Capability powerType;
    private final com.ralvivan.iot.common.sync.lock.flag.SharedFlag powerFlag;

    private static final String TAG = "FunctionStatement";

    private FunctionStatement(ProductManager.Capability functionPowerType, String identifierId) {
        this.powerType = functionPowerType;
        // The flag name is derived from identifierId rather than from the constant's name().
        this.powerFlag = com.ralvivan.iot.common.sync.lock.flag.SharedFlag.create(com.ralvivan.iot.common.sync.lock.flag.SharedFlag.Partition.Data2, "FunctionPowerStatementFlag." + identifierId);
    }

    public ProductManager.Capability getPowerType() {
        return powerType;
    }

    /**
     * Only some capabilities are mapped; InfraredThermometer and any others throw
     * IllegalArgumentException.
     */
    public static FunctionStatement forFunction(ProductManager.Capability function) {
        switch (function) {
            case Barcode:
                // Capability.Barcode is resolved by the currently selected scanner model:
                // ZebraSE2100 gives BarcodeOf2100, and any other model gives Barcode.
                switch (ProductManager.getInstance().getDriver().getConfig().getCapabilitySelection().getCapability()) {
                    case ZebraSE2100:
                        return BarcodeOf2100;
                    default:
                        return FunctionStatement.Barcode;
                }

            case FarIr:
                return FunctionStatement.FarIr;
            case FingerPrint:
                return FunctionStatement.FingerPrint;
            case Lf:
                return FunctionStatement.Lf;
            case Uhf:
                return FunctionStatement.Uhf;
            case LaserRanging:
                return FunctionStatement.LaserRanging;

            case Idcard:
                return FunctionStatement.Idcard;

            case SamCard:
                return FunctionStatement.SamCard;
            case HfB:
                return FunctionStatement.HfB;
            case LaserIrMeter:
                return FunctionStatement.LaserIrMeter;

            default:
                throw new IllegalArgumentException();

        }
    }

    public static Set<FunctionStatement> getConflicts(ProductManager.Capability newFunction) {
        // An unmapped capability fails inside forFunction before any conflict check runs.
        return findConflicts(forFunction(newFunction));
    }

    public static Set<FunctionStatement> findConflicts(FunctionStatement newFunctionPowerStatement) {

        //对于已经拿到的功能再次拿取操作发生冲突，不用配置成和自己冲突
        if (newFunctionPowerStatement.isObtained()) {
            return Collections.unmodifiableSet(new HashSet<FunctionStatement>());
        }

        final HashSet<FunctionStatement> 当前冲突的功能集合 = new HashSet<FunctionStatement>();

        try {
            locker.lock();
            final HashMap<FunctionStatement, Boolean> parallellMapForParameterFunctionStatement = new HashMap<FunctionStatement, Boolean>();
            // Copies the function's row of the conflict table, and the loop runs over that copy.
            parallellMapForParameterFunctionStatement.putAll(ConflictGroup.getConflictMatrix().get(newFunctionPowerStatement));
            for (FunctionStatement fps : parallellMapForParameterFunctionStatement.keySet()) {
                if (parallellMapForParameterFunctionStatement.get(fps) == null)
                    continue;
                // true means the two functions may run together, so only exclusive entries go
                // further. Because the diagonal is false, the function itself is reported when its
                // own flag has a locked count while its local count is 0.
                if (parallellMapForParameterFunctionStatement.get(fps) == true)
                    continue;
                // An exclusive function counts as a conflict only while its flag's lockedCount is
                // nonzero.
                if (!fps.isBlocked())
                    continue;

                当前冲突的功能集合.add(fps);
            }
        } finally {
            locker.unlock();
        }

        return Collections.unmodifiableSet(当前冲突的功能集合);
    }

    public Set<ProductManager.Capability> obtain() {
        try {
            locker.lock();
            final int localCount = powerFlag.localCount();
            // The flag is used as a 0-or-1 claim; any other local count fails this check before
            // anything changes.
            Checks.checkState(localCount == 0 || localCount == 1, "count of " + powerType + " should in [0,1],but " + localCount);

            // Already obtained here, so this returns an empty set, the same result as a fresh
            // success.
            if (localCount > 0) {
                if (LogUtil.isEnabled()) LogUtil.info(TAG, "obtain:", powerType.name(), " is locked here");
                return new HashSet<ProductManager.Capability>();
            }

            Set<FunctionStatement> fpss;

            fpss = FunctionStatement.findConflicts(this);
            if (fpss.size() > 0) {
                StringBuilder sb = new StringBuilder();
                for (FunctionStatement fps : fpss) {
                    sb.append(" " + fps.name());
                }
                if (LogUtil.isEnabled()) LogUtil.info(TAG, "obtain:" + powerType.name() + " failed with collision :" + sb.toString());
                // Conflicts are returned as capabilities. For example, obtaining Barcode while
                // FingerPrint is blocked yields {FingerPrint}, and the flag is not acquired.
                final HashSet<ProductManager.Capability> retRaw = new HashSet<ProductManager.Capability>();

                for (FunctionStatement fs : fpss) {
                    retRaw.add(fs.powerType);
                }
                return Collections.unmodifiableSet(retRaw);
            } else {
                if (LogUtil.isEnabled()) LogUtil.verbose(TAG, "obtain:", powerType.name(), " is not locked here");
                // The flag is acquired only after an empty conflict check, inside the same locker
                // section, so no other caller going through locker can claim an exclusive function
                // between the check and the acquire.
                powerFlag.counter().acquire();
                if (LogUtil.isEnabled()) LogUtil.info(TAG, "obtain:" + powerType.name() + " relock success");
                return new HashSet<ProductManager.Capability>();
            }

        } finally {
            locker.unlock();
        }

    }

    public boolean isHeld() {
        try {
            locker.lock();
            // heldCount, lockedCount and localCount are separate counts on the flag; isHeld,
            // isBlocked and isObtained each test a different one.
            return powerFlag.counter().heldCount() != 0;
        } finally {
            locker.unlock();
        }
    }

    public boolean isBlocked() {
        try {
            locker.lock();
            final boolean ret = powerFlag.counter().lockedCount() != 0;
            return ret;
        } finally {
            locker.unlock();
        }
    }

    public boolean isObtained() {
        try {
            locker.lock();
            final int localCount = powerFlag.localCount();
            Checks.checkState(localCount == 0 || localCount == 1, "count of " + powerType + " should in [0,1],but " + localCount);

            return localCount != 0;
        } finally {
            locker.unlock();
        }
    }

    public void relinquish() {
        try {
            locker.lock();
            final int localCount = powerFlag.localCount();
            Checks.checkState(localCount == 0 || localCount == 1, "count of " + powerType + " should in [0,1],but " + localCount);
            // Releasing only when the local count is 1 makes a repeated relinquish() a no-op.
            if (localCount > 0) {
                powerFlag.counter().release();
            }
        } finally {
            locker.unlock();
        }
    }

}
