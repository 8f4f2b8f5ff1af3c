/*
 * Loads bitmaps for image views off the main thread and caches them in memory by key. enqueue
 * shows the placeholder and serves a cache hit at once; otherwise it pushes a LoadTask onto a
 * deque. A dispatcher thread drains the deque newest-first into a fixed thread pool. Each task
 * reads its view's size, waiting for the first pre-draw if there is none yet, asks the provider
 * for a bitmap of that size, posts it to the main thread and caches it. A view gets a bitmap only
 * while its tag still equals the request's tag.
 */
package com.dp.sysmonitor.app.util.image;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.dp.sysmonitor.app.util.service.AndroidUtils;
import com.dp.sysmonitor.app.util.service.Logger;
import com.dp.sysmonitor.app.util.service.NumberUtils;

import java.lang.ref.WeakReference;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ImageLoader {
    private final Object pauseLock = new Object();
    /**
     * Runs on the main looper. The tag is checked again here because the view may have been
     * rebound between load and delivery.
     */
    private static class DeliveryTask implements Runnable {
        WeakReference<ImageView> viewRef;
        Bitmap bitmap;
        Object tag;

        DeliveryTask(ImageView view, Bitmap bitmap, Object tag) {
            this.viewRef = new WeakReference<>(view);
            this.bitmap = bitmap;
            this.tag = tag;
        }

        @Override
        public void run() {
            ImageView view = viewRef.get();
            if (view != null && isTagMatch(view, tag)) {
                view.setImageBitmap(bitmap);
            }
            viewRef.clear();
            bitmap = null;
            tag = null;
        }
    }

    /**
     * One load for one view. It is also that view's pre-draw listener, which records a size the
     * task found missing.
     */
    private static class LoadTask implements Runnable, Comparable<LoadTask>,
            ViewTreeObserver.OnPreDrawListener {
        WeakReference<ImageLoader> loaderRef;
        WeakReference<ImageView> viewRef;
        String url;
        long timestamp;
        Object tag;
        /**
         * Cleared by cancelAll. It is checked both before and after the provider call, so a
         * cancelled task neither loads nor delivers.
         */
        boolean active;
        volatile boolean waiting;
        /**
         * Set when run found no size before the pre-draw. onPreDraw then hands the task back to
         * the loader.
         */
        private boolean deferred;
        private final Object lock = new Object();
        volatile int width, height;

        LoadTask(ImageLoader loader, String url, ImageView view, Object tag) {
            // Until the pre-draw has passed.
            this.waiting = true;
            this.loaderRef = new WeakReference<>(loader);
            this.url = url;
            this.viewRef = new WeakReference<>(view);
            this.tag = tag;
            this.active = true;
            this.width = this.height = 0;
            this.timestamp = System.currentTimeMillis();
        }

        private boolean hasValidSize() {
            boolean valid = width > 0 && height > 0;
            if (Build.VERSION.SDK_INT > 17) return valid;
            // on API 17 and below, also reject the 0xffffff size
            return valid && width != 0xffffff && height != 0xffffff;
        }

        /**
         * Returns true while either side is zero and no pre-draw has passed. The task then waits
         * for onPreDraw off the pool thread, so a view that is never drawn holds up no other load.
         */
        private boolean waitForLayout() {
            // The lock pairs with onPreDraw. Either run sees waiting already false and goes on, or
            // onPreDraw sees deferred set and pushes the task back. Without the lock, a pre-draw
            // landing between the two steps could leave the task never rerun.
            synchronized (lock) {
                deferred = waiting && (width == 0 || height == 0);
                return deferred;
            }
        }

        /**
         * Example: a task stamped 200 compared with one stamped 100 gives Long.compare(100, 200) =
         * -1, so the newer task sorts first in the pool's priority queue.
         */
        @Override
        public int compareTo(LoadTask t) {
            // Newest first, as the dispatcher takes them.
            return Long.compare(t.timestamp, timestamp);
        }

        @Override
        public boolean onPreDraw() {
            final ImageView view = viewRef.get();
            if (view != null) {
                // Removed on the first call, so the listener fires once.
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                width = view.getWidth();
                height = view.getHeight();
            }
            synchronized (lock) {
                waiting = false;
                ImageLoader loader = loaderRef.get();
                // push adds at the front, so the returned task is the next one the dispatcher
                // takes.
                if (deferred && loader != null)
                    loader.requests.push(this);
            }
            // Returning true lets the draw proceed.
            return true;
        }

        @Override
        public void run() {
            ImageLoader loader = loaderRef.get();
            ImageView view = viewRef.get();
            if (active && loader != null && view != null) {
                width = view.getWidth();
                height = view.getHeight();
                // The early return keeps both weak references, which onPreDraw needs to re-queue
                // the task. The cleanup at the end runs only for tasks that get past this point.
                if (waitForLayout())
                    return;
                // Re-reads the weak references, since the loader or view may have been collected
                // meanwhile.
                loader = loaderRef.get();
                view = viewRef.get();
                // A size still invalid after the pre-draw, or a provider cleared by shutdown,
                // skips the load.
                if (loader != null && view != null && hasValidSize() && loader.provider != null) {
                    Bitmap bitmap = loader.provider.loadBitmap(view.getContext(), url, width, height);
                    if (active && bitmap != null && isTagMatch(view, tag)) {
                        loader.deliverBitmap(view, bitmap, tag, url);
                    }
                }
            }
            loaderRef.clear();
            viewRef.clear();
        }
    }

    /**
     * One sixteenth of the heap limit in bytes: 256 MB of max memory gives 16 MB. Any cache size
     * passed in is also capped at this value.
     */
    public static final int memoryCacheSize = (int) (Runtime.getRuntime().maxMemory() / 16);
    private final LruCache<String, Bitmap> memoryCache;
    private BitmapProvider provider;
    private Handler handler;
    /**
     * Used as a stack: enqueue and onPreDraw push at the front and the dispatcher takes from the
     * front, so the latest request goes first.
     */
    private final BlockingDeque<LoadTask> requests;
    private volatile boolean paused, running;
    private Thread thread;
    private ExecutorService executor;

    public ImageLoader(BitmapProvider provider) {
        this(provider, memoryCacheSize);
    }

    public ImageLoader(BitmapProvider provider, int maxCacheSize) {
        // Uses one fewer thread than there are cores, for example 7 on 8 cores. On one core the
        // result is 0, which the clamp below raises to 1.
        this(provider, maxCacheSize,
                Runtime.getRuntime().availableProcessors() - 1);
    }

    public ImageLoader(BitmapProvider provider, int maxCacheSize,
                       int maxThreads) {
        this.provider = provider;
        maxCacheSize = Math.min(maxCacheSize, memoryCacheSize);
        Logger.debugTagged(ImageLoader.class, String.format("cache size: %.2f MB",
                NumberUtils.bytesToMegabytes(maxCacheSize)));
        int coreThreads = NumberUtils.clampInt(maxThreads, 1,
                Runtime.getRuntime().availableProcessors());
        // Core and maximum size are equal, so the pool is fixed. The unbounded priority queue
        // holds the waiting tasks in compareTo order.
        executor = new ThreadPoolExecutor(coreThreads, coreThreads, 100L,
                TimeUnit.MILLISECONDS,
                new PriorityBlockingQueue<>());
        memoryCache = new LruCache<String, Bitmap>(maxCacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Counts bytes, to match the byte-based maxCacheSize. From API 19 the allocation
                // size can exceed the pixel size when a bitmap's buffer was reused.
                if (Build.VERSION.SDK_INT < 19) {
                    return value.getByteCount();
                }
                return value.getAllocationByteCount();
            }

            @Override
            protected void entryRemoved(boolean evicted, String key,
                                        Bitmap oldValue, Bitmap newValue) {
            }
        };
        requests = new LinkedBlockingDeque<>();
        handler = new Handler(Looper.getMainLooper());
        startLoaderThread();
    }

    private void startLoaderThread() {
        running = true;
        paused = false;
        thread = new Thread(this::processRequests);
        thread.start();
    }

    private static boolean isTagMatch(ImageView view, Object tag) {
        Object viewTag = view.getTag();
        return viewTag != null && viewTag.equals(tag);
    }

    /**
     * Called from a pool thread. The key is the request key, the same one enqueue looks up.
     */
    private void deliverBitmap(ImageView view, Bitmap bitmap, Object tag, String cacheKey) {
        // ui deliver
        handler.post(new DeliveryTask(view, bitmap, tag));
        synchronized(memoryCache) {
            memoryCache.put(cacheKey, bitmap);
        }
    }

    /**
     * Body of the dispatcher thread. It only moves tasks from the deque to the pool, so a slow
     * load never stops the next request from being taken.
     */
    private void processRequests() {
        LoadTask task;
        while (running) {
            synchronized (pauseLock) {
                while (paused) {
                    try {
                        pauseLock.wait();
                    } catch (InterruptedException ignored) { }
                }
            }

            try {
                // Blocks while the deque is empty. shutdown's interrupt ends the wait so the loop
                // can recheck running.
                task = requests.takeFirst();
                executor.execute(task);
            } catch (InterruptedException e) {

            }
            AndroidUtils.sleepQuietly(1L);
        }
        // Reached only after running turns false. shutdownNow also interrupts loads in progress.
        executor.shutdown();
        executor.shutdownNow();
    }

    public void cancelAll() {
        // Only tasks still in the deque are marked. Tasks already handed to the pool, or waiting
        // for a pre-draw, keep active set.
        for (LoadTask task : requests) {
            task.active = false;
        }
        requests.clear();
    }

    public void clearMemoryCache() {
        synchronized (memoryCache) {
            memoryCache.evictAll();
        }
    }

    /**
     * Stops the loop flag, then drops queued tasks and pending deliveries, then wakes the
     * dispatcher, paused or waiting for a request, so it can see the flag.
     */
    public void shutdown() {
        running = false;
        cancelAll();
        handler.removeCallbacksAndMessages(null);
        synchronized (pauseLock) {
            pauseLock.notify();
        }
        thread.interrupt();
        clearMemoryCache();
        thread = null;
        // With the provider gone, any task still running skips its load.
        provider = null;
        AndroidUtils.runGc();
    }

    void enqueue(final ImageRequest request) {
        final ImageView view = request.view;
        // Set before the lookup so the view shows no older image while the new one loads. A cache
        // hit replaces it at once.
        view.setImageDrawable(request.placeholder);

        Bitmap cachedBitmap;
        synchronized(memoryCache) {
            cachedBitmap = memoryCache.get(request.key);
        }

        if (cachedBitmap == null) {
            // The request key serves as both the url given to the provider and the cache key.
            LoadTask task = new LoadTask(this, request.key, view, request.tag);
            // The next pre-draw records the view's size and hands back a task that found none.
            view.getViewTreeObserver().addOnPreDrawListener(task);
            requests.push(task);
        } else { // found bitmap in cache
            // A view whose tag differs from the request's, or is null, keeps the placeholder even
            // on a cache hit.
            if (isTagMatch(view, request.tag))
                view.setImageBitmap(cachedBitmap);
        }
    }

    public ImageRequest newRequest(String key) {
        return new ImageRequest(this, key);
    }
}
