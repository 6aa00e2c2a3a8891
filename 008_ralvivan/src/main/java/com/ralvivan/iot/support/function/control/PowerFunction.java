/*
 * Tracks which device power functions are claimed, using one Flag per constant plus a shared
 * powerStatementFlag that every check and claim locks first. obtain asks findConflicts for held
 * functions that the ConflictTable row marks false, and it acquires the constant's flag only when
 * none are found. release drops a claim held here. The count queries tell whether a flag is held
 * here, elsewhere or by anyone.
 */
package com.ralvivan.iot.support.function.control;

import com.ralvivan.iot.common.sync.flag.store.Flag;
import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.iot.support.shell.Guard;
import com.ralvivan.iot.support.shell.Logger;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

enum PowerFunction{
	Barcode(ProductManager.Capability.Barcode,"Barcode"),
    FingerPrint(ProductManager.Capability.FingerPrint,"FingerPrint"),
    Lf(ProductManager.Capability.Lf,"Lf"),
    Uhf(ProductManager.Capability.Uhf,"Uhf"),
    FarIr(ProductManager.Capability.FarIr,"FarIr"),
    HfB(ProductManager.Capability.HfB,"HfB"),
    Idcard(ProductManager.Capability.Idcard,"Idcard");
    
	/**
	 * Maps the capability with toStatement first, so a capability with no constant throws
	 * IllegalArgumentException before any lock is taken.
	 */
	public synchronized static Set<PowerFunction> findConflictsByType(ProductManager.Capability newFunction) {
		return findConflicts(toStatement(newFunction));// 剩余在并行配置中,当前被持有的功能配置
	}

	public synchronized static Set<PowerFunction> findConflicts(PowerFunction newFunctionPowerStatement) {
		// A function already held here reports no conflicts, without reading the table.
		if (newFunctionPowerStatement.isLockedHere())
			return Collections.unmodifiableSet(new HashSet<PowerFunction>());
		final HashSet<PowerFunction> 当前冲突的功能集合 = new HashSet<>();
		try {
			Guard.run(new Guard.Task<Integer>() {
				public Integer call() throws InterruptedException {
					return powerStatementFlag.lock();
				}
			});
			// Copies the row so the loop works on its own map. With the current table every entry
			// is false, so any function held by anyone counts, the requested one included. For
			// example, asking for FarIr while Barcode is held elsewhere yields {Barcode}.
			final HashMap<PowerFunction, Boolean> parallellMapForParameterFunctionStatement = new HashMap<>();
			parallellMapForParameterFunctionStatement
					.putAll(ConflictTable.getConflictTable().get(newFunctionPowerStatement));

			for (final PowerFunction statement : parallellMapForParameterFunctionStatement.keySet()) {
				if (parallellMapForParameterFunctionStatement.get(statement) != null
						&& !parallellMapForParameterFunctionStatement.get(statement) && statement.isHeld()) {
					当前冲突的功能集合.add(statement);
				}
			}
		} finally {
			powerStatementFlag.unlock();
		}

		// 剩余在并行配置中,当前被持有的功能配置
		return Collections.unmodifiableSet(当前冲突的功能集合);
	}

	/**
	 * Maps each capability to the constant of the same name; any other value throws
	 * IllegalArgumentException.
	 */
	public static PowerFunction toStatement(final ProductManager.Capability function) {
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

	public ProductManager.Capability getPowerType() {
		return powerType;
	}

	PowerFunction(ProductManager.Capability powerType,String identifier) {
		this.powerType = powerType;
		// Each constant gets its own Flag in Data2 storage, named after the shared flag plus its
		// identifier.
		this.statementFlag = Flag.create(Flag.Storage.Data2, "FunctionPowerStatementFlag." +identifier);
	}

	private final ProductManager.Capability powerType;
	/**
	 * 标志
	 */
	private final Flag statementFlag;
	private static final String TAG = "FunctionStatement";

	/**
	 * Returns an empty set when the claim is taken or was already held here; otherwise it returns
	 * the capabilities that block it and takes nothing. Callers tell success from failure by
	 * emptiness alone.
	 */
	public Set<ProductManager.Capability> obtain() {
		try {
			// Holds the shared flag across both the check and the acquire, so no other claim can
			// slip in between; findConflicts and isHeld take and release it again inside this
			// hold.
			Guard.run(new Guard.Task<Integer>() {
				@Override
				public Integer call() throws InterruptedException {
					return powerStatementFlag.lock();
				}
			});
			// Already held here: returns success without acquiring a second time.
			if (statementFlag.countHere() > 0) {
				if (Logger.isEnabled())
					Logger.info(TAG, "obtain:", powerType.name(), " is locked here");
				return new HashSet<>();
			}
			// 剩余在并行配置中,当前被持有的功能配置
			Set<PowerFunction> fpss = findConflicts(this);
			if (fpss.size() > 0) {
				StringBuilder sb = new StringBuilder();
				for (PowerFunction fps : fpss) {
					sb.append(" " + fps.name());
				}
				if (Logger.isEnabled())
					Logger.info(TAG, "obtain:" + powerType.name() + " failed with collision :" + sb.toString());
				HashSet<ProductManager.Capability> retRaw = new HashSet<>();
				for (PowerFunction fs : fpss)
					retRaw.add(fs.powerType);
				return Collections.unmodifiableSet(retRaw);
			}

			if (Logger.isEnabled())
				Logger.verbose(TAG, "obtain:", powerType.name(), " is not locked here");
			Guard.run(new Guard.VoidTask() {
				@Override
				public void call() throws InterruptedException {
					statementFlag.acquire();
				}
			});
			if (Logger.isEnabled())
				Logger.info(TAG, "obtain:" + powerType.name() + " relock success");
			return new HashSet<>();

		} finally {
			powerStatementFlag.unlock();
		}

	}

	/**
	 * True when the flag's count across all holders is nonzero.
	 */
	public synchronized boolean isHeld() {
		try {
			Guard.run(new Guard.Task<Integer>() {
				public Integer call() throws InterruptedException {
					return powerStatementFlag.lock();
				}
			});
			return Guard.run(new Guard.Task<Integer>() {
				@Override
				public Integer call() throws InterruptedException {
					return statementFlag.countAll();
				}
			}) != 0;
		} finally {
			powerStatementFlag.unlock();
		}

	}

	/**
	 * True when countElsewhere is nonzero; BarcodeHandle checks this for FarIr before cutting the
	 * shared scan line.
	 */
	public synchronized boolean isLockedElsewhere() {
		try {
			Guard.run(new Guard.Task<Integer>() {
				public Integer call() throws InterruptedException {
					return powerStatementFlag.lock();
				}
			});
			final boolean 当前功能被其它模块锁定的判定 = Guard.run(new Guard.Task<Integer>() {
				@Override
				public Integer call() throws InterruptedException {
					return statementFlag.countElsewhere();
				}
			}) != 0;
			return 当前功能被其它模块锁定的判定;
		} finally {
			powerStatementFlag.unlock();
		}

	}

	public synchronized boolean isLockedHere() {
		try {
			Guard.run(new Guard.Task<Integer>() {
				public Integer call() throws InterruptedException {
					return powerStatementFlag.lock();
				}
			});
			return Guard.run(new Guard.Task<Integer>() {
				@Override
				public Integer call() throws InterruptedException {
					return statementFlag.countHere();
				}
			}) != 0;
		} finally {
			powerStatementFlag.unlock();
		}

	}

	/**
	 * Releases once, and only when countHere is above zero, so a call with no claim held here does
	 * nothing.
	 */
	public synchronized void release() {
		try {
			Guard.run(new Guard.Task<Integer>() {
				public Integer call() throws InterruptedException {
					return powerStatementFlag.lock();
				}
			});
			if (statementFlag.countHere() > 0) {
				Guard.run(new Guard.VoidTask() {

					@Override
					public void call() throws InterruptedException {
						statementFlag.release();
					}
				});
			}
		} finally {
			powerStatementFlag.unlock();
		}

	}

	/**
	 * Used only by methods, never by the constructor, so its initialisation after the constants
	 * does not matter.
	 */
	private static final Flag powerStatementFlag = Flag.create(Flag.Storage.Data2, "FunctionPowerStatementFlag");
}
