/*
 * On API 25 and below, wraps a toast view's context so that a BadTokenException thrown while the
 * toast window is added is logged instead of crashing. applyToastContext uses reflection to
 * replace the mContext field of the toast's view with a ToastContext. Its getApplicationContext
 * returns a WindowSafeContext, whose window service is a SafeWindowManager that delegates its
 * calls and catches the exception only in addView. On newer versions the toast is left untouched.
 */
package com.dp.sysmonitor.app.util.service;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.graphics.Region;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import java.lang.reflect.Field;

// Guards toasts against BadTokenException crashes on older platform versions
public class ToastCompat {

    static void applyToastContext(Context context, Toast toast) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) { // API lvl <= 25
            try {
                // mContext is declared on View, so the lookup uses View.class whatever the
                // concrete view type is.
                Field toastField = View.class.getDeclaredField("mContext");
                toastField.setAccessible(true);
                // toast.getView() must already be set; without a view this set fails and, like any
                // reflection failure here, is ignored, leaving the toast unchanged.
                toastField.set(toast.getView(), new ToastContext(context));
            } catch (Exception ignored) { }
        }
    }

    private static class SafeWindowManager implements WindowManager {
        private WindowManager delegate;

        SafeWindowManager(WindowManager delegate) {
            this.delegate = delegate;
        }

        @Override
        public void addView(View view, ViewGroup.LayoutParams params) {
            try {
                delegate.addView(view, params);
            } catch (BadTokenException e) {
                // The exception is logged at debug level and the view is not added, so that one
                // toast is skipped rather than crashing the app.
                Logger.debugTagged(ToastCompat.class, "Caught BadTokenException crash");
            }
        }

        @Override
        public Display getDefaultDisplay() {
            return delegate.getDefaultDisplay();
        }

        @Override
        public void updateViewLayout(View view, ViewGroup.LayoutParams params) {
            delegate.updateViewLayout(view, params);
        }

        @Override
        public void removeView(View view) {
            delegate.removeView(view);
        }

        @Override
        public void removeViewImmediate(View view) {
            delegate.removeViewImmediate(view);
        }

        @Override
        public void requestAppKeyboardShortcuts(KeyboardShortcutsReceiver receiver, int deviceId) {
            delegate.requestAppKeyboardShortcuts(receiver, deviceId);
        }

        public Region getCurrentImeTouchRegion() {
            return delegate.getCurrentImeTouchRegion();
        }
    }

    private static class WindowSafeContext extends ContextWrapper {

        public WindowSafeContext(Context base) {
            super(base);
        }

        @Override
        public Object getSystemService(String name) {
            // Only the window service is wrapped; every other service name passes through to the
            // base context.
            if (Context.WINDOW_SERVICE.equals(name)) {
                WindowManager wm = (WindowManager)
                        getBaseContext().getSystemService(name);
                // A new wrapper is created on each lookup; it holds no state beyond its delegate.
                return new SafeWindowManager(wm);
            }
            return super.getSystemService(name);
        }
    }

    private static class ToastContext extends ContextWrapper {

        public ToastContext(Context base) {
            super(base);
        }

        @Override
        public Context getApplicationContext() {
            // The real application context is wrapped anew on each call, so anything that gets the
            // window service through the view's application context receives the guarded manager.
            Context context = getBaseContext().getApplicationContext();
            return new WindowSafeContext(context);
        }
    }
}
