/*
 * Measures storage throughput by writing a random-filled buffer to a temporary file many times,
 * timing each call with System.nanoTime, then reading the file back the same way. onCreate calls
 * startTest when there is no saved state. startTest either runs the internal test at once or shows
 * a selection dialog. The selection reaches onStorageSelected, and an external pick may wait for
 * onTreeSelected. Each path runs SpeedTestTask, which holds a wake lock around measureSpeed and
 * turns the nanosecond totals into bytes per second. handleResult then builds resultText, shows it
 * or defers it to onStart, and removes the fragment. The cancelled and testInternal fields are
 * shared between the UI thread and the background task.
 */
package com.dp.sysmonitor.app.diskactivity.ui;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.WindowManager;
import android.widget.RadioGroup;

import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.FragmentTransaction;

import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.activities.BaseSettingsActivity;
import com.dp.sysmonitor.app.activities.MainActivity;
import com.dp.sysmonitor.app.util.service.AndroidUtils;
import com.dp.sysmonitor.app.util.service.IoUtils;
import com.dp.sysmonitor.app.util.service.Logger;
import com.dp.sysmonitor.app.util.service.WeakAsyncTask;
import com.dp.sysmonitor.app.filemanager.StoragePaths;
import com.dp.sysmonitor.app.monitor.group.MonitorJobManager;
import com.dp.sysmonitor.app.ui.base.BasePreferenceFragment;
import com.dp.sysmonitor.app.ui.base.ServiceBoundFragment;
import com.dp.sysmonitor.app.disk.dialog.DiskPerformanceDialog;
import com.dp.sysmonitor.app.disk.dialog.DiskSelectionDialog;
import com.dp.sysmonitor.app.disk.dialog.ProgressDialog;
import com.dp.sysmonitor.app.util.valuewithunit.SizeValue;
import com.dp.sysmonitor.app.util.valuewithunit.ValueWithUnit;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public class SdSpeedTestFragment extends BasePreferenceFragment implements
        BaseSettingsActivity.DocumentTreeCallback {
    public static final String TAG = SdSpeedTestFragment.class.getCanonicalName();
    private ProgressDialog progressDialog;
    /**
     * cancel() writes this on the UI thread while measureSpeed polls it on the background thread,
     * so it is volatile to make the write visible to the loop.
     */
    private volatile boolean cancelled;
    /**
     * True only while a finished result waits for onStart because the fragment was not resumed,
     * and it keeps handleResult from removing the fragment.
     */
    private boolean resultPending;
    private String resultText;
    /**
     * Picks the storage branch in measureSpeed and the header line of resultText.
     */
    private boolean testInternal;

    private int getBufferSize() {
        // The preference is stored as a string and parsed here, so a non-numeric value throws
        // NumberFormatException; the default is 8192 bytes per write.
        return Integer.parseInt(preferences.getString("key_drw_buffer_size", "8192"));
    }

    /**
     * Default 51200 writes; with the default 8192-byte buffer the test file is 8192 * 51200 =
     * 419,430,400 bytes.
     */
    private int getBufferCount() {
        return Integer.parseInt(preferences.getString("key_drw_buffer_count", "51200"));
    }

    /**
     * Returns null if the test is cancelled, if no document tree URI is saved, or if the document
     * cannot be created, and throws IOException on I/O failure. The finally block deletes the test
     * file on every exit path.
     */
    private TimingResult measureSpeed(final int size, final long count, boolean isInternal) throws IOException {
        File tempFile = null;
        OutputStream os = null;
        DocumentFile documentFile = null;
        InputStream is = null;

        try {
            if (isInternal) {
                // Without a directory argument, createTempFile uses the default temporary-file
                // directory.
                tempFile = File.createTempFile(".ssmtestfile", ".tmp");
            } else if (Build.VERSION.SDK_INT >= 21) {

                // On API 21 and later, external storage is reached through the document tree URI
                // saved by BaseSettingsActivity rather than a file path.
                String savedTreeUri = preferences.getString(BaseSettingsActivity.DOCUMENT_TREE_URI_KEY, null);
                if (savedTreeUri != null) {

                    DocumentFile rootTree = DocumentFile.fromTreeUri(activity, Uri.parse(savedTreeUri));
                    // createFile returns null when the document cannot be created, which ends the
                    // test with a null result.
                    documentFile = rootTree.createFile("application/octet-stream", ".ssmtestfile.tmp");
                    if (documentFile == null) {
                        return null;
                    }
                } else {
                    return null;
                }
            } else {
                // Below API 21 the external volume is written directly through its file path.
                File externalDirectory = new File(StoragePaths.getExternalPath());
                tempFile = File.createTempFile(".ssmtestfile", ".tmp", externalDirectory);
            }

            /* WRITE TEST */

            runOnUiThread(() -> progressDialog.setMessage("Testing write speed..."));

            TimingResult result = new TimingResult();
            // One buffer is filled once and reused for every write, so random generation is not
            // part of the timed work.
            byte[] buffer = new byte[size];

            if (Build.VERSION.SDK_INT >= 21) {
                ThreadLocalRandom.current().nextBytes(buffer);
            } else {
                new Random(System.nanoTime()).nextBytes(buffer);
            }

            // Holds one duration per write call plus the flush; only time inside the calls is
            // summed, not loop overhead.
            List<Long> timings = new LinkedList<>();

            if (isInternal) {
                os = new BufferedOutputStream(new FileOutputStream(tempFile));
            } else if (Build.VERSION.SDK_INT >= 21) {
                if (documentFile != null) {
                    os = activity.getContentResolver().openOutputStream(documentFile.getUri());
                } else {
                    return null;
                }
            } else {
                if (tempFile != null) {
                    os = new BufferedOutputStream(new FileOutputStream(tempFile));
                } else {
                    return null;
                }
            }

            // Null only if the content resolver returned no stream, in which case the test yields
            // null.
            if (os != null) {

                long start, end;

                /* Start writing */

                for (long i = 0; i < count; ++i) {
                    // Checked before each buffer, so a cancel takes effect once the current write
                    // returns.
                    if (cancelled) {
                        return null;
                    }
                    start = System.nanoTime();
                    os.write(buffer);
                    end = System.nanoTime();
                    timings.add(end - start);
                }

                /* Flush remaining buffered data; the flush time counts as write time */

                if (!cancelled) {
                    // Bytes still held by the buffered stream reach storage here, so this time is
                    // added to the write total.
                    start = System.nanoTime();
                    os.flush();
                    end = System.nanoTime();
                    timings.add(end - start);
                }

                // Closing is not timed.
                os.close();

                // Also catches a cancel that arrived during the flush-skip or close; finally still
                // deletes the file.
                if (cancelled) {
                    return null;
                }

                for (long l : timings) {
                    result.writeNanos += l;
                }
                // Cleared so the same list collects the read durations.
                timings.clear();

                /* WRITE TEST END */

                /* READ TEST */

                runOnUiThread(() -> progressDialog.setMessage("Testing read speed..."));

                // Reads back the same file or document that was just written.
                if (isInternal) {
                    is = new BufferedInputStream(new FileInputStream(tempFile));
                } else if (Build.VERSION.SDK_INT >= 21) {
                    if (documentFile != null) {
                        is = activity.getContentResolver().openInputStream(documentFile.getUri());
                    } else {
                        return null;
                    }
                } else {
                    if (tempFile != null) {
                        is = new BufferedInputStream(new FileInputStream(tempFile));
                    } else {
                        return null;
                    }
                }

                if (is != null) {

                    buffer = new byte[size];
                    // Each pass times one read call, whatever byte count it returns. The file
                    // holds exactly count buffers, so the number of reads matches the writes.
                    for (int i = 0; i < count; ++i) {
                        if (cancelled) {
                            return null;
                        }

                        start = System.nanoTime();
                        //noinspection ResultOfMethodCallIgnored
                        is.read(buffer);
                        end = System.nanoTime();
                        timings.add(end - start);
                    }

                    // Closed before the cancel check so the stream is released on either outcome.
                    is.close();

                    if (cancelled) {
                        return null;
                    }

                    for (long l : timings) {
                        result.readNanos += l;
                    }

                    /* READ TEST END */

                    return result;
                }
            }

            /* TEST END */
            return null;
        } finally {
            // Streams already closed on the normal path are closed again here; this matters for
            // the early returns inside the loops.
            IoUtils.closeOutputStream(os);
            IoUtils.closeInputStream(is);
            if (tempFile != null) {
                //noinspection ResultOfMethodCallIgnored
                tempFile.delete();
            }
            if (documentFile != null) {
                documentFile.delete();
            }
        }
    }

    private void showResultDialog() {
        // The dialog receives resultText through its argument bundle.
        DiskPerformanceDialog diskPerformanceDialog = new DiskPerformanceDialog();
        Bundle args = new Bundle();
        args.putString(DiskPerformanceDialog.MESSAGE_KEY, resultText);
        diskPerformanceDialog.setArguments(args);
        diskPerformanceDialog.show(getParentFragmentManager(), DiskPerformanceDialog.TAG);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // After recreation the retained fragment reattaches to a progress dialog that is still
        // showing, found by its tag.
        progressDialog = (ProgressDialog) getParentFragmentManager().findFragmentByTag(ProgressDialog.TAG);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the dialog reference while detached; onAttach looks it up again.
        progressDialog = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // resultPending is set in handleResult when isResumed() was false. The result is shown here, then
        // the fragment removes itself.
        if (resultPending) {
            showResultDialog();
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.remove(SdSpeedTestFragment.this);
            // commitAllowingStateLoss lets the removal go through even if state was already saved.
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void onTreeSelected() {
        // Called after tree access is granted. onStorageSelected already set testInternal to
        // false.
        int size = getBufferSize();
        int count = getBufferCount();

        new SpeedTestTask(SdSpeedTestFragment.this).execute(size, count);
    }

    public void cancel() {
        // Only raises the flag; the running task ends at its next check and handleResult shows a
        // toast instead of the result.
        cancelled = true;
    }

    @Override
    public void onCancelled() {
        // Removes this fragment without running a test.
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.remove(SdSpeedTestFragment.this);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onNoTreeSelected() {
        // Without tree access the external test cannot run, so the user is told and the fragment
        // removes itself.
        AndroidUtils.showToast(activity, "Failed to gain SD Card accesss");
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.remove(SdSpeedTestFragment.this);
        transaction.commitAllowingStateLoss();
    }

    public void onStorageSelected(RadioGroup group) {
        int size = getBufferSize();
        int count = getBufferCount();

        // Any checked ID other than the two storage buttons starts nothing.
        switch (group.getCheckedRadioButtonId()) {
            case R.id.rwTestInternalSDCard:
                testInternal = true;
                new SpeedTestTask(SdSpeedTestFragment.this).execute(size, count);
                break;
            case R.id.rwTestExternalSDCard:
                testInternal = false;
                // When needsDocumentTreeAccess is true, the external test waits for onTreeSelected
                // or onNoTreeSelected. Otherwise it starts directly.
                if (needsDocumentTreeAccess()) {
                    requestTreeAccess(SdSpeedTestFragment.this);
                } else {
                    new SpeedTestTask(SdSpeedTestFragment.this).execute(size, count);
                }
                break;
        }
    }

    public void startTest() {
        // With external storage the user picks the target in a dialog. Otherwise the internal test
        // starts at once, with testInternal still true from onCreate.
        if (StoragePaths.hasExternalStorage()) {
            DiskSelectionDialog diskSelectionDialog = new DiskSelectionDialog();
            diskSelectionDialog.show(getParentFragmentManager(), DiskSelectionDialog.TAG);
        } else {
            int size = getBufferSize();
            int count = getBufferCount();

            new SpeedTestTask(SdSpeedTestFragment.this).execute(size, count);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the running task's target and flags across configuration
        // changes. Because startTest runs only without saved state, recreation does not start a
        // second test.
        setRetainInstance(true);

        testInternal = true;
        cancelled = false;
        resultPending = false;
        resultText = "";
        if (savedInstanceState == null) {
            startTest();
        }
    }

    /**
     * Takes buffer size and count as Integer parameters and yields four values: total size, buffer
     * size, read speed and write speed.
     */
    private static class SpeedTestTask extends WeakAsyncTask<SdSpeedTestFragment, Integer, Void, ValueWithUnit[]> {

        /**
         * A partial wake lock keeps the CPU running if the screen turns off during the test.
         */
        PowerManager.WakeLock wakeLock;
        MonitorJobManager jobManager;

        SpeedTestTask(SdSpeedTestFragment fragment) {
            super(fragment);

            // These casts throw ClassCastException unless the activity is a MainActivity whose
            // current fragment is a ServiceBoundFragment.
            jobManager = ((ServiceBoundFragment) ((MainActivity) fragment.activity).getCurrentFragment()).getServiceData();

            PowerManager powerManager = (PowerManager) fragment.getActivity().getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ssm:my_wake_lock_tag");
        }

        @Override
        public ValueWithUnit[] runInBackground(SdSpeedTestFragment fragment, Integer... params) {
            int size = params[0];
            // Widened to long so the product below is computed in long arithmetic and cannot
            // overflow int.
            long count = params[1];

            // Example: 8192 * 51200 gives 419,430,400 bytes.
            long totalSize = size * count;

            Logger.infoTagged(SpeedTestTask.class, String.format("Buffer size: %s, Count: %s, Total size: %s",
                    size, count, totalSize));

            TimingResult timings = null;
            try {
                // An IOException is swallowed, leaving timings null, and the lock is released on
                // every path.
                wakeLock.acquire();
                timings = fragment.measureSpeed(size, count, fragment.testInternal);
            } catch (IOException ignored) {

            } finally {
                wakeLock.release();
            }

            if (timings == null) {
                return null;
            }

            double readSec, writeSec;
            readSec = timings.readNanos;
            // Nanosecond totals become seconds by dividing by 10^9.
            readSec /= 1000000000D;
            writeSec = timings.writeNanos;
            writeSec /= 1000000000D;

            ValueWithUnit[] results = new ValueWithUnit[4];

            ValueWithUnit readSpeed, writeSpeed, totalFileSize, bufferSize;

            readSpeed = new SizeValue();
            writeSpeed = new SizeValue();
            totalFileSize = new SizeValue();
            bufferSize = new SizeValue();

            double fileSize = totalSize;

            // Bytes per second; for example, 419,430,400 bytes read in 2.0 s gives 209,715,200
            // B/s.
            readSpeed.setValue((fileSize / readSec));
            writeSpeed.setValue((fileSize / writeSec));
            totalFileSize.setValue(fileSize);
            bufferSize.setValue(size);

            // handleResult reads the values back by these same indices.
            results[0] = totalFileSize;
            results[1] = bufferSize;
            results[2] = readSpeed;
            results[3] = writeSpeed;

            return results;
        }

        @Override
        public void handleResult(SdSpeedTestFragment fragment, ValueWithUnit[] valueWithUnits) {
            // Resumes the jobs paused in handlePreExecute.
            jobManager.resumeAll();
            jobManager = null;

            // The screen flag is cleared only when the preference is off, matching
            // handlePreExecute, which added it only then, so a user's keep-screen-on setting
            // stays.
            if (!fragment.preferences.getBoolean("key_ssm_keep_screen_on", false)) {
                //noinspection ConstantConditions
                fragment.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            try {
                // The dialog reference can be null while detached, so any exception from
                // dismissing is ignored.
                fragment.progressDialog.dismissSafely();
            } catch (Exception ignored) {
            }

            if (fragment.testInternal) {
                fragment.resultText = "Internal SD card\n";
            } else {
                fragment.resultText = "External SD card\n";
            }
            if (valueWithUnits != null) {
                ValueWithUnit totalSize, bufferSize, readSpeed, writeSpeed;
                totalSize = valueWithUnits[0];
                bufferSize = valueWithUnits[1];
                readSpeed = valueWithUnits[2];
                writeSpeed = valueWithUnits[3];
                fragment.resultText += "Test file size: " + totalSize.toString() + "\n";
                fragment.resultText += "Buffer size: " + bufferSize.toString() + "\n";
                fragment.resultText += "Read speed: " + readSpeed.toString() + "/s\n";
                fragment.resultText += "Write Speed: " + writeSpeed.toString() + "/s";
            } else {
                // A null result covers cancellation, a swallowed IOException and a missing tree or
                // document alike.
                fragment.resultText += "Unexpected error occurred XD";
            }

            // A cancelled test shows only a toast. When isResumed() is false the result is deferred to
            // onStart.
            if (!fragment.cancelled) {
                // Showing a dialog needs a resumed fragment; otherwise onStart shows it later.
                if (fragment.isResumed()) {
                    fragment.showResultDialog();
                } else {
                    fragment.resultPending = true;
                }
            } else {
                AndroidUtils.showToast(fragment.activity, "cancelled");
            }

            // A pending result keeps the fragment alive until onStart shows it and removes the
            // fragment.
            if (!fragment.resultPending) {
                FragmentTransaction transaction = fragment.activity.getSupportFragmentManager().beginTransaction();
                transaction.remove(fragment);
                transaction.commitAllowingStateLoss();
            }
        }

        @Override
        public void handlePreExecute(SdSpeedTestFragment fragment) {
            if (!fragment.preferences.getBoolean("key_ssm_keep_screen_on", false)) {
                //noinspection ConstantConditions
                fragment.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            // Reuses the dialog found in onAttach when one exists.
            if (fragment.progressDialog == null) {
                fragment.progressDialog = new ProgressDialog();
            }
            fragment.progressDialog.show(fragment.getParentFragmentManager(), ProgressDialog.TAG);

            if (jobManager != null) {
                // Monitoring jobs stay paused for the whole test and resume in handleResult.
                jobManager.pauseAll();
            }
        }
    }

    private static class TimingResult {
        /**
         * Sums of the per-call durations in nanoseconds for each phase.
         */
        long readNanos, writeNanos;

        TimingResult() {
            readNanos = 0;
            writeNanos = 0;
        }
    }
}
