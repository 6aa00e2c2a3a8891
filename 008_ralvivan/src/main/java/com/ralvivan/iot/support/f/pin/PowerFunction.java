/*
 * Tracks which caller holds each of four power functions and refuses a claim that would clash with
 * a function held elsewhere. Each constant pairs a Capability with a StateFlag counter. Its local
 * count is this caller's claim, kept at 0 or 1, and its other counts belong to other callers.
 * obtain asks findConflicts for held functions that the FunctionConflictConfig table marks
 * incompatible, and increments the local count only when there are none; release decrements it.
 * Every claim, release and holder query runs inside the single LOCK shared by all constants.
 */
package com.ralvivan.iot.support.f.pin;

import com.ralvivan.iot.common.sync.shared.flag.StateFlag;
import com.ralvivan.iot.common.sync.shared.lock.Locker;
import com.ralvivan.iot.support.control.ProductManager.Capability;
import com.ralvivan.iot.support.shell.Checks;
import com.ralvivan.iot.support.shell.Logger;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

enum PowerFunction {
    Barcode(Capability.Barcode, "Barcode"), FingerPrint(Capability.FingerPrint, "FingerPrint"), Lf(
            Capability.Lf,
            "Lf"),Uhf_Inner(
            Capability.Uhf,
            "Uhf_Inner");
    private static final String TAG = "FunctionStatement";
    /**
     * One lock serves all constants, because a claim on one function must see the claims on all
     * the others.
     */
    private static final Locker LOCK;
    private final Capability powerType;
    private final StateFlag flag;

    static {
        LOCK = Locker.create("functionLocker");
    }

    PowerFunction(Capability function, String identifierId) {
        this.powerType = function;
        // The flag name comes from identifierId, so each function gets its own counter, e.g.
        // FunctionPowerStatementFlag.Lf.
        this.flag = StateFlag.create(StateFlag.Region.Data2, "FunctionPowerStatementFlag." + identifierId);
    }

    public Capability getPowerType() {
        return powerType;
    }

    public static PowerFunction fromPowerType(Capability function) {
        // Capability.Uhf maps to Uhf_Inner. Any capability not listed here throws
        // IllegalArgumentException, and a null argument fails in the switch with
        // NullPointerException.
        switch (function) {
            case Barcode:
                return Barcode;
            case FingerPrint:
                return FingerPrint;
            case Lf:
                return Lf;
            case Uhf:
                return Uhf_Inner;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * 新功能若要上电,可能因冲突而无法上电,调用此方法检测冲突配置并返回结果
     *
     * @param newFunction
     * @return 一组不兼容的设备,无冲突时为空
     */

    public static Set<PowerFunction> conflictsOf(Capability newFunction) {
        return findConflicts(fromPowerType(newFunction));

    }

    /**
     * 一组当前不兼容的设备
     *
     * @param newFunctionPowerStatement
     * @return 一组当前不兼容的设备,无冲突时为空
     */

    public static Set<PowerFunction> findConflicts(PowerFunction newFunctionPowerStatement) {
        // A function already held here reports no conflicts, so re-checking a function this caller
        // owns never blocks it.
        if (newFunctionPowerStatement.isHeldHere()) {
            return Collections.unmodifiableSet(new HashSet<PowerFunction>());
        }
        HashSet<PowerFunction> 当前冲突的功能集合 = new HashSet<PowerFunction>();
        try {
            LOCK.enter();
            // 根据并行表,找出不可并行且已被占用的功能
            HashMap<PowerFunction, Boolean> parallellMapForParameterFunctionStatement = new HashMap<PowerFunction, Boolean>();
            // Works on a copy of the row for the new function. False entries name functions that
            // cannot run alongside it, including the function itself.
            parallellMapForParameterFunctionStatement.putAll(FunctionConflictConfig.getConflictTable().get(newFunctionPowerStatement));
            for (PowerFunction statement : parallellMapForParameterFunctionStatement.keySet()) {
                // Skips compatible entries and entries nobody holds. For example, asking for
                // Uhf_Inner while Lf is held by any caller adds Lf, and asking while another
                // caller holds Uhf_Inner adds Uhf_Inner itself.
                if (parallellMapForParameterFunctionStatement.get(statement) == null || parallellMapForParameterFunctionStatement.get(statement).booleanValue() || statement.isLockFlagged() == false) {
                    continue;
                }
                当前冲突的功能集合.add(statement);

            }

        } finally {
            LOCK.exit();
        }
        return Collections.unmodifiableSet(当前冲突的功能集合);

    }

    /**
     * <b>详述:</b>如果没有冲突则获得功能使用权,否则返回不兼容的功能集合<br />
     *
     * @return 空集合则获取成功, 否则返回不兼容的功能集合
     */
    public Set<Capability> obtain() {
        try {
            // findConflicts and isHeldHere enter LOCK again while obtain already holds it.
            LOCK.enter();
            int localCount = flag.getLocalCount();
            Checks.checkState(localCount == 0 || localCount == 1, "count of " + powerType + " should in [0,1],but " + localCount);
            // If the function is already held here, this returns the same empty set as a fresh
            // success without incrementing, which keeps the local count at most 1.
            if (localCount > 0) {
                if (Logger.isEnabled()) Logger.error(TAG, "obtain:", powerType.name(), " is locked here");
                return new HashSet<Capability>();
            }

            Set<PowerFunction> fpss = findConflicts(this);
            if (fpss.size() > 0) {
                StringBuilder sb = new StringBuilder();
                for (PowerFunction fps : fpss) {
                    sb.append(" " + fps.name());
                }
                if (Logger.isEnabled()) Logger.error(TAG, "obtain:" + powerType.name() + " failed with collision :" + sb.toString());
                HashSet<Capability> retRaw = new HashSet<Capability>();
                for (PowerFunction fs : fpss) {
                    retRaw.add(fs.powerType);
                }
                // Conflicts are reported as Capability values and the local count is left
                // unchanged, so nothing needs releasing after a refusal.
                return Collections.unmodifiableSet(retRaw);
            }
            if (Logger.isEnabled()) Logger.info(TAG, "obtain:", powerType.name(), " is not locked here");
            flag.counter().increment();
            if (Logger.isEnabled()) Logger.error(TAG, "obtain:" + powerType.name() + " relock success");
            return new HashSet<Capability>();
        } finally {
            LOCK.exit();
        }
    }

    /**
     * <b>详述:</b>查询此功能是否已被其它调用方占有<br />
     *
     * @return true已被占有, false尚未被占有
     */
    public boolean isHeldByOthers() {
        try {
            LOCK.enter();
            return flag.counter().othersCount() != 0;
        } finally {
            LOCK.exit();
        }
    }

    /**
     * <b>详述:</b>查询此功能是否已被锁定-早于它根据当前被占有状态标识自己的占有状态<br />
     *
     * @return true已被锁定, false尚未被锁定
     */
    public boolean isLockFlagged() {
        try {
            LOCK.enter();
            // Counts all holders, this caller included, unlike isHeldByOthers.
            boolean locked = flag.counter().totalCount() != 0;
            return locked;
        } finally {
            LOCK.exit();
        }
    }

    /**
     * <b>详述:</b>查询此功能是否已被当前调用方占有<br />
     *
     * @return true已被占有, false尚未被占有
     */
    public boolean isHeldHere() {
        try {
            LOCK.enter();
            int localCount = flag.getLocalCount();
            Checks.checkState(localCount == 0 || localCount == 1, "count of " + powerType + " should in [0,1],but " + localCount);
            return localCount != 0;
        } finally {
            LOCK.exit();
        }
    }

    /**
     * <b>详述:</b>如果之前通过 {@link #obtain()} 锁定了功能的使用,则解锁<br />
     */
    public void release() {
        try {
            LOCK.enter();
            int localCount = flag.getLocalCount();
            Checks.checkState(localCount == 0 || localCount == 1, "count of " + powerType + " should in [0,1],but " + localCount);
            // Releasing a function that is not held here does nothing, so the count is never
            // driven below zero.
            if (localCount > 0) {
                flag.counter().decrement();
            }
        } finally {
            LOCK.exit();
        }
    }


}
