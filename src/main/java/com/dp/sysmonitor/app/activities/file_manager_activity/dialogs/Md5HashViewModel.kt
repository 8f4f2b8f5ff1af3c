package com.dp.sysmonitor.app.activities.file_manager_activity.dialogs

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dp.sysmonitor.app.filemanager.FileNodeManager
import com.dp.sysmonitor.app.util.service.ScopedViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class Md5HashViewModel : ScopedViewModel() {

    private var md5Hash: Md5HashLiveData? = null

    /**
     * Only the first call starts a computation; later calls return the cached LiveData and ignore
     * the path and cache flag they are given.
     */
    fun getHash(path: String, useCache: Boolean): LiveData<String> {
        val hash = md5Hash
        if (hash != null) {
            return hash
        }

        val liveData = Md5HashLiveData(this)
        md5Hash = liveData
        liveData.compute(path, useCache)
        return liveData
    }

    // Recomputes on the current instance (if any) and then replaces it with a fresh one.
    fun refreshHash(path: String, useCache: Boolean) {
        md5Hash?.compute(path, useCache)
        // Observers of the old instance still receive its recomputed value, while later getHash
        // calls return this new instance.
        md5Hash = Md5HashLiveData(this).also {
            it.compute(path, useCache)
        }
    }

    private class Md5HashLiveData(private val scope: CoroutineScope) : MutableLiveData<String>() {

        private var job: Job? = null

        fun compute(path: String, useCache: Boolean) {
            // Cancelling the previous job keeps a superseded read from posting over a newer
            // result.
            job?.cancel()
            job = scope.launch {
                val hash = withContext(Dispatchers.IO) {
                    FileNodeManager.getInstance().getMd5(path, useCache)
                }
                postValue(hash)
            }
        }

    }
}
