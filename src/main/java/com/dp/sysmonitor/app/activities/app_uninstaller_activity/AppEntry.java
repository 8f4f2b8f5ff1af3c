/*
 * Mutable record of one app's label, package, system flag and selection.
 */
package com.dp.sysmonitor.app.activities.app_uninstaller_activity;

public class AppEntry {
    String label;
    String packageName;
    boolean isSystemApp;
    boolean selected;
}
