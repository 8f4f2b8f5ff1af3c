/*
 * Shows radio groups for sort method and order, preselected from saved preferences, and on OK maps
 * the checked buttons back to numeric codes and passes them to the process list fragment's
 * setSort. The same codes are used in both directions: preference value to button when opening,
 * button to value when confirming.
 */
package com.dp.sysmonitor.app.processes.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.activities.MainActivity;
import com.dp.sysmonitor.app.ui.base.BaseDialogFragment;
import com.dp.sysmonitor.app.fragments.processes.ActiveProcessesFragment;

public class SortOptionsDialog extends BaseDialogFragment {
	public static final String TAG = SortOptionsDialog.class.getCanonicalName();

	// sort methods: 0 pid, 1 cpu, 2 name, 3 ram, 4 uid, 5 net up, 6 net down, 7 net total;
	// sort orders: 0 ascending, 1 descending
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Inflated with a null root because the AlertDialog supplies the parent through setView.
		View v = LayoutInflater.from(activity)
				.inflate(R.layout.active_processes_frag_sort_dialog, null);

		// Both values default to 1, so without saved choices CPU and descending are checked.
		int currSortType = preferences.getInt(ActiveProcessesFragment.keySortType, 1);
		int currSortOrder = preferences.getInt(ActiveProcessesFragment.keySortOrder, 1);

		RadioGroup sortMethods = v.findViewById(R.id.sort_methods);
		RadioGroup sortOrder = v.findViewById(R.id.sort_order);

		// A stored value outside 0 to 7 leaves no method checked.
		switch (currSortType) {
			case 1:
				sortMethods.check(R.id.cpu);
				break;
			case 2:
				sortMethods.check(R.id.name);
				break;
			case 0:
				sortMethods.check(R.id.pid);
				break;
			case 3:
				sortMethods.check(R.id.ram);
				break;
			case 4:
				sortMethods.check(R.id.uid);
				break;
			case 5:
				sortMethods.check(R.id.net_up);
				break;
			case 6:
				sortMethods.check(R.id.net_down);
				break;
			case 7:
				sortMethods.check(R.id.net_total);
		}

		switch (currSortOrder) {
			case 0:
				sortOrder.check(R.id.ascending);
				break;
			case 1:
				sortOrder.check(R.id.descending);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(v);
		builder.setPositiveButton(getString(android.R.string.ok),
				(dialog, which) -> {
					// -1 marks an unmatched selection; if either group has nothing checked, OK
					// changes nothing.
					int method = -1;
					int order = -1;

					int id = sortMethods.getCheckedRadioButtonId();
					int oid = sortOrder.getCheckedRadioButtonId();

					switch (id) {
						case R.id.cpu:
							method = 1;
							break;
						case R.id.name:
							method = 2;
							break;
						case R.id.pid:
							method = 0;
							break;
						case R.id.ram:
							method = 3;
							break;
						case R.id.uid:
							method = 4;
							break;
						case R.id.net_up:
							method = 5;
							break;
						case R.id.net_down:
							method = 6;
							break;
						case R.id.net_total:
							method = 7;
					}

					switch (oid) {
						case R.id.ascending:
							order = 0;
							break;
						case R.id.descending:
							order = 1;
					}

					if (method != -1 && order != -1) {
						// The instanceof check skips the update when another fragment is on
						// screen.
						if(((MainActivity) activity).getCurrentFragment() instanceof ActiveProcessesFragment)
							((ActiveProcessesFragment) ((MainActivity) activity)
									.getCurrentFragment())
									.setSort(method, order);
					}
				});

		return builder.create();
	}

}
