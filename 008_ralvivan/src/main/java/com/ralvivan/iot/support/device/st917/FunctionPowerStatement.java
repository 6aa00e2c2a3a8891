/*
 * Tracks which hardware functions are powered by giving each one a named FlagLock and deciding,
 * under one shared lock, whether a function may be taken. obtain asks conflictsOf for functions
 * that ConflictTable marks as not parallel and that are currently blocked. If there are none,
 * obtain takes its own flag with tryLock; otherwise it reports the clashing capabilities.
 * relinquish frees the flag only when it is held here, and the query methods read the flag under
 * the same lock. The handle classes call obtain from fetchCapabilities and relinquish from
 * closeDevice.
 */
package com.ralvivan.iot.support.device.st917;

import com.ralvivan.iot.support.control.FlagLock;
import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.iot.support.util.DebugLog;
import com.ralvivan.iot.support.util.ErrorLog;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * 用以描述特定类型功能的上电和电路占用情况。
 */
enum FunctionPowerStatement {
    Barcode(ProductManager.Capability.Barcode, "Barcode"),// 条码读取头
    FingerPrint(ProductManager.Capability.FingerPrint, "Pon"),// 指纹
    Lf(ProductManager.Capability.Lf, "CableTester"),
    Uhf(ProductManager.Capability.Uhf, "RedLight"),
    FarIr(ProductManager.Capability.FarIr, "Lookfor"),// 远红外
    HfB(ProductManager.Capability.HfB, "Hf"),
    Idcard(ProductManager.Capability.Idcard, "Idcard");


    private static final String TAG = "FunctionStatement";
    /**
     * All constants share this lock, and FarIrHandle.close also takes it. Methods here acquire it
     * again while already holding it: obtain calls conflictsOf, which calls isBlocked. This
     * nesting depends on the lock letting the same caller acquire it more than once.
     */
    final static FileLockCounter lock = new FileLockCounter("FunctionPowerStatementFlag");
    final ProductManager.Capability powerType;
    private final FlagLock statementFlag;

    FunctionPowerStatement(ProductManager.Capability functionType, String uniqueId) {
        this.powerType = functionType;
        // Each flag name is the common prefix plus the uniqueId, for example
        // "FunctionPowerStatementFlag.Pon" for FingerPrint.
        this.statementFlag = new FlagLock("FunctionPowerStatementFlag" + "." + uniqueId);
    }

    /**
     * 获得某个功能模块被上电使用时与之冲突的功能模块集合
     *
     * @param newFunction 请求使用的新功能
     * @return 与当前已经使用的功能模块相冲突的模块的副本集。
     */
    public static Set<FunctionPowerStatement> conflictsOf(ProductManager.Capability newFunction) {
        return conflictsOf(fromFunction(newFunction));
    }

    /**
     * 获得某个功能模块被上电使用时与之冲突的功能模块集合
     *
     * @param newFunctionPowerStatement 请求使用的新功能
     * @return 与当前已经使用的功能模块相冲突的模块的副本集。
     */
    public static Set<FunctionPowerStatement> conflictsOf(FunctionPowerStatement newFunctionPowerStatement) {
        if (newFunctionPowerStatement.isObtained()) {// 已上电的功能没有任何冲突
            // An empty result can mean either that the function is already held here or that there
            // is no clash.
            return Collections.unmodifiableSet(new HashSet<FunctionPowerStatement>());
        }
        HashSet<FunctionPowerStatement> 当前冲突的功能集合 = new HashSet<FunctionPowerStatement>();
        try {
            lock.acquire();
            // 复制待驱动的模块项
            HashMap<FunctionPowerStatement, Boolean> parallellMapForParameterFunctionStatement = new HashMap<FunctionPowerStatement, Boolean>();
            // The row is copied into a fresh HashMap before the loop, because the row itself is
            // unmodifiable.
            parallellMapForParameterFunctionStatement.putAll(ConflictTable.getConflictTable().get(newFunctionPowerStatement));
            // 1、检查与其他被驱动的功能没有冲突
            for (FunctionPowerStatement p : parallellMapForParameterFunctionStatement.keySet()) {
                // A false entry means the two functions may not be powered together, and it counts
                // as a clash only while the other function's flag is blocked. Each row's own entry
                // is false, so a function whose own flag is blocked lists itself. Example: asking
                // for HfB while Lf is blocked yields {Lf}, because no ConflictTable constant pairs
                // the two.
                if (null != parallellMapForParameterFunctionStatement.get(p)
                        && !parallellMapForParameterFunctionStatement.get(p)// isConfilctWithMe
                        && p.isBlocked()) {
                    当前冲突的功能集合.add(p);
                }
            }
        } finally {
            lock.release();
        }
        return Collections.unmodifiableSet(当前冲突的功能集合);
    }

    public static FunctionPowerStatement fromFunction(ProductManager.Capability function) {
        // A null capability fails at the switch with NullPointerException. Any capability without
        // a case here throws IllegalArgumentException.
        switch (function) {
            case Barcode:
                return Barcode;
            case FarIr:
                return FarIr;
            case FingerPrint:
                return FingerPrint;
            case Lf:
                return Lf;
            case Uhf:
                return Uhf;
            case HfB:
                return HfB;
            case Idcard:
                return Idcard;
            default:
                throw new IllegalArgumentException();
        }
    }

    public Set<ProductManager.Capability> obtain() {
        try {
            lock.acquire();
            // When the flag is already held here, nothing is taken and an empty set is returned,
            // which looks the same as a success.
            if (this.statementFlag.isHeldHere()) {
                if (DebugLog.isEnabled())
                    DebugLog.warn(TAG, "obtain:", this.powerType.name(), " is locked here");
                return new HashSet<ProductManager.Capability>();
            } else {
                Set<FunctionPowerStatement> fpss = FunctionPowerStatement.conflictsOf(this);
                if (fpss.size() > 0) {
                    StringBuilder sb = new StringBuilder();
                    for (FunctionPowerStatement fps : fpss) {
                        sb.append(" " + fps.name());
                    }
                    if (DebugLog.isEnabled())
                        DebugLog.warn(TAG, "obtain:" + this.powerType.name() + " failed with collision :" + sb.toString());
                    HashSet<ProductManager.Capability> retRaw = new HashSet<ProductManager.Capability>();
                    // Clashes are returned as Capability values rather than FunctionPowerStatement
                    // values, matching what fetchCapabilities hands back.
                    for (FunctionPowerStatement fs : fpss) {
                        retRaw.add(fs.powerType);
                    }
                    return Collections.unmodifiableSet(retRaw);
                } else {
                    if (DebugLog.isEnabled())
                        DebugLog.info(TAG, "obtain:", this.powerType.name(), " is not locked here");
                    // A failed tryLock is only logged and recorded, and the method still returns
                    // an empty set. An empty result therefore does not prove the flag was taken,
                    // so callers must check isObtained.
                    boolean obtained = this.statementFlag.tryLock();
                    if (DebugLog.isEnabled())
                        DebugLog.warn(TAG, "obtain:" + this.powerType.name() + " relock success? " + obtained);
                    if (!obtained) {
                        ErrorLog.record(TAG, "obtain:" + this.powerType.name() + " relock success? " + obtained);
                    }
                    return new HashSet<ProductManager.Capability>();
                }
            }
        } finally {
            lock.release();
        }
    }

    public boolean isBlocked() {
        try {
            lock.acquire();
            return this.statementFlag.isBlocked();
        } finally {
            lock.release();
        }
    }

    public boolean isLocked() {
        try {
            lock.acquire();
            return this.statementFlag.isLocked();
        } finally {
            lock.release();
        }

    }

    public boolean isObtained() {
        try {
            lock.acquire();
            return this.statementFlag.isHeldHere();
        } finally {
            lock.release();
        }
    }

    public void relinquish() {
        try {
            lock.acquire();
            // Releasing a flag not held here is a no-op, so calling relinquish twice is harmless.
            if (this.statementFlag.isHeldHere()) {
                this.statementFlag.unlock();
            }
        } finally {
            lock.release();
        }
    }

}
