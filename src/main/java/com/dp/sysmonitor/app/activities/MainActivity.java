/*
 * Main screen. It starts the system monitor service, binds to it while visible, and builds a tab
 * pager of monitoring fragments plus a navigation drawer whose items mirror those tabs. Tab titles
 * are first filtered by device capabilities, then fragments are added in the same order and the
 * drawer items without a tab are hidden; the saved drawer selection picks the starting tab. Drawer
 * taps and page swipes are kept in sync by matching titles. Header switches control background
 * running, keep-screen-on and pausing all monitors through the bound service, and the service is
 * stopped on exit unless background running is on.
 */
package com.dp.sysmonitor.app.activities;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.activities.app_uninstaller_activity.AppUninstallerActivity;
import com.dp.sysmonitor.app.activities.file_manager_activity.FileManagerActivity;
import com.dp.sysmonitor.app.activities.sensors.SensorsActivity;
import com.dp.sysmonitor.app.ui.base.BaseDialogFragment;
import com.dp.sysmonitor.app.ui.base.ServiceBoundFragment;
import com.dp.sysmonitor.app.ui.battery.BatteryFragment;
import com.dp.sysmonitor.app.cpu.cores.CpuCoresFragment;
import com.dp.sysmonitor.app.cpu.cores.CpuFreqTimesFragment;
import com.dp.sysmonitor.app.cpu.cores.CpuFreqUsagesFragment;
import com.dp.sysmonitor.app.cpu.cores.CpuTotalFragment;
import com.dp.sysmonitor.app.cpu.cores.LoadAvgFragment;
import com.dp.sysmonitor.app.diskactivity.ui.DiskIoFragment;
import com.dp.sysmonitor.app.gpu.GpuFragment;
import com.dp.sysmonitor.app.ui.net.NetFragment;
import com.dp.sysmonitor.app.processes.ProcessDumpFragment;
import com.dp.sysmonitor.app.fragments.processes.ActiveProcessesFragment;
import com.dp.sysmonitor.app.ui.ram.RamFragment;
import com.dp.sysmonitor.app.runningservices.RunningServicesFragment;
import com.dp.sysmonitor.app.ui.thermal.ThermalZoneFragment;
import com.dp.sysmonitor.app.usage.UsageFragment;
import com.dp.sysmonitor.app.gpu2.GpuMonitor;
import com.dp.sysmonitor.app.monitor.group.MonitorJobManager;
import com.dp.sysmonitor.app.monitor.net.NetMonitor;
import com.dp.sysmonitor.app.monitor.thermal.ThermalMonitor;
import com.dp.sysmonitor.app.monitors.active_processes.ActiveProcessesMonitor;
import com.dp.sysmonitor.app.monitors.cpu.CpuMonitor;
import com.dp.sysmonitor.app.services.FileManagerService;
import com.dp.sysmonitor.app.services.system_monitor.SystemMonitorService;
import com.dp.sysmonitor.app.util.service.AndroidUtils;
import com.dp.sysmonitor.app.util.service.ServiceBinder;
import com.dp.sysmonitor.app.util.service.ThemeHelper;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Main activity.
 */
public class MainActivity extends BaseSettingsActivity implements
		CompoundButton.OnCheckedChangeListener, NavigationView.OnNavigationItemSelectedListener,
		ServiceConnection {

	/**
	 * Prefix for intent extras, saved-state keys and preference keys built below, so they stay
	 * distinct from keys used elsewhere.
	 */
	public static final String KEY_PREFIX = MainActivity.class.getCanonicalName();
	/**
	 * Boolean extra. When true, handleExitIntent finishes the activity and stops the service,
	 * unless a file operation is running.
	 */
	public static final String EXTRA_EXIT = KEY_PREFIX + "_exit_extra";

	/**
	 * Saved-state key for the pause switch; onCreate restores the switch from it.
	 */
	private static final String EXTRA_PAUSE_MONITORING = KEY_PREFIX + "_pause_monitoring";
	private static final String KEY_SELECTED_NAV_ITEM = KEY_PREFIX + "_selected_nav_item";

	/**
	 * Preference flag written the first time the Oreo CPU info dialog is shown, so the dialog
	 * appears only once.
	 */
	private static final String KEY_CPU_USAGE_OREO_INFO_SHOWN = KEY_PREFIX + "_key_cpu_usage_oreo_info_shown";

	/**
	 * Set in onServiceConnected and cleared on disconnect and in onDestroy. Every use in this
	 * class checks it for null first.
	 */
	private SystemMonitorService systemMonitorService;
	private ServiceBinder serviceConnector;

	DrawerLayout drawerLayout;
	ActionBarDrawerToggle drawerToggle;
	NavigationView navigationView;
	SwitchCompat pauseMonitoringSwitch;
	ViewPager viewPager;
	TabLayout tabLayout;
	TabsPagerAdapter tabsAdapter;
	/**
	 * Pager position of the shown tab. onPageSelected writes it, and the scroll listener and
	 * getCurrentFragment read it.
	 */
	int selectedTabIndex;
	TabPageChangeListener pageChangeListener;
	/**
	 * Titles after filterTabs, in the same order in which setupTabs adds fragments. The map below
	 * gives each title's position.
	 */
	ArrayList<String> tabTitles;
	private Map<String, Integer> tabIndexByTitle;
	/**
	 * Set only when the user leaves via back or the exit extra. onDestroy stops the service only
	 * in that case, and only if background running is off.
	 */
	boolean stopServiceOnDestroy = false;

	/**
	 * While FileManagerService runs, it shows a toast and stays open so the file operation is not
	 * cut short. Otherwise it finishes the activity and stops the monitor service directly.
	 */
	private void handleExitIntent(Intent intent) {
		boolean exit = intent.getBooleanExtra(EXTRA_EXIT, false);
		if (exit) {
			if (AndroidUtils.isServiceRunning(this, FileManagerService.class)) {
				AndroidUtils.showToast(this, "File operation is in progress");
			} else {
				// Also marks the service for stopping in onDestroy, which still checks the
				// background-running preference.
				stopServiceOnDestroy = true;
				androidx.core.app.ActivityCompat.finishAfterTransition(this);
				stopService(new Intent(MainActivity.this, SystemMonitorService.class));
			}
		}
	}

	/**
	 * Counts only visible items, so the result is the checked item's position among visible items;
	 * hidden items have no tab, so this matches the tab position. Example: A visible, B hidden, C
	 * visible and checked gives 1. If no visible item is checked, it returns the number of visible
	 * items, one past the last, which restoreNavSelection treats as out of range.
	 */
	private int findCheckedVisibleIndex() {
		int selectedItemIndex = 0;

		Menu menu = navigationView.getMenu();
		int menuSize = menu.size();
		for (int i = 0; i < menuSize; i++) {
			MenuItem menuItem = menu.getItem(i);
			if (menuItem.isVisible()) {
				if (menuItem.isChecked()) {
					return selectedItemIndex;
				}
				selectedItemIndex++;
			}
		}
		return selectedItemIndex;
	}

	/**
	 * Links the drawer's open and close to the toolbar icon. onPostCreate and
	 * onConfigurationChanged keep it in sync, and onDestroy removes the listener.
	 */
	private void setupDrawerToggle() {
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
				getToolbar(),
				R.string.drawer_open,
				R.string.drawer_close);

		drawerLayout.addDrawerListener(drawerToggle);
	}

	/**
	 * Background and screen-on switches start from their stored preferences. The pause switch
	 * starts unchecked and may be restored from saved state in onCreate.
	 */
	private void setupNavHeaderSwitches(View headerView) {
		SwitchCompat keepRunningInBackgroundSwitch = (SwitchCompat) headerView.findViewById(
				R.id.switchKeepRunningInBackground);
		SwitchCompat keepScreenOnSwitch = (SwitchCompat) headerView.findViewById(
				R.id.switchKeepScreenOn);

		pauseMonitoringSwitch = (SwitchCompat) headerView.findViewById(R.id.pause_monitoring);
		keepRunningInBackgroundSwitch.setChecked(preferences
				.getBoolean("key_ssm_run_when_app_in_bg", false));
		keepScreenOnSwitch.setChecked(preferences.getBoolean("key_ssm_keep_screen_on"
				, false));

		// Below Lollipop the switch backgrounds are cleared. setBackground exists only from Jelly
		// Bean, so older versions use setBackgroundDrawable.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				keepRunningInBackgroundSwitch.setBackground(null);
				keepScreenOnSwitch.setBackground(null);
				pauseMonitoringSwitch.setBackground(null);
			} else {
				keepRunningInBackgroundSwitch.setBackgroundDrawable(null);
				keepScreenOnSwitch.setBackgroundDrawable(null);
				pauseMonitoringSwitch.setBackgroundDrawable(null);
			}
		}

		// Listeners are attached after setChecked, so applying the stored values does not fire
		// onCheckedChanged.
		keepRunningInBackgroundSwitch.setOnCheckedChangeListener(this);
		keepScreenOnSwitch.setOnCheckedChangeListener(this);
		pauseMonitoringSwitch.setOnCheckedChangeListener(this);
	}

	/**
	 * Checks the first item whose title matches, ignoring case. It stores that item's raw menu
	 * index, hidden items included, for restoreNavSelection. With no match, the checked item and
	 * the preference stay unchanged.
	 */
	private void selectNavItemByTitle(String title) {
		Menu menu = navigationView.getMenu();
		int menuSize = menu.size();
		for (int i = 0; i < menuSize; i++) {
			MenuItem menuItem = menu.getItem(i);
			String itemTitle = menuItem.getTitle().toString();
			if (itemTitle.equalsIgnoreCase(title)) {
				menuItem.setChecked(true);
				preferences.edit().putInt(KEY_SELECTED_NAV_ITEM, i).apply();
				break;
			}
		}
	}

	/**
	 * Compares against each fragment's own title, not the upper-cased page title. On a match the
	 * pager moves there, and onPageSelected updates the rest of the selection state; with no match
	 * nothing changes.
	 */
	private void selectTabByTitle(String title) {
		int tabCount = tabsAdapter.getCount();
		for (int i = 0; i < tabCount; i++) {
			if (tabsAdapter.getItem(i).getTitle().equalsIgnoreCase(title)) {
				viewPager.setCurrentItem(i);
				break;
			}
		}
	}

	/**
	 * Falls back to the first visible item when nothing is stored. The stored value is a raw menu
	 * index, while selectedTabIndex is a position among visible items, as findCheckedVisibleIndex
	 * computes it.
	 */
	private void restoreNavSelection() {
		Menu menu = navigationView.getMenu();
		int defaultIndex = 0;
		for (int i = 0, size = menu.size(); i < size; i++) {
			MenuItem item = menu.getItem(i);
			if (item.isVisible()) {
				defaultIndex = i;
				break;
			}
		}
		menu.getItem(preferences.getInt(KEY_SELECTED_NAV_ITEM, defaultIndex)).setChecked(true);
		
		selectedTabIndex = findCheckedVisibleIndex();
		// An index past the last tab means nothing usable was checked, so it falls back to the
		// first tab and its item, the first visible one.
		if (selectedTabIndex >= tabTitles.size()) {
			selectedTabIndex = 0;
			menu.getItem(defaultIndex).setChecked(true);
			preferences.edit().putInt(KEY_SELECTED_NAV_ITEM, defaultIndex).apply();
		}
	}

	/**
	 * Does nothing until the service is bound. onServiceConnected applies a checked pause switch
	 * once binding completes.
	 */
	private void setMonitoringPaused(boolean paused) {
		if (systemMonitorService == null) {
			return;
		}
		MonitorJobManager monitorManager = systemMonitorService.getMonitorManager();
		if (paused) {
			monitorManager.pauseAll();
		} else {
			monitorManager.resumeAll();
		}
	}

	/**
	 * Runs on every onStart, so a change to this preference takes effect when the user returns to
	 * this screen. A disabled indicator is drawn transparent, not removed.
	 */
	private void updateTabIndicatorColor() {
		boolean enabled = preferences.getBoolean(
				"key_ssm_tab_indicator_enabled",
				true);
		if (enabled) {
			int tabIndicatorColor = ContextCompat.getColor(this, R.color.tab_indicator_color);
			tabLayout.setSelectedTabIndicatorColor(tabIndicatorColor);
		} else {
			tabLayout.setSelectedTabIndicatorColor(Color.TRANSPARENT);
		}
	}

	/**
	 * Adds fragments in exactly the order of the filtered tabTitles, using the same device checks
	 * as filterTabs, so adapter position i matches title i. Changing one set of checks without the
	 * other misaligns titles and pages. Drawer items for tabs that are not added are hidden here.
	 */
	private void setupTabs() {
		Menu menu = navigationView.getMenu();
		FragmentManager fragmentManager = getSupportFragmentManager();
		tabsAdapter = new TabsPagerAdapter(fragmentManager, tabTitles);

		if (ThemeHelper.isCpuUsageUnreadable()) {
			menu.findItem(R.id.cpu_usage_cores).setVisible(false);
			menu.findItem(R.id.cpu_usage_total).setVisible(false);
		} else {
			// With a single core the per-core tab is skipped, and the total tab's drawer item
			// takes the plain CPU usage title, matching the rename in filterTabs.
			if (CpuMonitor.getCoreCount() > 1) {
				tabsAdapter.addFragment(new CpuCoresFragment());
			} else {
				menu.findItem(R.id.cpu_usage_cores).setVisible(false);
				menu.findItem(R.id.cpu_usage_total).setTitle(getString(R.string.cpu_usage));
			}
			tabsAdapter.addFragment(new CpuTotalFragment());
		}

		tabsAdapter.addFragment(new CpuFreqUsagesFragment());
		tabsAdapter.addFragment(new CpuFreqTimesFragment());

		if (ThemeHelper.isCpuUsageUnreadable()) {
			menu.findItem(R.id.load_avg).setVisible(false);
		} else {
			tabsAdapter.addFragment(new LoadAvgFragment());
		}

		if (GpuMonitor.isAvailable()) {
			tabsAdapter.addFragment(new GpuFragment());
		} else {
			menu.findItem(R.id.gpu).setVisible(false);
		}

		tabsAdapter.addFragment(new RamFragment());
		if (NetMonitor.isAvailable()) {
			tabsAdapter.addFragment(new NetFragment());
		} else {
			menu.findItem(R.id.network).setVisible(false);
		}

		tabsAdapter.addFragment(new DiskIoFragment());

		// Legacy devices get the active processes list. Newer ones get usage, running services
		// below Oreo only, and the process dump.
		if (ActiveProcessesMonitor.isLegacyDevice()) {
			menu.findItem(R.id.apps_usage).setVisible(false);
			menu.findItem(R.id.running_services).setVisible(false);

			tabsAdapter.addFragment(new ActiveProcessesFragment());
		} else {
			tabsAdapter.addFragment(new UsageFragment());

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				tabsAdapter.addFragment(new RunningServicesFragment());
			} else {
				menu.findItem(R.id.running_services).setVisible(false);
			}

			tabsAdapter.addFragment(new ProcessDumpFragment());
		}

		if (ThermalMonitor.hasZones()) {
			tabsAdapter.addFragment(new ThermalZoneFragment());
		} else {
			menu.findItem(R.id.thermal_zones).setVisible(false);
		}

		tabsAdapter.addFragment(new BatteryFragment());

		// A limit of count minus one keeps every page attached when it scrolls out of view. Only
		// the current page is resumed, because of the adapter's behaviour flag.
		viewPager.setOffscreenPageLimit(tabsAdapter.getCount() - 1);

		viewPager.setAdapter(tabsAdapter);
		pageChangeListener = new TabPageChangeListener(this);

		viewPager.addOnPageChangeListener(pageChangeListener);
		tabLayout.setupWithViewPager(viewPager);
	}

	/**
	 * Called from onResume. The flag is stored before the dialog is shown, so it is not shown
	 * again even after an early dismissal or a recreation.
	 */
	private void showOreoInfoDialog() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return;
		}
		boolean shown = preferences.getBoolean(KEY_CPU_USAGE_OREO_INFO_SHOWN, false);
		if (!shown) {
			preferences.edit().putBoolean(KEY_CPU_USAGE_OREO_INFO_SHOWN, true).apply();
			OreoCpuInfoDialog dialog = new OreoCpuInfoDialog();
			dialog.show(getSupportFragmentManager(), OreoCpuInfoDialog.TAG);
		}
	}

	/**
	 * Removes from the resource array the titles of tabs the device can't show, keeping the order
	 * in which setupTabs adds fragments. It then records each remaining title's position.
	 */
	private void filterTabs() {
		if (!GpuMonitor.isAvailable()) {
			tabTitles.remove(getString(R.string.tab_gpu));
		}
		// Removes the per-core title and renames the entry that slides into its slot to plain CPU
		// usage. Example: [Cores, Total, Freq] becomes [Total, Freq] after the remove, then [CPU
		// usage, Freq].
		if (CpuMonitor.getCoreCount() == 1) {
			int cpuUsageCoresIndex = tabTitles.indexOf(getString(R.string.tab_cpu_usage_cores));
			tabTitles.remove(cpuUsageCoresIndex);
			tabTitles.set(cpuUsageCoresIndex, getString(R.string.cpu_usage));
		}
		// Also removes the plain CPU usage title, because the single-core branch above may have
		// renamed the total title to it.
		if (ThemeHelper.isCpuUsageUnreadable()) {
			tabTitles.remove(getString(R.string.tab_cpu_usage_cores));
			tabTitles.remove(getString(R.string.tab_cpu_usage_total));
			tabTitles.remove(getString(R.string.cpu_usage));
			tabTitles.remove(getString(R.string.tab_load_average));
		}
		if (!NetMonitor.isAvailable()) {
			tabTitles.remove(getString(R.string.tab_network));
		}
		if (!ThermalMonitor.hasZones()) {
			tabTitles.remove(getString(R.string.tab_thermal_zones));
		}
		if (ActiveProcessesMonitor.isLegacyDevice()) {
			tabTitles.remove(getString(R.string.tab_apps_usage));
			tabTitles.remove(getString(R.string.tab_running_services));
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			tabTitles.remove(getString(R.string.tab_running_services));
		}

		// Runs after all removals, so the map holds final positions. If two titles were equal, the
		// later position would win.
		for (int i = 0, size = tabTitles.size(); i < size; i++) {
			tabIndexByTitle.put(tabTitles.get(i), i);
		}
	}

	/**
	 * Items backed by a tab move the pager to the fragment with the same title; the other items
	 * open their own activities. The drawer closes in every case, and returning true tells
	 * NavigationView to show the item as selected.
	 */
	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.ram:
			case R.id.cpu_usage_cores:
			case R.id.cpu_usage_total:
			case R.id.cpu_frequencies:
			case R.id.cpu_freq_times:
			case R.id.load_avg:
			case R.id.gpu:
			case R.id.thermal_zones:
			case R.id.battery_temp:
			case R.id.network:
			case R.id.diskio:
			case R.id.apps_usage:
			case R.id.active_processes:
			case R.id.running_services:
				selectTabByTitle(item.getTitle().toString());
				break;
			case R.id.app_uninstaller:
				startActivity(new Intent(MainActivity.this, AppUninstallerActivity.class));
				break;
			case R.id.cache_cleaner:
				startActivity(new Intent(MainActivity.this, CacheCleanerActivity.class));
				break;
			case R.id.sensors:
				startActivity(new Intent(MainActivity.this, SensorsActivity.class));
				break;
			case R.id.file_browser:
				startActivity(new Intent(MainActivity.this, FileManagerActivity.class));
				break;
			case R.id.settings:
				startActivity(new Intent(MainActivity.this, SettingsActivity.class));
				break;
		}

		drawerLayout.closeDrawers();
		return true;
	}

	/**
	 * Uses selectedTabIndex, which onPageSelected keeps current.
	 */
	public ServiceBoundFragment getCurrentFragment() {
		return tabsAdapter.getItem(selectedTabIndex);
	}

	public int getSelectedTabIndex() {
		return selectedTabIndex;
	}

	/**
	 * The title must match a filtered title exactly, case included, as filterTabs stored it in the
	 * map.
	 */
	public TabLayout.Tab getTabForTitle(String title) {
		return tabLayout.getTabAt(tabIndexByTitle.get(title));
	}

	/**
	 * Back first closes an open drawer, then offers the current page's fragment the chance to
	 * consume it. Only when the fragment declines does the activity finish and mark the service
	 * for stopping in onDestroy.
	 */
	@Override
	public void onBackPressed() {
		if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
			drawerLayout.closeDrawers();
		} else {
			if (!tabsAdapter.getItem(viewPager.getCurrentItem()).handleBackPressed()) {
				super.onBackPressed();
				stopServiceOnDestroy = true;
			}
		}
	}

	/**
	 * The background-running preference and notification are updated only while the service is
	 * bound. A toggle made before binding changes the switch but not the stored value.
	 * Keep-screen-on is saved and applied at once.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
			case R.id.switchKeepRunningInBackground:
				if (systemMonitorService != null) {
					systemMonitorService.updateNotification(isChecked);
					preferences.edit().putBoolean("key_ssm_run_when_app_in_bg", isChecked).apply();
				}
				break;
			case R.id.switchKeepScreenOn:
				preferences.edit().putBoolean("key_ssm_keep_screen_on", isChecked).apply();
				if (isChecked) {
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				} else {
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
				break;
			// A pause made before binding is not lost: onServiceConnected applies the checked
			// switch later.
			case R.id.pause_monitoring:
				if (systemMonitorService != null) {
					setMonitoringPaused(isChecked);
				}
				break;
		}
	}

	/**
	 * Forwarded so the drawer toggle icon matches the new configuration.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);

		// From Oreo the service is started as a foreground service, which the platform then
		// expects to call startForeground soon. Older versions use a plain start.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForegroundService(new Intent(MainActivity.this, SystemMonitorService.class));
		} else {
			startService(new Intent(MainActivity.this, SystemMonitorService.class));
		}
		// Binding itself happens in onStart and is undone in onStop and onDestroy.
		serviceConnector = new ServiceBinder(SystemMonitorService.class, this);

		// Must exist before filterTabs fills it.
		tabIndexByTitle = new HashMap<>();

		setupToolbar(R.id.toolbar);
		getToolbar().setTitle(getString(R.string.app_name));

		drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
		tabTitles = new ArrayList<>(Arrays.asList(getResources().getStringArray(
				R.array.main_activity_tabs)));
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		tabLayout = (TabLayout) findViewById(R.id.tabLayout);
		navigationView = (NavigationView) findViewById(R.id.navigation_view);
		navigationView.setNavigationItemSelectedListener(this);

		View headerView = navigationView.inflateHeaderView(R.layout.navigation_view_header);
		applyInsetPadding(((ViewGroup) headerView).getChildAt(0), true);
		setupNavHeaderSwitches(headerView);

		// setChecked fires onCheckedChanged here, which does nothing yet because the service is
		// not bound. onServiceConnected applies the pause later.
		if (savedInstanceState != null) {
			pauseMonitoringSwitch.setChecked(savedInstanceState.getBoolean(EXTRA_PAUSE_MONITORING));
		}

		// Order matters. filterTabs fixes the titles the adapter is built with, setupTabs hides
		// the items restoreNavSelection must skip, and the drawer toggle must exist before
		// onPostCreate syncs it.
		filterTabs();
		setupDrawerToggle();
		setupTabs();
		restoreNavSelection();

		// Handled last, so an exit extra on the launch intent finishes a fully built activity.
		handleExitIntent(getIntent());
	}

	/**
	 * Unbinds and closes the binder. The service is stopped only when the user left via back or
	 * exit with background running off, so a recreation such as rotation keeps it running.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		serviceConnector.unbind(this);
		serviceConnector.close();
		drawerLayout.removeDrawerListener(drawerToggle);
		if (stopServiceOnDestroy && !preferences.getBoolean(
				"key_ssm_run_when_app_in_bg", false)) {
			stopService(new Intent(MainActivity.this, SystemMonitorService.class));
		}
		// Drops the fragment and listener references held through the adapter and pager once the
		// activity is gone.
		tabsAdapter.fragments.clear();
		viewPager.clearOnPageChangeListeners();
		pageChangeListener = null;
		viewPager = null;
		tabsAdapter = null;

		systemMonitorService = null;
	}

	/**
	 * The exit extra can also reach an instance that is already running.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleExitIntent(intent);
	}

	/**
	 * Runs after restoreNavSelection, so the pager opens on the restored tab and the drawer icon
	 * matches the drawer's state.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		drawerToggle.syncState();
		viewPager.setCurrentItem(selectedTabIndex);
	}

	@Override
	protected void onResume() {
		super.onResume();
		showOreoInfoDialog();
	}

	/**
	 * Casts to the service's local binder, so the service must run in this process.
	 */
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		systemMonitorService = ((SystemMonitorService.LocalBinder) service).getService();
		// The switch may be restored as paused before the service is bound; the pause applies here.
		if (pauseMonitoringSwitch.isChecked()) {
			setMonitoringPaused(true);
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		systemMonitorService = null;
	}

	/**
	 * Only the pause switch is saved here; the other switches are restored from preferences.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(EXTRA_PAUSE_MONITORING, pauseMonitoringSwitch.isChecked());
	}

	/**
	 * Binds each time the activity becomes visible. It also re-applies the indicator and
	 * keep-screen-on preferences, which may have changed in settings.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		serviceConnector.bind(this);
		updateTabIndicatorColor();

		if (preferences.getBoolean("key_ssm_keep_screen_on", false)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		serviceConnector.unbind(this);
	}

	/**
	 * Requests garbage collection at every trim level.
	 */
	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		AndroidUtils.runGc();
	}

	/**
	 * Holds the activity weakly so the pager does not keep a destroyed activity alive; each
	 * callback returns early once it is gone. It refreshes the page coming into view once per
	 * scroll, and sets the pages' selected state from the scroll state.
	 */
	private static class TabPageChangeListener implements ViewPager.OnPageChangeListener {

		WeakReference<MainActivity> activityRef;
		/**
		 * Limits onPageScrolled to one refresh per scroll; reset when scrolling goes idle.
		 */
		boolean shouldHandleScroll;
		/**
		 * Set when a drag starts so onPageSelected skips its own refresh; cleared after each
		 * selection.
		 */
		boolean userDragging;

		TabPageChangeListener(MainActivity activity) {
			this.activityRef = new WeakReference<>(activity);
			shouldHandleScroll = true;
			userDragging = false;
		}

		/**
		 * An offset above zero at the selected position means the next page is coming in, so that
		 * page is refreshed. At another position, the page at that position is coming in. Example:
		 * with page 3 selected, a call with (3, 0.2) refreshes page 4, and (2, 0.8) refreshes page
		 * 2.
		 */
		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
			MainActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}
			if (!shouldHandleScroll) {
				return;
			}

			if (position == activity.selectedTabIndex && positionOffset > 0) {
				int nextPosition = position + 1;
				if (nextPosition < activity.tabsAdapter.getCount()) {
					activity.tabsAdapter.fragments.get(nextPosition).refreshView();
				}
				shouldHandleScroll = false;
			} else if (positionOffset > 0 && position != activity.selectedTabIndex) {
				activity.tabsAdapter.fragments.get(position).refreshView();
				shouldHandleScroll = false;
			}
		}

		/**
		 * Dragging marks every fragment selected. Going idle leaves only the fragment at
		 * selectedTabIndex selected and re-enables scroll handling. The settling state is ignored.
		 */
		@Override
		public void onPageScrollStateChanged(int state) {
			MainActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}

			int tabCount = activity.tabsAdapter.getCount();

			switch (state) {
				case ViewPager.SCROLL_STATE_IDLE: {
					for (int i = 0; i < tabCount; i++) {
						activity.tabsAdapter.getItem(i).setSelected(i == activity.selectedTabIndex);
					}
					shouldHandleScroll = true;
					break;
				}
				case ViewPager.SCROLL_STATE_DRAGGING: {
					userDragging = true;
					for (int i = 0; i < tabCount; i++) {
						activity.tabsAdapter.getItem(i).setSelected(true);
					}
					break;
				}
			}
		}

		/**
		 * Records the new position, syncs the drawer item by the fragment's title, and refreshes
		 * the page unless a drag led here, since onPageScrolled handles refreshing during drags.
		 * Both steps are skipped for a fragment not yet added.
		 */
		@Override
		public void onPageSelected(int position) {
			MainActivity activity = activityRef.get();
			if (activity == null) {
				userDragging = false;
				return;
			}
			activity.selectedTabIndex = position;

			ServiceBoundFragment fragment = activity.tabsAdapter.fragments.get(position);
			if (fragment.isAdded()) {
				activity.selectNavItemByTitle(fragment.getTitle());
				if (!userDragging) {
					fragment.refreshView();
				}
			}

			TabLayout.Tab tab = activity.tabLayout.getTabAt(position);
			if (tab != null) {
				tab.select();
			}
			userDragging = false;
		}
	}

	/**
	 * getCount is the number of added fragments, so titles beyond that count are never shown. Page
	 * titles are upper-cased copies, while each fragment keeps its own title for matching.
	 */
	private static class TabsPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

		List<ServiceBoundFragment> fragments;
		List<String> titles;

		TabsPagerAdapter(FragmentManager fragmentManager, List<String> titles) {
			// Only the current page is resumed; the other pages are held at started at most.
			super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
			this.fragments = new ArrayList<>();
			this.titles = new ArrayList<>(titles);
			for (int i = 0; i < this.titles.size(); i++) {
				this.titles.set(i, this.titles.get(i).toUpperCase());
			}
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles.get(position);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The cast assumes every page in this adapter is a ServiceBoundFragment.
			ServiceBoundFragment fragment = (ServiceBoundFragment) super.instantiateItem(container, position);
			// Swaps in the instance returned by super.instantiateItem, for example a restored fragment, so later
			// lookups use the one actually shown.
			fragments.set(position, fragment);
			return fragment;
		}

		/**
		 * Each fragment gets its page position when added, equal to its index in the list.
		 */
		public void addFragment(ServiceBoundFragment fragment) {
			fragment.setPosition(getCount());
			fragments.add(fragment);
		}

		@Override
		public ServiceBoundFragment getItem(int position) {
			return fragments.get(position);
		}
	}

	/**
	 * One-button dialog about CPU usage on Oreo, shown once by showOreoInfoDialog under TAG in the
	 * fragment manager.
	 */
	public static class OreoCpuInfoDialog extends BaseDialogFragment {

		public static final String TAG = OreoCpuInfoDialog.class.getCanonicalName();

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.cpu_usage_in_oreo_title);
			builder.setMessage(R.string.cpu_suage_in_oreo_msg);
			builder.setPositiveButton(getString(android.R.string.ok),
					(dialog, which) -> dialog.dismiss());
			return builder.create();
		}
	}
}
