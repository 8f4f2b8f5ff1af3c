/*
 * Animator callback bound to one overlay instance; View.GONE also frees the button's layout space,
 * which INVISIBLE would keep.
 */
package com.dp.sysmonitor.app.services.floating_mode;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Hides the overlay's anchor button once the animation ends.
 */
class HideAnimatorListener extends AnimatorListenerAdapter {
    final FloatingModeOverlay service;

    HideAnimatorListener(FloatingModeOverlay service) {
        this.service = service;
    }

    @Override
    public void onAnimationEnd(final Animator animation) {
        // Reads the field at animation end, so whatever button the overlay holds then is hidden.
        service.anchorButton.setVisibility(View.GONE);
    }
}
