package com.dp.sysmonitor.app.ui.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.dp.sysmonitor.app.activities.BaseSettingsActivity;
import com.dp.sysmonitor.app.util.service.ThemeHelper;

/**
 * Base preference fragment. It listens for preference changes from onCreate until onDestroy, so
 * onSharedPreferenceChanged only fires in that window.
 */
public class BasePreferenceFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    protected Handler handler;
    protected SharedPreferences preferences;
    protected AppCompatActivity activity;

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    /**
     * Throws ClassCastException unless the host is a BaseSettingsActivity.
     */
    protected final void requestTreeAccess(BaseSettingsActivity.DocumentTreeCallback callback) {
        ((BaseSettingsActivity) activity).requestDocumentTreeAccess(callback);
    }

    public boolean isDarkThemeEnabled() {
        return ThemeHelper.isDarkThemeEnabled(activity);
    }

    public boolean needsDocumentTreeAccess() {
        return ((BaseSettingsActivity) activity).needsDocumentTreeAccess();
    }

    /**
     * Runs inline on the main thread. Otherwise it posts to the handler, and the runnable is
     * dropped silently once onDestroy has nulled it.
     */
    protected final void runOnUiThread(Runnable runnable) {
        if (Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
            runnable.run();
        } else {
            // Copied to a local so the field being nulled between the check and the post cannot
            // cause a NullPointerException.
            Handler handler = this.handler;
            if (handler != null) {
                handler.post(runnable);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (AppCompatActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler(Looper.getMainLooper());
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // Must be undone in onDestroy with this same instance, or the preferences keep a reference to the
        // fragment.
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation animation = super.onCreateAnimation(transit, enter, nextAnim);
        if (animation == null && nextAnim != 0) {
            animation = AnimationUtils.loadAnimation(activity, nextAnim);
        }
        if (animation != null) {
            View view = getView();
            if (view != null) {
                // Render on a hardware layer while animating, then restore the previous layer type
                int layerType = view.getLayerType();
                view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        view.setLayerType(layerType, null);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                });
            }
        }
        return animation;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Assumes onCreate ran, since preferences and handler are only set there.
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        handler.removeCallbacksAndMessages(null);
        handler = null;
    }

    /**
     * Called by MainActivity on back for the current tab. Returns true when the fragment consumed
     * it; false by default, so the activity handles back itself.
     */
    public boolean handleBackPressed() {
        return false;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

    }

}
