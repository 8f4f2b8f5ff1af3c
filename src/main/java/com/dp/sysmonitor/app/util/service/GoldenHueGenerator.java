package com.dp.sysmonitor.app.util.service;

import android.graphics.Color;

public class GoldenHueGenerator {
    private float[] hsv;
    private float hue;

    public GoldenHueGenerator(float[] hsv, float hue) {
        // The caller's array is kept, not copied, and nextColor overwrites its index 0.
        this.hsv = hsv;
        this.hue = hue;
    }

    // Advances the hue by the golden ratio conjugate and returns the resulting color
    public int nextColor() {
        // Example: hue 0.5 becomes 0.118…, which is 42.5 degrees.
        hue = (float) (hue + 0.618033988749895d) % 1f;
        hsv[0] = hue * 360f;
        return Color.HSVToColor(hsv);
    }
}
