/*
 * Tests the disk I/O tab through TabHarness: the live write and read rates and storage figures
 * from DiskIoMonitor, the shortcut into the file manager, the read/write speed test run to the end
 * or cancelled, and storage detection when a card slot is empty. The speed tests replace the
 * paused AsyncTask executor with one that runs tasks at once or only queues them, and
 * resetExecutor restores it after every test. The buffer size and count preferences set the test
 * file size, and testFiles lists the temp files named .ssmtestfile* before and after, so each test
 * checks that none were left behind.
 */
package com.dp.sysmonitor.app.devices;

import static com.dp.sysmonitor.app.Screens.idle;
import static com.dp.sysmonitor.app.Screens.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.activities.file_manager_activity.FileManagerActivity;
import com.dp.sysmonitor.app.disk.dialog.DiskPerformanceDialog;
import com.dp.sysmonitor.app.disk.dialog.ProgressDialog;
import com.dp.sysmonitor.app.diskactivity.ui.DiskIoFragment;
import com.dp.sysmonitor.app.diskactivity.ui.SdSpeedTestFragment;
import com.dp.sysmonitor.app.diskio.DiskIoData;
import com.dp.sysmonitor.app.diskio.DiskIoMonitor;
import com.dp.sysmonitor.app.filemanager.StoragePaths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Issue 7: the disk activity tab and the speed test. */
@RunWith(RobolectricTestRunner.class)
public class DiskActivityTabTest extends TabHarness {

    @After
    public void resetExecutor() {
        // Without this, an executor override would carry into the next test.
        ShadowPausedAsyncTask.reset();
    }

    @Test
    public void tabShowsRatesAndStorageOfTheMonitor() throws IOException {
        DiskIoFragment tab = openTab(R.id.diskio, DiskIoFragment.class);
        // Lets the monitor take samples before the write, so the write shows as a change between
        // samples.
        run(1500);
        View root = tab.getView();
        // Job 1's monitor 4 is the DiskIoMonitor the tab shows.
        DiskIoMonitor monitor = (DiskIoMonitor) jobs().getJob(1).getMonitor(4);
        // 4 MB written and synced raise the sectors written of mmcblk0, this machine's disk in the
        // device stand-in, so a write rate above 0 shows within a few samples.
        File file = File.createTempFile("disk", null);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 4 << 20 is 4 MiB; the sync pushes it to the disk, so the sectors written really
            // rise.
            out.write(new byte[4 << 20]);
            out.getFD().sync();
        } finally {
            // Deleting in finally removes the file even if the write fails.
            file.delete();
        }
        DiskIoData data = monitor.createSnapshot();
        // Up to 50 rounds of 100 ms, until the latest write rate is positive and the label shows
        // that same value, so the label and data compared below come from one sample.
        for (int i = 0; i < 50 && !(data.getWriteSpeed().getOriginalValue() > 0
                && text(root, R.id.intWriteRate).equals("WRITE: " + data.getWriteSpeed() + "/s")); i++) {
            run(100);
            data = monitor.createSnapshot();
        }
        assertTrue(data.getWriteSpeed().toString(), data.getWriteSpeed().getOriginalValue() > 0);
        assertEquals("WRITE: " + data.getWriteSpeed() + "/s", text(root, R.id.intWriteRate));
        assertEquals("READ: " + data.getReadSpeed() + "/s", text(root, R.id.intReadRate));
        // The read utilisation is a fraction, shown times 100 with two decimals.
        assertEquals(String.format("%.2f%%", data.getReadUtil() * 100), text(root, R.id.intReadUsage));
        StoragePaths storage = StoragePaths.getInstance(app);
        // Only the total after the slash is compared; the used part before it can change as files
        // come and go.
        assertTrue(text(root, R.id.internal_size_usage).endsWith(String.format("/%.2f %sB",
                storage.getInternalTotal().getValue(), storage.getInternalTotal().getUnit())));
    }

    @Test
    public void tappingInternalStorageOpensFileManagerThere() {
        DiskIoFragment tab = openTab(R.id.diskio, DiskIoFragment.class);
        tab.getView().findViewById(R.id.diskIOIntContainer).performClick();
        // The click must start FileManagerActivity, opened at the internal storage path.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FileManagerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(StoragePaths.getInternalPath(),
                started.getStringExtra(FileManagerActivity.EXTRA_INITIAL_PATH));
    }

    @Test
    public void speedTestWritesReadsDeletesAndShowsBothSpeeds() {
        // Every AsyncTask now runs inline on the calling thread, so the whole test ends within the
        // click and the run that follows.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // 4096-byte buffers times 16 make the 64 KB test file checked below.
        setBuffers("4096", "16");
        openTab(R.id.diskio, DiskIoFragment.class);
        List<File> before = testFiles();
        shadowOf(activity).clickMenuItem(R.id.testRWSpeed);
        run(500);

        FragmentManager fm = activity.getSupportFragmentManager();
        DialogFragment result = (DialogFragment) fm.findFragmentByTag(DiskPerformanceDialog.TAG);
        assertNotNull(result);
        String message = ((TextView) result.getDialog().findViewById(android.R.id.message))
                .getText().toString();
        assertTrue(message, message.contains("Test file size: 64 KB"));
        assertTrue(message, message.matches("(?s).*Read speed: [0-9.]+ [KMGT]?B/s.*"));
        assertTrue(message, message.matches("(?s).*Write Speed: [0-9.]+ [KMGT]?B/s.*"));
        // Once done, the progress dialog and the SdSpeedTestFragment are gone and only the result
        // dialog remains.
        assertNull(fm.findFragmentByTag(ProgressDialog.TAG));
        assertNull(fm.findFragmentByTag(SdSpeedTestFragment.TAG));
        assertEquals(before, testFiles());
    }

    @Test
    public void cancelStopsTheTestBeforeItWrites() {
        List<Runnable> pending = new ArrayList<>();
        // Tasks are only queued, so the cancel below happens before the test task starts.
        ShadowPausedAsyncTask.overrideExecutor(pending::add);
        // 4096 x 2000 bytes, about 7.8 MB, if the test ever reached writing.
        setBuffers("4096", "2000");
        openTab(R.id.diskio, DiskIoFragment.class);
        List<File> before = testFiles();
        shadowOf(activity).clickMenuItem(R.id.testRWSpeed);
        idle(500);

        FragmentManager fm = activity.getSupportFragmentManager();
        DialogFragment progress = (DialogFragment) fm.findFragmentByTag(ProgressDialog.TAG);
        Dialog dialog = progress.getDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        // Exactly one task was queued; running it after the cancel shows that it stops before
        // writing.
        assertEquals(1, pending.size());
        pending.get(0).run();
        run(500);

        // The cancel shows a "cancelled" toast and no result dialog.
        assertEquals("cancelled", ((TextView) ShadowToast.getLatestToast().getView()
                .findViewById(R.id.textView)).getText().toString());
        assertNull(fm.findFragmentByTag(DiskPerformanceDialog.TAG));
        assertNull(fm.findFragmentByTag(SdSpeedTestFragment.TAG));
        assertFalse(dialog.isShowing());
        assertEquals(before, testFiles());
    }

    @Test
    public void aCardSlotWithNoCardLeavesTheStorageInternal() {
        // Clearing the cached instance and flag makes getInstance rebuild StoragePaths from
        // noCard.
        ReflectionHelpers.setStaticField(StoragePaths.class, "instance", null);
        ReflectionHelpers.setStaticField(StoragePaths.class, "hasExternal", false);
        // The volume of a slot whose card is out has no folder.
        Context noCard = new ContextWrapper(app) {
            @Override
            public File[] getExternalFilesDirs(String type) {
                // A null second entry is the volume of a slot with no card.
                return new File[] {app.getExternalFilesDir(type), null};
            }
        };
        try {
            assertNotNull(StoragePaths.getInstance(noCard).getInternalTotal());
            assertFalse(StoragePaths.hasExternalStorage());
        } finally {
            // Clearing the instance again makes later tests build StoragePaths from the normal
            // context.
            ReflectionHelpers.setStaticField(StoragePaths.class, "instance", null);
        }
    }

    /**
     * Written with commit so the speed test reads them as soon as it starts.
     */
    private void setBuffers(String size, String count) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("key_drw_buffer_size", size)
                .putString("key_drw_buffer_count", count).commit();
    }

    /**
     * Lists java.io.tmpdir and keeps the files whose names start with .ssmtestfile, in listFiles
     * order; the before and after lists compare equal only when no test file was added or left.
     */
    private static List<File> testFiles() {
        List<File> found = new ArrayList<>();
        File[] files = new File(System.getProperty("java.io.tmpdir")).listFiles();
        for (File f : files) {
            if (f.getName().startsWith(".ssmtestfile")) {
                found.add(f);
            }
        }
        return found;
    }
}
