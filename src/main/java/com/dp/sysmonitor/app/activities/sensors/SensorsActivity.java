/*
 * Hosts the sensors layout under a toolbar whose popup theme follows the dark-theme setting. Up
 * returns to the parent activity already in the task instead of creating a new one.
 */
package com.dp.sysmonitor.app.activities.sensors;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.activities.BaseSettingsActivity;
import com.dp.sysmonitor.app.util.service.ThemeHelper;

public class SensorsActivity extends BaseSettingsActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.sensors_activity);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    // The popup style is matched to the current dark or light theme so the toolbar menu fits the
    // screen.
    if (ThemeHelper.isDarkThemeEnabled(this)) {
      toolbar.setPopupTheme(R.style.DarkToolbarPopupTheme);
    } else {
      toolbar.setPopupTheme(R.style.LightToolbarPopupTheme);
    }
    setSupportActionBar(toolbar);

    androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
    // getSupportActionBar may return null, which is why it is checked. The Up arrow reports
    // android.R.id.home.
    if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        // The parent comes from the activity's declared parent, and the result is used without a
        // null check, so a parent must be declared.
        Intent upIntent = NavUtils.getParentActivityIntent(this);
        // Reorder-to-front brings the parent already in the task to the front instead of stacking
        // a new copy. This activity is then finished.
        upIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(upIntent);
        finish();
        return true;
    }

    // All other items go to the base class.
    return super.onOptionsItemSelected(item);
  }
}
