/*
 * Shows a floating window that a started service draws above other apps, binds to
 * SystemMonitorService, and hands that service's monitor manager to a subclass that draws the
 * content. onCreate prepares the main-thread handler, the binder and the starting orientation.
 * onStartCommand then inflates the views, adds the window and binds. The shared layoutParams holds
 * the window's top-left position and is rewritten by the first-draw clamp, by title drags and by
 * rotations, and each move is reported through onPositionChanged. Preference changes are routed to
 * subclass hooks, and onDestroy removes the window, releases the monitor and unbinds.
 */
package com.dp.sysmonitor.app.services.floating_mode;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dp.sysmonitor.app.GraphViewSettings;
import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.activities.MainActivity;
import com.dp.sysmonitor.app.monitor.group.MonitorJobManager;
import com.dp.sysmonitor.app.services.PreferenceService;
import com.dp.sysmonitor.app.services.system_monitor.SystemMonitorService;
import com.dp.sysmonitor.app.util.service.AndroidUtils;
import com.dp.sysmonitor.app.util.service.NumberUtils;
import com.dp.sysmonitor.app.util.service.ServiceBinder;

public abstract class FloatingModeOverlay extends PreferenceService implements ServiceConnection,
        View.OnTouchListener, View.OnClickListener {
    /**
     * Created in addOverlayWindow; receives every touch on the title through onTouch and drives
     * GestureListener.
     */
    private GestureDetector gestureDetector;

    /**
     * The resize handle; it fades out after a delay via hideRunnable and comes back on taps or
     * anchor touches.
     */
    ImageButton anchorButton;
    /**
     * Created in addOverlayWindow with START|TOP gravity, so x and y are pixel offsets from the
     * screen's top-left corner.
     */
    private WindowManager.LayoutParams layoutParams;
    private View overlayView;

    /**
     * Bound to the main looper, so posted runnables such as hideRunnable touch views on the UI
     * thread.
     */
    protected Handler handler;

    private SystemMonitorService systemMonitorService;
    /**
     * Created in onCreate, bound in onStartCommand, and unbound and closed in onDestroy.
     */
    private ServiceBinder serviceConnector;

    /**
     * Orientation of the last configuration seen, so that only a rotation rescales the position.
     */
    private int orientation;

    /**
     * Returns null, so clients cannot bind to this service; it only runs as a started service.
     */
    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Fades the anchor to transparent; it is posted only through the handler, and removeCallbacks
     * is called before each repost so at most one copy waits.
     */
    private Runnable hideRunnable = () ->
            anchorButton.animate()
                    .alpha(0f)
                    .setInterpolator(new DecelerateInterpolator())
                    .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
                    .setListener(new HideAnimatorListener(this));

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        serviceConnector = new ServiceBinder(SystemMonitorService.class, this);
        // Stores the starting orientation so the first onConfigurationChanged has a value to
        // compare against.
        orientation = getResources().getConfiguration().orientation;
    }

    /**
     * Clearing the listener matters because a ViewPropertyAnimator keeps its listener across
     * animate() calls, and an old end callback must not fire again.
     */
    private void applyOpacity() {
        overlayView.animate()
                .alpha(getOpacity())
                .setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime))
                .setInterpolator(new DecelerateInterpolator())
                .setListener(null);
    }

    private void openMainActivity() {
        Intent activityIntent = new Intent(this, MainActivity.class);
        // NEW_TASK is needed because the activity is started from a service context, not from an
        // activity.
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(activityIntent);
    }

    private void showAnchor() {
        // Visibility is restored before the fade-in so a previously hidden anchor can be seen
        // again.
        anchorButton.setVisibility(View.VISIBLE);
        anchorButton.animate()
                .alpha(1f)
                .setInterpolator(new DecelerateInterpolator())
                .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
                .setListener(null);
    }

    @Override
    public final void onClick(View v) {
        switch (v.getId()) {
            case R.id.title:
                openMainActivity();
                break;
            case R.id.cancel_button:
                // The window shrinks and fades first; only when the animation ends does stopSelf
                // run, which leads to onDestroy removing the window.
                overlayView.animate()
                        .alpha(0f)
                        .scaleX(0.75f)
                        .scaleY(0.75f)
                        .setDuration(getResources().getInteger(
                                android.R.integer.config_shortAnimTime))
                        .setInterpolator(new DecelerateInterpolator())
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                overlayView.setVisibility(View.GONE);
                                stopSelf();
                            }
                        });
                break;
        }
    }

    /**
     * The view must already have layout params; they are changed in place and then reassigned so
     * the view lays out again.
     */
    protected final void setViewSize(View view, int width, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        params.height = height;
        view.setLayoutParams(params);
    }

    private WindowManager.LayoutParams createLayoutParams() {
        // NOT_FOCUSABLE leaves keys and input focus to the app underneath, and LAYOUT_NO_LIMITS
        // lets the window reach past the screen edges.
        int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        // From Android O on, overlays must use TYPE_APPLICATION_OVERLAY; older releases fall back
        // to TYPE_PHONE.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    flags,
                    PixelFormat.TRANSLUCENT);
        } else {
            return new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    flags,
                    PixelFormat.TRANSLUCENT);
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        // Only a real switch between portrait and landscape repositions the window; other
        // configuration changes and undefined orientations leave it alone.
        if(newConfig.orientation != orientation
                && (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT
                || newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)) {
            orientation = newConfig.orientation;
            DisplayMetrics metrics = AndroidUtils.getDisplayMetrics(windowManager);
            // Rescale the window position from the old screen dimensions to the rotated ones
            float newX = ((float) layoutParams.x) / metrics.heightPixels * metrics.widthPixels;
            float newY = ((float) layoutParams.y) / metrics.widthPixels * metrics.heightPixels;
            layoutParams.x = (int) newX;
            layoutParams.y = (int) newY;
            windowManager.updateViewLayout(overlayView, layoutParams);
            onPositionChanged(layoutParams.x, layoutParams.y);
        }
    }

    private void setupViews() {
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated with no parent, because the view becomes a window root through the window
        // manager.
        overlayView = inflater.inflate(getLayoutResId(), null);

        anchorButton = overlayView.findViewById(R.id.resize_anchor);
        TextView title = overlayView.findViewById(R.id.title);
        ImageButton cancelButton = overlayView.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(this);

        anchorButton.setOnTouchListener(new DragListener());

        // Runs once the view is attached. The anchor appears, then fades out after 2 seconds.
        overlayView.post(() -> {
            showAnchor();
            scheduleHide(2000);
        });

        // Title touches go to the gesture detector, which moves the window, opens the app on long
        // press or double tap, and shows the anchor on a single tap.
        title.setOnTouchListener(this);
        title.setOnClickListener(this);

        overlayView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself on the first call, so the clamp and the entry
                // animation happen once per window, after the first measure.
                overlayView.getViewTreeObserver().removeOnPreDrawListener(this);
                WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics metrics = AndroidUtils.getDisplayMetrics(windowManager);
                int width = overlayView.getMeasuredWidth();
                int height = overlayView.getMeasuredHeight();
                // Right and bottom are clamped first and left and top last, so a window larger
                // than the screen ends up pinned at 0. Example: on a 1080 px wide screen, a 400 px
                // wide window at x=900 moves to 680.
                if (layoutParams.x + width > metrics.widthPixels) {
                    layoutParams.x = metrics.widthPixels - width;
                }
                if (layoutParams.y + height > metrics.heightPixels) {
                    layoutParams.y = metrics.heightPixels - height;
                }
                if (layoutParams.x < 0) {
                    layoutParams.x = 0;
                }
                if (layoutParams.y < 0) {
                    layoutParams.y = 0;
                }
                windowManager.updateViewLayout(overlayView, layoutParams);

                // Entry animation: from invisible at 75% scale to the opacity preference at full
                // size.
                overlayView.setAlpha(0f);
                overlayView.setScaleX(0.75f);
                overlayView.setScaleY(0.75f);
                overlayView.animate()
                        .alpha(getOpacity())
                        .scaleX(1f)
                        .scaleY(1f)
                        .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
                        .setInterpolator(new DecelerateInterpolator())
                        .setListener(null);
                return true;
            }
        });

        // Gives the subclass the inflated root so it can find and fill its own views.
        bindContent(overlayView);
    }

    /**
     * Removing before posting restarts the countdown, so repeated taps push the hide back rather
     * than stacking fades.
     */
    private void scheduleHide(long delay) {
        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, delay);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every call inflates and adds a window before binding. START_STICKY asks the system to
        // recreate the service if it is killed.
        addOverlayWindow();
        serviceConnector.bind(this);
        return START_STICKY;
    }

    private void addOverlayWindow() {
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // setupViews runs before layoutParams exists; that is fine because its listeners read
        // layoutParams only later, after addView.
        setupViews();
        layoutParams = createLayoutParams();
        gestureDetector = new GestureDetector(this, new GestureListener());

        layoutParams.gravity = Gravity.START | Gravity.TOP;
        layoutParams.x = getDefaultX();
        layoutParams.y = getDefaultY();

        // If the window manager rejects the window, the user gets a toast and the service stops
        // itself.
        try {
            windowManager.addView(overlayView, layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
            AndroidUtils.showToast(this, getString(R.string.error_creating_floating_window));
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Removal is wrapped because the view may never have been added, for example after addView
        // failed.
        try {
            windowManager.removeView(overlayView);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
        // Pending hide animations are dropped so none run against a removed window.
        handler.removeCallbacksAndMessages(null);
        releaseMonitor();
        handler.removeCallbacksAndMessages(null);
        serviceConnector.unbind(this);
        serviceConnector.close();
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The cast expects the local binder that SystemMonitorService returns within the same
        // process.
        systemMonitorService = ((SystemMonitorService.LocalBinder) service).getService();
        onMonitorBound(systemMonitorService.getMonitorManager());
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        systemMonitorService = null;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        // Every title touch goes to the detector, and its result decides whether the event is
        // consumed.
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Each known key maps to one hook; opacity is applied here directly. Any other key is
        // ignored.
        switch(key) {
            case "key_fm_graph_line_width":
                onLineWidthChanged();
                break;
            case "key_fm_grid_cell_size":
                onGridCellSizeChanged();
                break;
            case "key_fm_hide_grid":
                onGridHiddenChanged();
                break;
            case "key_fm_opacity":
                applyOpacity();
                break;
            case "key_static_grid":
                onStaticGridChanged();
                break;
        }
    }

    /**
     * Line width and opacity are stored as strings and parsed. Float.parseFloat accepts the
     * trailing "f" in the defaults, and a non-numeric value throws NumberFormatException.
     */
    float getLineWidth() {
        return Float.parseFloat(preferences.getString("key_fm_graph_line_width", "1.0f"));
    }

    int getGridCellSize() {
        return preferences.getInt("key_fm_grid_cell_size",
                GraphViewSettings.GRAPH_VIEW_SIZE);
    }

    boolean isGridHidden() {
        return preferences.getBoolean("key_fm_hide_grid", true);
    }

    float getOpacity() {
        return Float.parseFloat(preferences.getString("key_fm_opacity", "0.8f"));
    }

    boolean isStaticGrid() {
        return preferences.getBoolean("key_static_grid", true);
    }

    /**
     * Subclass hooks: the layout and content binding during setup, the default position when the
     * window is added, monitor bind and release around the service binding, position reports after
     * every move, and the size getters and resizeOverlay for anchor drags.
     */
    abstract int getLayoutResId();
    abstract void bindContent(View rootView);
    abstract int getDefaultX();
    abstract int getDefaultY();
    abstract void onMonitorBound(MonitorJobManager monitorJobManager);
    abstract void onPositionChanged(int newX, int newY);
    abstract void releaseMonitor();
    abstract void resizeOverlay(int width, int height);
    abstract int getDragRatio();
    abstract int getWindowWidth();
    abstract int getWindowHeight();
    abstract void onLineWidthChanged();
    abstract void onGridCellSizeChanged();
    abstract void onGridHiddenChanged();
    abstract void onStaticGridChanged();

    /**
     * Moves the window by the pointer's total offset from where the gesture began, not by summing
     * scroll deltas, so rounding never builds up.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        private int startWindowX, startWindowY, startRawX, startRawY;

        @Override
        public boolean onDown(MotionEvent e) {
            // Snapshots the window and pointer positions; returning true is what makes the
            // detector report the rest of the gesture.
            startWindowX = layoutParams.x;
            startWindowY = layoutParams.y;
            startRawX = (int) e.getRawX();
            startRawY = (int) e.getRawY();
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            openMainActivity();
        }

        /**
         * A tap shows the anchor again and restarts the 2-second hide.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            handler.removeCallbacks(hideRunnable);
            showAnchor();
            scheduleHide(2000);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Example: with the window at x=100 and the finger pressed at raw x 300 then moved to
            // 350, x becomes 100+50=150. The drag is not clamped to the screen.
            layoutParams.x = startWindowX + (int) (e2.getRawX() - startRawX);
            layoutParams.y = startWindowY + (int) (e2.getRawY() - startRawY);

            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            windowManager.updateViewLayout(overlayView, layoutParams);
            onPositionChanged(layoutParams.x, layoutParams.y);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Flings are not handled, so the window stops where the finger lifts.
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Hides the anchor at once, not after a delay, then opens the app.
            handler.removeCallbacks(hideRunnable);
            handler.post(hideRunnable);
            openMainActivity();
            return true;
        }
    }

    /**
     * Handles touches on the anchor button. It passes a clamped size to resizeOverlay. Bounds
     * are at least 80 dp by 15 dp and at most the full width and a third of the height. They are
     * taken from the display once, when the listener is created.
     */
    private class DragListener implements View.OnTouchListener {
        private final int minX;
        private final int minY;
        private final int maxX;
        private final int maxY;

        /**
         * Pointer position and window size at ACTION_DOWN; every move is measured from these.
         */
        private float startRawX, startRawY;
        private float startWindowX, startWindowY;
        private int dragRatio;

        DragListener() {
            WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            DisplayMetrics metrics = AndroidUtils.getDisplayMetrics(windowManager);
            minX = (int) AndroidUtils.dpToPx(FloatingModeOverlay.this, 80f);
            minY = (int) AndroidUtils.dpToPx(FloatingModeOverlay.this, 15f);
            maxX = metrics.widthPixels;
            maxY = metrics.heightPixels / 3;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    handler.removeCallbacks(hideRunnable);
                    showAnchor();
                    startRawX = event.getRawX();
                    startRawY = event.getRawY();
                    // The ratio is read at each press, so a changed subclass value takes effect on
                    // the next drag.
                    dragRatio = getDragRatio();
                    startWindowX = getWindowWidth();
                    startWindowY = getWindowHeight();
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    // A ratio of zero or less turns resizing off and also avoids dividing by zero.
                    if (dragRatio > 0) {
                        // Vertical movement is scaled down by the drag ratio
                        int x = (int) ((event.getRawX() - startRawX) + startWindowX);
                        // Example: with ratio 2, height 300 and the finger moved 100 px down, y =
                        // 100/2 + 300 = 350, then clamped to at most a third of the screen height.
                        int y = (int) ((event.getRawY() - startRawY) / dragRatio + startWindowY);

                        int newX = NumberUtils.clampInt(x, minX, maxX);
                        int newY = NumberUtils.clampInt(y, minY, maxY);

                        resizeOverlay(newX, newY);
                    }
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    // Once the finger lifts, the anchor fades out after 1 second.
                    scheduleHide(1000);
                    break;
                }
                case MotionEvent.ACTION_CANCEL: {
                    // A cancelled gesture hides the anchor the same way as a lift, so it does not
                    // stay visible.
                    scheduleHide(1000);
                    break;
                }
            }

            // Consuming every event keeps the anchor receiving the move and up events of its own
            // gesture.
            return true;
        }
    }
}
