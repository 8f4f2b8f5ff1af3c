/*
 * Reports the app-ops mode of the usage-stats operation for this app's own uid and package, for
 * comparison with AppOpsManager constants such as MODE_ALLOWED.
 */
package com.dp.sysmonitor.app.util.service;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.os.Build;
import android.os.Process;

@TargetApi(Build.VERSION_CODES.KITKAT)
public final class UsageStatsHelper {
    // Gets the state of PACKAGE_USAGE_STATS permission
    public static int getUsageStatsMode(Context context) {
        AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        if (appOpsManager != null) {
            // API 29 and above use unsafeCheckOpNoThrow, the replacement for the deprecated
            // checkOpNoThrow; older versions call checkOpNoThrow with the same arguments.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                return appOpsManager.unsafeCheckOpNoThrow(
                        AppOpsManager.OPSTR_GET_USAGE_STATS,
                        Process.myUid(),
                        context.getPackageName());
            else
                return appOpsManager.checkOpNoThrow(
                        AppOpsManager.OPSTR_GET_USAGE_STATS,
                        Process.myUid(),
                        context.getPackageName());

        } else {
            // Without the app-ops service the result is MODE_ERRORED rather than any allowed mode.
            return AppOpsManager.MODE_ERRORED;
        }
    }
}
