/*
 * Hands out colors from one static GoldenHueGenerator seeded with NumberUtils.randomFloat();
 * getColors calls nextColor size times, so a size of 0 returns an empty array.
 */
package com.dp.sysmonitor.app.ui.base;

import com.dp.sysmonitor.app.util.service.GoldenHueGenerator;
import com.dp.sysmonitor.app.util.service.NumberUtils;

public class ColorPalette {

    private static final GoldenHueGenerator palette = new GoldenHueGenerator(new float[]{0, 0.75f,
            0.80f}, NumberUtils.randomFloat());

    public static int nextColor() {
        return palette.nextColor();
    }

    public static int[] getColors(int size) {
        int[] colors = new int[size];
        for (int i = 0; i < size; i++) {
            colors[i] = nextColor();
        }
        return colors;
    }

}
