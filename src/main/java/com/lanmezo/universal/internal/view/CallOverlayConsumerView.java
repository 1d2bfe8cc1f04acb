/*
 * Video consumer view that stays GONE until it holds a frame bitmap, then sizes itself to that
 * bitmap. onFrame keeps the latest bitmap and posts a visibility update when one arrives after
 * none. onStop drops the bitmap and posts another update.
 */
package com.lanmezo.universal.internal.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;

import net.midanex.sdk.Frame;
import net.midanex.sdk.internal.view.VideoConsumerView;
import net.midanex.sdk.util.Dimension;
import net.midanex.sdk.util.ViewUtils;

public class CallOverlayConsumerView extends VideoConsumerView {

    private Bitmap bitmap;
    @SuppressWarnings("Convert2Lambda")
    private final Runnable updateVisibility = new Runnable() {
        @Override
        public void run() {
            updateVisibility();
        }
    };

    public CallOverlayConsumerView(Context context) {
        super(context);
        init();
    }

    public CallOverlayConsumerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CallOverlayConsumerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        if (isInEditMode()) {

        }
    }

    @Override
    public void onStart() {
        super.onStart();
        post(updateVisibility);
    }

    @Override
    public void onStop() {
        super.onStop();
        bitmap = null;
        post(updateVisibility);
    }

    @Override
    public void onFrame(Frame frame) {
        super.onFrame(frame);
        final boolean wasNull = bitmap == null;
        bitmap = frame.bitmap;
        // Visibility is re-posted only when a bitmap appears after none, not on every frame.
        if (wasNull) {
            post(updateVisibility);
        }
    }

    private void updateVisibility() {
        setVisibility(bitmap == null ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Read once, so the null check and the size both use the same bitmap even if a frame
        // replaces it meanwhile.
        final Bitmap bitmap = this.bitmap;
        if (bitmap == null) {
            // With no bitmap the view measures 0 by 0.
            setMeasuredDimension(0, 0);
        } else {
            final Dimension size = ViewUtils.getMeasuredDimension(widthMeasureSpec, heightMeasureSpec, bitmap.getWidth(), bitmap.getHeight());
            setMeasuredDimension(size.width, size.height);
        }
    }


}
