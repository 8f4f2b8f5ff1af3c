/*
 * Checks whether a root shell can be started and exposes the answer as LiveData. askForRoot
 * creates the LiveData on its first call and starts the check on a background dispatcher. Later
 * calls return the same LiveData, so the check runs once per ViewModel.
 */
package com.dp.sysmonitor.app.fragments.settings.dialogs

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dp.sysmonitor.app.util.service.ScopedViewModel
import com.dp.sysmonitor.app.util.shell.ShellBuilder
import com.dp.sysmonitor.app.util.shell.ShellRunner
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AskForRootDialogFragmentViewModel : ScopedViewModel() {
    private var liveData: MutableLiveData<Boolean>? = null

    fun askForRoot(): LiveData<Boolean> {
        if (liveData != null)
            return liveData!!

        liveData = MutableLiveData()
        launch {
            liveData!!.value = withContext(Dispatchers.Default) {
                checkRootAccess()
            }
        }
        return liveData!!
    }

    /**
     * Builds a shell command whose only argument is su and runs it with empty input; the result is
     * its isSuccess value.
     */
    private fun checkRootAccess(): Boolean {
        try {
            ShellBuilder.create().builder().apply {
                args("su")
            }.build().run {
                return ShellRunner.runWith(this, "").isSuccess()
            }
        } catch (e: IOException) {
            return false
        }
    }
}
