/*
 * Floats a small, draggable call window above other apps while a call goes on away from the call
 * screen. One lazily built, process-wide instance owns two window-manager views. The first is a
 * full-screen root view that cannot be touched or seen and is used only for the screen size. The
 * second is the call view, which holds a video consumer and the fullscreen and hang-up buttons.
 * Showing registers on the call event bus, adds both views and binds remote video; hiding
 * unregisters, releases the consumer, saves the window's position as screen fractions and removes
 * both views. Activity lifecycle callbacks show and hide it around the call screen.
 */
package com.lanmezo.universal.internal.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Application;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.widget.Toast;

import com.lanmezo.universal.R;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.internal.report.CaseReportSender;
import com.lanmezo.universal.internal.view.CallButton;
import com.lanmezo.universal.internal.view.CallOverlayConsumerView;
import com.lanmezo.universal.internal.view.ViewUtils;
import com.lanmezo.universal.model.Session;
import com.lanmezo.universal.util.Feature;
import com.lanmezo.universal.util.UiUtils;

import java.util.concurrent.TimeUnit;

import net.midanex.sdk.Call;
import net.midanex.sdk.Participant;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.event.Event;
import net.midanex.sdk.event.call.AudioEvent;
import net.midanex.sdk.event.call.ParticipantEvent;
import net.midanex.sdk.event.call.ParticipantsEvent;
import net.midanex.sdk.event.call.StatusEvent;
import net.midanex.sdk.event.call.VideoEvent;
import net.midanex.sdk.util.Utils;

public class CallOverlay implements View.OnClickListener {

    /**
     * The hang-up button needs two taps within this 5 s window to end the call; a lone tap only
     * shows a toast.
     */
    private final static long HANGUP_TAP_TIMEOUT = TimeUnit.SECONDS.toMillis(5);

    /**
     * Double-checked lazy creation: the volatile singleton lets the unlocked first read see a
     * fully built instance, and the lock guarantees only one is made. The instance keeps the
     * application context, so passing an activity does not tie the overlay to that activity.
     */
    public static CallOverlay instance(Context context) {
        CallOverlay instance = singleton;
        if (instance == null) {
            synchronized (OverlayScreenshareProducer.class) {
                instance = singleton;
                if (instance == null) {
                    singleton = instance = new CallOverlay(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * When already shown, this only moves the window, animated, and only if coordinates are given.
     * Otherwise it shows the window, storing the coordinates for its first placement, and then
     * asks OverlayScreenshareProducer to relayout.
     */
    public static void show(Context context, Coordinates coordinates) {
        final CallOverlay overlay = instance(context);
        if (overlay.isShown) {
            if (coordinates != null) {
                overlay.moveCallViewTo(coordinates.x, coordinates.y, true, coordinates.inset);
            }
        } else {
            overlay.doShow(coordinates);
            OverlayScreenshareProducer.relayout();
        }
    }

    public static void show(Context context) {
        show(context, null);
    }

    /**
     * Returns before creating the instance when none exists, so hiding never builds an overlay.
     */
    public static void hide(Context context) {
        if (singleton == null)
            return;

        final CallOverlay overlay = instance(context);
        if (!overlay.isShown)
            return;

        overlay.doHide();
    }

    /**
     * Hide runs first because removing the call view saves its position into coordinates; clearing
     * coordinates afterwards makes the next show start from the default top-left spot instead.
     */
    public static void terminate(Context context) {
        final CallOverlay overlay = singleton;
        if (overlay != null) {
            CallOverlay.hide(context);
            overlay.coordinates = null;
        }
    }

    public static boolean isShown() {
        final CallOverlay overlay = singleton;
        return overlay != null && overlay.isShown;
    }

    private static volatile CallOverlay singleton;

    private final Context context;
    private final LayoutInflater inflater;
    private final WindowManager windowManager;

    // views
    private boolean isShown = false;
    private View rootView;
    private ViewGroup callView;

    private CallOverlayConsumerView consumerView;
    /**
     * Last position as screen fractions, set by show with coordinates or saved when the call view
     * is removed, and reused by the next addCallView.
     */
    private Coordinates coordinates;

    /**
     * Elapsed-realtime stamp of the last warning tap; it starts at 0, so a first tap (once uptime
     * exceeds 5 s) only warns.
     */
    private long lastHangupTry;

    private CallOverlay(Context context) {
        this.context = context.getApplicationContext();
        // Themed with the library style so the overlay layout resolves its theme attributes
        // without an activity.
        this.inflater = LayoutInflater.from(new ContextThemeWrapper(context, R.style.universal_Theme));
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // Registered once, at construction; the callbacks need an Application, which the
        // application context normally is.
        if (this.context instanceof Application) {
            ((Application) this.context).registerActivityLifecycleCallbacks(new OverlayLifecycleCallbacks());
        }
    }

    /**
     * Leaves isShown false and adds nothing when the feature is off or overlay permission is
     * missing; in the latter case it posts a notification asking for the permission, which the
     * success path below cancels.
     */
    private void doShow(Coordinates coordinates) {
        if (!Feature.CALL_OVERLAY.isEnabled(context)) {
            Universal.logger().w(Feature.CALL_OVERLAY.message(context));
            return;
        }

        if (!UiUtils.canDrawOverlays(context)) {
            Universal.logger().w("Manifest.permission.SYSTEM_ALERT_WINDOW not granted");
            UniversalNotification.OVERLAY_PERMISSION_REQUIRED.show(context);
            return;
        }

        // update location if provided
        if (coordinates != null) {
            this.coordinates = coordinates;
        }
        // cancel notification if any
        UniversalNotification.OVERLAY_PERMISSION_REQUIRED.cancel(context);

        Rtcc.instance().bus().register(this);
        addRootView();
        addCallView();

        // update
        isShown = true;
        // isShown is set only after both views exist, because updateViews and the drag handler
        // skip work while it is false; this binds the current call's video at once and hides again
        // if no call exists.
        updateViews();
    }

    /**
     * Neither focusable nor touchable, so it never takes input; its measured width and height are
     * the bounds used to clamp and convert the call window's offsets.
     */
    private void addRootView() {
        // full window
        rootView = new View(context) {
            {
                // avoid onDraw
                setWillNotDraw(true);
            }
        };
        final int params_x = WindowManager.LayoutParams.MATCH_PARENT;
        final int params_y = WindowManager.LayoutParams.MATCH_PARENT;
        final int params_type = getRootType();
        final int params_flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        final int params_format = PixelFormat.TRANSPARENT;

        ViewUtils.addViewSilently(windowManager, rootView, new WindowManager.LayoutParams(params_x, params_y, params_type, params_flags, params_format));
    }

    /**
     * From API 26 app overlay windows must use TYPE_APPLICATION_OVERLAY; older releases get the
     * system overlay type.
     */
    private static int getRootType() {
        if (Utils.hasOreo())
            return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        else
            return WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
    }

    /**
     * Inflates the call window, wires the buttons and video consumer, adds it as a wrap-content
     * window, places it, animates it in and installs drag handling.
     */
    private void addCallView() {
        callView = (ViewGroup) inflater.inflate(R.layout.universal_view_overlay_call, null);

        // events
        callView.findViewById(R.id.universal_overlay_fullscreen).setOnClickListener(this);
        callView.findViewById(R.id.universal_overlay_hangup).setOnClickListener(this);

        // consumer
        consumerView = callView.findViewById(R.id.universal_overlay_video_consumer);
        // Debug display on the consumer follows the on-screen-display setting; a null setting
        // counts as off.
        consumerView.setDebugEnabled(Boolean.TRUE.equals(Universal.settings().onScreenDisplay().get()));

        // reduced starting size
        final int params_x = WindowManager.LayoutParams.WRAP_CONTENT;
        final int params_y = WindowManager.LayoutParams.WRAP_CONTENT;
        final int params_type = getViewType();
        // FLAG_NOT_TOUCH_MODAL lets touches outside the small window reach the app beneath, and
        // FLAG_NOT_FOCUSABLE leaves key input with that app.
        final int params_flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            ;
        final int params_format = PixelFormat.TRANSPARENT;

        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(params_x, params_y, params_type, params_flags, params_format);
        // FLAG_SECURE keeps the video out of screenshots and non-secure displays when the
        // secure-screen setting is on.
        if (Boolean.TRUE.equals(Universal.settings().secureScreen().get())) {
            params.flags |= WindowManager.LayoutParams.FLAG_SECURE;
        }

        // set initial scale 0 for the animated scaling
        callView.setScaleX(0);
        callView.setScaleY(0);
        callView.setAlpha(0);

        // add view
        ViewUtils.addViewSilently(windowManager, callView, params);

        // The view has no size yet, so moveCallViewTo reposts itself until layout; with no saved
        // position it goes to the top-left corner with the inset margin.
        if (this.coordinates != null) {
            moveCallViewTo(this.coordinates.x, this.coordinates.y, false, this.coordinates.inset);
        } else {
            moveCallViewTo(0.0f, 0.0f, false, true);
        }

        // animated show
        callView.animate()
            .scaleX(1)
            .scaleY(1)
            .alpha(1)
            .setInterpolator(new AccelerateDecelerateInterpolator())
            .start()
        ;

        // on touch listener
        callView.setOnTouchListener(new View.OnTouchListener() {
            // Drag state captured at ACTION_DOWN: the window offset and the raw screen point of
            // the touch.
            private int startX;
            private int startY;
            private float downRawX;
            private float downRawY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Ignores touches that arrive after hide has cleared the views.
                if (rootView == null || callView == null || !isShown)
                    return false;

                final WindowManager.LayoutParams params = (WindowManager.LayoutParams) v.getLayoutParams();

                // screen min/max e.g. -100 / +100
                final int dx = (rootView.getWidth() - v.getWidth()) / 2;
                final int minX = -dx;
                final int maxX = dx;
                final int dy = (rootView.getHeight() - v.getHeight()) / 2;
                final int minY = -dy;
                final int maxY = dy;

                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // The stored offset is clamped too, in case the screen shrank since it was
                        // set.
                        startX = minMax(minX, params.x, maxX);
                        startY = minMax(minY, params.y, maxY);
                        downRawX = event.getRawX();
                        downRawY = event.getRawY();
                        return true;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_MOVE:
                    case MotionEvent.ACTION_CANCEL:
                        // shift
                        final int newX = startX + (int)(event.getRawX() - downRawX);
                        final int newY = startY + (int)(event.getRawY() - downRawY);
                        // min-max
                        params.x = minMax(minX, newX, maxX);
                        params.y = minMax(minY, newY, maxY);
                        // place
                        windowManager.updateViewLayout(v, params);
                        return true;
                }
                return false;
            }
        });
    }

    /**
     * Before API 26 the call window uses TYPE_PHONE, unlike the root's system overlay type.
     */
    private static int getViewType() {
        if (Utils.hasOreo())
            return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        else
            return WindowManager.LayoutParams.TYPE_PHONE;
    }

    /**
     * Clamps value into [min, max]; when min exceeds max, as with a window larger than the screen,
     * the result is max.
     */
    private static int minMax(int min, int value, int max) {
        return Math.min(Math.max(min, value), max);
    }

    /**
     * Unregisters first so no call event can rebind video during teardown.
     */
    private void doHide() {
        Rtcc.instance().bus().unregister(this);
        removeCallView();
        removeRootView();

        // update
        isShown = false;
    }

    private void removeCallView() {
        // Releases the participant's video only if it still uses this consumer, leaving any
        // consumer set elsewhere in place.
        if (consumerView != null) {
            final Participant participant =  consumerView.participant();
            if (participant != null && participant.videoConsumer() == consumerView) {
                participant.releaseVideoConsumer();
            }
            consumerView = null;
        }
        if (callView != null) {
            final WindowManager manager = windowManager;
            if (rootView != null) {
                final WindowManager.LayoutParams params = (WindowManager.LayoutParams) callView.getLayoutParams();
                // Inverse of moveCallViewTo: offset 270 on a 1080-wide root gives 270/1080 + 0.5 =
                // 0.75. The position is saved without inset so it is restored to the same spot.
                final float x = (float) params.x / rootView.getWidth() + 0.5f;
                final float y = (float) params.y / rootView.getHeight() + 0.5f;
                coordinates = new Coordinates(x, y, false);

                // The field is cleared right away while the animation keeps its own reference, so
                // a new show inflates a fresh window.
                animateAndRemove(callView, manager);
            } else {
                // Without the root view there is no size to save a position from, so the window
                // goes without animation.
                ViewUtils.removeViewSilently(manager, callView, false);
            }
            callView = null;
        }
    }

    /**
     * Shrinks and fades the view out, then removes its window.
     */
    private void animateAndRemove(final View view, final WindowManager manager) {

        view.animate()
            .scaleX(0.0f)
            .scaleY(0.0f)
            .alpha(0.0f)
            .setInterpolator(new AccelerateInterpolator())
            .setListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // safety hide before removal
                    view.setVisibility(View.GONE);
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            ViewUtils.removeViewSilently(manager, view, false);
                        }
                    });
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            })
        ;
    }

    private void removeRootView() {
        if (rootView != null) {
            ViewUtils.removeViewSilently(windowManager, rootView, false);
            rootView = null;
        }
    }

    @Override
    public void onClick(final View view) {
        // Fullscreen opens CallActivity only while a call exists.
        final int id = view.getId();
        if (id == R.id.universal_overlay_fullscreen) {
            if (Rtcc.instance().call().get() != null) {
                CallActivity.start(context);
            }
        } else if (id == R.id.universal_overlay_hangup) {
            // Elapsed realtime ignores wall-clock changes. Taps at 10 000 and 13 000 ms are 3000
            // ms apart, at most 5000, so the second one hangs up; taps 6 s apart only repeat the
            // toast and restart the window.
            final long timestamp = SystemClock.elapsedRealtime();
            if ((timestamp - lastHangupTry) > HANGUP_TAP_TIMEOUT) {
                Toast.makeText(context, R.string.universal_call_hangup_again, Toast.LENGTH_LONG).show();
                lastHangupTry = timestamp;
            } else {
                // The button report needs both a session and a call, but the scenario is
                // interrupted either way.
                final Session session = Session.get();
                final Call call = Rtcc.instance().call().get();
                if (session != null && call != null)
                    CaseReportSender.reportCallButton(session, CallButton.HANGUP, false, call, session.remoteState);
                Universal.scenario().interrupt();
            }
        }
    }

    // Internal

    @Event
    public void onAudioEvent(AudioEvent event) {
        // Audio, video and participant changes all rebind, since the target participant or the
        // receiving state may have changed.
        updateViews();
    }

    @Event
    public void onVideoEvent(VideoEvent videoEvent) {
        updateViews();
    }

    @Event
    public void onParticipantEvent(ParticipantEvent participantEvent) {
        updateViews();
    }

    @Event
    public void onParticipantsEvent(ParticipantsEvent participantsEvent) {
        updateViews();
    }

    @Event
    public void onCallStatusEvent(StatusEvent callStatusEvent) {
        // Hides only when the call ends; other status changes are ignored.
        if (callStatusEvent.status() == Call.Status.ENDED) {
            hide(context);
        }
    }

    /**
     * Binds the remote video to the overlay's consumer, or hides when there is no call at all.
     */
    private void updateViews() {

        final Call call = Rtcc.instance().call().get();
        if (call == null) {
            hide(context);
            return;
        }

        // Nothing is bound while hidden or before the views exist.
        if (callView == null || consumerView == null || !isShown) {
            return;
        }

        final boolean isReceiving = call.video().isReceiving();

        final Participant target;
        // In a conference only the first listed participant is shown; an empty list leaves the
        // consumer unbound.
        if (call.isConference()) {
            final Participant[] participants = call.conference().participants();
            target = (participants.length > 0) ? participants[0] : null;
        } else {
            target = call.participant();
        }

        // Binds only while video is received; nothing here unbinds when receiving stops.
        if (isReceiving && target != null) {
            target.videoConsumer(consumerView);
        }
    }

    /**
     * Moves the call window to screen fractions x,y, clamped to keep it on screen, with an
     * optional 8dp margin, either directly or animated from its current offset.
     */
    private void moveCallViewTo(final float x, final float y, boolean animated, boolean inset) {
        if (callView == null || rootView == null)
            return;

        final int viewWidth = callView.getWidth();
        final int viewHeight = callView.getHeight();

        // not laid out yet, retry once it is
        if (viewWidth == 0 || viewHeight == 0) {
            callView.post(new Runnable() {
                @Override
                public void run() {
                    moveCallViewTo(x, y, animated, inset);
                }
            });
            return;
        }

        final WindowManager.LayoutParams params = (WindowManager.LayoutParams) callView.getLayoutParams();
        final int startX = params.x;
        final int startY = params.y;

        int min_x, min_y, max_x, max_y;
        {
            // With root 1080×1920, view 300×400 and an inset margin of 24px (8dp at 3× density), x
            // ranges over -366..366 and y over -736..736.
            final int dx = (rootView.getWidth() - callView.getWidth()) / 2;
            min_x = -dx;
            final int dy = (rootView.getHeight() - callView.getHeight()) / 2;
            min_y = -dy;

            final float margin;
            if (inset) {
                margin = UiUtils.dp2px(8.0f, inflater.getContext().getResources());
            } else {
                margin = 0;
            }

            max_x = (int) (dx - margin);
            max_y = (int) (dy - margin);
            min_x = (int) (min_x + margin);
            min_y = (int) (min_y + margin);
        }

        // A fraction becomes a centre offset: x 0.75 on 1080 wide gives 0.25 × 1080 = 270, inside
        // the range above.
        final int targetX = minMax(min_x, (int)((x - 0.5f) * rootView.getWidth()), max_x);
        final int targetY = minMax(min_y, (int)((y - 0.5f) * rootView.getHeight()), max_y);

        if (!animated) {
            params.x = targetX;
            params.y = targetY;
            windowManager.updateViewLayout(callView, params);
            return;
        }

        // Animates a fraction from 0 to 1 over the default duration; the offsets blend linearly
        // from start to target, eased by the interpolator.
        final ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Stops once the view is hidden or gone, so it never updates a removed window.
                if (callView == null || !isShown) {
                    animation.cancel();
                    return;
                }
                final float time = animation.getAnimatedFraction();

                params.x = (int) (startX * (1 - time) + targetX * time);
                params.y = (int) (startY * (1 - time) + targetY * time);

                windowManager.updateViewLayout(callView, params);
            }
        });

        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();
    }

    /**
     * Multi-control (x,y,inset) location.
     *
     * x = [0 (full left) .. 1 (full right)], 0.5 (center)
     * y = [0 (full top) .. 1 (full bottom)], 0.5 (center)
     * inset = margin from borders [8dp]
     */
    public class Coordinates {
        private float x;
        private float y;
        private boolean inset;

        /**
         * A non-static inner class, so outside code needs an overlay to build one, e.g.
         * CallOverlay.instance(ctx).new Coordinates(0.75f, 0.5f, true). Values are not checked
         * here; out-of-range fractions are clamped when applied.
         */
        public Coordinates(final float x, final float y, boolean inset) {
            this.x = x;
            this.y = y;
            this.inset = inset;
        }
    }

    static class LocationEvent {
        private final float x, y;

        LocationEvent(final float x, final float y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Moves animated and without inset; moveCallViewTo does nothing once the views are gone.
     */
    @Event
    public void onLocationEvent(LocationEvent event) {
        // animated location update
        moveCallViewTo(event.x, event.y, true, false);
    }

    /**
     * Floats the call over other screens while the call screen is away: shown when CallActivity
     * stops during an active call, hidden when it starts again. A call screen that stops because
     * it finishes or turns leaves no overlay.
     */
    private class OverlayLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

        /**
         * Any start of a CallActivity hides the overlay.
         */
        @Override
        public void onActivityStarted(android.app.Activity activity) {
            if (activity instanceof CallActivity) {
                hide(context);
            }
        }

        @Override
        public void onActivityStopped(android.app.Activity activity) {
            if (!(activity instanceof CallActivity) || activity.isFinishing() || activity.isChangingConfigurations()) {
                return;
            }
            final Call call = Rtcc.instance().call().get();
            // Calls in any status other than ACTIVE leave no overlay.
            if (call != null && call.status() == Call.Status.ACTIVE) {
                show(context);
            }
        }

        @Override
        public void onActivityCreated(android.app.Activity activity, android.os.Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(android.app.Activity activity) {
        }

        @Override
        public void onActivityPaused(android.app.Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(android.app.Activity activity, android.os.Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(android.app.Activity activity) {
        }
    }

}
