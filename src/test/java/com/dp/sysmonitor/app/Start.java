/*
 * Runs the app the way a launch would and reports what is on screen. start grants storage
 * permissions, feeds host network totals into TrafficStats, launches through Screens.startMain and
 * lets the monitors work. It can then follow one drawer item into the screen it opens, settle
 * animations, and print the tabs, the visible texts and an owned dialog before an optional PNG.
 * Time advances in alternating slices of real sleep and main-looper idling, so both the background
 * monitor threads and the posted UI work make progress.
 */
package com.dp.sysmonitor.app;

import static com.dp.sysmonitor.app.Screens.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.dp.sysmonitor.app.services.system_monitor.SystemMonitorService;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTrafficStats;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts the app as Android would, under Robolectric and outside the test run (surefire's default
 * includes don't match this name):
 * <pre>
 * stubs/device/run.sh mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false \
 *     [-Dopen="Drawer item title"] [-Dseconds=5] [-Drobolectric.graphicsMode=NATIVE]
 * </pre>
 * It resolves the manifest's launcher activity, starts it with the services it starts, lets the
 * monitors run, optionally opens a drawer item, prints the tabs and the texts on screen and, in
 * NATIVE graphics mode on x86, saves the window as start.png in the build directory.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The first reading of /proc/net/dev; later totals are reported as differences from it.
     */
    private long[] trafficBase;

    @Test
    public void start() throws Exception {
        System.out.println("Application: " + app.getClass().getName());
        // The user accepts the storage prompt that the file manager and the cache cleaner show.
        org.robolectric.Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Taken before launch, so the first totals the app sees are zero.
        trafficStats();
        // The manifest's launcher activity, started with the service it starts (Screens.startMain).
        Activity screen = Screens.startMain().get();
        // The window is reported as focused, as a shown activity in front would be.
        screen.onWindowFocusChanged(true);
        System.out.println("Launcher: " + screen.getClass().getName());
        // Seconds default to 5 when the property is not set.
        run(Integer.getInteger("seconds", 5));

        String open = System.getProperty("open");
        if (open != null && !open.isEmpty()) {
            screen = openDrawerItem(screen, open);
            run(2);
        }

        frames(screen.getWindow().getDecorView());
        printTabs(screen);
        System.out.println("Screen " + screen.getClass().getSimpleName() + ":");
        printTexts(screen.getWindow().getDecorView(), "  ");
        // The latest dialog is printed only when it is still showing and belongs to this screen or
        // to no activity.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()
                && (dialog.getOwnerActivity() == null || dialog.getOwnerActivity() == screen)) {
            System.out.println("Dialog:");
            printTexts(dialog.getWindow().getDecorView(), "  ");
        }
        savePng(screen.getWindow().getDecorView());
    }

    /** The monitors run on their own threads and post to the main looper: let both go on. */
    private void run(int seconds) throws Exception {
        // Each second is four rounds of 250 ms real sleep, a traffic update and 250 ms of looper
        // time, so seconds 5 gives 20 rounds.
        for (int i = 0; i < seconds * 4; i++) {
            Thread.sleep(250);
            trafficStats();
            idle(250);
        }
    }

    /**
     * Plays the host's part for TrafficStats, whose totals Robolectric leaves unsupported: this
     * machine's received and sent bytes from /proc/net/dev, loopback aside. The shadow holds ints,
     * which a machine's totals outgrow, so they count from the start's first reading.
     */
    private void trafficStats() throws IOException {
        long[] total = new long[2];
        for (String line : Files.readAllLines(Paths.get("/proc/net/dev"))) {
            // Splits on colons and whitespace: a line such as "eth0: 1000 10 0 0 0 0 0 0 500 ..."
            // gives the name in parts[0], received bytes in parts[1] and sent bytes in parts[9].
            // Header lines have no colon and are skipped.
            String[] parts = line.trim().split("[:\\s]+");
            if (line.contains(":") && !parts[0].equals("lo")) {
                total[0] += Long.parseLong(parts[1]);
                total[1] += Long.parseLong(parts[9]);
            }
        }
        if (trafficBase == null) trafficBase = total;
        // The casts keep only the low 32 bits, so a difference above Integer.MAX_VALUE, about 2
        // GiB, shows as negative.
        ShadowTrafficStats.setTotalRxBytes((int) (total[0] - trafficBase[0]));
        ShadowTrafficStats.setTotalTxBytes((int) (total[1] - trafficBase[1]));
    }

    /** Opens the drawer, taps the item of that title and follows a screen it starts. */
    private Activity openDrawerItem(Activity screen, String title) throws Exception {
        DrawerLayout drawer = Screens.find(screen.getWindow().getDecorView(), DrawerLayout.class);
        NavigationView navigation = Screens.find(screen.getWindow().getDecorView(),
                NavigationView.class);
        if (drawer == null || navigation == null) {
            throw new AssertionError("No drawer on " + screen.getClass().getSimpleName());
        }
        drawer.openDrawer(GravityCompat.START);
        idle(500);
        Menu menu = navigation.getMenu();
        MenuItem item = null;
        // Takes the first visible item whose title equals the text, ignoring case.
        for (int i = 0; i < menu.size() && item == null; i++) {
            if (menu.getItem(i).isVisible()
                    && menu.getItem(i).getTitle().toString().equalsIgnoreCase(title)) {
                item = menu.getItem(i);
            }
        }
        if (item == null) {
            throw new AssertionError("No visible drawer item \"" + title + "\"");
        }
        System.out.println("Opening drawer item: " + item.getTitle());
        menu.performIdentifierAction(item.getItemId(), 0);
        idle(500);
        Intent next = shadowOf(screen).getNextStartedActivity();
        // An item that starts no activity leaves the current screen as the result.
        if (next == null || next.getComponent() == null) {
            return screen;
        }
        // Focus moves from the old screen to the new one, as when one activity covers another.
        screen.onWindowFocusChanged(false);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(
                next.getComponent().getClassName());
        Activity opened = Robolectric.buildActivity(type, next).setup().get();
        opened.onWindowFocusChanged(true);
        // A service the screen starts (the file manager's folder scanner) runs as well; the
        // monitor service runs already.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> service = (Class<? extends Service>) Class.forName(
                    started.getComponent().getClassName());
            if (service != SystemMonitorService.class) {
                Robolectric.buildService(service, started).create().startCommand(0, 1);
                System.out.println("Service started: " + service.getName());
            }
        }
        idle(0);
        return opened;
    }

    /** Lets scrolls and slides finish as drawn frames would: Robolectric draws no frames itself. */
    private static void frames(View decor) {
        // 60 rounds of 16 ms, about one second of frames, with a scroll step for every view in
        // each round.
        for (int i = 0; i < 60; i++) {
            idle(16);
            computeScroll(decor);
        }
    }

    private static void computeScroll(View view) {
        // Each view advances its own scroller, and parents are stepped before their children.
        view.computeScroll();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                computeScroll(group.getChildAt(i));
            }
        }
    }

    private static void printTabs(Activity screen) {
        TabLayout tabs = Screens.find(screen.getWindow().getDecorView(), TabLayout.class);
        if (tabs == null) {
            return;
        }
        StringBuilder line = new StringBuilder("Tabs:");
        for (int i = 0; i < tabs.getTabCount(); i++) {
            TabLayout.Tab tab = tabs.getTabAt(i);
            // The selected tab is shown in brackets, as in "Tabs: [CPU] | GPU".
            line.append(i == 0 ? " " : " | ").append(tab.isSelected() ? "[" : "")
                    .append(tab.getText()).append(tab.isSelected() ? "]" : "");
        }
        System.out.println(line);
    }

    /** Texts of the views that are shown and on screen, in drawing order. */
    private static void printTexts(View view, String indent) {
        Rect rect = new Rect();
        // A hidden or off-screen view is skipped together with all its children.
        if (!view.isShown() || !view.getGlobalVisibleRect(rect)) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                // Texts are trimmed, and multi-line ones are joined with " / " to stay on one
                // line.
                System.out.println(indent + text.toString().trim().replace("\n", " / "));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }

    private static void savePng(View decor) throws Exception {
        String arch = System.getProperty("os.arch", "");
        // Saving needs NATIVE graphics mode on an amd64 or x86_64 JVM; otherwise only a note is
        // printed.
        if (!"NATIVE".equalsIgnoreCase(System.getProperty("robolectric.graphicsMode"))
                || !(arch.equals("amd64") || arch.equals("x86_64"))) {
            System.out.println("No PNG: needs -Drobolectric.graphicsMode=NATIVE on x86");
            return;
        }
        // The bitmap has the decor's laid-out size; a zero width or height makes createBitmap
        // throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Written to the directory in the build.dir property, target by default, as a lossless
        // PNG.
        File file = new File(System.getProperty("build.dir", "target"), "start.png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("PNG: " + file.getAbsolutePath() + " (" + bitmap.getWidth() + "x"
                + bitmap.getHeight() + ")");
    }
}
