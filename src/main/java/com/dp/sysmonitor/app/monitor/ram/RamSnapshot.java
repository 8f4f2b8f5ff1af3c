/*
 * Holds the used, available and total memory in bytes as SizeValue objects, which RamMonitor sets
 * directly through package-private fields. It derives used and free fractions from total and
 * available. copy goes through the private constructor, which copies each SizeValue, so a copy
 * does not change when the monitor updates its own snapshot.
 */
package com.dp.sysmonitor.app.monitor.ram;

import com.dp.sysmonitor.app.monitor.base.MonitorSnapshot;
import com.dp.sysmonitor.app.util.service.NumberUtils;
import com.dp.sysmonitor.app.util.valuewithunit.SizeValue;
import com.dp.sysmonitor.app.util.valuewithunit.ValueWithUnit;

public class RamSnapshot extends MonitorSnapshot {

	SizeValue available;
	SizeValue used;
	SizeValue total;

	RamSnapshot() {
		available = new SizeValue();
		used = new SizeValue();
		total = new SizeValue();
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends MonitorSnapshot> T copy() {
		return (T) new RamSnapshot(this);
	}

	public ValueWithUnit getAvailable() {
		return available;
	}

	/**
	 * Because the used fraction is clamped to 0..1, this also stays within 0..1. For example, a
	 * used fraction of 0.75 gives 0.25.
	 */
	public float getFreeFraction() {
		return 1 - getUsedFraction();
	}

	public ValueWithUnit getTotal() {
		return total;
	}

	public ValueWithUnit getUsed() {
		return used;
	}

	/**
	 * Share of total not covered by the available value, clamped to 0..1. Example: total 4 GB,
	 * available 1 GB gives 0.75.
	 */
	public float getUsedFraction() {
		return NumberUtils.clampFloat((float) ((total.getOriginalValue() - available.getOriginalValue()) / total
				.getOriginalValue()), 0, 1);
	}

	/**
	 * Copies the base-class state and then each of the three SizeValue objects.
	 */
	private RamSnapshot(RamSnapshot other) {
		super(other);
		this.available = other.available.copy();
		this.used = other.used.copy();
		this.total = other.total.copy();
	}

}
