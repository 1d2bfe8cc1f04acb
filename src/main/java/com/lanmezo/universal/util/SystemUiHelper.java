package com.lanmezo.universal.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Hides and shows the system bars of an activity, to a degree set by the level:
 * <ul>
 * <li>{@link #LEVEL_LOW_PROFILE}: the bars only dim;</li>
 * <li>{@link #LEVEL_HIDE_STATUS_BAR}: the status bar goes;</li>
 * <li>{@link #LEVEL_LEAN_BACK}: the navigation bar goes too, and comes back on any touch;</li>
 * <li>{@link #LEVEL_IMMERSIVE}: both go, and come back on a swipe from the edge.</li>
 * </ul>
 * The content is laid out under the bars from the hide-status-bar level on, so it does not move
 * when they come and go. The listener hears every change, whether asked here or made by the
 * system (a swipe or touch bringing the bars back).
 */
public class SystemUiHelper {

    /**
     * The constructor compares levels with >=, so each level adds to the flags of every lower one
     * and the order of these values matters. A level above 3 acts as immersive, and one below 0 as
     * low profile.
     */
    public static final int LEVEL_LOW_PROFILE = 0;
    public static final int LEVEL_HIDE_STATUS_BAR = 1;
    public static final int LEVEL_LEAN_BACK = 2;
    public static final int LEVEL_IMMERSIVE = 3;

    /**
     * With LEVEL_IMMERSIVE, bars brought back by a swipe hide again by themselves.
     */
    public static final int FLAG_IMMERSIVE_STICKY = 0x1;

    public interface OnVisibilityChangeListener {
        void onVisibilityChange(boolean visible);
    }

    private final View decorView;
    private final OnVisibilityChangeListener listener;
    private final int layoutFlags;
    private final int hideFlags;
    /**
     * Bound to the main looper, so a delayed hide runs on the UI thread whichever thread called
     * delayHide.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };
    /**
     * Starts true because the bars are visible until the first hide. The listener is told only of
     * changes from this value.
     */
    private boolean showing = true;

    @SuppressWarnings("deprecation")
    public SystemUiHelper(Activity activity, int level, int flags, OnVisibilityChangeListener listener) {
        this.decorView = activity.getWindow().getDecorView();
        this.listener = listener;

        int layout = 0;
        int hide = View.SYSTEM_UI_FLAG_LOW_PROFILE;
        if (level >= LEVEL_HIDE_STATUS_BAR) {
            layout |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            hide |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        if (level >= LEVEL_LEAN_BACK) {
            layout |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            hide |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        if (level >= LEVEL_IMMERSIVE) {
            hide |= (flags & FLAG_IMMERSIVE_STICKY) != 0 ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : View.SYSTEM_UI_FLAG_IMMERSIVE;
        }
        this.layoutFlags = layout;
        this.hideFlags = hide;

        // At first only the layout flags are set. The content is laid out as if the bars were
        // hidden while they stay visible, so a later hide does not move it.
        decorView.setSystemUiVisibility(layoutFlags);
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // The bars are back once the system has cleared the hiding flags.
                final int hiding = View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                // Only hiding flags this level uses are tested. For example, at LEVEL_LOW_PROFILE
                // the fullscreen and navigation bits of visibility are ignored.
                setShowing((visibility & hideFlags & hiding) == 0);
            }
        });
    }

    @SuppressWarnings("deprecation")
    public void show() {
        // Cancels a pending delayHide so it cannot hide the bars right after this show.
        removeQueuedRunnables();
        decorView.setSystemUiVisibility(layoutFlags);
        setShowing(true);
    }

    @SuppressWarnings("deprecation")
    public void hide() {
        removeQueuedRunnables();
        // The layout flags are kept with the hide flags. Without them the content would jump when
        // the bars go.
        decorView.setSystemUiVisibility(layoutFlags | hideFlags);
        setShowing(false);
    }

    /**
     * Hides after the delay, unless show, hide or another delayHide comes first.
     */
    public void delayHide(long delayMillis) {
        removeQueuedRunnables();
        handler.postDelayed(hideRunnable, delayMillis);
    }

    public boolean isShowing() {
        return showing;
    }

    public void removeQueuedRunnables() {
        handler.removeCallbacks(hideRunnable);
    }

    private void setShowing(boolean showing) {
        // A repeated call with the same state does not notify the listener.
        if (this.showing == showing) {
            return;
        }
        this.showing = showing;
        if (listener != null) {
            listener.onVisibilityChange(showing);
        }
    }
}
