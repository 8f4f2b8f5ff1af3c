/*
 * Shows disk read and write utilisation graphs, current transfer rates and used/total size bars
 * for internal storage and, when present, a secondary device. Clicks open the file manager, and
 * menu items start a floating-mode service or a speed-test fragment. Once the bound service offers
 * its jobs, onJobsAvailable takes the disk monitor, registers this fragment as its listener and
 * refills the graphs from the monitor's history. Each onUpdate then appends one sample to the
 * graphs, refreshes size stats and, if the tab is selected, redraws. stopUpdates unregisters and
 * drops the monitor, so refreshView does nothing until jobs arrive again.
 */
package com.dp.sysmonitor.app.diskactivity.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.activities.file_manager_activity.FileManagerActivity;
import com.dp.sysmonitor.app.filemanager.StoragePaths;
import com.dp.sysmonitor.app.util.service.AndroidUtils;
import com.dp.sysmonitor.app.monitor.base.MonitorListener;
import com.dp.sysmonitor.app.monitor.base.MonitorSnapshot;
import com.dp.sysmonitor.app.diskio.DiskIoData;
import com.dp.sysmonitor.app.diskio.DiskIoMonitor;
import com.dp.sysmonitor.app.monitor.group.MonitorJobManager;
import com.dp.sysmonitor.app.services.floating_mode.DiskActivityFloatingModeService;
import com.dp.sysmonitor.app.ui.base.ColorPalette;
import com.dp.sysmonitor.app.ui.base.ServiceBoundFragment;
import com.dp.sysmonitor.app.util.valuewithunit.ValueWithUnit;
import com.dp.sysmonitor.app.widgets.CustomTextView;
import com.dp.sysmonitor.app.widgets.SuperSimpleProgressBar;
import com.dp.sysmonitor.app.widgets.graphview.GraphView;

public class DiskIoFragment extends ServiceBoundFragment implements
		OnClickListener, MonitorListener {

	/**
	 * Assigned in onJobsAvailable and set back to null in stopUpdates; null in between.
	 */
	private DiskIoMonitor activityModel;

	/**
	 * externalGraph and the four external rate/usage views are bound only when
	 * DiskIoMonitor.hasSecondaryDevice() is true, so every later use of them sits behind the same
	 * check.
	 */
	private GraphView internalGraph, externalGraph;
	private CustomTextView internalReadRate, internalWriteRate, internalReadUsage, internalWriteUsage,
			externalReadRate, externalWriteRate, externalReadUsage, externalWriteUsage,
			internalSizeUsage, externalSizeUsage;
	/**
	 * Fetched in onCreate, before onCreateView binds views that read its size values.
	 */
	private StoragePaths storageStats;
	private SuperSimpleProgressBar internalProgressBar, externalProgressBar;

	// Line colors for the read (index 0) and write (index 1) series
	public interface GraphColors {
		/**
		 * Interface fields are implicitly static final, so both colours are taken once, when the
		 * interface is first initialised, and stay fixed after that.
		 */
		int readColor = ColorPalette.nextColor();
		int writeColor = ColorPalette.nextColor();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this the fragment's onCreateOptionsMenu is not called and the io menu never
		// appears.
		setHasOptionsMenu(true);
		storageStats = StoragePaths.getInstance(activity);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.io, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup rootView;
		// Only the full layout lacks the SD card info panel
		boolean sdCardInfoAvailable = true;

		// No secondary device in landscape gives the no-SD landscape layout. No secondary device
		// but external storage present gives the SD-card-without-stats layout. Anything else, a
		// secondary device or no external storage at all, gives the full layout. Example:
		// portrait, no secondary device, no external storage reaches the full layout, and the
		// external container is then hidden below.
		if(!DiskIoMonitor.hasSecondaryDevice() &&
                getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

            rootView = (ViewGroup) inflater.inflate(R.layout.diskio_frag_no_sd_land, container, false);
        }
        else if(!DiskIoMonitor.hasSecondaryDevice() &&
                StoragePaths.hasExternalStorage()) {

            rootView = (ViewGroup) inflater.inflate(R.layout.diskio_frag_sd_card_but_no_stats,
                    container, false);
        }
		else {
            rootView = (ViewGroup) inflater.inflate(R.layout.diskio_frag, container, false);
            sdCardInfoAvailable = false;
        }

		// bindExternalViews looks up the secondary graph ids only when a secondary device exists,
		// and the full layout is the only one inflated in that case.
		bindInternalViews(rootView);
		bindExternalViews(rootView);

		// In the two reduced layouts the SD info panel either opens the file manager at the
		// external path or is hidden when there is no external storage. In the full layout the
		// secondary container is hidden when no secondary device exists.
		if (sdCardInfoAvailable) {
			if (StoragePaths.hasExternalStorage())
				rootView.findViewById(R.id.sdCardInfo).setOnClickListener(this);
			else
				rootView.findViewById(R.id.sdCardInfo).setVisibility(View.GONE);
		} else {
			if(!DiskIoMonitor.hasSecondaryDevice())
				rootView.findViewById(R.id.diskIOExtContainer).setVisibility(View.GONE);
		}

		return rootView;
	}

	private void bindExternalViews(ViewGroup rootView) {

		if (DiskIoMonitor.hasSecondaryDevice()) {
			externalGraph = (GraphView) rootView.findViewById(
					R.id.diskIOGraphExt);
			externalReadRate = (CustomTextView) rootView.findViewById(R.id.extReadRate);
			externalWriteRate = (CustomTextView) rootView.findViewById(R.id.extWriteRate);
			externalReadUsage = (CustomTextView) rootView.findViewById(R.id.extReadUsage);
			externalWriteUsage = (CustomTextView) rootView.findViewById(R.id.extWriteUsage);

			// Utilisation values are fractions, so with a maximum of 1 the labels 25%, 50% and 75%
			// mark 0.25, 0.5 and 0.75.
			externalGraph.setMaxValue(1);

			externalReadRate.setBackgroundTintColorModified(GraphColors.readColor);
			externalWriteRate.setBackgroundTintColorModified(GraphColors.writeColor);
			externalReadUsage.setBackgroundTintColorModified(GraphColors.readColor);
			externalWriteUsage.setBackgroundTintColorModified(GraphColors.writeColor);

			externalGraph.setAxisLabels(new String[]{"25%", "50%", "75%"});
			externalGraph.setShowAxis(true);
			externalGraph.setShowAxisLabels(true);
			// Line index 0 carries read utilisation and index 1 write utilisation, matching every
			// addValue call in refreshAllViews and onUpdate.
			externalGraph.addLine(0, GraphColors.readColor, true);
			externalGraph.addLine(1, GraphColors.writeColor, true);
			// Initial values come from the base fragment's current graph settings; later changes
			// arrive through the on…Changed callbacks further down.
			externalGraph.setStaticGrid(isStaticGrid());
			externalGraph.setGraphLineWidth(getGraphLineWidth());
			externalGraph.setGridEnabled(!isGridHidden());
			externalGraph.setGapFactorX(getGridCellSize());

			// The graph click opens the file manager at the external path, so it is wired only
			// when external storage exists; the container below is always clickable.
			if (StoragePaths.hasExternalStorage())
				externalGraph.setOnClickListener(this);

			rootView.findViewById(R.id.diskIOExtContainer)
					.setOnClickListener(this);
		}

		if(StoragePaths.hasExternalStorage()) {
			externalSizeUsage = (CustomTextView) rootView.findViewById(R.id.external_size_usage);
			externalProgressBar = (SuperSimpleProgressBar) rootView.findViewById(R.id.progress_bar_external);

			ValueWithUnit externalUsed = storageStats.getExternalUsed();
			ValueWithUnit externalTotal = storageStats.getExternalTotal();

			// Example: used 3.5 with unit "G" and total 16 with unit "G" gives "3.50 GB/16.00 GB";
			// the "B" is appended to whatever unit prefix ValueWithUnit returns.
			externalSizeUsage.setText(String.format("%.2f %s%s/%.2f %s%s", externalUsed.getValue(), externalUsed.getUnit(), "B",
					externalTotal.getValue(), externalTotal.getUnit(), "B"));
			externalProgressBar.setProgress(storageStats.getExternalUsedRatio());
		}
		else {
			// Here externalSizeUsage and externalProgressBar stay null; updateExternalViews checks
			// hasExternalStorage before touching them.
			rootView.findViewById(R.id.ext_size_usage_container).setVisibility(View.GONE);
		}
	}

	private void bindInternalViews(ViewGroup rootView) {

        // Internal views are bound with no device or storage check, unlike the external ones.
        internalGraph = (GraphView) rootView.findViewById(R.id.diskIOGraphInt);
		internalReadRate = (CustomTextView) rootView.findViewById(R.id.intReadRate);
		internalWriteRate = (CustomTextView) rootView.findViewById(R.id.intWriteRate);
		internalReadUsage = (CustomTextView) rootView.findViewById(R.id.intReadUsage);
		internalWriteUsage = (CustomTextView) rootView.findViewById(R.id.intWriteUsage);
		internalSizeUsage = (CustomTextView) rootView.findViewById(R.id.internal_size_usage);
		internalProgressBar = (SuperSimpleProgressBar) rootView.findViewById(R.id.progress_bar_internal);

		// Same 0 to 1 utilisation scale as the secondary graph.
		internalGraph.setMaxValue(1);

		internalReadRate.setBackgroundTintColorModified(GraphColors.readColor);
		internalWriteRate.setBackgroundTintColorModified(GraphColors.writeColor);
		internalReadUsage.setBackgroundTintColorModified(GraphColors.readColor);
		internalWriteUsage.setBackgroundTintColorModified(GraphColors.writeColor);

		internalGraph.addLine(0, GraphColors.readColor, true);
		internalGraph.addLine(1, GraphColors.writeColor, true);
		internalGraph.setStaticGrid(isStaticGrid());
		internalGraph.setGraphLineWidth(getGraphLineWidth());
		internalGraph.setGridEnabled(!isGridHidden());
		internalGraph.setGapFactorX(getGridCellSize());
		internalGraph.setAxisLabels(new String[] {"25%", "50%", "75%"});
		internalGraph.setShowAxis(true);
		internalGraph.setShowAxisLabels(true);
		// Both the graph and its container open the file manager at the internal path.
		internalGraph.setOnClickListener(this);

		rootView.findViewById(R.id.diskIOIntContainer)
				.setOnClickListener(this);

		ValueWithUnit internalUsed = storageStats.getInternalUsed();
		ValueWithUnit internalTotal = storageStats.getInternalTotal();

		internalSizeUsage.setText(String.format("%.2f %s%s/%.2f %s%s", internalUsed.getValue(), internalUsed.getUnit(), "B",
							internalTotal.getValue(), internalTotal.getUnit(), "B"));
		internalProgressBar.setProgress(storageStats.getInternalUsedRatio());
	}

	/**
	 * Called from onJobsAvailable so that a newly created view shows the monitor's stored history
	 * rather than an empty graph.
	 */
	private void refreshAllViews() {
        // The graphs are cleared and refilled from getAllSnapshots() while the monitor is paused, and it
        // is resumed only after the current snapshot is shown.
        activityModel.pause();

		internalGraph.clearData();

		if(DiskIoMonitor.hasSecondaryDevice())
			externalGraph.clearData();

		// Each snapshot adds one point to each line; secondary points are added only when that
		// device exists.
		for (MonitorSnapshot ss : activityModel.getAllSnapshots()) {
			DiskIoData sample = (DiskIoData) ss;
			internalGraph.addValue(0, sample.getReadUtil());
			internalGraph.addValue(1, sample.getWriteUtil());

			if(DiskIoMonitor.hasSecondaryDevice()) {
				externalGraph.addValue(0, sample.getSecondaryReadUtil());
				externalGraph.addValue(1, sample.getSecondaryWriteUtil());
			}
        }

        // The text views show the monitor's current values, taken from a fresh snapshot, not the
        // last history entry.
        updateViewsFromSample(activityModel.createSnapshot());
        activityModel.resume();
	}

	/**
	 * The graphs are redrawn directly on the calling thread. The text and progress updates are
	 * wrapped in a Runnable handed to runOnUiThread.
	 */
	private void updateViewsFromSample(MonitorSnapshot snapshot) {
		final DiskIoData data = (DiskIoData) snapshot;

        final Runnable r = () -> {
            updateInternalViews(data);
            updateExternalViews(data);
        };

        internalGraph.redraw();

        if(DiskIoMonitor.hasSecondaryDevice())
			externalGraph.redraw();

        runOnUiThread(r);
	}

	private void updateInternalViews(DiskIoData data) {
		ValueWithUnit readRate = data.getReadSpeed();
		ValueWithUnit writeRate = data.getWriteSpeed();

		// An original value of -1 marks a missing reading and shows a fixed string. Otherwise the
		// text is built from ValueWithUnit.toString, as in "READ: <rate>/s".
		if(readRate.getOriginalValue() == -1)
			internalReadRate.setText(R.string.disk_io_read_none);
		else
			internalReadRate.setText(String.format("READ: %s/s", readRate.toString()));

		if(writeRate.getOriginalValue() == -1)
			internalWriteRate.setText(R.string.disk_io_write_none);
		else
			internalWriteRate.setText(String.format("WRITE: %s/s", writeRate.toString()));

		// Utilisation is a fraction, so 0.1234 becomes "12.34%".
		internalReadUsage.setText(
				String.format("%.2f%s", data.getReadUtil() * 100, "%"));

		internalWriteUsage.setText(
				String.format("%.2f%s", data.getWriteUtil() * 100, "%"));

		// Size figures are re-read each time; onUpdate refreshes storageStats before this runs
		// when the tab is selected.
		ValueWithUnit internalUsed = storageStats.getInternalUsed();
		ValueWithUnit internalTotal = storageStats.getInternalTotal();

		internalSizeUsage.setText(String.format("%.2f %s%s/%.2f %s%s", internalUsed.getValue(), internalUsed.getUnit(), "B",
				internalTotal.getValue(), internalTotal.getUnit(), "B"));
		internalProgressBar.setProgress(storageStats.getInternalUsedRatio());
	}

	private void updateExternalViews(DiskIoData data) {
		// Rate views depend on a secondary device. The size row depends separately on
		// hasExternalStorage, since external storage can exist without secondary stats.
		if(DiskIoMonitor.hasSecondaryDevice()) {
			ValueWithUnit readRate = data.getSecondaryReadSpeed();
			ValueWithUnit writeRate = data.getSecondaryWriteSpeed();

			if(readRate.getOriginalValue() == -1)
				externalReadRate.setText(R.string.disk_io_read_none);
			else
				externalReadRate.setText(String.format("READ: %s/s", readRate.toString()));

			externalReadUsage.setText(
					String.format("%.2f%s", data.getSecondaryReadUtil() * 100, "%"));

			externalWriteUsage.setText(
					String.format("%.2f%s", data.getSecondaryWriteUtil() * 100, "%"));

			if(writeRate.getOriginalValue() == -1)
				externalWriteRate.setText(R.string.disk_io_write_none);
			else
				externalWriteRate.setText(String.format("WRITE: %s/s", writeRate.toString()));
		}

		if(StoragePaths.hasExternalStorage()) {
			ValueWithUnit externalUsed = storageStats.getExternalUsed();
			ValueWithUnit externalTotal = storageStats.getExternalTotal();

			externalSizeUsage.setText(String.format("%.2f %s%s/%.2f %s%s", externalUsed.getValue(), externalUsed.getUnit(), "B",
					externalTotal.getValue(), externalTotal.getUnit(), "B"));
			externalProgressBar.setProgress(storageStats.getExternalUsedRatio());
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int itemID = item.getItemId();

        switch (itemID) {
            // The service is started only when isServiceRunning reports it is not already running;
            // the item counts as handled either way.
            case R.id.floating_mode: {
                if (!AndroidUtils.isServiceRunning(activity,
                        DiskActivityFloatingModeService.class)) {

                    startMonitorService(new Intent(activity, DiskActivityFloatingModeService.class));
                }

                return true;
            }
            case R.id.testRWSpeed: {
                final FragmentManager fm = activity.getSupportFragmentManager();
                // Any fragment already under this tag is removed in its own transaction. A new one
                // is then added under the same tag, so each tap starts a fresh test.
                final Fragment f = fm.findFragmentByTag(SdSpeedTestFragment.TAG);

                if (f != null) {
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.remove(f);
                    ft.commit();
                }

                final FragmentTransaction ft = fm.beginTransaction();
                ft.add(new SdSpeedTestFragment(), SdSpeedTestFragment.TAG);
                ft.commit();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
	}

	@Override
	protected void stopUpdates() {
		// The null check makes a repeated stopUpdates, or one before any jobs arrived, do nothing.
		if(activityModel != null) {
			activityModel.removeListener(this);
			activityModel = null;
		}
	}

	@Override
	public String getTitle() {
		return getString(R.string.tab_disk_activity);
	}

	@Override
	protected void onJobsAvailable(MonitorJobManager jobManager) {
		activityModel = (DiskIoMonitor) jobManager.getJob(1).getMonitor(4);
		// Removing before adding keeps this fragment from being registered twice when
		// onJobsAvailable runs again without stopUpdates in between.
		activityModel.removeListener(this);
		activityModel.addListener(this);

        refreshAllViews();
	}

	@Override
	public void onUpdate(MonitorSnapshot ss) {
		// Graph points are appended even when the tab is not selected, so the history stays
		// continuous; only the redraw and text updates wait on isSelected.
		DiskIoData sample = (DiskIoData) ss;
		internalGraph.addValue(0, sample.getReadUtil());
		internalGraph.addValue(1, sample.getWriteUtil());

		// Internal size stats are refreshed on every sample; external ones only when external
		// storage exists.
		storageStats.updateInternal();

		if(DiskIoMonitor.hasSecondaryDevice()) {
			externalGraph.addValue(0, sample.getSecondaryReadUtil());
			externalGraph.addValue(1, sample.getSecondaryWriteUtil());
		}

		if(StoragePaths.hasExternalStorage())
			storageStats.updateExternal();

		if(isSelected())
		    updateViewsFromSample(ss);
	}

	@Override
	protected void onLineWidthChanged(final float graphLineWidth) {
		// Each of these settings callbacks touches externalGraph only under hasSecondaryDevice,
		// because it is otherwise never bound and stays null.
		internalGraph.setGraphLineWidth(graphLineWidth);

		if(DiskIoMonitor.hasSecondaryDevice())
			externalGraph.setGraphLineWidth(graphLineWidth);
	}

	@Override
	protected void onGridHiddenChanged(final boolean hide) {
		internalGraph.setGridEnabled(!hide);

		if(DiskIoMonitor.hasSecondaryDevice())
			externalGraph.setGridEnabled(!hide);
	}

	@Override
	protected void onGridCellSizeChanged(final int cellSize) {
		internalGraph.setGapFactorX(cellSize);

		if(DiskIoMonitor.hasSecondaryDevice())
			externalGraph.setGapFactorX(cellSize);
	}

	@Override
	protected void onStaticGridChanged(final boolean isStatic) {
		internalGraph.setStaticGrid(isStatic);

		if(DiskIoMonitor.hasSecondaryDevice())
			externalGraph.setStaticGrid(isStatic);
	}

    @Override
    public void refreshView() {
        if (activityModel != null)
            updateViewsFromSample(activityModel.createSnapshot());
    }

    @Override
	public void onClick(View v) {
		Intent fileExplorerIntent;

		// Internal ids open the file manager at the internal path; external, secondary-graph and
		// SD-info ids open it at the external path.
		switch (v.getId()) {
		case R.id.diskIOIntContainer:
		case R.id.diskIOGraphInt:
			fileExplorerIntent = new Intent(activity,
					FileManagerActivity.class);
			fileExplorerIntent.putExtra(FileManagerActivity.EXTRA_INITIAL_PATH,
					StoragePaths.getInternalPath());

			// startActivity with an options Bundle exists only from API 16. Older devices start
			// without the scale-up animation, which grows from the clicked view's own bounds.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				activity.startActivity(fileExplorerIntent);
			else {
				final Bundle anim = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0,
						v.getWidth(), v.getHeight()).toBundle();
				activity.startActivity(fileExplorerIntent, anim);
			}
			break;

		case R.id.diskIOExtContainer:
		case R.id.diskIOGraphExt:
		// The SD info panel of the reduced layouts leads to the same external path as the
		// secondary graph.
		case R.id.sdCardInfo:
			fileExplorerIntent = new Intent(activity,
					FileManagerActivity.class);
			fileExplorerIntent.putExtra(FileManagerActivity.EXTRA_INITIAL_PATH,
					StoragePaths.getExternalPath());

			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				activity.startActivity(fileExplorerIntent);
			else {
				final Bundle anim = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0,
						v.getWidth(), v.getHeight()).toBundle();
				activity.startActivity(fileExplorerIntent, anim);
			}
			break;
		}
	}
}
