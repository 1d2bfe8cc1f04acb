/*
 * Lets the user drag a view inside its parent while keeping it within a margin box measured from
 * the parent's edges. attach installs the touch listener and sets the margins, waiting until the
 * parent has a size. onTouch moves the view once a drag passes the touch slop. updateBounds later
 * swaps in new margins and animates the view back inside, keeping it pinned to any edge it
 * touched. computeMargins is a static helper that fills a caller's Rect from system-bar and
 * bar-visibility state for passing to attach or updateBounds.
 */
package com.lanmezo.universal.internal.view;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.HorizontalScrollView;

import com.lanmezo.universal.R;
import com.lanmezo.universal.util.SystemUiHelper;

public class DraggableController implements View.OnTouchListener {

    private final int touchSlop;

    private final View target;
    private final View parentView;
    /**
     * Distance each view edge must keep from the matching parent edge; empty until applyBounds or
     * animateToBounds replaces it.
     */
    private final Rect margins = new Rect();

    private final boolean reserveBottomBar;
    private final boolean reserveTopBar;

    /**
     * View position and raw touch position captured at ACTION_DOWN; each move is applied as an
     * offset from these.
     */
    private float startViewX, startViewY;
    private float touchDownX, touchDownY;
    private boolean dragging, pressed;

    public DraggableController(View target,
                               boolean reserveBottomBar,
                               boolean reserveTopBar) {

        this.target = target;
        // The parent is captured once, so the target must already have a parent at construction.
        parentView = (View) target.getParent();
        touchSlop = ViewConfiguration.get(target.getContext()).getScaledTouchSlop();

        this.reserveBottomBar = reserveBottomBar;
        this.reserveTopBar = reserveTopBar;

    }

    public void detach() {
        // Uses the same listener host as attach, the first child for a HorizontalScrollView, so
        // the listener is actually removed.
        View touchTarget = (target instanceof HorizontalScrollView) ? ((HorizontalScrollView) target).getChildAt(0) : target;
        touchTarget.setOnTouchListener(null);
        target.animate().cancel();
        target.setTranslationX(0);
        target.setTranslationY(0);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stops any snap animation so it does not fight the drag; returning true claims
                // the gesture so later events arrive here.
                target.animate().cancel();
                pressed = true;
                startViewX = target.getX();
                startViewY = target.getY();
                // Raw screen coordinates are used because view-relative ones would shift as the
                // view moves under the finger.
                touchDownX = event.getRawX();
                touchDownY = event.getRawY();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pressed = false;
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float curRawX = event.getRawX();
                float curRawY = event.getRawY();
                float deltaX = curRawX - touchDownX;
                float deltaY = curRawY - touchDownY;
                // The larger axis distance is compared with the slop, so a 5-pixel move on one
                // axis counts as 5.
                float distance = Math.max(Math.abs(deltaX), Math.abs(deltaY));
                if (dragging || distance >= touchSlop) {
                    dragging = true;
                    int parentWidth = parentView.getWidth();
                    int parentHeight = parentView.getHeight();
                    int width = target.getWidth();
                    int height = target.getHeight();
                    // New position is the start plus total finger travel, clamped to the margin
                    // box. Example: with a parent 1080 wide, a view 300 wide and margins of 16, x
                    // stays within 16..764.
                    float startX = startViewX + deltaX;
                    float startY = startViewY + deltaY;
                    startX = clamp(margins.left, startX, parentWidth - width - margins.right);
                    startY = clamp(margins.top, startY, parentHeight - height - margins.bottom);
                    target.setX(startX);
                    target.setY(startY);
                    return true;
                }
                // Below the slop the event is left unconsumed for the view's own handling.
                break;
        }
        return false;
    }

    public void attach(final Rect insets) {
        View touchTarget = (target instanceof HorizontalScrollView) ? ((HorizontalScrollView) target).getChildAt(0) : target;
        touchTarget.setOnTouchListener(this);
        // A parent with zero size has not been laid out yet, so clamping waits for a posted run
        // after layout.
        if (parentView.getWidth() > 0 && parentView.getHeight() > 0) {
            applyBounds(insets);
        } else {
            target.post(new Runnable() {
                @Override
                public void run() {
                    applyBounds(insets);
                }
            });
        }
    }

    private void applyBounds(Rect insets) {
        margins.set(insets);
        snapToBounds(false);
    }

    /**
     * Clamps the current position into the margin box, either animated or by jumping; any running
     * animation is cancelled first.
     */
    public void snapToBounds(boolean animated) {
        int thumbWidth = target.getWidth();
        int thumbHeight = target.getHeight();
        int parentWidth = parentView.getWidth();
        int parentHeight = parentView.getHeight();
        int minX = margins.left;
        int maxX = parentWidth - thumbWidth - margins.right;
        int minY = margins.top;
        int maxY = parentHeight - thumbHeight - margins.bottom;
        float curX = target.getX();
        float curY = target.getY();
        curX = clamp(minX, curX, maxX);
        curY = clamp(minY, curY, maxY);
        target.animate().cancel();
        if (animated) {
            target.animate().x(curX).y(curY);
        } else {
            target.setX(curX);
            target.setY(curY);
        }
    }

    public void updateBounds(final Rect insets) {
        if (parentView.getWidth() > 0 && parentView.getHeight() > 0) {
            animateToBounds(insets);
        } else {
            target.post(new Runnable() {
                @Override
                public void run() {
                    animateToBounds(insets);
                }
            });
        }
    }

    private void animateToBounds(Rect insets) {
        int parentWidth = parentView.getWidth();
        int parentHeight = parentView.getHeight();
        int thumbWidth = target.getWidth();
        int thumbHeight = target.getHeight();
        float curX = target.getX();
        float curY = target.getY();
        // Edge locks are measured against the old margins before they are replaced, so a view
        // resting on an edge follows that edge. Example: with a parent 1000 high, a view 200 high,
        // and the bottom margin going from 20 to 120, a view at y 780 is locked and moves to 680.
        boolean lockLeft = curX <= margins.left;
        boolean lockTop = curY <= margins.top;
        boolean lockRight = curX >= (parentWidth - thumbWidth) - margins.right;
        boolean lockBottom = curY >= (parentHeight - thumbHeight) - margins.bottom;
        margins.set(insets);
        int minX = margins.left;
        int maxX = parentWidth - thumbWidth - margins.right;
        int minY = margins.top;
        int maxY = parentHeight - thumbHeight - margins.bottom;
        curX = (lockLeft) ? minX : (lockRight) ? maxX : curX;
        curY = (lockTop) ? minY : (lockBottom) ? maxY : curY;
        curX = clamp(minX, curX, maxX);
        curY = clamp(minY, curY, maxY);
        // While a finger is down no animation starts, so an active drag is not pulled away.
        if (!pressed && (target.getX() != curX || target.getY() != curY)) {
            target.animate().cancel();
            target.animate().x(curX).y(curY).setInterpolator(new AccelerateDecelerateInterpolator());
        }
    }

    /**
     * When max is below min, for example a view larger than the margin box, the result is min.
     */
    private static float clamp(float min, float value, float max) {
        return Math.max(min, Math.min(value, max));
    }

    /**
     * Writes into the given Rect, not the controller's margins. With the system UI hidden, every
     * side is just margin. Otherwise the top adds the bar's top inset, plus the call button bar
     * height if the top is reserved. The bottom adds the bottom inset, one bar height for a
     * reserved bottom and another when the player bar shows. Example: margin 16, inset 24, bar 56,
     * top reserved gives a top of 96.
     */
    public static void computeMargins(DraggableController draggable,
                                      Rect margins,
                                      int margin,
                                      SystemUiHelper systemUiHelper,
                                      BarInsets videoCallbarInsets,
                                      VideoPlayerBar videoPlayerBar,
                                      Context context) {
        boolean isShowing = systemUiHelper.isShowing();
        int callButtonBarHeight = context.getResources().getDimensionPixelSize(R.dimen.universal_call_button_bar_height);
        margins.left = margin;
        margins.top = margin + (
                (isShowing) ? videoCallbarInsets.getTopInset(false) + (draggable.reserveTopBar ? callButtonBarHeight : 0) : 0);
        margins.right = margin + ((isShowing) ? videoCallbarInsets.getRightInset() : 0);
        margins.bottom = margin +
                ((isShowing) ?
                        videoCallbarInsets.getBottomInset() + (draggable.reserveBottomBar ? callButtonBarHeight : 0) +
                                (videoPlayerBar.isShowing() ? callButtonBarHeight : 0) : 0
                );
    }

}
