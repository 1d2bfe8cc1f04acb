/*
 * Playback control strip for a PlaybackControl: a play/pause button and a 0..1000 seek bar, shown
 * and hidden with alpha fades. setMediaPlayerController must be called before the user can touch
 * either control, because the listeners call the controller directly. While the bar is visible and
 * no drag is in progress, ProgressHandler re-posts message 1 about once a second to refresh the
 * progress and the button state. Hiding and the start of a drag remove that message; the end of a
 * drag and show post it again.
 */
package com.lanmezo.universal.internal.view;

import android.animation.Animator;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatImageView;

import com.lanmezo.universal.R;

import java.lang.ref.WeakReference;

public class VideoPlayerBar extends LinearLayout {

    /**
     * Notified at the end of every show call, even when the bar is already visible.
     */
    private VisibilityListener callback;

    public static final AccelerateInterpolator ACCELERATE_INTERPOLATOR = new AccelerateInterpolator(1.5f);
    public static final DecelerateInterpolator DECELERATE_INTERPOLATOR = new DecelerateInterpolator(1.5f);
    private PlaybackControl mediaController;
    private AppCompatImageView playPauseButton;
    private SeekBar progressBar;
    /**
     * True while the user drags the seek bar; hide is refused and updateProgress leaves the bar
     * alone during that time.
     */
    private boolean tracking;
    private ProgressHandler handler;
    /**
     * Logical visibility, changed at once by show and hide rather than when a fade ends.
     */
    private boolean visible;

    public VideoPlayerBar(Context context) {
        super(context);
        this.setup();
    }

    public VideoPlayerBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setup();
    }

    public VideoPlayerBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setup();
    }

    private void setup() {
        LayoutInflater.from(this.getContext()).inflate(R.layout.universal_view_video_player_bar, this, true);

        this.playPauseButton = (AppCompatImageView) this.findViewById(R.id.universal_video_player_play_pause);
        this.playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click toggles playback and also re-shows the bar, which re-arms the refresh
                // loop.
                VideoPlayerBar.this.togglePlayPause();
                VideoPlayerBar.this.show();
            }
        });
        this.progressBar = (SeekBar) this.findViewById(R.id.universal_video_player_progress);
        this.progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek; the setProgress calls made by updateProgress arrive here
                // with fromUser false.
                if (!fromUser) {
                    return;
                }
                // Progress is in thousandths of the duration, and the long cast keeps the product
                // from overflowing int, e.g. progress 750 on a 3,600,000 ms video gives 2.7e9
                // before dividing and 2,700,000 ms after.
                final int intProgress = (int) ((long) VideoPlayerBar.this.mediaController.getDuration() * progress / 1000L);
                VideoPlayerBar.this.mediaController.seekTo(intProgress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                VideoPlayerBar.this.tracking = true;
                VideoPlayerBar.this.show();
                VideoPlayerBar.this.mediaController.startSeek();
                // The periodic refresh stops during the drag so it cannot move the thumb under the
                // user's finger.
                VideoPlayerBar.this.handler.removeMessages(1);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                VideoPlayerBar.this.tracking = false;
                VideoPlayerBar.this.updateProgress();
                VideoPlayerBar.this.updatePlayPauseState();
                VideoPlayerBar.this.show();
                // Restarts the refresh loop that onStartTrackingTouch stopped.
                VideoPlayerBar.this.handler.sendEmptyMessage(1);
            }
        });

        if (this.isInEditMode()) {
            return;
        }
        // A no-argument Handler binds to the creating thread's Looper, which is the UI thread for
        // a normally inflated view.
        this.handler = new ProgressHandler(this);

    }

    public boolean isShowing() {
        return this.visible;
    }

    /**
     * Show controller
     */
    public void show() {
        // Progress is refreshed only on the hidden-to-visible transition; every call re-arms the
        // refresh loop, fades to full alpha and notifies the callback.
        if (!this.visible) {
            this.updateProgress();
            this.visible = true;
        }

        this.updatePlayPauseState();
        this.handler.sendEmptyMessage(1);

        // setListener(null) drops hide's listener, so the end of this fade-in never runs the GONE
        // step.
        this.animate().setListener(null).alpha(1).setInterpolator(DECELERATE_INTERPOLATOR).start();
        this.setVisibility(VISIBLE);

        if (this.callback != null) {
            this.callback.onShown();
        }
    }

    /**
     * Hide controller
     */
    public void hide() {
        // Does nothing when already hidden or while a drag is in progress.
        if (!this.visible) {
            return;
        }
        if (this.tracking) {
            return;
        }
        this.handler.removeMessages(1);
        this.visible = false;
        // visible turns false at once, but the view becomes GONE only when the fade-out ends.
        this.animate().alpha(0.0f).setInterpolator(ACCELERATE_INTERPOLATOR).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                VideoPlayerBar.this.setVisibility(GONE);
            }

            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).start();
    }

    /**
     * Set controller
     *
     * @param controller The controller
     */
    public void setMediaPlayerController(PlaybackControl controller) {
        this.mediaController = controller;
    }

    private void togglePlayPause() {
        if (this.mediaController.isPlaying()) {
            this.mediaController.pause();
        } else {
            this.mediaController.resume();
        }
        this.updatePlayPauseState();
    }

    private void updatePlayPauseState() {
        // The button is activated exactly when the controller is not playing.
        this.playPauseButton.setActivated(!this.mediaController.isPlaying());
    }

    /**
     * Maps the position to thousandths of the duration, e.g. 30,000 ms of 120,000 ms gives 250; a
     * zero or negative duration sets 0. Returns the position in ms, or 0 with no controller or
     * during a drag.
     */
    private int updateProgress() {
        final PlaybackControl controller = this.mediaController;
        if (controller == null || this.tracking) {
            return 0;
        }
        final int position = controller.getCurrentPosition();
        final int duration = this.mediaController.getDuration();
        if (duration > 0) {
            final long pos = 1000L * position / duration;
            this.progressBar.setProgress((int) pos);
        } else {
            this.progressBar.setProgress(0);
        }
        return position;
    }

    public void setCallback(VisibilityListener callback) {
        this.callback = callback;
    }

    public interface VisibilityListener {
        void onShown();
    }

    private static class ProgressHandler extends Handler {

        private final WeakReference<VideoPlayerBar> playerBarRef;

        public ProgressHandler(VideoPlayerBar view) {
            super();
            this.playerBarRef = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    // progress
                    this.removeMessages(1);
                    final VideoPlayerBar parent = this.playerBarRef.get();
                    // The weak reference lets the bar be collected while messages are still
                    // queued; a cleared reference ends the loop.
                    if (parent == null) {
                        return;
                    }
                    parent.updatePlayPauseState();
                    final int position = parent.updateProgress();
                    if (!parent.tracking && parent.visible) {
                        msg = this.obtainMessage(1);
                        // While playing, the delay lands the next tick on the next whole second,
                        // e.g. at position 12,345 ms it waits 655 ms; while paused it waits a full
                        // 1000 ms.
                        this.sendMessageDelayed(msg, 1000 - (parent.mediaController.isPlaying() ? (position % 1000) : 0));
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }
}
