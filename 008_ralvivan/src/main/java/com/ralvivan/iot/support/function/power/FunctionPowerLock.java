/*
 * Keeps, for each hardware function, a counted flag that records whether the function's power is
 * claimed, and decides whether a new claim may go ahead. obtain refuses when any function that
 * FunctionConflictTable marks as conflicting is locked, and returns the capabilities of those
 * functions. Otherwise it increments the shared count, and relinquish later decrements it. Every
 * check and change runs under one NamedLock shared by all constants, so within this class no other
 * claim can run between the conflict scan and the increment. The local count of each flag is
 * checked to stay at 0 or 1.
 */
package com.ralvivan.iot.support.function.power;

import com.ralvivan.iot.core.shared.state.flag.CountedFlag;
import com.ralvivan.iot.core.shared.state.lock.NamedLock;
import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.iot.support.shell.Checks;
import com.ralvivan.iot.support.shell.Logger;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * 所有功能管理器
 * <p>
 * 管理的数据位于外部
 * <p>
 * 有,互斥功能配置表,用以异常管理
 * <p>
 * 示例:ABC三个功能,A与BC互斥,BC可并行
 * <p>
 *
 */
enum FunctionPowerLock {
    Barcode(ProductManager.Capability.Barcode, "Barcode"),
    FingerPrint(ProductManager.Capability.FingerPrint,
            "FingerPrint"),
    Lf(ProductManager.Capability.Lf, "Lf"), Uhf(ProductManager.Capability.Uhf, "Uhf"), FarIr(ProductManager.Capability.FarIr,
            "FarIr"), HfB(ProductManager.Capability.HfB, "HfB"), InfraredThermometer(ProductManager.Capability.InfraredThermometer, "InfraredThermometer"),
    SamCard(ProductManager.Capability.SamCard, "SamCard"), Idcard(ProductManager.Capability.Idcard, "Idcard"),
    ;


    private final ProductManager.Capability powerType;
    /**
     * Each constant creates its own flag in the Data2 storage area, keyed
     * FunctionPowerStatementFlag plus the identifier, for example
     * FunctionPowerStatementFlag.Barcode.
     */
    private final CountedFlag powerStatementFlag;
    private final static String logTag = "FunctionStatement";

    /**
     * One lock serves all constants, so claims on different functions are ordered against each
     * other, not only claims on the same function.
     */
    private final static NamedLock locker = NamedLock.of("functionLocker");

    FunctionPowerLock(ProductManager.Capability powerType, String identifierId) {
        this.powerType = powerType;
        powerStatementFlag = CountedFlag.create(CountedFlag.StorageArea.Data2, "FunctionPowerStatementFlag." + identifierId);
    }

    public ProductManager.Capability getPowerType() {
        return powerType;
    }

    /**
     * Maps a capability back to its lock constant. Any capability not listed in the switch, such
     * as HfB, throws IllegalArgumentException.
     */
    public static FunctionPowerLock fromFunction(ProductManager.Capability functionType) {
        switch (functionType) {
            case Barcode:
                return FunctionPowerLock.Barcode;
            case FarIr:
                return FunctionPowerLock.FarIr;
            case FingerPrint:
                return FunctionPowerLock.FingerPrint;
            case Lf:
                return FunctionPowerLock.Lf;
            case Uhf:
                return FunctionPowerLock.Uhf;
            case SamCard:
                return FunctionPowerLock.SamCard;
            case Idcard:
                return FunctionPowerLock.Idcard;
            default:
                throw new IllegalArgumentException();
        }
    }

    public synchronized static Set<FunctionPowerLock> conflictsOfFunction(ProductManager.Capability newFunction) {
        return conflictsOf(fromFunction(newFunction)
        );
    }

    /**
     * 获取目标功能当前的冲突功能集合。
     *
     * @param newFunctionPowerStatement 目标功能定义
     * @return 当前具有锁的功能集合
     */
    public static Set<FunctionPowerLock> conflictsOf(FunctionPowerLock newFunctionPowerStatement) {
        // 如果指定功能已经处于obtain状态,则不存在冲突,返回空集合
        if (newFunctionPowerStatement.isObtained()) {
            return Collections.unmodifiableSet(new HashSet<FunctionPowerLock>());
        }
        // 存储当前冲突的功能集合
        Set<FunctionPowerLock> 当前冲突的功能集合 = new HashSet<FunctionPowerLock>();
        try {
            locker.lock();
            // 取得目标功能与其他功能的冲突配置
            HashMap<FunctionPowerLock, Boolean> parallellMapForParameterFunctionStatement = new HashMap<FunctionPowerLock, Boolean>();
            // The table's inner map is read-only and is copied here. In it, true marks a function
            // allowed to run beside the target and false marks a conflict.
            parallellMapForParameterFunctionStatement.putAll(FunctionConflictTable.getConflictTable().get(newFunctionPowerStatement));
            // 搜索与目标功能有互斥的功能集合
            for (FunctionPowerLock statement : parallellMapForParameterFunctionStatement.keySet()) {
                // The table leaves each function's entry for itself false. So a target whose own
                // lockedCount is non-zero, but which is not obtained here, lists itself as a
                // conflict.
                if (parallellMapForParameterFunctionStatement.get(statement) == null || parallellMapForParameterFunctionStatement.get(statement)) {
                    continue;
                }
                if (statement.isLocked()) {
                    当前冲突的功能集合.add(statement);
                }
            }
        } finally {
            locker.unlock();
        }
        return Collections.unmodifiableSet(当前冲突的功能集合);
    }

    /**
     * 上锁
     *
     * @see #relinquish()
     */
    public Set<ProductManager.Capability> obtain() {
        try {
            // obtain holds locker for its whole body, and conflictsOf, isObtained and isLocked
            // take the same lock again from inside this call.
            locker.lock();
            int localCount = powerStatementFlag.localCount();
            Checks.check(localCount == 0 || localCount == 1, "count of " +
                    powerType + " should in [0,1],but " + localCount);
            // When the function is already obtained here, this returns an empty set, the same
            // result as a fresh success, and does not increment again.
            if (localCount > 0) {
                if (Logger.isEnabled()) {
                    Logger.info(logTag, "obtain:", powerType.name(),
                            " is locked here");
                }
                return new HashSet<ProductManager.Capability>();
            }
            // Example: obtaining Idcard while SamCard is locked finds SamCard, because no constant
            // lists that pair. It returns a set holding SamCard's capability and changes no count.
            Set<FunctionPowerLock> fpss = conflictsOf(this);
            if (fpss.size() > 0) {
                StringBuilder sb = new StringBuilder();
                for (FunctionPowerLock fps : fpss) {
                    sb.append(" " + fps.name());
                }
                if (Logger.isEnabled()) {
                    Logger.info(logTag, "obtain:" + powerType.name() + " failed with collision :" + sb.toString());
                }
                HashSet<ProductManager.Capability> retRaw = new HashSet<ProductManager.Capability>();
                for (FunctionPowerLock fs : fpss) {
                    retRaw.add(fs.powerType);
                }
                return Collections.unmodifiableSet(retRaw);
            }
            if (Logger.isEnabled()) {
                Logger.verbose(logTag, "obtain:", powerType.name(),
                        " is not locked here");
            }
            // Only this success path changes the count; both failure paths above return before
            // reaching it.
            powerStatementFlag.shared().increment();
            if (Logger.isEnabled()) {
                Logger.info(logTag, "obtain:" + powerType.name() +
                        " relock success");
            }
            return new HashSet<ProductManager.Capability>();
        } finally {
            locker.unlock();
        }
    }

    public synchronized boolean isHeld() {
        try {
            locker.lock();
            // Reads heldCount of the shared flag, which is separate from the lockedCount used by
            // isLocked and the local count used by isObtained.
            return !(powerStatementFlag.shared().heldCount() == 0);
        } finally {
            locker.unlock();
        }
    }

    public boolean isLocked() {
        try {
            locker.lock();
            return !(powerStatementFlag.shared().lockedCount() == 0);
        } finally {
            locker.unlock();
        }
    }

    public boolean isObtained() {
        try {
            locker.lock();
            int localCount = powerStatementFlag.localCount();
            Checks.check(localCount == 0 || localCount == 1, "count of " +
                    powerType + " should in [0,1],but " + localCount);
            return !(localCount == 0);
        } finally {
            locker.unlock();
        }
    }

    /**
     * 取消上锁
     *
     * @see #obtain()
     */
    public synchronized void relinquish() {
        try {
            locker.lock();
            int localCount = powerStatementFlag.localCount();
            Checks.check(localCount == 0 || localCount == 1, "count of " +
                    powerType + " should in [0,1],but " + localCount);
            // With a local count of 0 nothing is decremented, so relinquishing a function that is
            // not obtained does nothing.
            if (localCount > 0) {
                powerStatementFlag.shared().decrement();
            }
        } finally {
            locker.unlock();
        }
    }
}
