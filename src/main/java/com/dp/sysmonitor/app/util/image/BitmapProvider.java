/*
 * Callback that produces a bitmap for a key at a given size.
 */
package com.dp.sysmonitor.app.util.image;

import android.content.Context;
import android.graphics.Bitmap;

public interface BitmapProvider {
    Bitmap loadBitmap(Context context, String url, int width, int height);
}
