/*
 * Caps the scroll view's height at a fraction of the screen height, so taller content scrolls
 * inside a bounded box. The cap is worked out once, when the view is constructed, from the
 * orientation at that time. onMeasure then rewrites the height spec before the normal ScrollView
 * measurement runs.
 */
package com.dp.sysmonitor.app.widgets;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ScrollView;

public class CustomScrollView extends ScrollView {

    private int maxHeight;

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        computeMaxHeight();
    }

    private void computeMaxHeight() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Portrait allows a quarter of the screen height and landscape a fifth; adding 0.5 before
        // the int cast rounds to the nearest pixel, e.g. 1920 px portrait gives 480.
        float ratio = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 0.25f : 0.2f;
        maxHeight = (int) ((ratio * displayMetrics.heightPixels) + 0.5f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A cap that rounds to 0 disables the limit, leaving the parent's spec untouched.
        if (maxHeight > 0) {
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            // Each mode keeps its meaning but never exceeds the cap: UNSPECIFIED becomes AT_MOST
            // cap, and EXACTLY 600 with cap 480 becomes EXACTLY 480.
            switch (heightMode) {
                case MeasureSpec.UNSPECIFIED:
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
                    break;
                case MeasureSpec.AT_MOST:
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(heightSize, maxHeight), MeasureSpec.AT_MOST);
                    break;
                case MeasureSpec.EXACTLY:
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(heightSize, maxHeight), MeasureSpec.EXACTLY);
                    break;
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
