/*
 * Lets the user swipe a message row of the overlay left or right to dismiss it, fading the row as
 * it moves. Dragging is disabled, and the quick-actions row cannot be swiped. While a swipe is in
 * progress the overlay's auto-hide timer is paused, and it restarts once the gesture ends.
 */
package com.lanmezo.universal.internal.messaging;

import android.graphics.Canvas;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class SwipeDismissCallback extends ItemTouchHelper.SimpleCallback {

    public static void attach(RecyclerView list, OverlayAdapter adapter) {
        final SwipeDismissCallback callback = new SwipeDismissCallback(adapter);
        new ItemTouchHelper(callback).attachToRecyclerView(list);
    }

    private OverlayAdapter listener;

    private SwipeDismissCallback(OverlayAdapter listener) {
        // No drag directions, only horizontal swipes.
        super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        this.listener = listener;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // With drag disabled, no move is ever accepted.
        return false;
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // Opacity falls with distance: on a 400 px wide row, dX of -100 gives 1 - 0.25 = 0.75.
            final float alpha =  1f - Math.abs(dX) / viewHolder.itemView.getWidth();
            viewHolder.itemView.setAlpha(alpha);
        }
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Only message rows report swipe directions; 0 keeps the quick-actions row fixed.
        return viewHolder instanceof OverlayAdapter.OverlayHolder ? super.getSwipeDirs(recyclerView, viewHolder) : 0;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);
        // Swipe start cancels the hide timer so the row cannot vanish mid-gesture; returning to
        // idle restarts the full timeout.
        switch (actionState) {
            case ItemTouchHelper.ACTION_STATE_SWIPE:
                listener.cancelHide();
                break;
            case ItemTouchHelper.ACTION_STATE_IDLE:
                listener.scheduleHide();
                break;
            default:
                break;
        }
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        if (!(viewHolder instanceof OverlayAdapter.OverlayHolder)) {
            return;
        }
        // The adapter marks the message read and removes its row.
        listener.dismissHolder((OverlayAdapter.OverlayHolder) viewHolder);
    }
}
