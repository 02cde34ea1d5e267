/*
 * Makes room for a divider beside every RecyclerView item and paints it there. getItemOffsets
 * reserves the divider's intrinsic height below each item (vertical) or its width to the right
 * (horizontal). onDraw then paints at that same edge of each child, so both methods must branch on
 * the same orientation.
 */
package com.calnelin.miyuan.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the theme's list divider after every item. In a vertical list (orientation 1) the line
 * runs across, shortened by the left and right insets in pixels; in a horizontal one (0) it runs
 * down between items, shortened by the same amounts at top and bottom.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private final Drawable divider;
    private final int orientation;
    private final int leftInset;
    private final int rightInset;

    public DividerItemDecoration(Context context, int orientation, int leftInset, int rightInset) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        // Recycling frees the TypedArray for reuse; the drawable already read stays in divider.
        a.recycle();
        this.orientation = orientation;
        this.leftInset = leftInset;
        this.rightInset = rightInset;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (orientation == LinearLayoutManager.VERTICAL) {
                // Adding translationY keeps the line under a row while the row is animated, e.g. a
                // row shifted up by 20.4 px moves its divider by 20.
                int top = child.getBottom() + Math.round(child.getTranslationY());
                // The insets trim the line inside the list's padding: with width 1080, no padding
                // and insets 30 and 0, the line runs from 30 to 1080.
                divider.setBounds(parent.getPaddingLeft() + leftInset, top,
                        parent.getWidth() - parent.getPaddingRight() - rightInset,
                        top + divider.getIntrinsicHeight());
            } else {
                int left = child.getRight() + Math.round(child.getTranslationX());
                // In horizontal mode leftInset trims the top of the line and rightInset the
                // bottom.
                divider.setBounds(left, parent.getPaddingTop() + leftInset,
                        left + divider.getIntrinsicWidth(),
                        parent.getHeight() - parent.getPaddingBottom() - rightInset);
            }
            divider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            // The bottom offset equals the divider height, which is exactly the band onDraw fills
            // below the child.
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
        }
    }
}
