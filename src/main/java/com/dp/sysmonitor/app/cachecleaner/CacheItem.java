/*
 * Holds one app's row: its name, its package, its cache size as a ValueWithUnit, and a flag
 * marking a clear in progress.
 */
package com.dp.sysmonitor.app.cachecleaner;

import com.dp.sysmonitor.app.util.valuewithunit.SizeValue;
import com.dp.sysmonitor.app.util.valuewithunit.ValueWithUnit;

public class CacheItem {
    boolean deleting;
    String appName;
    String packageName;
    ValueWithUnit size;

    CacheItem() {
        deleting = false;
        appName = "";
        packageName = "";
        size = new SizeValue();
    }

    void setSize(long s) {
        size.setValue(s);
    }
}
