/*
 * Supplies installed apps' icons as bitmaps through one shared image loader. forPackage starts a
 * request keyed by package name, and the loader calls loadIcon on its single worker thread to draw
 * that app's icon at the target view's size. The instance is created lazily, at most once, under a
 * lock.
 */
package com.dp.sysmonitor.app.util.icon;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.dp.sysmonitor.app.util.image.ImageLoader;
import com.dp.sysmonitor.app.util.image.ImageRequest;

public class AppIconLoader {
    private static final Object lock = new Object();
    private static volatile AppIconLoader instance;
    private ImageLoader loader;

    /**
     * Has the shape of BitmapProvider, with the package name passed as the key. An unknown package
     * yields null, so nothing is delivered and the view keeps its placeholder.
     */
    private Bitmap loadIcon(Context context, String pkg, int width, int height) {
        Drawable icon;
        try {
            icon = context.getPackageManager().getApplicationIcon(pkg);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }

        // ARGB_8888 takes 4 bytes per pixel, so a 48x48 view makes a 9216-byte bitmap in the
        // cache.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        icon.setBounds(0, 0, width, height);
        icon.draw(canvas);

        return bitmap;
    }

    public static AppIconLoader getInstance() {
        // Double-checked: the volatile field lets later callers skip the lock, and the second null
        // test under the lock stops two threads from each building an instance.
        if (instance != null) {
            return instance;
        }
        synchronized (lock) {
            if (instance == null) instance = new AppIconLoader();
            return instance;
        }
    }

    private AppIconLoader() {
        loader = new ImageLoader(this::loadIcon, ImageLoader.memoryCacheSize, 1);
    }

    public ImageRequest forPackage(String pkg) {
        return loader.newRequest(pkg);
    }
}
