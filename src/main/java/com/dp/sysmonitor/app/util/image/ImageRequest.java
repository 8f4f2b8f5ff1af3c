/*
 * Fluent request for one keyed image: tag and placeholder set options, and into hands the request
 * and its target view to the loader.
 */
package com.dp.sysmonitor.app.util.image;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class ImageRequest {
    ImageLoader loader;
    String key;
    ImageView view;
    Object tag;
    Drawable placeholder;
    ImageRequest(ImageLoader loader, String key) {
        this.loader = loader;
        this.key = key;
    }
    /**
     * After enqueueing, loader and view are cleared, so the request holds no view and cannot be
     * sent again.
     */
    public void into(ImageView view) {
        this.view = view;
        loader.enqueue(this);
        this.loader = null;
        this.view = null;
    }

    public ImageRequest tag(Object tag) {
        this.tag = tag;
        return this;
    }

    public ImageRequest placeholder(Drawable placeholder) {
        this.placeholder = placeholder;
        return this;
    }
}
