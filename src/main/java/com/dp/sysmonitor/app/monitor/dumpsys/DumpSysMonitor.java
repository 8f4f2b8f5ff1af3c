/*
 * Samples per-package process statistics by running dumpsys procstats through a shell session and
 * parsing each package's TOTAL line into a ProcessStat. The monitor is enabled only when both DUMP
 * and PACKAGE_USAGE_STATS are granted, and initialize() opens the shell only then; collect()
 * returns false until a session exists. Shared preferences choose between active-only and
 * last-N-hours output; they are read in the constructor and tracked by a listener that release()
 * removes along with the shell session. Each collect() refills one reused ProcessStatList, and
 * createSnapshot() returns a deep copy.
 */
package com.dp.sysmonitor.app.monitor.dumpsys;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.preference.PreferenceManager;

import com.dp.sysmonitor.app.monitor.base.AbstractMonitor;
import com.dp.sysmonitor.app.monitor.base.MonitorSnapshot;
import com.dp.sysmonitor.app.util.service.AndroidUtils;
import com.dp.sysmonitor.app.util.service.Logger;
import com.dp.sysmonitor.app.util.service.StringSplitter;
import com.dp.sysmonitor.app.util.shell.CommandResult;
import com.dp.sysmonitor.app.util.shell.ShellManager;
import com.dp.sysmonitor.app.util.shell.ShellRunner;

import java.io.IOException;

@TargetApi(Build.VERSION_CODES.N)
public class DumpSysMonitor extends AbstractMonitor
    implements SharedPreferences.OnSharedPreferenceChangeListener {

  public static final String tag = DumpSysMonitor.class.getCanonicalName();
  public static final String prefKeyHours = tag + "_pref_key_hours";
  public static final String prefKeyShowActiveOnly = tag + "_pref_key_show_active_only";

  /**
   * Static, so every instance uses the same shell session id.
   */
  private static final int sessionId = ShellManager.nextSessionId();

  private ProcessStatList snapshot = new ProcessStatList();

  /**
   * Volatile so writes from the preference callback are visible to whichever thread runs
   * collect().
   */
  private volatile boolean showActiveOnly;
  private volatile int hours;

  public DumpSysMonitor(Context context, int monitorId) {
    super(context, monitorId);

    setEnabled(canRun(context));

    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    hours = preferences.getInt(prefKeyHours, 1);
    showActiveOnly = preferences.getBoolean(prefKeyShowActiveOnly, true);
    preferences.registerOnSharedPreferenceChangeListener(this);
  }

  private String buildCommand() {
    // Active-only takes precedence and ignores hours; otherwise hours 6 gives dumpsys procstats
    // --hours 6.
    if (showActiveOnly) {
      return "dumpsys procstats --active";
    }

    return String.format("dumpsys procstats --hours %d", hours);
  }

  /**
   * Takes the text between the first two dashes of the third token, e.g.
   * (256KB-256KB-256KB/10MB-10MB-10MB/14MB-14MB-14MB) yields 256KB; null when the token or either
   * dash is missing.
   */
  private String extractSizeText(String[] statTokens) {
    if (statTokens.length <= 2) {
      return null;
    }

    String text = statTokens[2];
    int dashAt = text.indexOf('-');
    if (dashAt == -1) {
      return null;
    }

    int end = text.indexOf('-', dashAt + 1);
    if (end == -1) {
      return null;
    }

    return text.substring(dashAt + 1, end);
  }

  private double parseSizeValue(String text) {
    if (text == null) {
      return -1;
    }

    // The last two characters are the unit: 256KB splits into 256 and KB, giving 262144 bytes.
    String unit = text.substring(text.length() - 2);
    String number = text.substring(0, text.length() - 2);

    double size = -1;
    try {
      size = toBytes(Double.parseDouble(number), unit);
    } catch (NumberFormatException e) {
      // unparsable values stay -1
    }

    return size;
  }

  private static boolean hasDumpPermission(Context context) {
    return context.checkCallingOrSelfPermission(Manifest.permission.DUMP)
        == PackageManager.PERMISSION_GRANTED;
  }

  public static boolean canRun(Context context) {
    return hasUsageStatsPermission(context) && hasDumpPermission(context);
  }

  private static boolean hasUsageStatsPermission(Context context) {
    return context.checkCallingOrSelfPermission(Manifest.permission.PACKAGE_USAGE_STATS)
        == PackageManager.PERMISSION_GRANTED;
  }

  private void parseProcStats(String[] output) {
    // Example
    // * com.example.app / u0a255 / v184:
    //	 TOTAL: 0.5% (256KB-256KB-256KB/10MB-10MB-10MB/14MB-14MB-14MB)

    for (int line = 0; line < output.length; ++line) {
      String text = output[line].trim();
      if (text.isEmpty()) {
        // Parsing stops at the first blank line, so later sections of the output are ignored.
        break;
      }

      if (!text.startsWith("*")) {
        continue;
      }

      String[] tokens = StringSplitter.splitOnSpace(text);
      if (tokens.length <= 0) {
        continue;
      }

      // The header reads * name / ..., so the second token is the package name.
      String packageName = tokens[1];
      // Consumes the following line as this entry's TOTAL line, so the loop does not visit it
      // again; if it is not a TOTAL line the entry is dropped.
      text = output[++line];
      tokens = StringSplitter.splitOnSpace(text);
      if (tokens.length == 0 || !tokens[0].contains("TOTAL")) {
        continue;
      }

      text = tokens[1];
      // 0.5% becomes 0.5; a value that still fails to parse is stored as -1.
      if (text.endsWith("%")) {
        text = text.substring(0, text.length() - 1);
      }

      ProcessStat stat = new ProcessStat(packageName);
      stat.setLabel(AndroidUtils.getAppLabel(getContext(), stat.getName()));
      try {
        stat.setPercent(Float.parseFloat(text));
      } catch (NumberFormatException e) {
        stat.setPercent(-1);
      }
      stat.setMemory(parseSizeValue(extractSizeText(tokens)));

      snapshot.items.add(stat);
    }
  }

  private double toBytes(double value, String unit) {
    switch (unit) {
      case "KB":
        value *= 1024;
        break;

      case "MB":
        value *= (1024 * 1024);
        break;

      case "GB":
        value *= (1024 * 1024 * 1024);
        break;

      case "TB":
        // The long literal makes this product 1099511627776 without int overflow; the GB factor
        // 1073741824 still fits in an int. Unknown units return the value unscaled.
        value *= (1024 * 1024 * 1024 * 1024L);
        break;
    }

    return value;
  }

  @Override
  public <T extends MonitorSnapshot> T createSnapshot() {
    return snapshot.copy();
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
    if (key.equals(prefKeyShowActiveOnly)) {
      showActiveOnly = preferences.getBoolean(prefKeyShowActiveOnly, true);

    } else if (key.equals(prefKeyHours)) {
      hours = preferences.getInt(prefKeyHours, 1);
    }
  }

  @Override
  public void release() {
    PreferenceManager.getDefaultSharedPreferences(getContext())
        .unregisterOnSharedPreferenceChangeListener(this);

    ShellManager.closeSession(sessionId);
  }

  @Override
  public void initialize() {
    if (!isEnabled()) return;

    if (!ShellManager.openShell(sessionId)) {
      Logger.debugTagged(DumpSysMonitor.class, "Failed to init shell session");
    }
  }

  @Override
  protected boolean collect() {
    ShellRunner shellRunner = ShellManager.getSession(sessionId);
    if (shellRunner == null) {
      return false;
    }

    // Cleared before the command runs, so a failed or throwing run leaves an empty list.
    snapshot.items.clear();
    try {
      CommandResult result = shellRunner.run(buildCommand());
      if (result.isSuccess()) {
        parseProcStats(result.getStdOut());
        return true;
      }

    } catch (IOException e) {
      e.printStackTrace();
    }

    return false;
  }

  @Override
  public String getName() {
    return "Active Processes Monitor (DumpSys)";
  }
}
