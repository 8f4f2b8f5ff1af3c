/*
 * Kills the background processes of every app process that the ActivityManager reports, off the
 * main thread, and signals that the pass is done by setting boostState.
 */
package com.dp.sysmonitor.app.fragments.ram.dialogs

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.dp.sysmonitor.app.util.service.ApplicationScopeViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BoostRamDialogFragmentViewModel(application: Application) : ApplicationScopeViewModel(application) {

    val boostState = MutableLiveData<Any>()
    private var boostJob: Job? = null

    override fun onCleared() {
        super.onCleared()
        boostJob?.cancel()
    }

    fun boostRam() {
        // Cancels any boost still running, so repeated calls leave only the newest job to report
        // completion.
        boostJob?.cancel()
        boostJob = launch {
            withContext(Dispatchers.Default) {
                val am = requireApplication().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

                for (process in am.runningAppProcesses) {
                    am.killBackgroundProcesses(process.processName)
                }
            }
            // Runs after withContext returns, back on the launching context; the value carries
            // nothing, so observers only learn that the pass finished.
            boostState.value = null
        }
    }
}
