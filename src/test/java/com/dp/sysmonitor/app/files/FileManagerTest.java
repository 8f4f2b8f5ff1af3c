/*
 * Drives the file manager screen end to end under Robolectric. setUp builds a small tree on the
 * emulated external storage, then each test opens the screen through MainActivity's drawer and
 * acts on rows, the contextual toolbar and dialogs. Results are read back from the laid-out
 * RecyclerView and from disk. A file operation is confirmed in a dialog and then carried out by a
 * FileManagerService that confirmAndRunService creates, binds and starts by hand. Most work
 * finishes asynchronously, so the helpers idle the main looper and poll with waitFor instead of
 * asserting at once.
 */
package com.dp.sysmonitor.app.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.dp.sysmonitor.app.Screens.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.Screens;
import com.dp.sysmonitor.app.activities.MainActivity;
import com.dp.sysmonitor.app.activities.file_manager_activity.FileManagerActivity;
import com.dp.sysmonitor.app.filemanager.FileNodeManager;
import com.dp.sysmonitor.app.filemanager.StoragePaths;
import com.dp.sysmonitor.app.services.FileManagerService;
import com.dp.sysmonitor.app.services.FileScannerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;

/** The file manager opened from MainActivity's drawer, over a storage root this test makes. */
@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private File root;
    /**
     * Held so tearDown can end the activity; a test that has already destroyed the activity sets
     * it to null.
     */
    private ActivityController<FileManagerActivity> controller;
    private FileManagerActivity activity;

    @Before
    public void setUp() throws IOException {
        // The view-model factory and FileNodeManager are shared across tests, so both are reset
        // here before any screen is built.
        Screens.resetViewModelFactory();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Before Q the internal root is Environment.getExternalStorageDirectory(), a temp folder.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        StoragePaths.initInternalPath(app);
        // SDK_INT is restored right away, so only the internal path choice sees P and every later
        // check runs at the configured level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        // Clears the singleton's state so nothing cached from an earlier test shows up in this
        // tree.
        FileNodeManager.reset();
        root = Environment.getExternalStorageDirectory();
        write(new File(root, "b.txt"), "hello");
        // 10000 NUL chars encode to 10000 bytes in UTF-8, against 5 bytes for b.txt; the size sort
        // test relies on a.bin being the larger file.
        write(new File(root, "a.bin"), new String(new char[10000]));
        // The 2048 bytes here are what the rescan test expects the folder size of sub to show as
        // "2 KB".
        write(new File(root, "sub/c.txt"), new String(new char[2048]));
        // The empty folder gives sub one folder and one file, the "1 folder, 1 file" subtitle
        // checked after opening it.
        assertTrue(new File(root, "sub/empty").mkdirs());
    }

    @After
    public void tearDown() {
        // The lifecycle is ended in order so the activity's pause, stop and destroy code runs
        // after every test.
        if (controller != null) controller.pause().stop().destroy();
    }

    @Test
    public void drawerOpensListOfMadeFolderAndASubfolder() {
        open();
        // Folders come first and then files by name, giving sub, a.bin, b.txt; the subtitle counts
        // only the listed entries.
        assertEquals(list("sub", "a.bin", "b.txt"), names());
        assertEquals("1 folder, 2 files", String.valueOf(activity.getToolbar().getSubtitle()));

        clickRow("sub");
        // The subfolder loads asynchronously, so the test polls until exactly its two entries are
        // shown.
        waitFor(() -> names().equals(list("empty", "c.txt")));
        assertEquals("1 folder, 1 file", String.valueOf(activity.getToolbar().getSubtitle()));
        // Back returns to the root, and at the root back is not consumed.
        assertTrue(activity.handleBackNavigation());
        waitFor(() -> names().contains("a.bin"));
        assertFalse(activity.handleBackNavigation());
    }

    @Test
    public void copyMoveAndDeleteRunInTheServiceAndChangeDisk() {
        open();
        // A long click selects the row and shows the contextual toolbar, which contextual()
        // requires.
        longClickRow("b.txt");
        contextual(R.id.copy);
        clickRow("sub");
        waitFor(() -> names().contains("c.txt"));
        // Paste while inside sub targets sub and opens the confirmation dialog that
        // confirmAndRunService answers.
        contextual(R.id.paste);
        confirmAndRunService();
        assertTrue(new File(root, "sub/b.txt").isFile());
        // A copy leaves the source in place, while the cut below removes it.
        assertTrue(new File(root, "b.txt").isFile());
        waitFor(() -> names().contains("b.txt"));
        // After the copy, sub holds empty, c.txt and b.txt, so the subtitle reads 1 folder and 2
        // files.
        assertEquals("1 folder, 2 files", String.valueOf(activity.getToolbar().getSubtitle()));

        // The return value is not checked here; the wait below confirms the root is shown again.
        activity.handleBackNavigation();
        waitFor(() -> names().contains("a.bin"));
        longClickRow("a.bin");
        contextual(R.id.cut);
        clickRow("sub");
        waitFor(() -> names().contains("c.txt"));
        contextual(R.id.paste);
        confirmAndRunService();
        assertTrue(new File(root, "sub/a.bin").isFile());
        assertFalse(new File(root, "a.bin").exists());
        // The list still shows sub after the paste, so the moved a.bin appears here.
        waitFor(() -> names().contains("a.bin"));

        // Still inside sub, so c.txt has a row to select for the delete.
        longClickRow("c.txt");
        contextual(R.id.delete);
        confirmAndRunService();
        assertFalse(new File(root, "sub/c.txt").exists());
        waitFor(() -> !names().contains("c.txt"));
    }

    @Test
    public void moveOfAFolderThatFailsInPartKeepsTheSource() throws IOException {
        assertTrue(new File(root, "dest").mkdir());
        // A link to a folder is copied as a single file, which fails.
        Files.createSymbolicLink(new File(root, "sub/link").toPath(), new File(root, "sub/empty").toPath());
        open();
        longClickRow("sub");
        contextual(R.id.cut);
        clickRow("dest");
        // dest is empty, so the disappearance of b.txt shows that the destination folder is now
        // listed.
        waitFor(() -> !names().contains("b.txt"));
        contextual(R.id.paste);
        confirmAndRunService();
        // c.txt reaches the destination but also stays at the source, because the move did not
        // complete as a whole.
        assertTrue(new File(root, "dest/sub/c.txt").isFile());
        assertTrue(new File(root, "sub/c.txt").isFile());
        // The error dialog must be present after the partly failed move; dialog() asserts it by
        // tag.
        dialog(com.dp.sysmonitor.app.activities.file_manager_activity.dialogs2.FileOpErrorDialog.tag);
    }

    @Test
    public void resultOfAnOperationEndingInTheBackgroundStaysShown() {
        open();
        longClickRow("b.txt");
        contextual(R.id.delete);
        // The activity is paused before confirming, so the operation ends while the screen is in
        // the background.
        controller.pause();
        confirmAndRunService();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The result must be posted under id 3, on a channel that is registered with the manager.
        Notification result = shadowOf(manager).getNotification(3);
        assertNotNull(result);
        assertNotNull(manager.getNotificationChannel(result.getChannelId()));
        // Resuming lets tearDown run pause, stop and destroy from the resumed state.
        controller.resume();
    }

    @Test
    public void aPauseAndADeleteWaitingForARefreshBothGoOn() throws InterruptedException {
        // No screen is opened; the test calls the singleton directly from two threads.
        FileNodeManager manager = FileNodeManager.getInstance();
        // As while a refresh runs.
        ReflectionHelpers.setField(manager, "calculating", true);
        Thread pause = new Thread(manager::pause);
        Thread delete = new Thread(() -> manager.deleteFiles(new File(root, "b.txt").getPath()));
        for (Thread t : new Thread[] {pause, delete}) {
            // Daemon threads cannot keep the JVM alive if one of them never wakes.
            t.setDaemon(true);
            t.start();
        }
        // Both threads must be parked in WAITING before refresh; otherwise the test could pass
        // without either thread having waited.
        waitFor(() -> pause.getState() == Thread.State.WAITING && delete.getState() == Thread.State.WAITING);
        // The refresh must release both waiters; join with a timeout and the isAlive checks turn a
        // hang into a failure.
        manager.refresh();
        pause.join(2000);
        delete.join(2000);
        assertFalse(pause.isAlive());
        assertFalse(delete.isAlive());
        assertFalse(new File(root, "b.txt").exists());
    }

    @Test
    public void copyOfAFileThatIsGoneShowsTheErrorNamingIt() throws IOException {
        open();
        longClickRow("b.txt");
        contextual(R.id.copy);
        File gone = new File(root, "b.txt");
        // The source is deleted after the copy is chosen but before the paste, so the service
        // copies a path that no longer exists.
        assertTrue(gone.delete());
        clickRow("sub");
        waitFor(() -> names().contains("c.txt"));
        contextual(R.id.paste);
        confirmAndRunService();
        AlertDialog error = (AlertDialog) dialog(
                com.dp.sysmonitor.app.activities.file_manager_activity.dialogs2.FileOpErrorDialog.tag).getDialog();
        // The first item of the error list is the canonical path of the missing file.
        assertEquals(gone.getCanonicalPath(), error.getListView().getAdapter().getItem(0));

        // A rotation shows the same path again.
        activity = controller.recreate().get();
        // Found again by tag after recreate, so the fragment manager restored the dialog along
        // with its list.
        error = (AlertDialog) dialog(
                com.dp.sysmonitor.app.activities.file_manager_activity.dialogs2.FileOpErrorDialog.tag).getDialog();
        assertEquals(gone.getCanonicalPath(), error.getListView().getAdapter().getItem(0));
    }

    @Test
    public void renameAndARenameThatFails() {
        open();
        rename("b.txt", "renamed.txt");
        assertTrue(new File(root, "renamed.txt").isFile());
        waitFor(() -> names().contains("renamed.txt"));

        // Renaming onto the existing a.bin fails, shows a message naming the clash, and leaves
        // renamed.txt on disk.
        rename("renamed.txt", "a.bin");
        DialogFragment failed = dialog(
                com.dp.sysmonitor.app.activities.file_manager_activity.dialogs2.RenameFailedDialog.tag);
        assertEquals("a.bin already exists", ((TextView) failed.getDialog()
                .findViewById(android.R.id.message)).getText().toString());
        assertTrue(new File(root, "renamed.txt").isFile());
    }

    @Test
    public void sortIsSavedAndUsedAndFilterNarrowsTheList() {
        open();
        shadowOf(activity).clickMenuItem(R.id.sort);
        idle();
        AlertDialog sort = (AlertDialog) dialog(
                com.dp.sysmonitor.app.activities.file_manager_activity.dialogs.SortDialogFragment.TAG).getDialog();
        ((RadioGroup) sort.findViewById(R.id.sort_methods)).check(R.id.size);
        ((RadioGroup) sort.findViewById(R.id.sort_order)).check(R.id.ascending);
        ((CheckBox) sort.findViewById(R.id.showFoldersFirst)).setChecked(false);
        // By size ascending without folders first, b.txt at 5 bytes comes first and a.bin at 10000
        // bytes last; index 1 is not checked.
        sort.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("b.txt", names().get(0));
        assertEquals("a.bin", names().get(2));

        shadowOf(activity).clickMenuItem(R.id.filter_files);
        idle();
        AlertDialog filter = (AlertDialog) dialog(
                com.dp.sysmonitor.app.activities.file_manager_activity.dialogs.FilterDialogFragment.TAG).getDialog();
        ((EditText) filter.findViewById(R.id.input_keyword)).setText(".");
        filter.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The reload keeps the saved order (by name it would be a.bin first).
        waitFor(() -> names().equals(list("b.txt", "a.bin")));
        // The subtitle counts only what the filter leaves.
        assertEquals("2 files", String.valueOf(activity.getToolbar().getSubtitle()));
    }

    @Test
    public void propertiesShowMd5PermissionsAndLinkCount() throws IOException {
        // rwxr-x--- is shown with a leading "-" because b.txt is a regular file.
        Files.setPosixFilePermissions(new File(root, "b.txt").toPath(), PosixFilePermissions.fromString("rwxr-x---"));
        // This link inside sub gives sub a link count of 1 and lets the link's own properties name
        // its target.
        Files.createSymbolicLink(new File(root, "sub/link").toPath(), new File(root, "b.txt").toPath());
        open();
        longClickRow("b.txt");
        contextual(R.id.properties);
        DialogFragment properties = dialog(
                com.dp.sysmonitor.app.activities.file_manager_activity.dialogs.FilePropertiesDialogFragment.TAG);
        TextView md5 = properties.getDialog().findViewById(R.id.md5);
        // The digest is computed asynchronously, so the test polls until the field shows the
        // expected value.
        waitFor(() -> md5.getText().toString().equals("5d41402abc4b2a76b9719d911017c592"));
        // The file count row is hidden for a single file.
        assertEquals(View.GONE, properties.getDialog().findViewById(R.id.fileNumContainer).getVisibility());
        assertEquals("-rwxr-x---", ((TextView) properties.getDialog().findViewById(R.id.permissions)).getText().toString());

        // The dialog is dismissed so the next long click reaches the list rather than the dialog.
        properties.dismiss();
        longClickRow("sub");
        contextual(R.id.properties);
        properties = dialog(com.dp.sysmonitor.app.activities.file_manager_activity.dialogs.FilePropertiesDialogFragment.TAG);
        assertEquals("1", ((TextView) properties.getDialog().findViewById(R.id.symLinkNum)).getText().toString());

        properties.dismiss();
        clickRow("sub");
        waitFor(() -> names().contains("link"));
        longClickRow("link");
        contextual(R.id.properties);
        properties = dialog(com.dp.sysmonitor.app.activities.file_manager_activity.dialogs.FilePropertiesDialogFragment.TAG);
        // The target is shown as the canonical path of b.txt.
        assertEquals(new File(root, "b.txt").getCanonicalPath(),
                ((TextView) properties.getDialog().findViewById(R.id.symlinkTo)).getText().toString());
    }

    @Test
    public void rescanBroadcastsTheFolderSizes() {
        open();
        shadowOf(activity).clickMenuItem(R.id.rescan);
        idle();
        // Until the scan has run, the folder row shows the calculating text instead of a size.
        assertEquals(app.getString(R.string.calculating_folder_size), sizeOf("sub"));
        // Rescan only requests the scanner service; the test takes that start request and runs the
        // service itself.
        Intent scan = nextService(FileScannerService.class);

        Robolectric.buildService(FileScannerService.class, scan).create().startCommand(0, 1);
        // The broadcast reloads the list, now with the recursive size of the folder.
        waitFor(() -> "2 KB".equals(sizeOf("sub")));
        assertTrue(FileNodeManager.getInstance().hasCachedSizes());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeGridDividesEveryRowButTheLast() {
        open();
        // Two columns: sub and a.bin, then b.txt alone.
        RecyclerView.LayoutManager grid = list().getLayoutManager();
        // A row on the first line of the grid gets a bottom divider, while b.txt on the last line
        // gets none.
        assertTrue(grid.getBottomDecorationHeight(row("a.bin")) > 0);
        assertEquals(0, grid.getBottomDecorationHeight(row("b.txt")));
    }

    @Test
    public void closingTheFileManagerEndsItsThumbnailLoader() {
        open();
        // The adapter's thumbnailLoader and its thread are private, so they are read by
        // reflection.
        Thread loader = ReflectionHelpers.getField(
                ReflectionHelpers.getField(list().getAdapter(), "thumbnailLoader"), "thread");
        controller.pause().stop().destroy();
        // Set to null so tearDown does not run the lifecycle a second time.
        controller = null;
        waitFor(() -> !loader.isAlive());
    }

    // --- helpers ---

    private void open() {
        // MainActivity is started only to capture the intent its drawer item sends; it is then
        // destroyed and its service stopped, so the file manager runs alone.
        ActivityController<MainActivity> main = Screens.startMain();
        Intent started = Screens.drawerItem(main.get(), R.id.file_browser, FileManagerActivity.class);
        main.pause().stop().destroy();
        Screens.stopService();
        controller = Robolectric.buildActivity(FileManagerActivity.class, started).setup();
        activity = controller.get();
        // Returns only once the first listing of the root is shown.
        waitFor(() -> names().contains("b.txt"));
    }

    private void confirmAndRunService() {
        // The service is created by hand, and its binder is registered so the activity's
        // bindService connects to this instance.
        ServiceController<FileManagerService> service = Robolectric.buildService(FileManagerService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, FileManagerService.class), service.get().onBind(null));
        AlertDialog confirm = (AlertDialog) dialog(
                com.dp.sysmonitor.app.activities.file_manager_activity.dialogs2.ConfirmFileOperationDialog.tag).getDialog();
        while (shadowOf(app).getNextStartedService() != null) ;
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The start command reaches the service before the bind, as on a device.
        Intent started = nextService(FileManagerService.class);
        service.withIntent(started).startCommand(0, 1);
        idle();
        // The progress dialog goes away once the operation has finished, so its absence marks
        // completion.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(
                com.dp.sysmonitor.app.activities.file_manager_activity.dialogs2.FileOpProgressDialog.tag) == null);
        service.destroy();
    }

    /**
     * Tries up to 500 rounds; each drains the started-service queue, skipping other services, then
     * runs one main looper task so pending work can issue the start. Throws if the service is
     * never started.
     */
    private Intent nextService(Class<?> service) {
        for (int i = 0; i < 500; i++) {
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; )
                if (service.getName().equals(next.getComponent().getClassName())) return next;
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        throw new AssertionError(service + " not started");
    }

    /**
     * Drives the same path as a user: long click, the rename action, the new name in the dialog,
     * then OK.
     */
    private void rename(String from, String to) {
        longClickRow(from);
        contextual(R.id.rename_file);
        AlertDialog dialog = (AlertDialog) dialog(
                com.dp.sysmonitor.app.activities.file_manager_activity.dialogs2.RenameFileDialog.tag).getDialog();
        ((EditText) dialog.findViewById(R.id.new_name)).setText(to);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private DialogFragment dialog(String tag) {
        // Fragment transactions are committed asynchronously, so the looper is idled before the
        // lookup; the tag doubles as the failure message.
        idle();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, fragment);
        return fragment;
    }

    private void contextual(int id) {
        Toolbar bar = activity.findViewById(R.id.toolbar_contextual);
        // A visible contextual bar means a selection exists; performIdentifierAction returns true
        // only if the action was handled.
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertTrue(bar.getMenu().performIdentifierAction(id, 0));
        idle();
    }

    /** The list, laid out as the screen would lay it out. */
    private RecyclerView list() {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // The list is measured and laid out at 1080 by 4000, so every row of this small tree has
        // an attached child view; rows beyond that height would be missed by names() and row().
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    /**
     * Names come back in display order, read from the attached rows.
     */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.fileName)).getText().toString());
        return names;
    }

    private View row(String name) {
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.fileName)).getText().toString().equals(name)) return row;
        }
        // The failure message includes the current listing to show what was on screen instead.
        throw new AssertionError(name + " not listed in " + names());
    }

    private String sizeOf(String name) {
        return ((TextView) row(name).findViewById(R.id.size)).getText().toString();
    }

    private void clickRow(String name) {
        row(name).performClick();
        idle();
    }

    private void longClickRow(String name) {
        row(name).performLongClick();
        idle();
    }

    private static List<String> list(String... names) {
        // Returns a mutable list for an equals comparison with names().
        return new ArrayList<>(java.util.Arrays.asList(names));
    }

    private static void write(File file, String text) throws IOException {
        // Missing parent folders are created first, so paths such as sub/c.txt can be written; an
        // existing file is overwritten.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private void idle() {
        // All UI-triggering helpers idle with the same 400 argument to Screens.idle.
        Screens.idle(400);
    }
}
