/*
 * Shows a popup positioned relative to an anchor view by measuring its content first and then
 * shifting it vertically and horizontally by a chosen alignment code. In dynamic mode it is shown
 * as a drop-down from the anchor with clipping on. Otherwise it is placed at absolute window
 * coordinates with clipping off.
 */
package com.lanmezo.universal.internal.ui;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.core.widget.PopupWindowCompat;

class AnchoredPopupWindow extends PopupWindow {
    AnchoredPopupWindow(int width, int height) {
        super(width, height);
    }

    /**
     * Same as the offset variant with no extra x or y shift.
     */
    void showAnchored(View anchor, int align, int offset, boolean dynamic) {
        showAnchoredWithOffset(anchor, align, offset, 0, 0, dynamic);
    }

    /**
     * Measuring with the popup's own width and height happens before showing, so the alignment
     * math can use the content's real size.
     */
    void showAnchoredWithOffset(View anchor, int align, int offset, int offsetX, int offsetY, boolean dynamic) {
        setClippingEnabled(dynamic);

        final View content = getContentView();
        content.measure(toMeasureSpec(getWidth()), toMeasureSpec(getHeight()));

        final int width = content.getMeasuredWidth();
        final int height = content.getMeasuredHeight();

        // Converts to window coordinates starting at the anchor's bottom-left corner, the same
        // origin a drop-down uses, so both modes share the alignment math. Example: anchor at
        // (100, 200) with height 40 gives y 240; align 1 with a popup height of 60 gives 240 - 60
        // - 40 = 140, so the popup ends at the anchor's top.
        if (!dynamic) {
            int locations[] = new int[2];
            anchor.getLocationInWindow(locations);

            offsetX += locations[0];
            offsetY += locations[1] + anchor.getHeight();
        }

        // vertical placement relative to the anchor
        switch (align) {
            case 0:
                offsetY -= height / 2 + anchor.getHeight() / 2;
                break;
            case 1:
                offsetY -= height + anchor.getHeight();
                break;
            case 3:
                offsetY -= anchor.getHeight();
                break;
            case 4:
                offsetY -= height;
                break;
        }

        // horizontal placement relative to the anchor
        switch (offset) {
            case 0:
                offsetX += anchor.getWidth() / 2 - width / 2;
                break;
            case 1:
                offsetX -= width;
                break;
            case 2:
                offsetX += anchor.getWidth();
                break;
            case 4:
                offsetX -= width - anchor.getWidth();
                break;
        }

        if (dynamic) {
            PopupWindowCompat.showAsDropDown(this, anchor, offsetX, offsetY, 0);
        } else {
            showAtLocation(anchor, Gravity.NO_GRAVITY, offsetX, offsetY);
        }
    }

    /**
     * WRAP_CONTENT lets the content measure unconstrained; explicit pixel sizes are measured as
     * exactly that size.
     */
    private static int toMeasureSpec(int spec) {
        int mode;
        switch(spec) {
            case ViewGroup.LayoutParams.WRAP_CONTENT:
                mode = View.MeasureSpec.UNSPECIFIED;
                break;
            case ViewGroup.LayoutParams.MATCH_PARENT:
            default:
                mode = View.MeasureSpec.EXACTLY;
        }
        return View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(spec), mode);
    }

}
