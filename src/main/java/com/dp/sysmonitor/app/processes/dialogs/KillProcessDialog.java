/*
 * Confirms killing one process whose PID and name come from the fragment arguments. A stored
 * preference picks the mode: as root, a shell kill on the PID runs on a worker thread and a
 * success or failure toast is posted to the main thread. Otherwise the first listed process with
 * that PID is found and ActivityManager is asked to kill its package's background processes, also
 * off the main thread. The warning text differs by mode, naming the PID for root and the process
 * name otherwise.
 */
package com.dp.sysmonitor.app.processes.dialogs;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.activities.MainActivity;
import com.dp.sysmonitor.app.ui.base.BaseDialogFragment;
import com.dp.sysmonitor.app.fragments.processes.ActiveProcessesFragment;
import com.dp.sysmonitor.app.monitors.active_processes.ProcessInfo;
import com.dp.sysmonitor.app.util.service.AndroidUtils;
import com.dp.sysmonitor.app.util.shell.ShellManager;

import java.util.List;

public class KillProcessDialog extends BaseDialogFragment {
	public static final String TAG = KillProcessDialog.class.getCanonicalName();
	public static final String KEY_PROCESS_ID = TAG+"_key_process_id";
	public static final String KEY_NAME = TAG+"_key_name";

	/**
	 * Only the first process with a matching PID is used; if none matches, nothing is killed.
	 */
	private void killBackgroundProcess(Context c, List<ProcessInfo> processes, int pid) {
		final ActivityManager activityManager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);

		new Thread(() -> {
			for (ProcessInfo process : processes) {
				if (process.getPid() == pid) {
					activityManager.killBackgroundProcesses(process.getPackageName());
					break;
				}
			}
		}).start();
	}

	/**
	 * Waits for the shell command, so it is run on a worker thread; the toasts are posted through
	 * a main-looper Handler because they must be shown from the UI thread.
	 */
	private void killRootProcess(final Context c, final int pid) {
		Handler handler = new Handler(Looper.getMainLooper());
		if (ShellManager.runCommand("kill " + pid).isSuccess()) {
			handler.post(() -> AndroidUtils.showToast(c, "Killed pid " + pid));
		} else {
			handler.post(() -> AndroidUtils.showToast(c, "Failed to kill " + pid));
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		int pid = args.getInt(KEY_PROCESS_ID);
		String name = args.getString(KEY_NAME);
		// False by default, so the non-root path is used until the preference is turned on.
		boolean killAsRoot = preferences.getBoolean("key_use_root_to_kill_pid", false);

		String msg;
		if(killAsRoot)
			msg = "Attempting to kill PID "+pid+" as ROOT.\n" +
					"Please do NOT proceed if you don't know what " +
					"you're doing as it may HARM your phone.";
		else
			msg = "Attempting to kill " + "\"" + name + "\".\n" +
					"Any of its unsaved changes may get lost. Proceed?";

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setPositiveButton(getString(R.string.kill),
				(dialog, which) -> {
					// The application context lives past the dialog, so the worker thread and the
					// toasts do not hold on to the activity.
					Context ctx = getActivity().getApplicationContext();
					if(killAsRoot)
						new Thread(() -> killRootProcess(ctx, pid)).start();
					else
						killBackgroundProcess(ctx,
								((ActiveProcessesFragment)((MainActivity)activity).getCurrentFragment()).getCurrentProcesses(),
								pid);
				});
		builder.setNegativeButton(getString(android.R.string.cancel), null);
		builder.setTitle(getString(R.string.warning));
		builder.setMessage(msg);

		return builder.create();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
