/*
 * Holds the file manager's browsing state and lists a directory in the background for the screen.
 * navigateTo reads the sort settings from the default shared preferences. It also copies the
 * query, case flag, paste mode and current nodes on the calling thread. loadNodes then runs on the
 * IO dispatcher: it lists the sorted nodes, filters them by name through filterNodes, and re-marks
 * earlier selections. The result is posted to fileNodesData, and its highlight spans are copied
 * into highlightCache. observeFileNodes must run first because it creates the LiveData that
 * navigateTo writes, and each navigation cancels the one before it.
 */
package com.dp.sysmonitor.app.activities.file_manager_activity

import android.app.Application
import android.text.SpannableString
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import androidx.collection.ArrayMap
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.preference.PreferenceManager
import com.dp.sysmonitor.app.filemanager.FileNode
import com.dp.sysmonitor.app.filemanager.FileNodeManager
import com.dp.sysmonitor.app.util.service.ApplicationScopeViewModel
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FileManagerViewModel(application: Application) : ApplicationScopeViewModel(application) {
    lateinit var currentPath: String
    @JvmField var rootPath: String? = null
    var caseSensitive = false
    var isPasteMode = false
    private var navigateJob: Job? = null
    private lateinit var fileNodesData: MutableLiveData<NavigationResult?>
    var fileOp = 0
    var searchQuery = ""
    val nodes = ArrayList<FileNode>()
    val operationNodes = ArrayList<FileNode>()
    val highlightCache = ArrayMap<String, SpannableString>()
    var filterText = ""

    /**
     * Only the first call sets the root, and later calls leave an existing value unchanged.
     */
    fun initRootPath(initialPath: String) {
        if (rootPath == null) rootPath = initialPath
    }

    fun initCurrentPath(currentPath: String) {
        if(!this::currentPath.isInitialized) this.currentPath = currentPath
    }

    /**
     * The first call creates the LiveData and navigates with this request. Later calls ignore the
     * request and return the same LiveData.
     */
    fun observeFileNodes(request: NavigationRequest): LiveData<NavigationResult?> {
        if(::fileNodesData.isInitialized) return fileNodesData
        fileNodesData = MutableLiveData()
        navigateTo(request)
        return fileNodesData
    }

    private fun filterNodes(fileNodes: List<FileNode>, searchQuery: String, caseSensitive: Boolean, bgColor: Int): FilterResult {
        val filteredNodes = ArrayList<FileNode>()
        val highlightCache = ArrayMap<String, SpannableString>()

        for (node in fileNodes) {
            // Only a case-sensitive filter compares as given. Otherwise both the name and
            // the query are lowercased.
            val filename = if (caseSensitive) node.name else node.name.lowercase(Locale.getDefault())
            val query = if (caseSensitive) searchQuery else searchQuery.lowercase(Locale.getDefault())
            if (filename.contains(query)) {
                // With query "txt" and caseSensitive false, "Notes.TXT" matches at 6, so
                // characters 6 to 8 of the original name get the background span.
                val startIdx = filename.indexOf(query)
                val endIdx = startIdx + query.length
                val highlighted = SpannableString(node.name)
                highlighted.setSpan(BackgroundColorSpan(bgColor), startIdx, endIdx, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                // The cache is keyed by name, so when two nodes share a name, the later span
                // replaces the earlier one.
                highlightCache[node.name] = highlighted
                filteredNodes += node
            }
        }

        return FilterResult(filteredNodes, highlightCache)
    }

    data class LoadResult(
        val list: ArrayList<FileListAdapter.FileEntry>,
        val filterSuccess: Boolean,
        val selectedRegions: Map<String, SpannableString>
    )

    private data class FilterResult(val list: ArrayList<FileNode>, val selectedRegions: Map<String, SpannableString>)

    private fun loadNodes(
        navigationRequest: NavigationRequest, sortType: Int, sortOrder: Int, groupFolders: Boolean,
        searchQuery: String, caseSensitive: Boolean, pasteMode: Boolean, nodes: List<FileNode>
    ): LoadResult? {
        val fileNodeManager = FileNodeManager.getInstance()
        /**
         * A null listing stops the load, and navigateTo then posts null.
         */
        val newList = fileNodeManager.listSortedNodes(navigationRequest.newPath, sortType, sortOrder, groupFolders) ?: return null
        val nodeList = newList.toList()
        val isFiltered = searchQuery.isNotEmpty()
        val filterResult = if(isFiltered) filterNodes(nodeList, searchQuery, caseSensitive, navigationRequest.filterColor) else null
        /**
         * When nothing matches, the full listing is shown instead, while filterSuccess still
         * reports true whenever a query was set.
         */
        val filteredNodes = filterResult?.list?.run { if(isEmpty()) null else this } ?: nodeList
        val fileEntries = filteredNodes.map { FileListAdapter.FileEntry().apply {
            fileNode = it
            selected = false
        } } as ArrayList
        /**
         * In paste mode earlier selections are not carried over, so every entry stays unselected.
         */
        if(!pasteMode) {
            // Mark entries whose path matches one of the previously selected nodes
            for(oldNode in nodes) {
                for(node in fileEntries) {
                    if(node.fileNode.path == oldNode.path) node.selected = true
                }
            }
        }
        /**
         * Without a query this is an empty map, so the highlight cache is emptied.
         */
        val cachedHighlights = filterResult?.selectedRegions ?: mapOf()
        return LoadResult(fileEntries, isFiltered, cachedHighlights)
    }

    fun navigateTo(navigationRequest: NavigationRequest) {
        // Cancelling first stops a superseded navigation from posting its result over a newer one.
        navigateJob?.cancel()
        val ctx = requireApplication()
        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        val sortType = prefs.getInt(FileManagerActivity.PREF_SORT_METHOD, FileNodeManager.Options.SORT_BY_NAME)
        val sortOrder = prefs.getInt(FileManagerActivity.PREF_SORT_ORDER, 1)
        val groupFolders = prefs.getBoolean(FileManagerActivity.PREF_FOLDERS_FIRST, true)
        // These local copies fix the values at the time of the call, so later changes to the
        // fields do not affect the background load.
        val searchQuery = searchQuery
        val caseSensitive = caseSensitive
        val pasteMode = isPasteMode
        // toList takes a snapshot, so the IO work reads a list that this ViewModel no longer
        // changes.
        val oldNodes = nodes.toList()
        navigateJob = launch {
            val result = withContext(Dispatchers.IO) {
                loadNodes(navigationRequest, sortType, sortOrder, groupFolders, searchQuery, caseSensitive, pasteMode, oldNodes)
            }
            // The cache is cleared even on failure, so a null result leaves no stale highlights
            // behind.
            highlightCache.clear()
            if(result == null) fileNodesData.value = null
            else {
                highlightCache.putAll(result.selectedRegions)
                fileNodesData.value = NavigationResult(result.list, result.filterSuccess, navigationRequest)
            }
        }
    }
}
