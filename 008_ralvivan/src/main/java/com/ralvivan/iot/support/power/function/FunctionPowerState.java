/*
 * Tracks which hardware functions are claimed and decides whether a new claim may be taken. Each
 * constant wraps a Capability and a FlagCounter: its local count says whether this side holds the
 * function, and its shared count says whether anyone does. obtain checks the FunctionConflicts
 * table against functions locked through the shared count and increments the counter only when
 * nothing blocks; release decrements it again. One static NamedLock guards every check and change
 * across all constants.
 */
package com.ralvivan.iot.support.power.function;

import com.ralvivan.iot.common.shared.sync.counter.FlagCounter;
import com.ralvivan.iot.common.shared.sync.lock.NamedLock;
import com.ralvivan.iot.support.control.ProductManager.Capability;
import com.ralvivan.iot.support.shell.Asserts;
import com.ralvivan.iot.support.shell.Logs;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * 基于锁机制的电源通道抽象
 * 
 */
enum FunctionPowerState {
	Barcode(Capability.Barcode, "Barcode"),
	FingerPrint(Capability.FingerPrint, "FingerPrint"),
	Lf(Capability.Lf, "Lf"),
	Uhf(Capability.Uhf, "Uhf"),
	FarIr(Capability.FarIr, "FarIr"),
	HfB(Capability.HfB, "HfB"),
	InfraredThermometer(
			Capability.InfraredThermometer, "InfraredThermometer"),
	SamCard(Capability.SamCard, "SamCard"),
	Idcard(Capability.Idcard, "Idcard"),
	;

	private final static String TAG = "FunctionStatement";

	private final Capability powerType;

	private final FlagCounter lockCounter;

	// 所有电源项共用同一把锁
	private final static NamedLock lock = NamedLock
			.of("functionLocker");

	/**
	 * Each counter is named after its identifier; for example, Barcode's counter is
	 * FunctionPowerStatementFlag.Barcode, so identifiers must stay unique.
	 */
	FunctionPowerState(Capability powerType, String identifierId) {
		this.powerType = powerType;
		this.lockCounter = FlagCounter.create(FlagCounter.Storage.Data2,
				"FunctionPowerStatementFlag." + identifierId);
	}

	public Capability getPowerType() {
		return powerType;
	}

	/**
	 * A capability without a matching case throws
	 * IllegalArgumentException.
	 */
	public static FunctionPowerState fromFunction(Capability function) {
		// Maps each Capability to the constant of the same name, for example Capability.Lf to Lf;
		// a null argument makes the switch throw NullPointerException.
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

		case SamCard:
			return SamCard;
			
		case Idcard:
			return Idcard;

		case HfB:
			return HfB;

		case InfraredThermometer:
			return InfraredThermometer;

		default:
			throw new IllegalArgumentException();
		}
	}

	/**
	 * 新获取的模块是否存在冲突
	 * 
	 * @param newFunction
	 */
	synchronized public static Set<FunctionPowerState> conflictsOf(
			final Capability newFunction) {
		// Returns an empty set when the function is already held here, and otherwise the locked
		// functions it may not run beside.
		return findConflicts(fromFunction(newFunction));
	}

	/**
	 * 由于新获取资源与已占有资源之间的产生的冲突内容
	 * 
	 * @param newFunctionPowerStatement
	 */
	public static Set<FunctionPowerState> findConflicts(
			FunctionPowerState newFunctionPowerStatement) {
		// 若已获得资源不会产生冲突, 直接返回
		if (newFunctionPowerStatement.isHeld()) {
			return Collections
					.unmodifiableSet(new HashSet<FunctionPowerState>());
		}
		HashSet<FunctionPowerState> 当前冲突的功能集合 = new HashSet<FunctionPowerState>();
		try {
			// 锁定本表
			lock.lock();

			// 新获资源对应的表项
			HashMap<FunctionPowerState, Boolean> parallellMapForParameterFunctionStatement = new HashMap<FunctionPowerState, Boolean>();
			// 载入新获资源可能产生的并发冲突的功能
			parallellMapForParameterFunctionStatement
					.putAll(FunctionConflicts.getConflictTable().get(
							newFunctionPowerStatement));

			// Partners marked true, or missing, are skipped, and a false partner counts only if
			// its shared count is nonzero. For example, FingerPrint against a locked HfB gives
			// {HfB}, but against a locked Barcode gives nothing, because P3 marks that pair true.
			// A function that is locked through the shared count but not held here also reports
			// itself, since its own entry is false.
			for (FunctionPowerState statement : parallellMapForParameterFunctionStatement
					.keySet()) {
				// 可并行的项跳过
				if (parallellMapForParameterFunctionStatement.get(statement) == null
						|| parallellMapForParameterFunctionStatement
								.get(statement).booleanValue() == true) {
					continue;
				}
				// 已加锁的放入结果集
				if (statement.isLocked()) {
					当前冲突的功能集合.add(statement);
				}
			}

		} finally {
			// 本数据表结构的操作完成
			lock.unlock();
		}

		return Collections.unmodifiableSet(当前冲突的功能集合);
	}

	/**
	 * 基于内置规则尝试获取指定电源项
	 * 
	 * @return empty set if get success , other of Conflicts if get failed.
	 */
	public Set<Capability> obtain() {
		// findConflicts, isHeld and isLocked take this same lock again while obtain holds it, so
		// this path relies on NamedLock letting its holder re-enter.
		try {
			lock.lock();
			// 本地已持有则直接返回
			int localCount = lockCounter.getLocalCount();
			Asserts.check((localCount == 0)
					|| (localCount == 1), "count of " + powerType
					+ " should in [0,1],but " + localCount);
			// When the function is already held here, obtain succeeds without touching the
			// counter, so a second obtain cannot raise the local count past 1.
			if (localCount > 0) {
				if (Logs.isEnabled()) {
					Logs.debug(TAG, "obtain:", powerType.name(),
							" is locked here");
				}
				return new HashSet<Capability>();
			}
			Set<FunctionPowerState> fpss = FunctionPowerState
					.findConflicts(this);
			// On conflict the counter is left unchanged and the blocking functions are returned as
			// Capabilities; callers tell success from failure only by whether the set is empty.
			if (fpss.size() > 0) {
				StringBuilder sb = new StringBuilder();
				for (FunctionPowerState fps : fpss) {
					sb.append(" " + fps.name());
				}
				if (Logs.isEnabled()) {
					Logs.debug(TAG,
							"obtain:" + powerType.name()
									+ " failed with collision :" + sb.toString());
				}
				HashSet<Capability> retRaw = new HashSet<Capability>();
				for (FunctionPowerState fs : fpss) {
					retRaw.add(fs.powerType);
				}
				return Collections.unmodifiableSet(retRaw);
			}
			// 未锁则必为0
			if (Logs.isEnabled()) {
				Logs.verbose(TAG, "obtain:", powerType.name(),
						" is not locked here");
			}
			// 增加锁计数
			lockCounter.shared().increment();
			if (Logs.isEnabled()) {
				Logs.debug(TAG, "obtain:" + powerType.name() + " relock success");
			}
			// Success comes after the increment, which took the local count from 0 to 1.
			return new HashSet<Capability>();
		} finally {
			// 锁操作完毕
			lock.unlock();
		}

	}

	/**
	 * 通过锁计数，判断其它单件是否仍然持有同一功能项
	 */
	synchronized public boolean hasOtherHolders() {
		try {
			lock.lock();
			// True when some holder other than this side still has the function counted.
			return lockCounter.shared().otherCount() != 0 ? true : false;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * 功能项是否被任意单件类锁定
	 */
	public boolean isLocked() {
		try {
			lock.lock();
			// Counts holders on every side, this one included, unlike isHeld, which reads only the
			// local count.
			return lockCounter.shared().count() != 0;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * 功能项目是否被当前单件类锁定
	 */
	public boolean isHeld() {
		try {
			lock.lock();
			int localCount = lockCounter.getLocalCount();
			// The local count must stay 0 or 1, and obtain and release keep it there by raising it
			// only from 0 and lowering it only from 1.
			Asserts.check((localCount == 0)
					|| (localCount == 1), "count of " + powerType
					+ " should in [0,1],but " + localCount);
			return localCount != 0;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * 尝试解锁当前电源项
	 */
	synchronized public void release() {
		try {
			lock.lock();
			int localCount = lockCounter.getLocalCount();
			Asserts.check((localCount == 0) || (localCount == 1), "count of "
					+ powerType + " should in [0,1],but " + localCount);
			// Releasing a function not held here does nothing, so a repeated release cannot push
			// the shared count down twice.
			if (localCount > 0) {
				lockCounter.shared().decrement();
			}
		} finally {
			lock.unlock();
		}
	}
}
