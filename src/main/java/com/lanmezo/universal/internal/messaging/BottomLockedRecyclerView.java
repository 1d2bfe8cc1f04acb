/*
 * Keeps a list that uses a LinearLayoutManager scrolled to its last item when the view's height
 * changes, if the view shrank or the last item was already in view.
 */
package com.lanmezo.universal.internal.messaging;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class BottomLockedRecyclerView extends RecyclerView {

    public BottomLockedRecyclerView(Context context) {
        super(context);
    }

    public BottomLockedRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomLockedRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The first sizing, from zero, is skipped because there is no earlier position to keep.
        if (oldw <= 0 && oldh <= 0) {
            return;
        }

        Adapter adapter = getAdapter();
        LayoutManager layoutManager = getLayoutManager();

        if (adapter != null && layoutManager instanceof LinearLayoutManager) {
            int itemCount = adapter.getItemCount();
            if (itemCount > 0 && h != oldh) {
                // Example with 10 items: a shrink always scrolls to item 9. A growth scrolls only
                // if item 9 was the last visible item, so a reader looking at older items stays
                // where they were.
                boolean sizeShrank = h < oldh;
                int lastVisibleItemPosition = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
                if (sizeShrank || lastVisibleItemPosition == itemCount - 1) {
                    scrollToPosition(adapter.getItemCount() - 1);
                }
            }
        }
    }
}
