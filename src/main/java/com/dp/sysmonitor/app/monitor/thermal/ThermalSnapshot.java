/*
 * Maps zone names to temperatures in degrees, filled by ThermalMonitor. copy duplicates the map,
 * and since its Double values are immutable, a copy does not change when the monitor writes new
 * readings.
 */
package com.dp.sysmonitor.app.monitor.thermal;

import com.dp.sysmonitor.app.monitor.base.MonitorSnapshot;

import java.util.HashMap;
import java.util.Map;

public class ThermalSnapshot extends MonitorSnapshot {

	Map<String, Double> temperatures;

	ThermalSnapshot() {
		temperatures = new HashMap<String, Double>();
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends MonitorSnapshot> T copy() {
		return (T) new ThermalSnapshot(this);
	}

	/**
	 * Returns -1 for a zone with no reading. ThermalMonitor stores no negatives, so -1 always
	 * means missing.
	 */
	public Double getTemperature(String zoneName) {
		Double temp = temperatures.get(zoneName);
		return temp == null ? -1 : temp;
	}

	private ThermalSnapshot(ThermalSnapshot other) {
		super(other);
		this.temperatures = new HashMap<String, Double>(other.temperatures);
	}

}
