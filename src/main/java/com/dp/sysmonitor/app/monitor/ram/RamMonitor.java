/*
 * Reads /proc/meminfo on initialize and on every collect, converts its kB figures to bytes, and
 * stores used, available and total memory in one RamSnapshot that the monitor keeps and updates in
 * place. Available memory is the sum of MemFree, Cached, Buffers and SReclaimable, and used memory
 * is the total minus that sum. Callers get independent copies of the snapshot through
 * createSnapshot.
 */
package com.dp.sysmonitor.app.monitor.ram;

import android.content.Context;

import com.dp.sysmonitor.app.monitor.base.AbstractMonitor;
import com.dp.sysmonitor.app.monitor.base.MonitorSnapshot;
import com.dp.sysmonitor.app.util.service.IoUtils;
import com.dp.sysmonitor.app.util.service.NumberUtils;
import com.dp.sysmonitor.app.util.service.StringSplitter;

import java.io.BufferedReader;
import java.io.IOException;

public class RamMonitor extends AbstractMonitor {

	/**
	 * Both values are in kB as read from meminfo. A nonzero totalMemory stops the MemTotal line
	 * from being parsed again on later reads.
	 */
	private long totalMemory = 0;
	private long availableMemory = 0;

	private RamSnapshot snapshot;

	public RamMonitor(Context context, int monitorId) {
		super(context, monitorId);
		snapshot = new RamSnapshot();
	}

	/**
	 * Matches the first token of each line without regard to case and takes the second token as
	 * the value. If the file cannot be opened, both fields keep their previous values. A key that
	 * never appears adds 0 to the available sum.
	 */
	private void readMemInfo() {
		BufferedReader br = IoUtils.openPathReader("/proc/meminfo");
		if (br != null) {
			try {
				// Seeding totalMemFound from totalMemory means MemTotal is parsed only until a
				// nonzero value is stored. A value that fails to parse still marks its key as
				// found, so that key keeps its default.
				boolean totalMemFound = totalMemory != 0, cachedFound = false, memFreeFound = false, buffersFound = false, sReclaimFound = false;
				long cached = 0L, memFree = 0L, buffers = 0L, sReclaimable = 0L;
				String line = br.readLine();
				while (line != null) {
					String[] parts = StringSplitter.splitOnSpace(line);
					if (!totalMemFound && parts[0].equalsIgnoreCase("MemTotal:")) {
						try {
							totalMemory = Long.parseLong(parts[1]);
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
						totalMemFound = true;
					} else if (!cachedFound && parts[0].equalsIgnoreCase("Cached:")) {
						try {
							cached = Long.parseLong(parts[1]);
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
						cachedFound = true;
					} else if (!memFreeFound && parts[0].equalsIgnoreCase("MemFree:")) {
						try {
							memFree = Long.parseLong(parts[1]);
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
						memFreeFound = true;
					} else if (!buffersFound && parts[0].equalsIgnoreCase("Buffers:")) {
						try {
							buffers = Long.parseLong(parts[1]);
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
						buffersFound = true;
					} else if (!sReclaimFound && parts[0].equalsIgnoreCase("SReclaimable:")) {
						try {
							sReclaimable = Long.parseLong(parts[1]);
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
						sReclaimFound = true;
					}
					// Reading stops at the first line after all five keys have been seen, which
					// skips the rest of the file.
					if (totalMemFound && cachedFound && memFreeFound && buffersFound && sReclaimFound) {
						break;
					}
					line = br.readLine();
				}
				// Example: MemFree 500000, Cached 300000, Buffers 20000 and SReclaimable 30000
				// give 850000 kB. An IOException partway through skips this line, and the old
				// value stays.
				availableMemory = memFree + cached + buffers + sReclaimable;
			} catch (IOException e) {
			} finally {
				IoUtils.closeReader(br);
			}
		}
	}

	private void updateSnapshot() {
		readMemInfo();

		// meminfo values are in kB
		long used = totalMemory - availableMemory;
		// Example: total 4000000 kB and available 850000 kB give 3150000 kB used, which is
		// 3,225,600,000 bytes. The clamp turns a negative difference into 0.
		long usedBytes = NumberUtils.clampLong(used * 1024L, 0, Long.MAX_VALUE);
		snapshot.used.setValue(usedBytes);

		long availableBytes = NumberUtils.clampLong(availableMemory * 1024L, 0, Long.MAX_VALUE);
		// getUsedFraction subtracts the available bytes from total.
		snapshot.available.setValue(availableBytes);

		long totalBytes = NumberUtils.clampLong(totalMemory * 1024L, 0, Long.MAX_VALUE);
		snapshot.total.setValue(totalBytes);
	}

	@Override
	public <T extends MonitorSnapshot> T createSnapshot() {
		// The copy isolates the caller from the in-place updates that later collect calls make.
		return snapshot.copy();
	}

	@Override
	public String getName() {
		return "RAM Monitor";
	}

	@Override
	public void initialize() {
		// Fills the snapshot so that a copy taken before the first collect already holds values.
		updateSnapshot();
	}

	@Override
	public boolean collect() {
		// Returns true even when /proc/meminfo could not be read.
		updateSnapshot();
		return true;
	}

	@Override
	public void release() {
	}

}
