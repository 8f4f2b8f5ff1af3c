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
 * activity is null again after B0.
 */
public class BaseDialogFragment extends DialogFragment {

    protected AppCompatActivity activity;
    protected SharedPreferences preferences;
    protected Handler handler;

    @Override
    public void A0() {
        // The dismiss message is cleared only when U1() is non-null and R() holds, before the call
        // to super.
        if (U1() != null && R()) {
            U1().setDismissMessage(null);
        }
        super.A0();
    }

    @Override
    public void B0() {
        super.B0();
        activity = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host is not an AppCompatActivity.
        activity = (AppCompatActivity) context;
    }

    @Override
    public void t0(Bundle savedInstanceState) {
        super.t0(savedInstanceState);
        handler = new Handler(Looper.getMainLooper());
        // Needs activity, which onAttach has already set.
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation animation = super.onCreateAnimation(transit, enter, nextAnim);
        // Loads nextAnim itself when super gives nothing. 0 means no animation resource.
        if (animation == null && nextAnim != 0) {
            animation = AnimationUtils.loadAnimation(activity, nextAnim);
        }
        if (animation != null) {
            View view = Y();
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
    public void y0() {
        super.y0();
        // Pending posts are dropped. handler is null afterwards, so any later use throws.
        handler.removeCallbacksAndMessages(null);
        handler = null;
    }

}
