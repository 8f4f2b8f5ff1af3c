/*
 * Base for dialog fragments that need the host activity, the default shared preferences and a
 * main-thread handler. onAttach must run before onCreate, because the preferences are looked up
 * through the activity stored there. onCreateAnimation loads the animation resource itself when
 * the superclass returns none, and renders the view on a hardware layer while it plays. onDestroy
 * drops the handler along with everything still queued on it.
 */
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
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

/**
 * Base dialog that keeps the host activity, the default preferences and a main-thread handler.
 * activity is null again after onDetach.
 */
public class BaseDialogFragment extends DialogFragment {

    protected AppCompatActivity activity;
    protected SharedPreferences preferences;
    protected Handler handler;

    @Override
    public void onDestroyView() {
        // The dismiss message is cleared only when getDialog() is non-null and getRetainInstance()
        // holds, before the call to super.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host is not an AppCompatActivity.
        activity = (AppCompatActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler(Looper.getMainLooper());
        // Relies on activity already being set by onAttach, which the fragment lifecycle calls
        // before onCreate.
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation animation = super.onCreateAnimation(transit, enter, nextAnim);
        // A nextAnim of 0 means no animation resource was given, so nothing is loaded and null is
        // returned.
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
                        // Restores the layer type captured before the switch, for example
                        // LAYER_TYPE_NONE. Setting this listener replaces any listener the
                        // animation already had.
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
        // Passing null removes every pending callback and message, so nothing posted earlier runs
        // after the fragment is destroyed.
        handler.removeCallbacksAndMessages(null);
        handler = null;
    }

}
