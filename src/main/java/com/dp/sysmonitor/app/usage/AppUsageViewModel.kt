/*
 * Loads per-app usage statistics in the background and publishes them as a list of UsageEntry
 * through a LiveData the ViewModel keeps between calls. The time span and installed-only filter
 * come from default shared preferences each time a load is started, so getAppUsageData and refresh
 * pick up changed settings. The loader queries UsageStatsManager over the past year, merges the
 * buckets of each package into one, and adds a label, uid and display text to each entry. Only the
 * latest load posts its result, because starting a new one cancels the previous job.
 */
package com.dp.sysmonitor.app.usage

import android.annotation.TargetApi
import android.app.Application
import android.app.usage.UsageStats
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.preference.PreferenceManager
import com.dp.sysmonitor.app.util.service.ApplicationScopeViewModel
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@TargetApi(Build.VERSION_CODES.M)
class AppUsageViewModel(application: Application) : ApplicationScopeViewModel(application) {

    /**
     * Created by the first getAppUsageData or refresh call, then reused so observers stay attached
     * to the same LiveData across reloads.
     */
    private var appUsageData: AppUsageDataLoader? = null
    private var refreshRequested = false

    /**
     * Only stores a flag for callers; nothing in this class reads it or reloads because of it.
     */
    val isRefreshRequested: Boolean
        get() = refreshRequested

    /**
     * Returns the cached loader unchanged if one exists, without reading preferences or reloading;
     * otherwise it creates, starts and caches a new one.
     */
    fun getAppUsageData(): LiveData<List<UsageEntry>> {
        appUsageData?.let {
            return it
        }

        val app = requireApplication()
        val sp = PreferenceManager.getDefaultSharedPreferences(app)

        // Falls back to INTERVAL_BEST and to showing installed apps only when the preferences were
        // never set.
        val timeSpan = sp.getInt(UsageFragment.PREF_TIME_SPAN, UsageStatsManager.INTERVAL_BEST)

        val installedOnly = sp.getBoolean(
                UsageFragment.PREF_INSTALLED_ONLY,
                true)

        // The ViewModel itself is passed as the loader's CoroutineScope, so load jobs run in the
        // ViewModel's scope.
        return AppUsageDataLoader(requireApplication(), this).also {
            it.load(timeSpan, installedOnly)
        }.also {
            appUsageData = it
        }
    }

    fun refresh() {
        val app = requireApplication()
        val sp = PreferenceManager.getDefaultSharedPreferences(app)

        val timeSpan = sp.getInt(UsageFragment.PREF_TIME_SPAN, UsageStatsManager.INTERVAL_BEST)

        val installedOnly = sp.getBoolean(
                UsageFragment.PREF_INSTALLED_ONLY,
                true)

        // load returns Unit, which is non-null, so the elvis branch runs only when no loader
        // exists yet; an existing loader is reloaded in place.
        appUsageData?.load(timeSpan, installedOnly) ?: AppUsageDataLoader(requireApplication(), this).also {
            it.load(timeSpan, installedOnly)
        }.also {
            appUsageData = it
        }
    }

    fun setRefreshRequested(requested: Boolean) {
        refreshRequested = requested
    }

    private class AppUsageDataLoader(
            private val context: Context,
            private val scope: CoroutineScope
    ) : MutableLiveData<List<UsageEntry>>() {

        private var job: Job? = null

        /**
         * Picks the largest non-zero unit and shows smaller units down to seconds; millis appear
         * only under one minute. For example, 90061001 ms gives "1d 1h 1m 1s", 1500 gives "1s
         * 500ms", and 0 gives "0ms".
         */
        private fun formatDuration(ms: Long): String {
            val millis = (ms % 1000).toInt()
            val seconds = (ms / 1000).toInt() % 60
            val minutes = (ms / (1000 * 60) % 60).toInt()
            val hours = (ms / (1000 * 60 * 60) % 24).toInt()
            val days = (ms / (1000 * 60 * 60 * 24)).toInt()
            val sb = StringBuilder()
            return if (days > 0) {
                sb.append(days)
                        .append("d ")
                        .append(hours)
                        .append("h ")
                        .append(minutes)
                        .append("m ")
                        .append(seconds)
                        .append("s")
                        .toString()
            } else if (hours > 0) {
                sb.append(hours)
                        .append("h ")
                        .append(minutes)
                        .append("m ")
                        .append(seconds)
                        .append("s")
                        .toString()
            } else if (minutes > 0) {
                sb.append(minutes)
                        .append("m ")
                        .append(seconds)
                        .append("s")
                        .toString()
            } else if (seconds > 0) {
                sb.append(seconds)
                        .append("s ")
                        .append(millis)
                        .append("ms")
                        .toString()
            } else {
                sb.append(millis)
                        .append("ms")
                        .toString()
            }
        }


        /**
         * Falls back to the package name when the package can't be found.
         */
        private fun getAppLabel(packageName: String): String {
            var label: String = packageName
            try {
                val pm = context.packageManager
                label = pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString()
            } catch (e: PackageManager.NameNotFoundException) {
            }

            return label
        }

        /**
         * Returns -1 when the package can't be found.
         */
        private fun getAppUid(packageName: String): Int {
            val pm = context.packageManager
            try {
                val pi = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA)
                return pi.applicationInfo!!.uid
            } catch (e: PackageManager.NameNotFoundException) {
            }
            return -1
        }



        /**
         * Any exception from the lookup, not only a missing package, counts as not installed.
         */
        private fun isInstalled(packageName: String): Boolean {
            return try {
                val pm = context.packageManager
                pm.getApplicationInfo(packageName, 0)
                true
            } catch (e: Exception) {
                false
            }
        }

        private fun buildUsageList(timeSpan: Int, installedOnly: Boolean)
                : List<UsageEntry> {
            val appUsage = mutableListOf<UsageEntry>()

            val usageStatsManager = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
            val calendar = Calendar.getInstance()
            // The query window starts one year before now; timeSpan only picks the bucket
            // interval.
            calendar.add(Calendar.YEAR, -1)

            val stats = usageStatsManager.queryUsageStats(timeSpan, calendar.timeInMillis,
                    System.currentTimeMillis())

            // Merge all usage buckets of the same package into one entry
            val combinedStats = mutableMapOf<String, UsageStats>()
            for (stat in stats) {
                // The first bucket for a package is stored as is; each later bucket is added into
                // that stored object, so its foreground time and last-used time cover all buckets.
                combinedStats[stat.packageName]?.add(stat)
                        ?: combinedStats.put(stat.packageName, stat)
            }

            val dateTimeFormat = SimpleDateFormat.getDateTimeInstance()
            // The list follows the map's insertion order, which is the order packages first appear
            // in the query result; nothing here sorts it.
            for ((packageName, usageStats) in combinedStats) {
                val installed = isInstalled(packageName)
                if (!installedOnly || installed) {
                    appUsage.add(UsageEntry().also {
                        it.appName = getAppLabel(packageName)
                        it.packageName = packageName
                        it.totalTime = usageStats.totalTimeInForeground
                        it.lastUsed = usageStats.lastTimeUsed
                        it.foregroundTimeText = formatDuration(it.totalTime)
                        it.lastUsedText = dateTimeFormat.format(Date(it.lastUsed))
                        it.installed = installed
                        // uid is -1 for packages that are no longer installed.
                        it.uid = getAppUid(packageName)
                    })
                }
            }

            return appUsage
        }

        fun load(timeSpan: Int, installedOnly: Boolean) {
            // Cancels any earlier load; because withContext checks for cancellation when it
            // returns, a superseded load drops its result instead of posting it over the newer
            // one.
            job?.cancel()
            job = scope.launch {
                val usage = withContext(Dispatchers.IO) {
                    buildUsageList(timeSpan, installedOnly)
                }
                postValue(usage)
            }
        }
    }

}
