/*
 * Cleans and measures per-app cache directories, using a root shell session along with plain file
 * deletion and document-tree deletion. One root shell session is shared through a companion-level
 * id: it is opened when the view model is created and closed in onCleared, and the loader and the
 * cleaner both look it up by that id. AppListLoader scans launchable installed apps on the Default
 * dispatcher, posting a progress message for each app and then one result list sorted by a
 * collator. cleanCache starts a single-event LiveData for a package, cancels any earlier job for
 * the same package, and delivers the cache size measured again after deletion.
 */
package com.dp.sysmonitor.app.cachecleaner

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import androidx.collection.ArrayMap
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dp.sysmonitor.app.filemanager.FileNodeManager
import com.dp.sysmonitor.app.filemanager.FileUtils
import com.dp.sysmonitor.app.filemanager.StoragePaths
import com.dp.sysmonitor.app.util.service.AndroidUtils
import com.dp.sysmonitor.app.util.service.ApplicationScopeViewModel
import com.dp.sysmonitor.app.util.service.Logger
import com.dp.sysmonitor.app.util.service.SingleEventLiveData
import com.dp.sysmonitor.app.util.shell.ShellManager
import com.dp.sysmonitor.app.util.shell.ShellRunner
import java.io.File
import java.text.Collator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CacheCleanerViewModel(application: Application) : ApplicationScopeViewModel(application) {

    /**
     * Created lazily by getAppList or reloadApps and then reused, so every caller gets the same
     * loader.
     */
    private var appList: AppListLoader? = null
    /**
     * Keyed by package name and holding the latest cleaning job for each package; entries are
     * replaced but never removed.
     */
    private val pendingJobs = ArrayMap<String, Job>()

    init {
        // A failure is only logged; the root steps below check the looked-up session for null
        // before using it.
        if (!ShellManager.openRootShell(suSessionId)) {
            Logger.debugTagged(CacheCleanerFragment::class.java, "Failed to init su session")
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Closes the session under the companion id, which every instance of this class shares.
        ShellManager.closeSession(suSessionId)
    }

    fun cleanCache(info: CacheItem): LiveData<Long> {
        val liveData = CacheCleanerLiveData(requireApplication(), this, info)
        // Cancelling the earlier job means an older request for the same package does not go on to
        // assign its size.
        pendingJobs[info.packageName]?.cancel()
        pendingJobs[info.packageName] = liveData.start()
        return liveData
    }

    fun getAppList(): LiveData<CleanerEvent> {
        // An existing loader is returned without reloading; it already started a load when it was
        // constructed.
        return if (appList != null) {
            appList!!
        } else {
            AppListLoader(requireApplication(), this)
                .also { appList = it }
        }
    }

    fun reloadApps() {
        // Reloads an existing loader; otherwise the new loader's init starts the first load.
        appList?.load() ?: run { appList = AppListLoader(requireApplication(), this) }
    }

    private class CacheCleanerLiveData(
        private val application: Application,
        private val scope: CoroutineScope,
        private val info: CacheItem
    ) : SingleEventLiveData<Long>() {

        /**
         * Deletion and measurement run on Default, and the result is assigned once withContext
         * returns in the scope's context.
         */
        fun start() = scope.launch {
            value = withContext(Dispatchers.Default) { clearAndMeasure(info) }
        }

        private fun clearAndMeasure(info: CacheItem): Long {
            // If the internal path were "/storage/emulated/0" and the package "a.b", this gives
            // "/storage/emulated/0/Android/data/a.b/cache/".
            val internalCache = String.format(
                "%s/Android/data/%s/cache/",
                StoragePaths.getInternalPath(),
                info.packageName
            )
            // Declared outside the root branch so that the same session, or null, is passed on to
            // measureCache.
            var session: ShellRunner? = null

            if (AndroidUtils.isRooted()) {
                session = ShellManager.getSession(suSessionId)

                if (session != null) {
                    val command = String.format("rm -rf /data/data/%s/cache/*", info.packageName)

                    // Shell errors are swallowed so that file deletion still runs.
                    try {
                        session.run(command)
                    } catch (ignore: Exception) {
                    }
                }
            }

            // Removes only the contents; the cache directory itself stays.
            deleteRecursively(internalCache)

            if (StoragePaths.hasExternalStorage()) {
                val externalCache = String.format(
                    "%s/Android/data/%s/cache/",
                    StoragePaths.getExternalPath(),
                    info.packageName
                )

                // When no root document is returned, nothing is deleted on external storage.
                if (FileUtils.isDocumentPathSupported(externalCache)) {
                    FileUtils.getRootDocumentFile(application, externalCache)?.let {
                        deleteDocumentRecursively(it)
                    }
                } else {
                    deleteRecursively(externalCache)
                }
            }

            // Returns the size left after deletion, not the amount freed.
            return measureCache(info.packageName, session)
        }

        /**
         * Deletes depth-first so that each directory is emptied before its own delete; a missing
         * path, a non-directory or a null listing does nothing, and delete results are ignored.
         */
        private fun deleteRecursively(path: String) {
            val root = File(path)

            if (root.isDirectory) {
                root.listFiles()?.let {
                    for (file in it) {
                        if (file.isDirectory) {
                            deleteRecursively(file.absolutePath)
                        }

                        file.delete()
                    }
                }
            }
        }

        /**
         * Same depth-first order as deleteRecursively, applied to a DocumentFile tree.
         */
        private fun deleteDocumentRecursively(root: DocumentFile) {
            if (root.isDirectory) {
                val files = root.listFiles()

                for (child in files) {
                    if (child.isDirectory) {
                        deleteDocumentRecursively(child)
                    }

                    child.delete()
                }
            }
        }
    }

    /**
     * Several ProgressEvents arrive during a scan, then one ResultEvent with the full list.
     */
    sealed class CleanerEvent {
        data class ProgressEvent(val data: SpannableString) : CleanerEvent()
        data class ResultEvent(val data: List<CacheItem>) : CleanerEvent()
    }

    private class AppListLoader(
        private val context: Context,
        private val scope: CoroutineScope
    ) : MutableLiveData<CleanerEvent>() {

        /**
         * The scan in progress; load cancels it before starting another.
         */
        private var loadJob: Job? = null

        init {
            load()
        }

        /**
         * coroutineScope gives access to isActive, so cancellation can be checked between apps.
         */
        private suspend fun getInstalledApplications(): ArrayList<CacheItem> = coroutineScope {
            val appList = ArrayList<CacheItem>()
            val suSession = ShellManager.getSession(suSessionId)

            for (info in context.packageManager.getInstalledApplications(PackageManager.GET_META_DATA)) {
                if (context.packageManager.getLaunchIntentForPackage(info.packageName) == null) {
                    continue  // Skip apps without a launcher entry
                }

                // Checked only for apps that pass the launcher filter; a cancelled scan stops
                // early.
                if (!isActive) {
                    break
                }

                val cacheItem = CacheItem()
                cacheItem.appName = context.packageManager.getApplicationLabel(info).toString()
                cacheItem.packageName = info.packageName

                // For an app named "Foo" the message has length 16, so the span runs from index 9
                // to 13.
                val progressMsg = SpannableString(
                    String.format("Analyzing %s...", cacheItem.appName)
                )
                // Bold the app name between "Analyzing " and the trailing "..."
                progressMsg.setSpan(
                    StyleSpan(Typeface.BOLD),
                    9,
                    progressMsg.length - 3,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )

                // postValue is used because this loop runs on the Default dispatcher.
                postValue(CleanerEvent.ProgressEvent(progressMsg))
                // Every app is measured with the shared root session, so root cache is counted
                // only when that session exists.
                cacheItem.setSize(measureCache(cacheItem.packageName, suSession))
                appList.add(cacheItem)
            }

            appList
        }

        /**
         * Cancel then relaunch, so only the newest scan should post its result.
         */
        fun load() {
            loadJob?.cancel()
            loadJob = scope.launch {
                postValue(
                    CleanerEvent.ResultEvent(
                        withContext(Dispatchers.Default) {
                            getInstalledApplications()
                                .apply {
                                    // SECONDARY strength ignores case but keeps accents apart, so
                                    // "apple" and "Apple" sort as equal.
                                    Collator.getInstance()
                                        .apply { strength = Collator.SECONDARY }
                                        .let {
                                            sortWith { o1, o2 ->
                                                it.compare(o1.appName, o2.appName)
                                            }
                                        }
                                }
                        }
                    )
                )
            }
        }
    }

    companion object {
        /**
         * One id for all instances of this class, used by both inner classes through the
         * companion.
         */
        private val suSessionId = ShellManager.nextSessionId()

        /**
         * Sums the root-measured cache and the internal and external Android/data cache
         * directories, subtracting each directory's own File.length() from computeSize. For
         * example, 24576 from root plus 10000 - 4096 gives 30480.
         */
        private fun measureCache(packageName: String, session: ShellRunner?): Long {
            var cacheSize: Long = 0
            val sdCacheDir: String

            if (AndroidUtils.isRooted()) {
                cacheSize += measureRootCache(packageName, session)
            }

            sdCacheDir = String.format(
                "%s/Android/data/%s/cache/",
                StoragePaths.getInternalPath(),
                packageName
            )

            if (FileUtils.exists(sdCacheDir)) {
                cacheSize += FileNodeManager.computeSize(sdCacheDir) - File(sdCacheDir).length()
            }

            if (StoragePaths.hasExternalStorage()) {
                val extSdCacheDir = String.format(
                    "%s/Android/data/%s/cache/",
                    StoragePaths.getExternalPath(),
                    packageName
                )

                if (FileUtils.exists(extSdCacheDir)) {
                    cacheSize += FileNodeManager.computeSize(extSdCacheDir) - File(extSdCacheDir).length()
                }
            }

            // Clamps at zero, so the subtractions above can never make the result negative.
            return Math.max(cacheSize, 0)
        }

        /**
         * Returns 0 when the session is null, when the command is not successful or when it
         * throws.
         */
        private fun measureRootCache(packageName: String, session: ShellRunner?): Long {
            var cacheSize: Long = 0

            session?.let {
                val command = String.format("du -s /data/data/%s/cache/*", packageName)

                try {
                    val result = it.run(command)

                    if (result.isSuccess) {
                        for (line in result.stdOut) {
                            // Splits on runs of whitespace and drops trailing empty fields, so "24
                            // /path" gives ["24", "/path"].
                            val blocks = line.split("\\s+".toRegex()).dropLastWhile { it.isEmpty() }

                            try {
                                // The first column of each du line is read as a count of 1 KiB
                                // blocks, so "24 /data/data/x/cache/a" adds 24576 bytes. Lines
                                // whose first field is not a number are skipped.
                                cacheSize += blocks[0].toLong() * 1024
                            } catch (ignore: NullPointerException) {
                            } catch (ignore: NumberFormatException) {
                            }
                        }
                    }
                } catch (ignore: Exception) {
                }
            }

            return cacheSize
        }
    }
}
