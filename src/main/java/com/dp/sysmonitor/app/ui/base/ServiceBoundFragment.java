/*
 * Base for tab fragments that show data from the monitor service. It binds through a ServiceBinder
 * in onResume, unbinds in onPause, and passes the service's MonitorJobManager to onJobsAvailable
 * once connected. It works out whether its tab is selected by comparing its stored position with
 * MainActivity's selected tab index, and it restores that position from saved state. Changes to
 * the line-width and grid preferences are routed to overridable hooks. On API 23 and later,
 * starting the service first needs the overlay permission, and the intent waits until the settings
 * screen returns.
 */
package com.dp.sysmonitor.app.ui.base;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;

import com.dp.sysmonitor.app.GraphViewOptions;
import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.activities.MainActivity;
import com.dp.sysmonitor.app.monitor.group.MonitorJobManager;
import com.dp.sysmonitor.app.services.system_monitor.SystemMonitorService;
import com.dp.sysmonitor.app.util.service.AndroidUtils;
import com.dp.sysmonitor.app.util.service.ServiceBinder;

public abstract class ServiceBoundFragment extends BasePreferenceFragment
        implements ServiceConnection {

    public static final String TAG = ServiceBoundFragment.class.getCanonicalName();
    /**
     * Prefixed with the canonical class name so the key stays apart from other keys in the same
     * Bundle.
     */
    private static final String POSITION_KEY = ServiceBoundFragment.TAG + "_position";
    private boolean selected;
    private int position;
    private ServiceBinder serviceConnector;
    private SystemMonitorService service;
    private Intent pendingServiceIntent;

    @Override
    public void onPause() {
        super.onPause();
        // Subclass updates are stopped before the binding is released.
        stopUpdates();
        serviceConnector.unbind(activity);
        selected = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        serviceConnector.bind(activity);
        // The cast requires the host to be MainActivity; selected is true only when that
        // activity's current tab equals this fragment's position.
        selected = ((MainActivity) activity).getSelectedTabIndex() == position;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onCreate when there is saved state.
        outState.putInt(POSITION_KEY, position);
    }

    @Override
    public void onStart() {
        super.onStart();
        selected = ((MainActivity) activity).getSelectedTabIndex() == position;
    }

    @Override
    public void onStop() {
        super.onStop();
        selected = false;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);
        switch (key) {
            case "key_overview_grid_cell_size":
                onGridCellSizeChanged(getGridCellSize());
                break;
            case "key_ssm_monitor_graph_line_width":
                onLineWidthChanged(getGraphLineWidth());
                break;
            case "key_ssm_hide_grid":
                onGridHiddenChanged(isGridHidden());
                // falls through: a grid visibility change also reapplies the static grid setting
            case "key_overview_static_grid":
                onStaticGridChanged(isStaticGrid());
                break;
        }
    }

    protected abstract void stopUpdates();

    protected boolean isSelected() {
        return selected;
    }

    public final MonitorJobManager getServiceData() {
        // Returns null before the service connects, after it disconnects, and after onDestroy.
        if (service != null) {
            return service.getMonitorManager();
        }
        return null;
    }

    public abstract String getTitle();

    protected float getGraphLineWidth() {
        // The width is stored as a string. The default "2.0f" parses to 2.0 because
        // Float.parseFloat accepts a trailing f; a non-numeric value throws NumberFormatException.
        String value = preferences.getString("key_ssm_monitor_graph_line_width", "2.0f");
        return Float.parseFloat(value);
    }

    protected boolean isGridHidden() {
        return preferences.getBoolean("key_ssm_hide_grid", false);
    }

    protected int getGridCellSize() {
        return preferences.getInt("key_overview_grid_cell_size", GraphViewOptions.GRAPH_VIEW_SIZE);
    }

    protected boolean isStaticGrid() {
        return preferences.getBoolean("key_overview_static_grid", false);
    }

    protected abstract void onJobsAvailable(MonitorJobManager jobs);

    public abstract void refreshView();

    protected void onLineWidthChanged(float lineWidth) {

    }

    protected void onGridHiddenChanged(boolean hidden) {

    }

    protected void onGridCellSizeChanged(int size) {

    }

    protected void onStaticGridChanged(boolean isStatic) {

    }

    public final void setSelected(boolean selected) {
        this.selected = selected;
    }

    public final void setPosition(int position) {
        this.position = position;
    }

    protected void startMonitorService(Intent intent) {
        // Settings.canDrawOverlays exists only from API 23, so below that the service is started
        // directly.
        if (Build.VERSION.SDK_INT >= 23) {
            if (Settings.canDrawOverlays(activity)) {
                activity.startService(intent);
            } else {
                Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + activity.getPackageName()));
                try {
                    // The service is started once the overlay permission screen returns
                    pendingServiceIntent = intent;
                    // 435 is the request code that onActivityResult matches to start the saved
                    // intent.
                    startActivityForResult(permissionIntent, 435);
                } catch (Exception e) {
                    // Reached when no activity can handle the overlay settings intent; a toast is
                    // shown and the intent is dropped.
                    AndroidUtils.showToast(activity, getString(R.string
                            .activity_for_managing_overlay_permissions_not_found));
                    pendingServiceIntent = null;
                }
            }
        } else {
            activity.startService(intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 435) {
            try {
                // The result code is not checked. The saved intent is started and any exception
                // from startService is swallowed; the intent is then cleared so a later result
                // cannot start it again.
                activity.startService(pendingServiceIntent);
            } catch (Exception ignored) {

            }
            pendingServiceIntent = null;
        }
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // The cast to LocalBinder works only for a binder returned by SystemMonitorService in the
        // same process.
        service = ((SystemMonitorService.LocalBinder) iBinder).getService();
        onJobsAvailable(service.getMonitorManager());
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        service = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One connector serves the whole fragment lifetime; it is bound and unbound on resume and
        // pause and closed in onDestroy.
        serviceConnector = new ServiceBinder(SystemMonitorService.class, this);
        if (savedInstanceState != null) {
            // Without saved state, position keeps whatever setPosition assigned, or 0.
            position = savedInstanceState.getInt(POSITION_KEY);
        }
        pendingServiceIntent = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closed after super.onDestroy, which has already unregistered the preference listener and
        // cleared the handler.
        serviceConnector.close();
        service = null;
        pendingServiceIntent = null;
    }

}
