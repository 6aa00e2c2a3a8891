/*
 * Names each powered function as a lock backed by a shared flag, and decides whether it may be
 * taken given what else is held. obtain checks that this caller does not already hold the lock,
 * asks findConflicts which locked functions the conflict table forbids alongside it, and acquires
 * the flag only when none are found. relinquish gives the flag back. All flag reads and changes
 * run under one static named lock, which the nested calls from obtain and findConflicts take
 * again.
 */
package com.ralvivan.iot.support.handle2;

import com.ralvivan.iot.common.sync.shared.flag.SharedFlag;
import com.ralvivan.iot.common.sync.shared.lock.NamedLock;
import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.iot.support.control.ProductManager.Capability;
import com.ralvivan.iot.support.util.Checks;
import com.ralvivan.iot.support.util.Logs;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

enum FunctionLock {

    /**
     * Barcode and BarcodeOf6603 report the same Capability and are built with the same flag name,
     * so obtain's collision result shows either of them as Capability.Barcode.
     */
    Barcode(Capability.Barcode, "Barcode"), BarcodeOf6603(Capability.Barcode, "Barcode"),
    Lf(Capability.Lf, "Lf"), Uhf(Capability.Uhf, "Uhf"),
    Idcard(Capability.Idcard, "Idcard"), SecurityUnit(Capability.SecurityUnit, "SecurityUnit"), InfraredThermometer(Capability.InfraredThermometer, "InfraredThermometer");

    private final static String LOG_TAG = "FunctionStatement";
    /**
     * Serialises the conflict check with the acquisition in obtain. obtain calls findConflicts,
     * which calls isObtained and isLocked, and each of these takes this lock again on the same
     * thread. The lock therefore has to allow reentry, or obtain would block on itself.
     */
    private static final NamedLock lockerLock = NamedLock.create("functionLocker");
    private final Capability powerType;
    private final SharedFlag powerFlag;

    FunctionLock(Capability powerType, String identifierId) {
        this.powerType = powerType;
        this.powerFlag = SharedFlag.create(SharedFlag.Storage.Data2, "FunctionPowerStatementFlag." + identifierId);
    }

    public Capability getPowerType() {
        return powerType;
    }

    public static FunctionLock fromPowerType(Capability function) {
        switch (function) {
            case Barcode:
                // The Barcode capability maps to one of two locks by the configured scanner model,
                // with HoneywellN6603 giving BarcodeOf6603. Any capability with no case here,
                // InfraredThermometer among them, ends in IllegalArgumentException.
                switch (ProductManager.getInstance().getDriver().getConfig().getCapabilitySelection().getCapability()) {
                    case HoneywellN6603:
                        return BarcodeOf6603;
                    default:
                        return FunctionLock.Barcode;
                }
            case Lf:
                return FunctionLock.Lf;
            case Uhf:
                return FunctionLock.Uhf;
            case Idcard:
                return FunctionLock.Idcard;
            case SecurityUnit:
                return FunctionLock.SecurityUnit;
        }
        throw new IllegalArgumentException();
    }


    /**
     * 获取冲突集合
     */
    synchronized
    public static Set<FunctionLock> obtainCollisions(Capability newFunction) {
        return findConflicts(fromPowerType(newFunction));

    }


    /**
     * 获取指定功能与哪些功能存在冲突
     */
    public static Set<FunctionLock> findConflicts(FunctionLock newFunctionPowerStatement) {
        // A lock already held by this caller cannot be blocked, so an empty set is returned.
        if (newFunctionPowerStatement.isObtained()) return Collections.unmodifiableSet(new HashSet<FunctionLock>());

        final HashSet<FunctionLock> 当前冲突的功能集合 = new HashSet<FunctionLock>();

        try {
            lockerLock.lock();
            final HashMap<FunctionLock, Boolean> parallellMapForParameterFunctionStatement = new HashMap<FunctionLock, Boolean>();
            // Works on a copy of the requesting lock's row. An entry of true means the two may be
            // held together, so only false entries whose flag reports a nonzero lock count are
            // collected. For example, asking for Idcard while Uhf's flag is locked gives {Uhf},
            // because the Idcard row holds false for Uhf.
            parallellMapForParameterFunctionStatement.putAll(FunctionConflictTable.getConflictMatrix().get(newFunctionPowerStatement));
            for (FunctionLock statement : parallellMapForParameterFunctionStatement.keySet()) {
                if (parallellMapForParameterFunctionStatement.get(statement) == null) continue;
                if (parallellMapForParameterFunctionStatement.get(statement) == true) continue;
                if (statement.isLocked())
                    当前冲突的功能集合.add(statement);

            }
            return Collections.unmodifiableSet(当前冲突的功能集合);
        } finally {
            lockerLock.unlock();

        }
    }


    public Set<Capability> obtain() {
        try {
            lockerLock.lock();

            // A count of 1 means this caller already holds the lock. The empty result then reads
            // the same as a fresh acquisition.
            int localCount = powerFlag.localCount();
            Checks.check(localCount == 0 || localCount == 1, "count of " + powerType + " should in [0,1],but " + localCount);
            if (localCount > 0) {

                if (Logs.isEnabled()) {
                    Logs.info(LOG_TAG, "obtain:", powerType.name(), " is locked here");
                }

                return new HashSet<Capability>();
            } else {
                Set<FunctionLock> fpss = findConflicts(this);
                if (fpss.size() > 0) {
                    StringBuilder sb = new StringBuilder();
                    for (FunctionLock fps : fpss) {
                        sb.append(" " + fps.name());
                    }

                    if (Logs.isEnabled()) {
                        Logs.info(LOG_TAG, "obtain:" + powerType.name() + " failed with collision :" + sb.toString());
                    }

                    // Callers receive capabilities rather than locks; a non-empty set means the
                    // request was refused and nothing was acquired.
                    HashSet<Capability> retRaw = new HashSet<Capability>();
                    for (FunctionLock fs : fpss)
                        retRaw.add(fs.powerType);
                    return Collections.unmodifiableSet(retRaw);
                } else {
                    if (Logs.isEnabled()) {
                        Logs.trace(LOG_TAG, "obtain:", powerType.name(), " is not locked here");
                    }

                    powerFlag.handle().acquire();

                    if (Logs.isEnabled()) {
                        Logs.info(LOG_TAG, "obtain:" + powerType.name() + " relock success");
                    }

                    return new HashSet<Capability>();
                }
            }
        } finally {
            lockerLock.unlock();
        }

    }

    synchronized
    public boolean hasWaiters() {
        try {
            lockerLock.lock();
            return powerFlag.handle().waiterCount() != 0;
        } finally {
            lockerLock.unlock();
        }
    }


    /**
     * Checks for a nonzero lock count on the flag handle, which is the test findConflicts applies
     * to other functions. isObtained instead reads the local count that obtain and relinquish keep
     * at 0 or 1.
     */
    public boolean isLocked() {
        try {
            lockerLock.lock();
            return powerFlag.handle().lockCount() != 0;
        } finally {
            lockerLock.unlock();
        }
    }

    public boolean isObtained() {
        try {
            lockerLock.lock();

            int localCount = powerFlag.localCount();

            Checks.check(localCount == 0 || localCount == 1, "count of " + powerType + " should in [0,1],but " + localCount);

            if (localCount == 0) return false;
            else return true;

        } finally {
            lockerLock.unlock();
        }
    }


    synchronized
    public void relinquish() {
        try {
            lockerLock.lock();


            int localCount = powerFlag.localCount();

            Checks.check(localCount == 0 || localCount == 1, "count of " + powerType + " should in [0,1],but " + localCount);

            // Releasing only a held flag makes a second relinquish a no-op instead of an extra
            // release.
            if (localCount > 0) {
                powerFlag.handle().release();
            }
        } finally {
            lockerLock.unlock();
        }
    }


}
