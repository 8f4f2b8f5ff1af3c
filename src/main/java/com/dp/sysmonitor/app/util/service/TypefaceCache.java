/*
 * Loads Roboto font files from the app's assets and keeps one Typeface per style name for the life
 * of the process. Access is guarded by the map's lock, so concurrent callers share the same
 * instance.
 */
package com.dp.sysmonitor.app.util.service;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public final class TypefaceCache {
    private static final Map<String, Typeface> cache = new HashMap<>();

    public static Typeface loadTypeface(final Context context, final String styleName) {
        synchronized (cache) {
            // A styleName of "Bold" gives the asset path Roboto/Bold.ttf, which is also the cache
            // key.
            final String path = String.format("%s/%s.ttf", "Roboto", styleName);

            Typeface t = cache.get(path);
            if (t == null) {
                // If createFromAsset throws, nothing is stored and the next call tries again.
                t = Typeface.createFromAsset(context.getAssets(), path);
                cache.put(path, t);
            }
            return t;
        }
    }
}
