/*
 * An item decoration that measures each child itself to learn its width, then splits the list's
 * leftover width into equal left and right offsets.
 */
package com.lanmezo.universal.internal.messaging;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class CenteredItemDecoration extends RecyclerView.ItemDecoration {

    // Centers each item horizontally by giving it equal left and right offsets
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Width is capped at the list's width and height is left unbounded. getChildMeasureSpec
        // then combines these with the padding and the child's layout params.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.AT_MOST);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);
        int horizontalPadding = parent.getPaddingLeft() + parent.getPaddingRight();
        int desiredWidth = view.getLayoutParams().width;
        int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec, horizontalPadding, desiredWidth);
        int verticalPadding = parent.getPaddingTop() + parent.getPaddingBottom();
        int desiredHeight = view.getLayoutParams().height;
        int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec, verticalPadding, desiredHeight);
        view.measure(childWidthSpec, childHeightSpec);
        // Example: a 1080 px list with 40 px padding on each side and a 600 px child gives (1080 -
        // 80 - 600) / 2 = 200 px per side. An odd leftover loses one pixel to integer division.
        int margin = (parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight() - view.getMeasuredWidth()) / 2;
        outRect.set(margin, 0, margin, 0);
    }
}
