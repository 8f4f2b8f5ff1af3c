package com.dp.sysmonitor.app.decoration;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws a divider below every row of a grid except the last row, using the theme's list divider
 * unless another drawable is given.
 */
public class GridDividerDecoration extends RecyclerView.ItemDecoration {

    private static final int[] ATTRS = new int[] {
            android.R.attr.listDivider
    };

    /**
     * Is never null after construction when a drawable is passed in; otherwise it is whatever the
     * theme supplies for listDivider.
     */
    private Drawable divider;
    private int spanCount;
    /**
     * Pixels by which each divider's left edge is moved right; the right edge is not moved.
     */
    private int inset;

    public GridDividerDecoration(Context context, int spanCount, int inset) {
        this(context, spanCount, null, inset);
    }

    public GridDividerDecoration(Context context, int spanCount, Drawable divider, int inset) {
        if (divider == null) {
            // A null divider falls back to the theme's listDivider. The TypedArray is recycled
            // once the drawable has been read from it.
            TypedArray styledAttributes = context.obtainStyledAttributes(ATTRS);
            this.divider = styledAttributes.getDrawable(0);
            styledAttributes.recycle();
        }
        else {
            this.divider = divider;
        }

        // Goes through the setter so a span of zero or less is rejected. spanCount is also the
        // loop step in onDraw, so zero would never advance.
        setSpanCount(spanCount);
        this.inset = inset;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                  RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // The last row starts at (count - 1) / spanCount * spanCount. For example, 10 items in 3
        // spans gives 9, so only position 9 gets no bottom space.
        if (position >= (parent.getLayoutManager().getItemCount() - 1) / spanCount * spanCount) {
            // Last row, no padding
            return;
        }

        outRect.set(0, 0, 0, divider.getIntrinsicHeight());
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();

        // Visible children are taken in groups of spanCount, and the last group may be shorter.
        for (int i = 0; i < childCount; i += spanCount) {
            int end = i + spanCount > childCount ? childCount : i + spanCount;
            for (int index = i; index < end; index++) {
                View child = parent.getChildAt(index);
                int position = parent.getChildAdapterPosition(child);
                if (position >= (parent.getLayoutManager().getItemCount() - 1) / spanCount * spanCount) {
                    // Last row, no divider
                    continue;
                }

                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // The first child of a group reaches to the parent's left padding and the last
                // reaches to its right padding, so a row's pieces join into one line across the
                // column gaps.
                int childLeft = index == i ? left : child.getLeft();
                int childRight = index == end - 1 ? right : child.getRight();

                final int top = child.getBottom() + params.bottomMargin;
                final int bottom = top + divider.getIntrinsicHeight();

                // inset is applied only on the left, inside the space reserved in getItemOffsets.
                divider.setBounds(childLeft + inset, top, childRight, bottom);
                divider.draw(c);
            }
        }
    }

    public void setSpanCount(int spanCount) {
        if (spanCount > 0) {
            this.spanCount = spanCount;
        }
        else {
            throw new IllegalArgumentException("invalid span");
        }
    }
}
