/*
 * Hosts SettingsFragment in the content frame under a titled toolbar with an up button, and routes
 * every activity result to that fragment, so the base class's document-tree result handling does
 * not run here.
 */
package com.dp.sysmonitor.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.settings.SettingsFragment;

public class SettingsActivity extends BaseSettingsActivity {

    // Results are handed to the settings fragment instead of the base activity
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If no fragment with the tag is attached, the result is dropped.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(SettingsFragment.TAG);
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_activity);
        setupToolbar(R.id.toolbar);
        getToolbar().setTitle(getString(R.string.settings));
        setupHomeButton();

        // After a recreation, the fragment manager restores the fragment under the same tag, so a
        // second one is not added.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, new SettingsFragment(),
                    SettingsFragment.TAG);
            transaction.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                if (upIntent != null) {
                    // REORDER_TO_FRONT brings an existing instance of the parent forward instead
                    // of stacking a new one.
                    upIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                } else {
                    // Used when no parent activity is declared for this screen.
                    upIntent = new Intent(this, MainActivity.class);
                }
                startActivity(upIntent);
                // Finishing removes settings from the back stack, so back from the parent does not
                // return here.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
