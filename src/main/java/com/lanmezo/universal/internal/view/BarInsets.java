package com.lanmezo.universal.internal.view;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowInsets;

/**
 * Sizes of the system bars that overlap a window drawn under them, so floating views can keep
 * clear of them. A bar the window is not drawn under takes no room from it and counts as 0. The
 * sizes are read when asked, as they change with the orientation.
 */
public class BarInsets {

    private final Activity activity;
    private final boolean translucentStatus;
    private final boolean translucentNavigation;

    public BarInsets(Activity activity, boolean translucentStatus, boolean translucentNavigation) {
        this.activity = activity;
        this.translucentStatus = translucentStatus;
        this.translucentNavigation = translucentNavigation;
    }

    /**
     * @param withActionBar whether to add the action bar height below the status bar
     */
    public int getTopInset(boolean withActionBar) {
        // The status bar takes room only when the window is drawn under it; otherwise it counts as
        // 0.
        int top = translucentStatus ? statusBarHeight() : 0;
        if (withActionBar) {
            final TypedValue value = new TypedValue();
            // A theme without actionBarSize resolves to false and adds nothing. With resolveRefs
            // true, data holds the dimension itself.
            if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
                top += TypedValue.complexToDimensionPixelSize(value.data, activity.getResources().getDisplayMetrics());
            }
        }
        return top;
    }

    public int getRightInset() {
        final WindowInsets insets = rootInsets();
        // Zero before Marshmallow or before the decor view exists, since rootInsets gives null
        // then.
        return translucentNavigation && insets != null ? insets.getSystemWindowInsetRight() : 0;
    }

    public int getBottomInset() {
        final WindowInsets insets = rootInsets();
        return translucentNavigation && insets != null ? insets.getSystemWindowInsetBottom() : 0;
    }

    /**
     * Null before the window is laid out, and before Marshmallow.
     */
    private WindowInsets rootInsets() {
        // View.getRootWindowInsets exists only from API 23.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return null;
        }
        // peekDecorView does not create the decor view, unlike getDecorView, so asking early has
        // no side effect.
        final View decorView = activity.getWindow().peekDecorView();
        return decorView != null ? decorView.getRootWindowInsets() : null;
    }

    private int statusBarHeight() {
        final WindowInsets insets = rootInsets();
        if (insets != null) {
            return insets.getSystemWindowInsetTop();
        }
        // Fallback on the platform dimen. getIdentifier returns 0 when it is missing, which reads
        // as a height of 0.
        final Resources resources = activity.getResources();
        final int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}
