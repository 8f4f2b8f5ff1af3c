/*
 * Static Android helpers for color math, unit conversion, file checks, app and service lookups,
 * theme values, custom toasts and opening an app's settings screen, plus a root check that is
 * computed once. The root check runs in the static initializer. hasSuBinary looks for an su file
 * in a fixed list of directories; on the first hit it runs id through su via isSuUidZero. If no
 * directory has su, it asks the shell "whereis su" through hasSuInPath. Toasts are inflated from a
 * custom layout and then handed to ToastCompat before show.
 */
package com.dp.sysmonitor.app.util.service;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.util.shell.CommandResult;
import com.dp.sysmonitor.app.util.shell.ShellBuilder;
import com.dp.sysmonitor.app.util.shell.ShellRunner;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

// Contains utility functions
public final class AndroidUtils {

    private static final boolean rooted;

    static {
        // This runs when the class is first initialized, so the first call to any member, even
        // withValue or dpToPx, runs the su probes and their shell commands on the calling thread;
        // later calls reuse the value.
        rooted = hasSuBinary();
    }

    // Sets the HSV value of given argb
    public static int withValue(int argb, float v) {
        final float[] hsv = new float[3];
        Color.colorToHSV(argb, hsv);
        hsv[2] = v;
        // The single-array HSVToColor sets alpha to 0xFF, so any alpha in argb is dropped; pure
        // red with v=0.5 comes back as opaque dark red.
        return Color.HSVToColor(hsv);
    }

    // Multiplies the HSV value of given argb by a scale
    public static int scaleValue(int argb, float scale) {
        final float[] hsv = new float[3];
        Color.colorToHSV(argb, hsv);
        // The value is multiplied rather than replaced, so a value of 0.8 with scale 0.5 becomes
        // 0.4; alpha is dropped as in withValue.
        hsv[2] *= scale;
        return Color.HSVToColor(hsv);
    }

    // Converts from _DP_ unit to pixels
    public static float dpToPx(final Context context, final float dp) {
        // Multiplies by the display density, so on a density of 2.0, 10 dp gives 20 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    // Null-safe equality check of two objects
    public static boolean equalsSafe(Object x, Object y) {
        // Two nulls are equal through ==, and a null x with a non-null y gives false without
        // calling equals.
        return x == y || (x != null && x.equals(y));
    }

    public static boolean fileExists(String filename) {
        return new File(filename).exists();
    }

    public static boolean fileExistsIn(String dir, String filename) {
        return new File(dir, filename).exists();
    }

    private static boolean hasSuBinary() {
        String[] pathsToCheck = { "/data/local/",
                "/data/local/bin/",
                "/data/local/xbin/",
                "/sbin/",
                "/su/bin/",
                "/system/bin/",
                "/system/bin/.ext/",
                "/system/bin/failsafe/",
                "/system/sd/xbin/",
                "/system/usr/we-need-root/",
                "/system/xbin/",

                "/cache",
                "/data",
                "/dev"
        };
        // Stops at the first directory that holds an entry named su and returns the uid check; the
        // remaining directories are not examined.
        for (String path : pathsToCheck)
            if (fileExistsIn(path, "su"))
                return isSuUidZero();

        // Reached only when no listed directory has su.
        return hasSuInPath();
    }


    public static void runGc() {
        Runtime.getRuntime().gc();
    }

    /**
     * @param context service, activity or application context
     * @param pkg package name (app id)
     * @return app label, or the given package name if the package isn't found
     */
    public static String getAppLabel(Context context, String pkg) {
        PackageManager packageManager = context.getPackageManager();
        try {
            ApplicationInfo ai = packageManager.getApplicationInfo(pkg, 0);
            return packageManager.getApplicationLabel(ai).toString();
        } catch (PackageManager.NameNotFoundException e) {
            // The package isn't installed or isn't visible, so the id itself serves as the label.
            return pkg;
        }
    }

    // Useful to help resolve theme colors
    public static int resolveThemeColor(final Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to the final value, whose data field
        // holds the color int.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            throw new IllegalStateException("Color attr not found");
        }
        return value.data;
    }

    // Getting of device's screen density & dimensions
    public static DisplayMetrics getDisplayMetrics(WindowManager windowManager) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics;
    }

    /**
     *
     * @param values basic members
     * @return hash of all the given members
     */
    public static int hashAll(Object... values) {
        // Order matters and nulls hash as 0, so hashAll(a, b) and hashAll(b, a) usually differ.
        return Arrays.hashCode(values);
    }

    public static boolean isRooted() {
        return rooted;
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE puts no cap on the list, and each entry is matched by its fully
        // qualified class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static void showToast(final Context context, final String msg) {
        showToastWithDuration(context, msg, Toast.LENGTH_SHORT);
    }

    public static void showToastWithDuration(Context context, String msg, int duration) {
        View layout = ((LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.custom_toast, null);

        ((TextView)layout.findViewById(R.id.textView)).setText(msg);

        Toast toast = new Toast(context);
        toast.setDuration(duration);
        toast.setView(layout);
        // This must come after setView, because applyToastContext replaces the context of the view
        // returned by getView.
        ToastCompat.applyToastContext(context, toast);

        toast.show();
    }

    public static boolean openAppSettings(Context context, String packageName) {
        try {
            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The package: scheme tells the details screen which app to show.
            i.setData(Uri.parse("package:" + packageName));
            context.startActivity(i);
            return true;
        } catch (ActivityNotFoundException e) {
            // No activity handles the settings action on this device, so the caller learns that
            // nothing was opened.
            return false;
        }
    }

    public static void sleepQuietly(long ms) {
        try {
            // An interrupt ends the sleep early and is swallowed, so callers cannot tell a full
            // sleep from a cut-short one.
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {}
    }

    // Converts SP to pixel
    public static float spToPx(final Context context, final float sp) {
        // Uses scaled density, which includes the user's font-size setting, unlike dpToPx.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                context.getResources().getDisplayMetrics());
    }

    private static boolean hasSuInPath() {
        try {
            CommandResult cr = ShellRunner.runWith(ShellBuilder.create(), "whereis su");
            // Success alone is not enough; whereis must also produce at least one output line.
            return cr.isSuccess() && cr.getStdOut().length > 0;
        } catch (IOException e) {
            return false;
        }
    }

    // Runs "id" through su and checks whether it reports uid 0
    private static boolean isSuUidZero() {
        ShellBuilder.Builder sb = ShellBuilder.create().builder();
        sb.args("su");
        ShellBuilder config = sb.build();
        try {
            // The built config starts the shell through su, so id runs under whatever uid su
            // grants; a line such as uid=0(root) gid=0(root) marks root.
            CommandResult cr = ShellRunner.runWith(config, "id");
            if (cr.isSuccess()) {
                for (String stdOut : cr.getStdOut()) {
                    if (stdOut.contains("uid=0"))
                        return true;
                }
            }
        } catch (IOException e) {
            // A failure to start su counts as not rooted.
            return false;
        }
        return false;
    }
}
