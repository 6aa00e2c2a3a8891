package com.ralvivan.iot.support.handle;

import com.ralvivan.iot.common.ipc.shared.flag.SharedFlag;
import com.ralvivan.iot.common.ipc.shared.lock.SharedLock;
import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.iot.support.control.ProductManager.Capability;
import com.ralvivan.iot.support.shell.Assertions;
import com.ralvivan.iot.support.shell.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Arbitrates use of hardware functions across processes. Each constant maps to a Capability and
 * owns a SharedFlag in Data2 storage named from its identifier, and one static SharedLock
 * serializes every check and change. obtain takes the flag only when no conflicting function is
 * locked; it returns an empty set on success or when already held, otherwise the capabilities of
 * the blockers. release gives the flag back, and fromPowerType picks the constant for a Capability
 * from the current driver configuration.
 */
public enum PowerFunction {
    Barcode(Capability.Barcode, "Barcode"),
    Barcode_N6603(Capability.Barcode, "Barcode_N6603"),
    FingerPrint(Capability.FingerPrint, "FingerPrint"),
    Lf_Inner(Capability.Lf, "Lf_Innter"),
    LF_Outer(Capability.Lf, "Lf_Outer"),
    Uhf(Capability.Uhf, "Uhf"),
    FarIr(Capability.FarIr, "FarIr"),
    Idcard(Capability.Idcard, "Idcard");


    private final Capability powerType;
    /**
     * This process's local count on the flag must stay 0 or 1, and obtain, isObtained and release
     * each assert it.
     */
    private final SharedFlag usageLock;

    /**
     * A single lock shared by all constants, so a conflict check and the acquire that follows
     * cannot interleave with another caller taking locker.
     */
    private static final SharedLock locker = SharedLock
            .of("functionLocker");

    /**
     * get the capability guarded by this statement
     */
    public Capability getPowerType() {
        return powerType;
    }


    PowerFunction(Capability powerType, String identifierId) {
        this.powerType = powerType;
        // The identifier becomes part of the flag name, so changing it gives the function a
        // different shared flag from any process still using the old string.
        this.usageLock = SharedFlag.of(SharedFlag.Storage.Data2, "FunctionPowerStatementFlag." + identifierId);
    }

    /**
     * from {@link Capability} to local type
     */
    public static PowerFunction fromPowerType(Capability function) {
        switch (function) {
            case Uhf:
                return Uhf;
            case FarIr:
                return FarIr;
            case FingerPrint:
                return FingerPrint;
            case Idcard:
                return Idcard;
            case Barcode:
                // Barcode resolves by the driver's selected scanner model. HoneywellN6603 gives
                // Barcode_N6603, and any other model gives Barcode.
                switch (ProductManager.getInstance().getDriver().getConfig().getCapabilitySelection().getCapability()) {
                    case HoneywellN6603:
                        return Barcode_N6603;
                    default:
                        return Barcode;
                }
            case Lf:
                // Lf resolves by the Uhf driver's build mode. DefaultAsBuildIn gives Lf_Inner,
                // BuildOut gives LF_Outer, and any other mode falls back to Uhf.
                switch (ProductManager.getInstance().getDriverSet().getUhfDriver().getConfig()
                        .getModeSelection().getMode()) {

                    case DefaultAsBuildIn:
                        return Lf_Inner;
                    case BuildOut:
                        return LF_Outer;
                    default:
                        return Uhf;
                }
            default:
                // Any capability not handled above throws IllegalArgumentException with no
                // message.
                throw new IllegalArgumentException();
        }
    }

    /**
     * 检查准备获得的权限是否有冲突
     *
     * @return return conflict powers ：NewHashSet with nothing ,conflict if has the power in the hashset
     */
    public synchronized static Set<PowerFunction> conflictsOfPowerType(Capability function) {
        return collisionsOf(fromPowerType(function));
    }

    public static Set<PowerFunction> collisionsOf(PowerFunction newFunctionPowerStatement) {
        // Already held locally means there is nothing to report, so an empty read-only set returns
        // before locker is taken.
        if (newFunctionPowerStatement.isObtained()) {
            //若已经获得了
            return Collections.unmodifiableSet(new HashSet<PowerFunction>());
        }

        HashSet<PowerFunction> 当前冲突的功能集合 = new HashSet<PowerFunction>();
        try {
            locker.lock();
            HashMap<PowerFunction, Boolean> parallellMapForParameterFunctionStatement = new HashMap<PowerFunction, Boolean>();
            parallellMapForParameterFunctionStatement
                    .putAll(ParallelConflicts.getConflictMap().get(newFunctionPowerStatement));

            for (PowerFunction statement : parallellMapForParameterFunctionStatement.keySet()) {
                // A function is a conflict only when its table value is false and its flag's lock
                // count is non-zero. Example: requesting FingerPrint skips a locked Uhf (true via
                // P5) but reports a locked LF_Outer (never listed together). Self-pairs are false,
                // so a function whose own flag is locked elsewhere lists itself.
                if (null != parallellMapForParameterFunctionStatement.get(statement) &&
                        !parallellMapForParameterFunctionStatement.get(statement) && statement.isLocked()) {
                    //若statement不可以和newFunctionPowerStatement并联且statement已锁定
                    当前冲突的功能集合.add(statement);
                }
            }
        } finally {
            locker.unlock();
        }
        return Collections.unmodifiableSet(当前冲突的功能集合);
    }

    /**
     * 获取权限使用
     *
     * @return 冲突, NewHashSet with nothing ,conflict if has the power in the hashset
     */
    public Set<Capability> obtain() {
        try {
            locker.lock();
            final int localCount = usageLock.localCount();
            Assertions.check(localCount == 0 || localCount == 1, "count of " + powerType + " should in [0,1],but " + localCount);
            // Already held here returns an empty set, the same result as a fresh success, so an
            // empty result only means the function is held after the call.
            if (localCount > 0) {
                if (Log.isEnabled()) {
                    Log.debug(logTag, "obtain:", powerType.name(), " is locked here");
                }
                return new HashSet<Capability>();
            }

            final Set<PowerFunction> fpss = PowerFunction.collisionsOf(this);
            if (fpss.size() > 0) {
                //conflict is that has elements
                StringBuilder sb = new StringBuilder();
                for (PowerFunction fps : fpss) {
                    sb.append(" " + fps.name());
                }
                if (Log.isEnabled()) {
                    Log.debug(logTag, "obtain:" + powerType.name() + " failed with collision :" + sb.toString());
                }

                // Blockers are reported by Capability, so Barcode and Barcode_N6603 collapse into
                // one Capability.Barcode entry.
                final HashSet<Capability> retRaw = new HashSet<Capability>();
                for (PowerFunction fs : fpss) {
                    retRaw.add(fs.powerType);
                }
                return Collections.unmodifiableSet(retRaw);
            }
            if (Log.isEnabled()) {
                Log.info(logTag, "obtain:", powerType.name(), " is not locked here");
            }
            // The flag is taken only after the collision check found nothing, with both steps
            // under locker.
            usageLock.shared().acquire();
            if (Log.isEnabled()) {
                Log.debug(logTag, "obtain:" + powerType.name() + " relock success");
            }
            return new HashSet<Capability>();
        } finally {
            locker.unlock();
        }

    }

    /**
     * 获取权限是否正在被使用，即守护锁是否锁定
     *
     * @return 是否正在使用
     */
    public synchronized boolean isInUse() {
        try {
            locker.lock();
            // Reads the use count, which differs from the lock count read by isLocked and the
            // local count read by isObtained.
            return usageLock.shared().useCount() != 0;
        } finally {
            locker.unlock();
        }
    }


    /**
     * 获取权限是否正在被锁定
     *
     * @return 是否被锁定
     */
    public boolean isLocked() {
        try {
            locker.lock();
            return usageLock.shared().lockCount() != 0;
        } finally {
            locker.unlock();
        }
    }


    /**
     * 自身如果已经获取权限是否正确，在获取成功后应进行校验
     */
    public boolean isObtained() {
        try {
            locker.lock();
            final int localCount = usageLock.localCount();
            Assertions.check(localCount == 0 || localCount == 1, "count of " + powerType + " should in [0,1],but " + localCount);
            return localCount != 0;
        } finally {
            locker.unlock();
        }
    }

    /**
     * 释放权限
     */
    public synchronized void release() {
        try {
            locker.lock();
            final int localCount = usageLock.localCount();
            Assertions.check(localCount == 0 || localCount == 1, "count of " + powerType + " should in [0,1],but " + localCount);
            // Releasing when not held here does nothing, so a double release passes silently once
            // the count is back at 0.
            if (localCount > 0) {
                usageLock.shared().release();
            }
        } finally {
            locker.unlock();
        }
    }

    private static final String logTag = "FunctionStatement";
}
