/*
 * Orders app entries by label using the given collator, and falls back to package name when two
 * labels compare equal.
 */
package com.dp.sysmonitor.app.activities.app_uninstaller_activity

import java.text.Collator

class AppLabelComparator(private val collator: Collator) : Comparator<AppEntry> {
    override fun compare(firstApp: AppEntry, secondApp: AppEntry): Int {
        val outcome = collator.compare(firstApp.label, secondApp.label)
        return if (outcome != 0) outcome else collator.compare(firstApp.packageName, secondApp.packageName)
    }
}
