/*
 * Finds temperature sensor directories once, when the class loads. It tries /sys/class/hwmon with
 * "name" and "temp1_input" files first, then /sys/class/thermal with "type" and "temp" files, and
 * stops at the first root that yields any zones. The zone map and name array are static and shared
 * by all instances. Each instance reads every zone's temperature file on initialize and on
 * collect, scales it to degrees and stores it in its own ThermalSnapshot, which it hands out as
 * copies.
 */
package com.dp.sysmonitor.app.monitor.thermal;

import android.content.Context;

import com.dp.sysmonitor.app.monitor.base.AbstractMonitor;
import com.dp.sysmonitor.app.monitor.base.MonitorSnapshot;
import com.dp.sysmonitor.app.util.service.IoUtils;
import com.dp.sysmonitor.app.util.service.Logger;
import com.dp.sysmonitor.app.util.service.NumberUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ThermalMonitor extends AbstractMonitor {

	/**
	 * The three arrays are parallel: index i picks a root together with its name file and
	 * temperature file.
	 */
	private static final String[] zoneRoots = new String[] { "/sys/class/hwmon", "/sys/class/thermal" };
	private static final String[] typeFileNames = new String[] { "name", "type" };
	private static final String[] tempFileNames = new String[] { "temp1_input", "temp" };

	/**
	 * findThermalZones sets these to the entries of the root it is trying. After a success they
	 * stay at that root's entries, and readTemperatures uses tempFileName afterwards.
	 */
	private static String currentRoot;
	private static String typeFileName;
	private static String tempFileName;

	private static String[] zoneNames;
	/**
	 * Keyed by the name read from each directory, so two directories with the same name keep only
	 * the one scanned last.
	 */
	private static Map<String, String> zonePathsByName = new HashMap<String, String>();

	static {
		// On failure zoneNames stays null. Only hasZones tolerates that; the other accessors
		// expect zones.
		if (!findThermalZones()) {
			Logger.errorTagged(ThermalMonitor.class, "Failed to find thermal zones.");
		}
	}

	/**
	 * zoneNames takes HashMap key order, not directory order.
	 */
	private static boolean findThermalZones() {
		for (int i = 0; i < zoneRoots.length; i++) {
			currentRoot = zoneRoots[i];
			typeFileName = typeFileNames[i];
			tempFileName = tempFileNames[i];
			if (scanZones()) {
				zoneNames = zonePathsByName.keySet().toArray(new String[zonePathsByName.size()]);
				return true;
			}
		}
		return false;
	}

	/**
	 * Because of that HashMap order, this is not necessarily the first directory found.
	 */
	public static String getFirstZoneName() {
		return zoneNames[0];
	}

	public static String[] getZoneNames() {
		return zoneNames;
	}

	/**
	 * The filter keeps directories that contain the name file and also a temperature file with a
	 * positive reading. Entries that cannot be listed, such as plain files, are rejected. Each
	 * kept directory's name file then supplies the zone name.
	 */
	private static boolean scanZones() {
		File[] zones = new File(currentRoot).listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				File[] files = pathname.listFiles();
				if (files == null) {
					return false;
				}

				boolean isThermalZone = false;
				boolean hasThermalReading = false;
				for (File file : files) {
					if (file.getName().equals(typeFileName)) {
						isThermalZone = true;
					} else if (file.getName().equals(tempFileName)) {
						hasThermalReading = isPositiveReading(file.getAbsolutePath());
					}
					// The two files can be met in either order; acceptance comes once both
					// conditions hold.
					if (isThermalZone && hasThermalReading) {
						return true;
					}
				}
				return false;
			}
		});
		if (zones != null) {
			for (File file : zones) {
				String filePath = file.getAbsolutePath();
				BufferedReader br = IoUtils.openFileReader(new File(filePath, typeFileName));
				if (br != null) {
					try {
						String name = br.readLine().trim();
						zonePathsByName.put(name, filePath);
					} catch (IOException e) {
					} finally {
						IoUtils.closeReader(br);
					}
				}
			}
			// Succeeds only if at least one zone name was read, so a root whose name files all
			// fail to open counts as having no zones.
			return !zonePathsByName.isEmpty();
		}
		return false;
	}

	/**
	 * Example: "45000" gives true, while "0", "-5", an empty file and non-integer text give false.
	 */
	private static boolean isPositiveReading(String path) {
		BufferedReader br = IoUtils.openPathReader(path);
		if (br != null) {
			try {
				String line = br.readLine();
				int res = line != null ? Integer.parseInt(line.trim()) : 0;
				return res > 0;
			} catch (NumberFormatException e) {
			} catch (IOException e) {
			} finally {
				IoUtils.closeReader(br);
			}
		}
		return false;
	}

	public static boolean hasZones() {
		return zoneNames != null && zoneNames.length > 0;
	}

	/**
	 * Uses an exact, case-sensitive match and a linear scan.
	 */
	public static boolean hasZone(String zoneName) {
		int size = zoneNames.length;
		for (int i = 0; i < size; i++) {
			if (zoneName.equals(zoneNames[i])) {
				return true;
			}
		}
		return false;
	}

	private ThermalSnapshot snapshot;

	public ThermalMonitor(Context context, int monitorId) {
		super(context, monitorId);
		snapshot = new ThermalSnapshot();
	}

	/**
	 * A zone whose file cannot be opened, is empty or does not parse keeps its previous entry, or
	 * has none. Entries are never removed.
	 */
	private void readTemperatures() {

		int zoneCount = zoneNames.length;
		for (int i = 0; i < zoneCount; i++) {
			String zoneName = zoneNames[i];
			String zoneRootPath = zonePathsByName.get(zoneName);

			BufferedReader br = IoUtils.openFileReader(new File(zoneRootPath, tempFileName));
			if (br != null) {
				try {
					String line = br.readLine();
					if (line != null) {
						// Negative readings are clamped to 0.
						double temp = NumberUtils.clampDouble(Double.parseDouble(line.trim()), 0,
								Double.MAX_VALUE);
						// Scale readings reported in thousandths or tenths down to degrees
						double div = 1;
						// Example: 45000 becomes 45.0, 452 becomes 45.2, and 45 stays 45. A
						// reading of exactly 150 is kept as degrees, but 151 becomes 15.1.
						if (temp >= 1000) {
							div = 1000;
						} else if (temp > 150) {
							div = 10;
						}
						temp /= div;
						snapshot.temperatures.put(zoneName, temp);
					}
				} catch (IOException e) {
					e.printStackTrace();
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} finally {
					IoUtils.closeReader(br);
				}
			}

		}
	}

	@Override
	public <T extends MonitorSnapshot> T createSnapshot() {
		return snapshot.copy();
	}

	@Override
	public String getName() {
		return "Thermal Zone Monitor";
	}

	@Override
	public void initialize() {
		readTemperatures();
	}

	@Override
	protected boolean collect() {
		readTemperatures();
		// Returns true even if some zones could not be read.
		return true;
	}

	@Override
	public void release() {
	}

}
