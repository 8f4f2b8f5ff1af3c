/*
 * Draws a divider between neighbouring items of a linear RecyclerView list, vertical or
 * horizontal, using either a given drawable or the theme's listDivider. getItemOffsets reserves
 * room after every item except the last adapter item. onDraw then paints the divider into that
 * room by picking drawHorizontal or drawVertical from the orientation, and both skip the same last
 * item. setOrientation checks the orientation, so the two callbacks only ever choose between the
 * two known values.
 */
package com.dp.sysmonitor.app.decoration;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class LinearDividerDecoration extends RecyclerView.ItemDecoration {

    /**
     * A single-entry attribute list, so obtainStyledAttributes returns the theme's list divider at
     * index 0.
     */
    private static final int[] ATTRS = new int[]{
            android.R.attr.listDivider
    };
    private Drawable divider;
    // 0: horizontal list, 1: vertical list
    private int orientation;
    /**
     * Left indent in pixels for the divider. Only drawHorizontal uses it, so horizontal lists
     * ignore it.
     */
    private int inset;

    public LinearDividerDecoration(Context context, int orientation) {
        this(context, orientation, 0);
    }

    public LinearDividerDecoration(Context context, int orientation, int inset) {
        this(context, orientation, null, inset);
    }

    public LinearDividerDecoration(Context context, int orientation, Drawable divider, int inset) {
        // A null drawable falls back to the theme divider, and the TypedArray is recycled once the
        // drawable has been read from it.
        if (divider == null) {
            TypedArray styledAttrs = context.obtainStyledAttributes(ATTRS);
            this.divider = styledAttrs.getDrawable(0);
            styledAttrs.recycle();
        }
        else {
            this.divider = divider;
        }

        setOrientation(orientation);
        this.inset = inset;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // Compares the adapter position with the adapter's last index, so only the final data item
        // gets no trailing space.
        if (position == parent.getLayoutManager().getItemCount() - 1) {
            // No divider after the last item
            return;
        }

        // Horizontal lists reserve the divider's intrinsic width to the right of each item, and
        // vertical lists reserve its intrinsic height below.
        if (orientation == RecyclerView.HORIZONTAL) {
            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
        }
        else {
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // The method names describe the line drawn, not the list direction: a vertical list gets
        // horizontal lines between rows, and a horizontal list gets vertical lines between
        // columns.
        if (orientation == RecyclerView.VERTICAL) {
            drawHorizontal(c, parent);
        }
        else {
            drawVertical(c, parent);
        }
    }

    public void setOrientation(int orientation) {
        // Only 0 and 1 are accepted. Any other value throws, so getItemOffsets and onDraw never
        // see an unknown orientation.
        if (orientation == RecyclerView.HORIZONTAL || orientation == RecyclerView.VERTICAL) {
            this.orientation = orientation;
        }
        else {
            throw new IllegalArgumentException("invalid orientation");
        }
    }

    public void drawVertical(Canvas c, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == parent.getLayoutManager().getItemCount() - 1) {
                // No divider after the last item
                continue;
            }

            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The line starts just past the child's right margin, inside the width reserved by
            // getItemOffsets, and spans the parent's full padded height.
            final int left = child.getRight() + params.rightMargin;
            final int right = left + divider.getIntrinsicWidth();

            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    public void drawHorizontal(Canvas c, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == parent.getLayoutManager().getItemCount() - 1) {
                // No divider after the last item
                continue;
            }

            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + divider.getIntrinsicHeight();

            // Lines span the padded width, shortened on the left by inset. For example, inset 16
            // with left padding 8 starts the line at x 24.
            divider.setBounds(left + inset, top, right, bottom);
            divider.draw(c);
        }
    }
}
