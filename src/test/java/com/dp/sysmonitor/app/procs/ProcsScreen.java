/*
 * Opens MainActivity with its monitor service through Screens and lets the process tests read the
 * current tab's list and dialogs as plain text, or switch the root decision of AndroidUtils. rows
 * lays the RecyclerView out at a fixed large size and joins each bound row's visible texts, and
 * rowWith maps a matched row back to its view so it can be clicked. Every instance must be closed,
 * which also stops the service that startMain started.
 */
package com.dp.sysmonitor.app.procs;

import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dp.sysmonitor.app.Screens;
import com.dp.sysmonitor.app.activities.MainActivity;
import com.dp.sysmonitor.app.util.service.AndroidUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** MainActivity started from its launcher intent with its service (Screens), and its process lists. */
final class ProcsScreen {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Starting happens when the object is built, so creating a ProcsScreen opens the screen.
     */
    final ActivityController<MainActivity> controller = Screens.startMain();
    final MainActivity activity = controller.get();

    /** Ends the screen and the service, and waits for the monitor threads of this run to end. */
    void close() {
        // The activity goes through pause, stop and destroy before the service is stopped.
        controller.pause().stop().destroy();
        Screens.stopService();
    }

    View page() {
        return activity.getCurrentFragment().getView();
    }

    static AlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns null when the latest dialog is not an AlertDialog or has been dismissed.
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    /** Texts of the rows the list shows (bound ones), each row's texts joined by " | ". */
    static List<String> rows(RecyclerView list) {
        // An exact 1080 by 20000 size makes the RecyclerView bind as many rows as fit in that
        // height; rows beyond it are not children and are not returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder sb = new StringBuilder();
            texts(list.getChildAt(i), sb);
            rows.add(sb.toString());
        }
        return rows;
    }

    static View rowWith(RecyclerView list, String text) {
        List<String> rows = rows(list);
        for (int i = 0; i < rows.size(); i++) {
            // Row i is child i, since rows reads the children in order.
            if (rows.get(i).contains(text)) return list.getChildAt(i);
        }
        throw new AssertionError("No row with " + text + " in " + rows);
    }

    private static void texts(View v, StringBuilder sb) {
        // A view that is not visible is skipped together with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            // The separator depends on text already collected, so after an empty first text the
            // next one gets no separator.
            sb.append(sb.length() > 0 ? " | " : "").append(((TextView) v).getText());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    /**
     * AndroidUtils decides once, when it loads, whether the device is rooted (su and whereis are
     * on this machine). This sets that decision, as a phone without root would have made it, and
     * returns the old one.
     */
    static boolean setRooted(boolean rooted) throws Exception {
        boolean old = AndroidUtils.isRooted();
        Field f = AndroidUtils.class.getDeclaredField("rooted");
        Field uf = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        uf.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) uf.get(null);
        // Unsafe writes the static field's memory directly, which works even for a final field.
        unsafe.putBoolean(unsafe.staticFieldBase(f), unsafe.staticFieldOffset(f), rooted);
        return old;
    }
}
