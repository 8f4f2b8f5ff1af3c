package com.dp.sysmonitor.app.activities.sensors;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.f_2;

import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.activities.BaseSettingsActivity;
import com.dp.sysmonitor.app.util.service.ThemeHelper;

public class SensorsActivity extends BaseSettingsActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.sensors_activity);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    // The toolbar popup theme follows the dark or light theme setting.
    if (ThemeHelper.isDarkThemeEnabled(this)) {
      toolbar.setPopupTheme(R.style.DarkToolbarPopupTheme);
    } else {
      toolbar.setPopupTheme(R.style.LightToolbarPopupTheme);
    }
    L(toolbar);

    androidx.appcompat.app.a actionBar = E();
    if (actionBar != null) actionBar.s(true);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        Intent upIntent = f_2.a(this);
        // Clear-top reuses the parent already on the back stack and removes the activities above
        // it, instead of stacking a new copy. This activity is then finished.
        upIntent.addFlags(131072); // FLAG_ACTIVITY_CLEAR_TOP
        startActivity(upIntent);
        finish();
        return true;
    }

    return super.onOptionsItemSelected(item);
  }
}
