/*
 * Builds a confirmation alert whose Kill button asks the current fragment, cast to
 * ActiveProcessesFragment through MainActivity, to kill all background processes; Cancel just
 * dismisses.
 */
package com.dp.sysmonitor.app.processes.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.activities.MainActivity;
import com.dp.sysmonitor.app.ui.base.BaseDialogFragment;
import com.dp.sysmonitor.app.fragments.processes.ActiveProcessesFragment;

public class KillAllDialog extends BaseDialogFragment {
	public static final String TAG = KillAllDialog.class.getCanonicalName();

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		builder.setPositiveButton(getString(R.string.kill),
				(dialog, which) -> {
					// The cast expects the process list to be the current fragment; a null
					// fragment skips the kill.
					ActiveProcessesFragment apf = (ActiveProcessesFragment)((MainActivity)activity).getCurrentFragment();
					if (apf != null)
						apf.killAllBackgroundProcesses();
				});
		builder.setNegativeButton(getString(android.R.string.cancel), null);
		builder.setTitle(getString(R.string.warning));
		builder.setMessage(getString(R.string.kill_all_warning_msg));

		return builder.create();
	}

}
