package com.dp.sysmonitor.app.fragments.cpu

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dp.sysmonitor.app.monitors.cpu.CpuMonitor
import com.dp.sysmonitor.app.monitors.cpu.CpuTimeEntry
import com.dp.sysmonitor.app.util.service.ScopedViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Caches one LiveData per ViewModel, so the sort type passed on the first request decides what
 * later callers see.
 */
class CpuMonitorFrequencyTimesViewModel: ScopedViewModel() {
    private var loading = false
    private var frequencyTimeData: MutableLiveData<List<CpuTimeEntry>>? = null
    private var reloadJob: Job? = null

    fun getFrequencyTimes(sortType: Int): LiveData<List<CpuTimeEntry>> {
        // Later calls return the cached data even for a different sortType; only
        // reloadFrequencyTimesData switches the sort.
        if (frequencyTimeData != null)
            return frequencyTimeData!!

        frequencyTimeData = MutableLiveData()
        reloadFrequencyTimesData(sortType)
        return frequencyTimeData!!
    }

    var isLoading: Boolean
        get() = loading
        set(loading) {
            this.loading = loading
        }

    fun reloadFrequencyTimesData(sortType: Int) {
        if (frequencyTimeData == null)
            frequencyTimeData = MutableLiveData()
        // Cancels any pending load so an older, slower read cannot overwrite a newer one.
        reloadJob?.cancel()
        reloadJob = launch {
            // Only the read runs on Default; the value is assigned back in the launching
            // coroutine's context.
            frequencyTimeData!!.value = withContext(Dispatchers.Default) {
                CpuMonitor.getFrequencyEntries(sortType)
            }
        }
    }
}
