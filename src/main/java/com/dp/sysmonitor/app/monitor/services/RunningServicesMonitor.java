/*
 * On each collect, asks ActivityManager for all running services and records each one's app label,
 * process name, short class name and process PSS in bytes. These entries replace the list held in
 * the monitor's RunningServicesSnapshot. Labels from PackageManager are cached by process name
 * until release. initialize does nothing, so the list stays empty until the first collect.
 */
package com.dp.sysmonitor.app.monitor.services;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Debug;

import com.dp.sysmonitor.app.monitor.base.AbstractMonitor;
import com.dp.sysmonitor.app.monitor.base.MonitorSnapshot;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RunningServicesMonitor extends AbstractMonitor {

	private RunningServicesSnapshot snapshot;
	private Map<String, String> labelCache;

	public RunningServicesMonitor(Context context, int monitorId) {
		super(context, monitorId);
		snapshot = new RunningServicesSnapshot();
		labelCache = new HashMap<String, String>();
	}

	/**
	 * Uses the process name as a package name. A process name that is not an installed package
	 * falls back to the process name itself. That fallback is cached too, so the lookup is not
	 * repeated on later collects.
	 */
	private String getAppLabel(String processName) {
		String label = labelCache.get(processName);
		if (label == null) {
			PackageManager pm = getContext().getPackageManager();
			try {
				label = pm.getApplicationLabel(pm.getApplicationInfo(processName, 0)).toString();
			} catch (PackageManager.NameNotFoundException e) {
				label = processName;
			}
			labelCache.put(processName, label);
		}
		return label;
	}

	@Override
	public <T extends MonitorSnapshot> T createSnapshot() {
		return snapshot.copy();
	}

	@Override
	public String getName() {
		return "Running Services Monitor";
	}

	@Override
	public void initialize() {

	}

	@Override
	public void release() {
		// Clearing the cache forces the next collect to look up every label again.
		snapshot.services.clear();
		labelCache.clear();
	}

	@Override
	protected boolean collect() {
		// Clearing first makes each collect replace the list instead of appending to it. Copies
		// already handed out keep their own entries.
		snapshot.services.clear();

		ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);

		// Integer.MAX_VALUE as the limit keeps the platform from cutting the list short.
		List<ActivityManager.RunningServiceInfo> serviceList = am.getRunningServices(Integer.MAX_VALUE);
		for (ActivityManager.RunningServiceInfo serviceInfo : serviceList) {

			// Memory is requested per service, so several services in one process each report the
			// same process-wide PSS.
			Debug.MemoryInfo[] memInfoArray = am.getProcessMemoryInfo(new int[] { serviceInfo.pid });
			double memory = 0;
			// If no memory info comes back, the entry's memory stays 0.
			if (memInfoArray.length >= 1) {
				// getTotalPss is in kB and is scaled by 1024. Example: 2048 kB becomes 2,097,152.
				memory = memInfoArray[0].getTotalPss() * 1024.0;
			}

			String process = serviceInfo.process;
			String fullServiceName = serviceInfo.service.getClassName();
			// Example: "com.example.sync.SyncService" gives "SyncService". A class name with no
			// dot gives an empty string, not the full name.
			String serviceName = fullServiceName.contains(".") ? fullServiceName.substring(fullServiceName
					.lastIndexOf(".") + 1) : "";

			snapshot.services.add(new RunningServicesSnapshot.ServiceInfo(getAppLabel(process), process,
					serviceName, memory));
		}

		// Returns true on every pass.
		return true;
	}

}
