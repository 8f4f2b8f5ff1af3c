/*
 * Shows a dialog with two radio groups for picking how the cache list is sorted. newInstance
 * stores the method and order codes in the fragment arguments. onCreateDialog inflates the layout,
 * and restoreSelection checks the matching buttons. When OK is pressed, onClick turns the checked
 * buttons back into codes and passes them to the target fragment. That target must be a
 * CacheCleanerFragment, set before the dialog is shown.
 */
package com.dp.sysmonitor.app.cache.sort;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.ui.base.BaseDialogFragment;
import com.dp.sysmonitor.app.cachecleaner.CacheCleanerFragment;

// Sort method: 1 = by name, 2 = by size. Sort order: 3 = ascending, 4 = descending.
public class SortDialog extends BaseDialogFragment implements DialogInterface.OnClickListener{
    public static final String CLASS_NAME = SortDialog.class.getCanonicalName();
    /**
     * Argument keys are prefixed with the canonical class name so they stay apart from any other
     * keys in the same bundle.
     */
    private static final String SORT_METHOD_KEY = CLASS_NAME + "_sort_method";
    private static final String SORT_ORDER_KEY = CLASS_NAME + "_sort_order";

    RadioGroup sortMethodGroup;
    RadioGroup sortOrderGroup;



    /**
     * Each group is checked only by comparison with a single code. Any method other than 1 selects
     * size and any order other than 3 selects descending, so a missing value (getInt returns 0)
     * shows as size, descending. getArguments must be non-null, which holds only when the dialog
     * came from newInstance.
     */
    private void restoreSelection(View view) {
        sortMethodGroup = (RadioGroup) view.findViewById(R.id.sort_methods);
        sortOrderGroup = (RadioGroup) view.findViewById(R.id.sort_order);

        Bundle bundle=getArguments();
        int method= bundle.getInt(SORT_METHOD_KEY);
        int order = bundle.getInt(SORT_ORDER_KEY);

        if(method!= 1){
            sortMethodGroup.check(R.id.size);
        }else{
            sortMethodGroup.check(R.id.name);
        }


        if(order != 3) {
            sortOrderGroup.check(R.id.descending);
        }else{
            sortOrderGroup.check(R.id.ascending);
        }
    }

    /**
     * The codes travel in the arguments bundle rather than in fields, so restoreSelection can
     * still read them after the framework recreates the fragment.
     */
    public static SortDialog newInstance(int method, int order) {
        Bundle bundle = new Bundle();
        bundle.putInt(SORT_METHOD_KEY,method);
        bundle.putInt(SORT_ORDER_KEY,order);
        SortDialog fragment = new SortDialog();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The view is inflated with no parent because AlertDialog.Builder.setView attaches it
        // later.
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.cache_cleaner_frag_sort_dialog, null);
        restoreSelection(dialogView);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(dialogView);
        builder.setPositiveButton(android.R.string.ok, this);

        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // -1 means no button in the group is checked; with either value at -1, setSort is skipped.
        int selectedMethod;
        switch (sortMethodGroup.getCheckedRadioButtonId()) {
            case R.id.name:
                selectedMethod = 1;
                break;
            case R.id.size:
                selectedMethod = 2;
                break;
            default:
                selectedMethod = -1;
        }

        int selectedOrder;
        switch (sortOrderGroup.getCheckedRadioButtonId()) {
            case R.id.ascending:
                selectedOrder = 3;
                break;
            case R.id.descending:
                selectedOrder = 4;
                break;
            default:
                selectedOrder = -1;
        }
        // The cast fails if the target fragment is missing or not a CacheCleanerFragment.
        if(selectedOrder!= -1 && selectedMethod != -1) {
            ((CacheCleanerFragment) getTargetFragment()).setSort(selectedMethod, selectedOrder);
        }
    }
}
