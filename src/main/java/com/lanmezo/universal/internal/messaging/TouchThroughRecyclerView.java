/*
 * A RecyclerView that lets touches fall through to the views beneath it wherever it shows no item,
 * or whenever it is hidden or empty.
 */
package com.lanmezo.universal.internal.messaging;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class TouchThroughRecyclerView extends RecyclerView {

    public TouchThroughRecyclerView(Context context) {
        super(context);
    }

    public TouchThroughRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchThroughRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            // Returning false on ACTION_DOWN declines the whole gesture, so the parent offers it
            // to other views. A gesture that starts on an item is handled normally until it ends.
            if (isEmptyOrHidden() || findChildViewUnder(e.getX(), e.getY()) == null) {
                return false;
            }
        }
        return super.dispatchTouchEvent(e);
    }

    /**
     * Applies the same test as the ACTION_DOWN check, for callers that need to know whether an
     * event lands on an item.
     */
    public boolean hitsChild(MotionEvent e) {
        return !isEmptyOrHidden() && findChildViewUnder(e.getX(), e.getY()) != null;
    }

    private boolean isEmptyOrHidden() {
        return getVisibility() != View.VISIBLE || getAdapter() == null || getAdapter().getItemCount() == 0;
    }
}
