/*
 * A horizontal scroll view holding one thumbnail per shown call participant, inside a single child
 * container taken from the inflated layout. After bind supplies the UI helpers and session, show
 * creates a draggable controller over this view and update recomputes its bounds; each of these
 * returns early until bind has run. updateParticipants keeps the container's children in step with
 * the participant array by adding, rebinding or removing thumbnails. Touch handling lets the view
 * scroll sideways only when its content overflows, and lets go of a gesture once it moves
 * vertically past the touch slop.
 */
package com.lanmezo.universal.internal.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.model.Session;
import com.lanmezo.universal.util.SystemUiHelper;

import net.midanex.sdk.Participant;
import net.midanex.sdk.util.Logger;

/**
 * ThumbnailContainer acts like a ListView to which it is Thumbnail items are added / removed over
 * time, depending on call participants.
 */
public class MyVideoConsumerThumbnailContainer extends HorizontalScrollView {

    private static final Logger log = Logger.get(Logger.Internal.VIDEO_CONSUMER);

    private SystemUiHelper systemUiHelper;
    private BarInsets uiCallback;
    private VideoPlayerBar playerBar;
    private DraggableController thumbnailLayout;
    /**
     * One rectangle reused by show and update; it is passed to computeMargins and then to the
     * controller.
     */
    private final Rect bounds = new Rect();
    private ViewGroup thumbnailHolder;

    /**
     * Y of the last down event, compared with later moves to detect a vertical drag.
     */
    private int lastTouchY;
    /**
     * True from a vertical move past touchSlop until up or cancel; while set, this view neither
     * intercepts nor accepts a new down event.
     */
    private boolean dragging;
    private int touchSlop;
    /**
     * Whether the content is wider than the view; recomputed on each down event.
     */
    private boolean scrollable = true;
    private Session session;
    /**
     * Set by bind; show, update and onSizeChanged do nothing until then.
     */
    private boolean bound = false;

    public MyVideoConsumerThumbnailContainer(Context context) {
        super(context);
        init();
    }

    public MyVideoConsumerThumbnailContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyVideoConsumerThumbnailContainer(Context context, AttributeSet attrs, int styleId) {
        super(context, attrs, styleId);
        init();
    }

    private void init() {
        if (isInEditMode())
            return;
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    public void bind(SystemUiHelper systemUiHelper, BarInsets uiCallback, VideoPlayerBar playerBar, Session session) {
        this.systemUiHelper = systemUiHelper;
        this.uiCallback = uiCallback;
        this.playerBar = playerBar;
        this.bound = true;
        this.session = session;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The first child is taken as the thumbnail container; updateParticipants and
        // isOverflowing rely on it, so it is null until inflation finishes.
        thumbnailHolder = (ViewGroup) getChildAt(0);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (!bound)
            return;
        if (thumbnailLayout != null) {
            // attach to current bounds to make sure layout position is still valid
            thumbnailLayout.snapToBounds(true);
        }
    }

    /**
     * Creates the draggable controller, if needed, and attaches it to the computed bounds.
     */
    public void show() {
        if (!bound)
            return;
        if (thumbnailLayout == null) {
            // Created only once, so later calls do nothing; the last argument is true only for the
            // host role.
            thumbnailLayout = new DraggableController(this, true, session.config.role() == Session.Role.HOST);
            DraggableController.computeMargins(thumbnailLayout, bounds, 0, systemUiHelper, uiCallback, playerBar, getContext());
            thumbnailLayout.attach(bounds);
        }
    }

    /**
     * Recomputes the bounds and passes them to the draggable controller.
     */
    public void update() {
        if (!bound)
            return;
        if (thumbnailLayout != null) {
            DraggableController.computeMargins(thumbnailLayout, bounds, 0, systemUiHelper, uiCallback, playerBar, getContext());
            thumbnailLayout.updateBounds(bounds);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled()) {
            return false;
        }
        // A down event is refused while content does not overflow or a drag is under way, so the
        // scroll view does not take the gesture.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (!scrollable || dragging) {
                return false;
            }
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled()) {
            return false;
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                scrollable = isOverflowing();
                lastTouchY = (int) ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Vertical movement past the slop turns the gesture into a drag and stops
                // scrolling for it; e.g. with slop 16, a move from y 100 to y 120 passes it.
                if (Math.abs((int) ev.getY() - lastTouchY) > touchSlop) {
                    scrollable = false;
                    dragging = true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
            case MotionEvent.ACTION_UP:
                dragging = false;
                break;
            default:
                break;
        }
        // Returning false leaves the events to the children instead of intercepting them for
        // scrolling.
        if (!scrollable) {
            return false;
        }
        if (dragging) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    private boolean isOverflowing() {
        if (thumbnailHolder != null) {
            final int holderWidth = thumbnailHolder.getWidth();
            // Assumes the parent gives this view FrameLayout layout parameters.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
            // Overflow means the view is narrower than the holder plus padding minus margins; e.g.
            // width 1000, holder 1100 and no padding or margins gives true.
            if (getWidth() < (holderWidth + getPaddingLeft() + getPaddingRight() - layoutParams.leftMargin - layoutParams.rightMargin)) {
                return true;
            }
        }
        return false;
    }

    public void updateParticipants(Participant[] participants, boolean hostIncluded) {
        // Without the host, the first participant is skipped, so thumbnail i shows participant i +
        // 1.
        int participantIndex = hostIncluded ? 0 : 1/* skip the first participant */;
        final int participantsToDisplay = hostIncluded ? participants.length : participants.length - 1;
        // Looping to the larger of the two counts covers both growth and shrinking. E.g. host
        // excluded, 3 participants and 1 thumbnail: at i 0 participant 1 is rebound or refreshed,
        // and at i 1 a thumbnail is added for participant 2. With 4 thumbnails and 2 to show, i 2
        // finds no participant and removes thumbnails 2 and 3.
        int maxCount = Math.max(thumbnailHolder.getChildCount(), participantsToDisplay);
        for (int i = 0; i < maxCount; i++) {
            MyVideoConsumerThumbnailView view = (MyVideoConsumerThumbnailView) thumbnailHolder.getChildAt(i);
            Participant participant = participantIndex < participants.length ? participants[participantIndex] : null;
            if (view == null && participant == null) {
                // no thumbnail and no participant left
                return;
            } else if (view == null) {
                // The new view is appended, so it lands at index i and matches this participant.
                addThumbnail(participant);
            } else if (participant == null) {
                removeThumbnailsFrom(i);
                return;
            } else if (participant.videoConsumer() != view) {
                // bind the participant to this thumbnail
                participant.videoConsumer(view);
            } else {
                // no need to update thumbnail, just refresh it
                view.postInvalidate();
            }
            participantIndex++;
        }
    }

    private void removeThumbnailsFrom(int index) {
        // Removes every child from index to the end of the container.
        thumbnailHolder.removeViews(index, thumbnailHolder.getChildCount() - index);
    }

    private void addThumbnail(Participant participant) {
        MyVideoConsumerThumbnailView view = createThumbnail();
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        thumbnailHolder.addView(view, layoutParams);
        participant.videoConsumer(view);
    }

    private MyVideoConsumerThumbnailView createThumbnail() {
        MyVideoConsumerThumbnailView view = new MyVideoConsumerThumbnailView(getContext());
        // New thumbnails start hidden; debug display follows the on-screen display setting, and a
        // null value counts as off.
        view.setVisibility(View.GONE);
        view.setDebugEnabled(Boolean.TRUE.equals(Universal.settings().onScreenDisplay().get()));
        return view;
    }

}
