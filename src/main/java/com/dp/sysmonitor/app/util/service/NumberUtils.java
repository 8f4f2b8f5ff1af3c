/*
 * Comparison, clamping, parsing, random and unit-conversion helpers for primitive numbers, each a
 * standalone static method with no shared state.
 */
package com.dp.sysmonitor.app.util.service;

import android.os.Build;

import java.util.concurrent.ThreadLocalRandom;

// Provides methods that operate on primitive types
public final class NumberUtils {

    /**
     * Double.compare orders NaN above every other value and -0.0 below 0.0, unlike the < and ==
     * operators.
     */
    static public int compareDouble(double lhs, double rhs) {
        return Double.compare(lhs, rhs);
    }

    /**
     * Comparing instead of subtracting avoids overflow: Integer.MIN_VALUE - 1 would wrap to a
     * positive number.
     */
    static public int compareInt(int lhs, int rhs) {
        return lhs < rhs ? -1 : (lhs == rhs ? 0 : 1);
    }

    static public int compareLong(long lhs, long rhs) {
        return lhs < rhs ? -1 : (lhs == rhs ? 0 : 1);
    }

    /**
     * Accepts a leading sign such as "+5" or "-5", but " 5" with a space, and null, both give
     * false because parseInt throws NumberFormatException for them.
     */
    static public boolean isInteger(String str) {
        try {
            Integer.parseInt(str);
            return true;
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

    static public float maxOf(float[] vals) {
        // An empty array returns NEGATIVE_INFINITY; NaN never compares greater, so NaN elements
        // are skipped, and an all-NaN array also returns NEGATIVE_INFINITY.
        float max = Float.NEGATIVE_INFINITY;
        for (final float val : vals)
            if (val > max)
                max = val;
        return max;
    }

    static public float parseFloatTrimmed(String str) {
        // Whitespace is trimmed first; a null str throws NullPointerException and malformed text
        // throws NumberFormatException.
        return Float.parseFloat(str.trim());
    }

    static public int parseIntTrimmed(String str) {
        return Integer.parseInt(str.trim());
    }

    static public float randomFloat() {
        // Both branches return a value in [0, 1); API 21 and above use the per-thread generator.
        if (Build.VERSION.SDK_INT >= 21) {
            return ThreadLocalRandom.current().nextFloat();
        } else {
            return (float) Math.random();
        }
    }

    static public float bytesToMegabytes(long bytes) {
        // 1048576 is 1024 * 1024, so 5242880 bytes gives 5.0.
        return bytes / 1048576f;
    }

    static public double celsiusToFahrenheit(double celsius) {
        // Applies F = C * 1.8 + 32, so 0 gives 32 and 100 gives about 212.
        return celsius * 1.8f + 32d;
    }

    static public double clampDouble(double value, double min, double max) {
        // The max test runs first, so if min is greater than max, a value above max returns max; a
        // NaN value fails both tests and is returned unchanged.
        if (value > max)
            return max;
        else if (value < min)
            return min;
        else
            return value;
    }

    static public float clampFloat(float value, float min, float max) {
        if (value > max)
            return max;
        else if (value < min)
            return min;
        else
            return value;
    }

    static public int clampInt(int value, int min, int max) {
        // clampInt(15, 0, 10) returns 10, and clampInt(-3, 0, 10) returns 0.
        if (value > max)
            return max;
        else if (value < min)
            return min;
        else
            return value;
    }

    static public long clampLong(long value, long min, long max) {
        if (value > max)
            return max;
        else if (value < min)
            return min;
        else
            return value;
    }

    /**
     * @param value a non-negative number
     * @return true if given value is power of two
     */
    static public boolean isPowerOfTwo(long value) {
        // Exclude 0
        return value != 0 && (value & (value - 1)) == 0;
    }

}
