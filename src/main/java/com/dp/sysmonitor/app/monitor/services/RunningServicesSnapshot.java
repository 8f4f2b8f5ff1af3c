/*
 * Holds the list of ServiceInfo entries that RunningServicesMonitor fills directly through the
 * package-private list. copy builds a new snapshot with a fresh copy of each entry, so later clear
 * and add calls on the monitor's list do not reach copies already handed out. Each entry stores
 * its memory as a SizeValue in bytes.
 */
package com.dp.sysmonitor.app.monitor.services;

import com.dp.sysmonitor.app.monitor.base.MonitorSnapshot;
import com.dp.sysmonitor.app.util.valuewithunit.SizeValue;
import com.dp.sysmonitor.app.util.valuewithunit.ValueWithUnit;

import java.util.ArrayList;
import java.util.List;

public class RunningServicesSnapshot extends MonitorSnapshot {

	public static class ServiceInfo {

		ValueWithUnit memory;
		String label, processName, serviceName;

		ServiceInfo(String label, String processName, String serviceName, double memory) {
			this.label = label;
			this.processName = processName;
			this.memory = new SizeValue();
			this.serviceName = serviceName;
			this.memory.setValue(memory);
		}

		/**
		 * Builds a new SizeValue from the stored original value, so the copy does not share the
		 * memory object.
		 */
		ServiceInfo copy() {
			return new ServiceInfo(label, processName, serviceName, memory.getOriginalValue());
		}

		public String getLabel() {
			return label;
		}

		public ValueWithUnit getMemory() {
			return memory;
		}

		public String getProcessName() {
			return processName;
		}

		public String getServiceName() {
			return serviceName;
		}

	}

	List<ServiceInfo> services = new ArrayList<ServiceInfo>();

	RunningServicesSnapshot() {
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends MonitorSnapshot> T copy() {
		return (T) new RunningServicesSnapshot(this);
	}

	/**
	 * Returns the live list, so changes made by the caller alter this snapshot.
	 */
	public List<ServiceInfo> getServices() {
		return services;
	}

	private RunningServicesSnapshot(RunningServicesSnapshot other) {
		super(other);

		// Deep-copies the entries in order, one ServiceInfo copy for each.
		int size = other.services.size();
		for (int i = 0; i < size; i++) {
			services.add(other.services.get(i).copy());
		}
	}

}
