/*
 * Reads battery level, temperature, status and health either from a battery directory under
 * /sys/class/power_supply or, when that directory or its temperature, capacity or status file is
 * missing, from the sticky ACTION_BATTERY_CHANGED intent. The source is chosen once in the static
 * initializer and shared by all instances. Each collect() refreshes the intent when needed, then
 * the four read methods overwrite fields of one mutable BatteryData, keeping earlier values where
 * a file cannot be opened or parsed. createSnapshot() hands out copies so listeners and history
 * never see later overwrites.
 */
package com.dp.sysmonitor.app.monitor.battery;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.dp.sysmonitor.app.monitor.base.AbstractMonitor;
import com.dp.sysmonitor.app.monitor.base.MonitorSnapshot;
import com.dp.sysmonitor.app.util.service.AndroidUtils;
import com.dp.sysmonitor.app.util.service.IoUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;

public class BatteryMonitor extends AbstractMonitor {

  private static final String batteryDir;
  private static final String tempFileName;

  private static final String capacityFileName = "capacity";
  private static final String healthFileName = "health";
  private static final String statusFileName = "status";
  private static final String technologyFileName = "technology";

  private static boolean useIntentData;
  private static String technology;

  static {
    // Order matters: tempFileName and readTechnology() both depend on batteryDir being set first.
    batteryDir = findBatteryDir();
    tempFileName = findTempFileName(batteryDir);

    // Intent mode is chosen when any of the directory, temperature file name, temperature file,
    // capacity file or status file is missing; the health file is not checked, so in file mode a
    // missing health file leaves health at its last value.
    useIntentData = batteryDir == null ||
        tempFileName == null ||
        !AndroidUtils.fileExistsIn(batteryDir, tempFileName) ||
        !AndroidUtils.fileExistsIn(batteryDir, capacityFileName) ||
        !AndroidUtils.fileExistsIn(batteryDir, statusFileName);

    technology = readTechnology();
  }

  private final IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
  private Intent batteryIntent;
  /**
   * Single reading reused across collect() calls; each read method writes into it in place.
   */
  private BatteryData data = new BatteryData();

  public BatteryMonitor(Context context, int monitorId) {
    super(context, monitorId);
  }

  private static String findBatteryDir() {
    File root = new File("/sys/class/power_supply");
    // Accepts an entry whose type file's first line is battery, ignoring case, and that also has a
    // batt_temp or temp file; a type file that cannot be opened rejects the entry.
    File[] batteryDir = root.listFiles(dir -> {
      BufferedReader reader = IoUtils.openFileReader(new File(dir, "type"));
      if (reader == null) {
        return false;
      }

      boolean ok;
      try {
        String line = reader.readLine().trim();
        ok = line.equalsIgnoreCase("battery");

        // check if this dir has a temp file inside it
        if (ok) {
          String tempFile = findTempFileName(dir.getAbsolutePath());
          ok = tempFile != null;
        }

      } catch (IOException e) {
        e.printStackTrace();
        ok = false;

      } finally {
        IoUtils.closeReader(reader);
      }

      return ok;
    });

    // Takes the first accepted entry in listing order, which File.listFiles does not guarantee;
    // null when the root is absent or nothing matches.
    return batteryDir != null && batteryDir.length > 0 ? batteryDir[0].getAbsolutePath() : null;
  }

  private static String findTempFileName(String batteryDir) {
    if (batteryDir == null) {
      return null;
    }

    String tempFileName = null;
    // batt_temp wins when both names exist.
    if (AndroidUtils.fileExistsIn(batteryDir, "batt_temp")) {
      tempFileName = "batt_temp";

    } else if (AndroidUtils.fileExistsIn(batteryDir, "temp")) {
      tempFileName = "temp";
    }

    return tempFileName;
  }

  public static String getTechnology() {
    return technology;
  }

  private void readCapacity() {
    if (useIntentData) {
      if (batteryIntent != null) {
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level != -1 && scale != -1) {
          // Scales to percent and truncates, e.g. level 45 of scale 50 gives 90; a missing extra
          // gives -1.
          data.level = (int) (((float) level / scale) * 100);
        } else {
          data.level = -1;
        }

      } else {
        data.level = -1;
      }

    } else {
      BufferedReader reader = IoUtils.openFileReader(new File(batteryDir, capacityFileName));
      if (reader != null) {
        try {
          String line = reader.readLine();
          if (line != null) {
            try {
              // A non-numeric line keeps the previous level, while a read failure sets -1.
              data.level = Integer.parseInt(line.trim());
            } catch (NumberFormatException e) {
              e.printStackTrace();
            }
          }

        } catch (IOException e) {
          data.level = -1;

        } finally {
          IoUtils.closeReader(reader);
        }
      }
    }
  }

  private void readHealth() {
    if (useIntentData) {
      if (batteryIntent != null) {
        int health = batteryIntent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
        switch (health) {
          case BatteryManager.BATTERY_HEALTH_COLD:
            data.health = "Cold";
            break;

          case BatteryManager.BATTERY_HEALTH_DEAD:
            data.health = "Dead";
            break;

          case BatteryManager.BATTERY_HEALTH_GOOD:
            data.health = "Good";
            break;

          case BatteryManager.BATTERY_HEALTH_OVERHEAT:
            data.health = "Overheat";
            break;

          case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
            data.health = "Over Volt";
            break;

          case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
            data.health = "Failure";
            break;

          case BatteryManager.BATTERY_HEALTH_UNKNOWN:
          default:
            // considered to be the same as N/A
            data.health = "N/A";
        }

      } else {
        data.health = "N/A";
      }

    } else {
      BufferedReader reader = IoUtils.openFileReader(new File(batteryDir, healthFileName));
      if (reader != null) {
        try {
          String line = reader.readLine();
          if (line != null) {
            // Stored as the raw sysfs text, unlike the fixed labels of intent mode.
            data.health = line;
          }

        } catch (IOException e) {
          data.health = "N/A";

        } finally {
          IoUtils.closeReader(reader);
        }
      }
    }
  }

  /**
   * Reads the status file even in intent mode; if it cannot be opened, intent mode takes the
   * intent's status and otherwise the previous status stays.
   */
  private void readStatus() {
    BufferedReader reader = IoUtils.openFileReader(new File(batteryDir, statusFileName));
    if (reader != null) {
      try {
        String line = reader.readLine();
        if (line != null) {
          data.status = line;
        }

      } catch (IOException e) {
        data.status = "N/A";

      } finally {
        IoUtils.closeReader(reader);
      }
    } else if (useIntentData && batteryIntent != null) {
      int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
      // Only charging and full are mapped; discharging and other codes become N/A, so isCharging()
      // and isFull() both return false.
      data.status = status == BatteryManager.BATTERY_STATUS_CHARGING ? "Charging"
          : status == BatteryManager.BATTERY_STATUS_FULL ? "Full" : "N/A";
    }
  }

  /**
   * Runs once from the static initializer; returns N/A when the file cannot be opened, is empty or
   * fails to read.
   */
  private static String readTechnology() {
    BufferedReader reader = IoUtils.openFileReader(new File(batteryDir, technologyFileName));
    if (reader != null) {
      try {
        String line = reader.readLine();
        if (line != null) {
          return line;
        }

      } catch (IOException e) {
        // falls back to N/A below

      } finally {
        IoUtils.closeReader(reader);
      }
    }

    return "N/A";
  }

  private void readTemperature() {
    if (useIntentData) {
      if (batteryIntent != null) {
        int temp = batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
        if (temp == -1) {
          data.temperature = -1;

        } else {
          // The extra is in tenths of a degree Celsius, e.g. 253 gives 25.3; -1 marks a missing
          // value.
          data.temperature = temp / 10f;
        }

      } else {
        data.temperature = -1;
      }

    } else {
      BufferedReader reader = IoUtils.openFileReader(new File(batteryDir, tempFileName));
      if (reader != null) {
        try {
          String line = reader.readLine();
          if (line != null) {
            try {
              // The sysfs value is also divided by ten, so a line of 312 becomes 31.2; a
              // non-numeric line keeps the previous value.
              data.temperature = Integer.parseInt(line.trim()) / 10f;
            } catch (NumberFormatException e) {
              e.printStackTrace();
            }
          }

        } catch (IOException e) {
          data.temperature = -1;

        } finally {
          IoUtils.closeReader(reader);
        }
      }
    }
  }

  @Override
  public <T extends MonitorSnapshot> T createSnapshot() {
    // Copies the shared reading so later collect() calls do not change what listeners and history
    // hold.
    return data.copy();
  }

  @Override
  public void initialize() {
    // Fills the reading once on start so the first snapshot already has data.
    collect();
  }

  @Override
  public boolean collect() {
    if (useIntentData) {
      // Passing a null receiver returns the current sticky battery intent without registering
      // anything, which is why release() has nothing to unregister.
      batteryIntent = getContext().registerReceiver(null, batteryFilter);
    }

    readCapacity();
    readTemperature();
    readStatus();
    readHealth();
    // Always reports success, so every update() produces a snapshot even if every read failed.
    return true;
  }

  @Override
  public void release() {
    // do nothing
  }

  @Override
  public String toString() {
    // Comma-separated technology, health, level, temperature and status.
    return getTechnology() + ", "
        + data.health + ", "
        + data.level  + ", "
        + data.temperature + ", "
        + data.status;
  }

  @Override
  public String getName() {
    return "Battery Monitor";
  }
}
