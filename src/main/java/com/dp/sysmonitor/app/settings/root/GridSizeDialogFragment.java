/*
 * Lets the user pick a graph grid cell size as an index into GraphSettings.gapFactors, and shows
 * live how many data points that index yields. The index comes from the arguments on first
 * creation and from the saved state afterwards. It follows the seek bar while it moves and is
 * handed with the derived point count to the listener when OK is pressed. The listener is set
 * through setListener, not through the bundle.
 */
package com.dp.sysmonitor.app.settings.root;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dp.sysmonitor.app.R;
import com.dp.sysmonitor.app.ui.base.BaseDialogFragment;
import com.dp.sysmonitor.app.widgets.graphview.GraphSettings;

public class GridSizeDialogFragment extends BaseDialogFragment {
    public static final String TAG = GridSizeDialogFragment.class.getCanonicalName();
    private static final String KEY_CELL_SIZE_INDEX = "cell_size_index";

    /**
     * Index into GraphSettings.gapFactors, from 0 to gapFactors.length - 1; the seek bar shows it
     * inverted.
     */
    private int selectedIndex;
    private OnGridSizeListener listener;

    public static GridSizeDialogFragment newInstance(int cellSizeIndex) {
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_CELL_SIZE_INDEX, cellSizeIndex);
        GridSizeDialogFragment fragment = new GridSizeDialogFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_CELL_SIZE_INDEX, selectedIndex);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.settings_grid_size,
                null);
        final SeekBar seekbar = (SeekBar) layout.findViewById(R.id.seekBar);
        int seekbarMax = GraphSettings.gapFactors.length - 1;
        seekbar.setMax(seekbarMax);
        // The bar is inverted: progress = max - index. With five gap factors, max is 4, so index 1
        // puts the thumb at 3, and a larger index sits further left.
        int seekbarProgress = seekbarMax - selectedIndex;
        seekbar.setProgress(seekbarProgress);

        final TextView maxPointsView = (TextView) layout.findViewById(R.id.max_visible_points);
        // Visible points are 5 divided by the gap factor, truncated to an int; a factor of 0.5
        // gives 10 points, and 0.3 gives 16.
        int maxPointsDefault = (int) (1.0F / GraphSettings.gapFactors[selectedIndex] * 5.0F);
        maxPointsView.setText(String.valueOf(maxPointsDefault));

        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Undoes the inversion, so the index and the shown point count follow the thumb
                // whether it is moved by the user or in code.
                selectedIndex = seekBar.getMax() - progress;
                int maxPointsInt = (int) (1.0F / GraphSettings.gapFactors[selectedIndex] * 5.0F);
                maxPointsView.setText(String.valueOf(maxPointsInt));
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getResources().getString(R.string.set_max_visible_graph_data_points));
        builder.setPositiveButton("OK", (dialog, which) -> {
            // Without a listener, OK just closes the dialog and the choice is dropped.
            if (listener != null) {
                int maxPoints = (int) (1.0F / GraphSettings.gapFactors[selectedIndex] * 5.0F);
                listener.onGridSizeChanged(selectedIndex, maxPoints);
            }
            dismiss();
        });

        builder.setView(layout);
        return builder.create();
    }

    public void setListener(OnGridSizeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args;
        if (savedInstanceState == null) {
            args = getArguments();
            selectedIndex = args.getInt(KEY_CELL_SIZE_INDEX);
        } else {
            selectedIndex = savedInstanceState.getInt(KEY_CELL_SIZE_INDEX);
        }
    }

    public interface OnGridSizeListener {
        void onGridSizeChanged(int sizeIndex, int maxPoints);
    }
}
