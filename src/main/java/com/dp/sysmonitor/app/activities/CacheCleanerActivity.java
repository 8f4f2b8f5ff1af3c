/*
 * Shows the cache cleaner fragment under a toolbar with a home button, and answers that button by
 * going back to the parent activity.
 */
package com.dp.sysmonitor.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.core.app.NavUtils;
import androidx.fragment.app.FragmentTransaction;

import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.cachecleaner.CacheCleanerFragment;

public class CacheCleanerActivity extends BaseSettingsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cache_cleaner_activity);
        setupToolbar(R.id.toolbar);
        getToolbar().setTitle(getString(R.string.cache_cleaner));
        setupHomeButton();

        // Only on a fresh start. After recreation the fragment manager restores the fragment
        // itself, and replacing it here would throw away the restored instance.
        if (savedInstanceState == null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, new CacheCleanerFragment(),
                    CacheCleanerFragment.CLASS_NAME);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The reorder flag brings an existing parent instance forward instead of stacking a
            // new one. Finishing then removes this screen from the back stack.
            Intent upIntent = NavUtils.getParentActivityIntent(this);
            upIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(upIntent);
            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
