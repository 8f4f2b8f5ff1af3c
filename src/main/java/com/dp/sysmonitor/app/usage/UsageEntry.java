/*
 * A mutable, package-private record of one app's usage row; numeric fields default to -1.
 */
package com.dp.sysmonitor.app.usage;

public class UsageEntry {

    String packageName = "";
    String appName = "";
    String foregroundTimeText = "";
    String lastUsedText = "";
    long lastUsed = -1;
    long totalTime = -1;
    boolean installed = false;
    int uid = -1;
}
