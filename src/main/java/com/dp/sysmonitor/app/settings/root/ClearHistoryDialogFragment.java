/*
 * Asks the user to confirm wiping the monitor's graph history and, on Yes, calls clearHistory on
 * the job manager taken from the bound system monitor service. A ServiceBinder built in onCreate
 * binds in onResume and unbinds in onPause. monitorSession is set by the connection callback and
 * cleared on disconnect, and the binder is closed in onDestroy.
 */
package com.dp.sysmonitor.app.settings.root;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import androidx.appcompat.app.AlertDialog;

import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.monitor.group.MonitorJobManager;
import com.dp.sysmonitor.app.services.system_monitor.SystemMonitorService;
import com.dp.sysmonitor.app.ui.base.BaseDialogFragment;
import com.dp.sysmonitor.app.util.service.AndroidUtils;
import com.dp.sysmonitor.app.util.service.ServiceBinder;

public class ClearHistoryDialogFragment extends BaseDialogFragment {
    public static final String TAG = ClearHistoryDialogFragment.class.getCanonicalName();

    private ServiceBinder serviceHelper;
    private MonitorJobManager monitorSession;

    @Override
    public void onPause() {
        super.onPause();
        serviceHelper.unbind(activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        serviceHelper.bind(activity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.clear_graph_history);
        builder.setMessage(R.string.clear_history_confirmation_msg);
        builder.setPositiveButton(getString(android.R.string.yes), (dialog, id) -> {
            // If the service has not connected yet, or has disconnected, there is no job manager
            // to clear, so an error toast is shown instead; the dialog closes in both cases.
            if (monitorSession == null) {
                AndroidUtils.showToast(activity,
                        getString(R.string.clear_history_error_msg));
            } else {
                monitorSession.clearHistory();
            }
            dismiss();
        });
        builder.setNegativeButton(getString(android.R.string.cancel), (dialog, id) -> dismiss());
        return builder.create();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        serviceHelper = new ServiceBinder(SystemMonitorService.class, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Reaches the service object through its local binder and keeps its job manager
                // for the Yes button.
                SystemMonitorService.LocalBinder binder = (SystemMonitorService.LocalBinder) service;
                SystemMonitorService monitorService = binder.getService();
                monitorSession = monitorService.getMonitorManager();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                monitorSession = null;
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the binder helper, and clearing the fields drops this dialog's references to the
        // service objects.
        serviceHelper.close();
        serviceHelper = null;
        monitorSession = null;
    }
}
