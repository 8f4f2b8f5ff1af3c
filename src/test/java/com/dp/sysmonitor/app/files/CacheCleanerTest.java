/*
 * Drives the cache cleaner screen end to end. setUp installs a second app and writes cache files
 * of known sizes, and open reaches the activity through MainActivity's drawer. Tests read the list
 * through recycler, which lays it out at a fixed 1080x2000 so the rows exist as children. Rows are
 * found by package name, and clicking clear runs real deletions, so waitFor polls until the files
 * or the list catch up. Expected size strings are built with SizeValue.
 */
package com.dp.sysmonitor.app.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.dp.sysmonitor.app.Screens.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.Screens;
import com.dp.sysmonitor.app.activities.MainActivity;
import com.dp.sysmonitor.app.activities.CacheCleanerActivity;
import com.dp.sysmonitor.app.cache.sort.SortDialog;
import com.dp.sysmonitor.app.util.valuewithunit.SizeValue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The cache cleaner opened from MainActivity's drawer. The app sees itself rooted here, so du and
 * rm -rf really run on /data/data/<pkg>/cache: only inside the device stand-in, whose /data is a
 * tmpfs.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheCleanerTest {
    private static final String OTHER = "com.example.cached";
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<CacheCleanerActivity> controller;
    private CacheCleanerActivity activity;

    @Before
    public void setUp() throws IOException {
        // Looks in /proc/mounts for a line with mount point /data and type tmpfs, such as "tmpfs
        // /data tmpfs rw 0 0". Without one, the test stops before any file is written.
        assertTrue("needs stubs/device/run.sh (tmpfs /data)", Files.readAllLines(Paths.get("/proc/mounts"))
                .stream().anyMatch(line -> line.matches("\\S+ /data tmpfs .*")));
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A second launchable app next to this one.
        Screens.installApp(OTHER, "Cached app", 0, 0, true);

        // The other app holds 8192 + 4096 = 12288 bytes, counting the nested dir, and this app
        // holds 4096. That makes the 16384 total the first test expects.
        write(OTHER, "a", 8192);
        write(OTHER, "dir/b", 4096);
        write(app.getPackageName(), "c", 4096);
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
    }

    @Test
    public void listsCacheSizesAndClearingDropsTheTotalToZero() {
        open();
        // The other app, which has the larger cache, is listed first.
        assertEquals(list("Cached app", app.getString(R.string.app_name)), column(R.id.app_name));
        assertEquals(list(size(12288), size(4096)), column(R.id.cache_size));
        assertEquals(total(16384), activity.getSupportActionBar().getSubtitle().toString());

        for (String pkg : list(OTHER, app.getPackageName())) {
            row(pkg).findViewById(R.id.clear_cache).performClick();
            // Waits until this package's cache directory is empty before clicking the next row.
            waitFor(() -> !cacheFiles(pkg));
        }
        waitFor(() -> total(0).equals(activity.getSupportActionBar().getSubtitle().toString()));
        assertEquals(list(size(0), size(0)), column(R.id.cache_size));
        // Clearing empties the cache directory but leaves the directory itself in place.
        assertTrue(new File("/data/data/" + OTHER + "/cache").isDirectory());
    }

    @Test
    public void sortingOrdersTheList() {
        open();
        // Default order puts OTHER first; choosing ascending in the dialog must reverse it.
        assertEquals(list(OTHER, app.getPackageName()), column(R.id.package_name));
        shadowOf(activity).clickMenuItem(R.id.sort);
        idle();
        AlertDialog sort = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(SortDialog.CLASS_NAME)).getDialog();
        ((RadioGroup) sort.findViewById(R.id.sort_order)).check(R.id.ascending);
        sort.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(list(app.getPackageName(), OTHER), column(R.id.package_name));
    }

    // --- helpers ---

    private void open() {
        ActivityController<MainActivity> main = Screens.startMain();
        Intent started = Screens.drawerItem(main.get(), R.id.cache_cleaner, CacheCleanerActivity.class);
        // Once the intent is captured, MainActivity and its service are torn down. The cleaner is
        // then rebuilt from that intent alone, so it is the only running screen.
        main.pause().stop().destroy();
        Screens.stopService();
        controller = Robolectric.buildActivity(CacheCleanerActivity.class, started).setup();
        activity = controller.get();
        // The list fills after setup, so the test waits until both rows are present.
        waitFor(() -> column(R.id.app_name).size() == 2);
    }

    private static String size(long bytes) {
        SizeValue value = new SizeValue(bytes);
        // Row sizes are formatted with no decimals and the total with two. The unit and "B" are
        // joined without a space.
        return String.format("%.0f %s%s", value.getValue(), value.getUnit(), "B");
    }

    private static String total(long bytes) {
        SizeValue value = new SizeValue(bytes);
        return String.format("Total: %.2f %s%s", value.getValue(), value.getUnit(), "B");
    }

    private static boolean cacheFiles(String pkg) {
        String[] names = new File("/data/data/" + pkg + "/cache").list();
        // File.list returns null when the directory is missing, which counts as having no cache
        // files.
        return names != null && names.length > 0;
    }

    private static void write(String pkg, String name, int bytes) throws IOException {
        File file = new File("/data/data/" + pkg + "/cache/" + name);
        // mkdirs creates the nested directory for names such as "dir/b".
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
    }

    /** The list, laid out as the screen would lay it out. */
    private RecyclerView recycler() {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        if (list != null) {
            // An exact 1080x2000 measure and layout gives the list a size, so it creates child
            // views for its rows.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 2000);
        }
        return list;
    }

    private List<String> column(int id) {
        List<String> values = new ArrayList<>();
        RecyclerView list = recycler();
        for (int i = 0; list != null && i < list.getChildCount(); i++)
            values.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        return values;
    }

    private View row(String pkg) {
        // If the package has no row, indexOf gives -1 and getChildAt returns null, so the caller
        // fails with NullPointerException.
        return recycler().getChildAt(column(R.id.package_name).indexOf(pkg));
    }

    private static List<String> list(String... values) {
        return new ArrayList<>(Arrays.asList(values));
    }

    private void idle() {
        // 400 ms gives the menu, the dialog and the re-sort time to finish before the test reads
        // the list.
        Screens.idle(400);
    }
}
