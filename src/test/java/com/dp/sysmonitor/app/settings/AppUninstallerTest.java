/*
 * Checks the app uninstaller screen opened from the main drawer. Apps are installed through
 * Screens.installApp, with or without system flags and with a last flag that decides whether they
 * are listed at all. The list is sorted by label and filtered by the system-apps toggle, rows are
 * selected by tapping, and apps are removed through ACTION_DELETE results. Rows are read by
 * measuring and laying out the RecyclerView by hand so every position has a view. tearDown calls
 * Screens.stopService so no service carries into the next test.
 */
package com.dp.sysmonitor.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.Screens;
import com.dp.sysmonitor.app.activities.app_uninstaller_activity.AppUninstallerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppUninstallerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        Screens.stopService();
    }

    @Test
    public void listsAppsByLabelShowsSystemAppsOnToggleAndUninstallsTheSelected() {
        // Labels sort without regard to case: beta falls between Alpha and Delta once system apps
        // show.
        Screens.installApp("org.example.zeta", "Zeta", 0, 0, true);
        // FLAG_SYSTEM hides beta until the toggle, and its row gets no checkbox.
        Screens.installApp("org.example.beta", "beta", 0, ApplicationInfo.FLAG_SYSTEM, true);
        Screens.installApp("org.example.gamma", "Gamma", 0, 0, true);
        Screens.installApp("org.example.alpha", "Alpha", 0, 0, true);
        // An updated system app counts as a system app too, so Delta is hidden until the toggle.
        Screens.installApp("org.example.updated", "Delta", 0, ApplicationInfo.FLAG_UPDATED_SYSTEM_APP, true);
        // Installed with the last flag false, Eta never appears in either view.
        Screens.installApp("org.example.nolauncher", "Eta", 0, 0, false);
        String self = app.getString(R.string.app_name);

        AppUninstallerActivity activity = Screens.openFromDrawer(Screens.startMain().get(),
                R.id.app_uninstaller, AppUninstallerActivity.class).get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        Screens.waitFor(() -> list.getAdapter().getItemCount() > 0);
        // The app itself is listed under its own label and sorted with the rest.
        assertEquals(Arrays.asList("Alpha", "Gamma", self, "Zeta"), labels(list));
        assertEquals("4 apps", activity.getToolbar().getSubtitle().toString());

        Menu menu = activity.getToolbar().getMenu();
        activity.onOptionsItemSelected(menu.findItem(R.id.show_sys_apps));
        assertEquals(Arrays.asList("Alpha", "beta", "Delta", "Gamma", self, "Zeta"), labels(list));
        // Position 1 is beta, a system app, so it offers no checkbox.
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.checkbox).getVisibility());

        row(list, 0).performClick();
        row(list, 1).performClick(); // a system app: not selectable
        // Position 5 is Zeta; together with Alpha that makes the two selected, because the tap on
        // beta adds nothing.
        row(list, 5).performClick();
        Screens.idle(100);
        assertEquals("6 apps, 2 selected", activity.getToolbar().getSubtitle().toString());
        assertTrue(menu.findItem(R.id.uninstall_app).isVisible());

        ShadowActivity shadow = shadowOf(activity);
        // The selected apps are deleted in list order, Alpha first, each with its own
        // ACTION_DELETE request.
        activity.onOptionsItemSelected(menu.findItem(R.id.uninstall_app));
        Intent first = delete(shadow, "org.example.alpha");
        // RESULT_OK removes the row right away, before the next delete is handled.
        shadow.receiveResult(first, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList("beta", "Delta", "Gamma", self, "Zeta"), labels(list));
        Intent second = delete(shadow, "org.example.zeta");
        shadow.receiveResult(second, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList("beta", "Delta", "Gamma", self), labels(list));
        ShadowActivity.IntentForResult rest = shadow.getNextStartedActivityForResult();
        // After the last selected app, no further delete may be requested.
        assertTrue(rest == null || !Intent.ACTION_DELETE.equals(rest.intent.getAction()));

        // Uninstalled apps stay gone when system apps are hidden and shown again.
        activity.onOptionsItemSelected(menu.findItem(R.id.show_sys_apps));
        // Hiding system apps leaves Gamma and the app itself; Alpha and Zeta stay removed.
        assertEquals(Arrays.asList("Gamma", self), labels(list));
        activity.onOptionsItemSelected(menu.findItem(R.id.show_sys_apps));
        assertEquals(Arrays.asList("beta", "Delta", "Gamma", self), labels(list));
    }

    @Test
    public void aRecreatedScreenTakesTheDeleteResultAndKeepsTheSystemApps() {
        Screens.installApp("org.example.alpha", "Alpha", 0, 0, true);
        Screens.installApp("org.example.beta", "beta", 0, ApplicationInfo.FLAG_SYSTEM, true);
        String self = app.getString(R.string.app_name);
        // The controller is kept so the activity can be recreated as on a rotation.
        ActivityController<AppUninstallerActivity> controller = Screens.openFromDrawer(
                Screens.startMain().get(), R.id.app_uninstaller, AppUninstallerActivity.class);
        RecyclerView list = controller.get().findViewById(R.id.recycler_view);
        Screens.waitFor(() -> list.getAdapter().getItemCount() > 0);
        // Position 0 is Alpha, the only listed app other than the app itself.
        row(list, 0).performClick();
        controller.get().onOptionsItemSelected(controller.get().getToolbar().getMenu()
                .findItem(R.id.uninstall_app));
        Intent alpha = delete(shadowOf(controller.get()), "org.example.alpha");

        // Rotated while the delete screen is open; its result reaches the new instance.
        controller.recreate();
        // The toast names Alpha, so the package the pending request was for must survive
        // recreation.
        shadowOf(controller.get()).receiveResult(alpha, Activity.RESULT_OK, null);
        assertEquals("Uninstalled Alpha", ((TextView) ShadowToast.getLatestToast().getView()
                .findViewById(R.id.textView)).getText().toString());
        assertEquals(Arrays.asList(self), labels(controller.get().findViewById(R.id.recycler_view)));

        // Once more: the uninstalled app stays gone, and the hidden system apps can be shown.
        controller.recreate();
        AppUninstallerActivity activity = controller.get();
        // The second recreation rebuilds the list without Alpha and with system apps still hidden.
        assertEquals(Arrays.asList(self), labels(activity.findViewById(R.id.recycler_view)));
        activity.onOptionsItemSelected(activity.getToolbar().getMenu().findItem(R.id.show_sys_apps));
        assertEquals(Arrays.asList("beta", self), labels(activity.findViewById(R.id.recycler_view)));
    }

    @Test
    public void iconsStillLoadWhenARowBoundAheadIsNeverDrawn() {
        // A system app, so it only becomes visible after the toggle that follows the early bind.
        Screens.installApp("org.example.blue", "Blue", 0, ApplicationInfo.FLAG_SYSTEM, true);
        // The icon is given as a ColorDrawable, while the check below waits for a BitmapDrawable,
        // so it only passes once the row's icon has been loaded.
        shadowOf(app.getPackageManager()).setApplicationIcon("org.example.blue", new ColorDrawable(Color.BLUE));
        AppUninstallerActivity activity = Screens.openFromDrawer(Screens.startMain().get(),
                R.id.app_uninstaller, AppUninstallerActivity.class).get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        Screens.waitFor(() -> list.getAdapter().getItemCount() > 0);

        // A list binds a row ahead of a scroll, before it draws it; this one is never drawn.
        RecyclerView.Adapter adapter = list.getAdapter();
        // Binds position 0 into a holder that is never laid out or drawn.
        adapter.bindViewHolder(adapter.createViewHolder(list, 0), 0);
        // Lets any work started by that bind run before the list changes.
        Screens.run(200);
        activity.onOptionsItemSelected(activity.getToolbar().getMenu().findItem(R.id.show_sys_apps));
        // Polls until the laid-out row 0 shows Blue with a bitmap icon; an icon load stuck on the
        // undrawn holder would keep this false.
        Screens.waitFor(() -> {
            View row = row(list, 0);
            return ((TextView) row.findViewById(R.id.app_name)).getText().toString().equals("Blue")
                    && ((ImageView) row.findViewById(R.id.app_icon)).getDrawable() instanceof BitmapDrawable;
        });
    }

    /**
     * Takes the next intent started for a result, checks that it deletes pkg with request code 12,
     * and returns it so the test can deliver the result.
     */
    private static Intent delete(ShadowActivity shadow, String pkg) {
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_DELETE, started.intent.getAction());
        assertEquals("package:" + pkg, started.intent.getDataString());
        assertEquals(12, started.requestCode);
        return started.intent;
    }

    private static View row(RecyclerView list, int position) {
        // An exact 480 by 4000 pixel layout gives every row of these short lists a view holder, so
        // findViewHolderForAdapterPosition does not return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> labels(RecyclerView list) {
        // Lets queued adapter updates apply before the rows are read.
        Screens.idle(100);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            labels.add(((TextView) row(list, i).findViewById(R.id.app_name)).getText().toString());
        }
        return labels;
    }
}
