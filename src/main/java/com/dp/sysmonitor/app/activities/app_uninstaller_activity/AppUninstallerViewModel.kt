/*
 * Loads the installed apps that can be launched, sorts them by label off the main thread, and
 * publishes them through a LiveData that is created on first use. getAppList creates appList and
 * starts the first refresh, so it must be called before refresh. refresh writes into appList, and
 * a call before it exists throws. Each refresh cancels the previous job, so an earlier query does
 * not overwrite a later one.
 */
package com.dp.sysmonitor.app.activities.app_uninstaller_activity

import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dp.sysmonitor.app.util.service.ApplicationScopeViewModel
import java.text.Collator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppUninstallerViewModel(application: Application) : ApplicationScopeViewModel(application) {
    private lateinit var appList: MutableLiveData<List<AppEntry>>
    private var refreshJob: Job? = null

    fun getAppList(): LiveData<List<AppEntry>> {
        if (this::appList.isInitialized) return appList
        appList = MutableLiveData()
        refresh()
        return appList
    }

    private fun queryInstalledApps(): List<AppEntry> {
        val applications = ArrayList<AppEntry>()
        val pm = requireApplication().packageManager
        val installedApps = pm.getInstalledApplications(PackageManager.GET_META_DATA)
        for (app in installedApps) {
            // Only apps that can be launched are listed
            if (pm.getLaunchIntentForPackage(app.packageName) == null) continue
            val entry = AppEntry()
            entry.label = pm.getApplicationLabel(app).toString()
            entry.packageName = app.packageName
            entry.selected = false
            // Either flag marks the entry as a system app, so updated system apps count as system
            // apps too.
            entry.isSystemApp = app.flags and (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
            applications.add(entry)
        }
        // PRIMARY strength ignores case and accents, so "apple" and "Apple" compare equal, and
        // their order then comes from package name.
        val comparator = AppLabelComparator(Collator.getInstance().apply { strength = Collator.PRIMARY })
        applications.sortWith(comparator)
        return applications
    }

    fun refresh() {
        refreshJob?.cancel()
        refreshJob = launch {
            val appList = withContext(Dispatchers.IO) { queryInstalledApps() }
            // The qualifier is needed because the local val of the same name shadows the field
            // here.
            this@AppUninstallerViewModel.appList.value = appList
        }
    }
}
