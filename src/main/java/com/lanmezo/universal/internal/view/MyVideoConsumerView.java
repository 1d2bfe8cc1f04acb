/*
 * Displays the video frames a call delivers to this consumer, scaled into a destination rectangle,
 * with an annotation layer and an optional stats overlay drawn on top. The SDK drives it through
 * onBind, onStart, onFrame, onStop and onUnbind, which share the bitmap, dst, call and participant
 * fields with drawing, measuring and snapshots. Local touch and hover gestures become pointer,
 * draw and drop messages sent over the data channel, and incoming messages come back through
 * onPointerEvent. Pinch gestures become zoom messages. updatePosition switches between a
 * full-screen layout and a draggable thumbnail. configure must run before updatePosition or any
 * touch or hover handling, because those read session and remoteState.
 */
package com.lanmezo.universal.internal.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.lanmezo.universal.R;
import com.lanmezo.universal.internal.helpers.CallUtils;
import com.lanmezo.universal.internal.model.DataChannelAction;
import com.lanmezo.universal.internal.model.RemoteState;
import com.lanmezo.universal.model.Session;
import com.lanmezo.universal.util.SystemUiHelper;

import net.midanex.sdk.Call;
import net.midanex.sdk.DataChannelModule;
import net.midanex.sdk.Frame;
import net.midanex.sdk.Participant;
import net.midanex.sdk.VideoConsumer;
import net.midanex.sdk.util.Logger;
import net.midanex.sdk.util.ScaleType;

/**
 * The SDK calls the VideoConsumer methods. LocalPointerTouchListener reports local gestures as
 * fractions of the view size, and PinchZoomController reports zoom changes to onScale.
 */
@SuppressWarnings("WeakerAccess")
public class MyVideoConsumerView
        extends View
        implements
        LocalPointerTouchListener.Listener,
        PinchZoomController.ZoomListener,
        VideoConsumer {

    /**
     * Each debug call is guarded by log.d(), so the format arguments are only built when debug
     * logging is enabled.
     */
    private static final Logger log = Logger.get(Logger.Internal.VIDEO_CONSUMER);

    // ------------------------------------------------------------- fields

    private final Paint bitmapPaint = new Paint();
    /**
     * View-pixel rectangle the frame bitmap is drawn into. updateScaling recomputes it and
     * onUnbind empties it.
     */
    private final RectF dst = new RectF();
    /**
     * Read by updateScaling whenever the view size, the frame size or this value changes.
     */
    private ScaleType scaleType = ScaleType.FIT;
    /**
     * Set by onStart and cleared by onStop; while false, touch and hover events go straight to the
     * default View handling.
     */
    private boolean isStarted;

    public Drawing drawing;
    PinchZoomController scaleDetector;

    private Call call;
    private Participant participant;
    /**
     * Stays null until configure; onTouchEvent and onHoverEvent take separate branches when it is
     * null.
     */
    private RemoteState remoteState;

    /**
     * Latest frame bitmap, held by reference from the Frame; null before the first frame and after
     * onUnbind, which makes onMeasure report 0x0.
     */
    private Bitmap bitmap;
    /**
     * A single Runnable instance is reused for every posted relayout request.
     */
    private final Runnable requestLayoutRunnable = new Runnable() {
        @Override
        public void run() {
            requestLayout();
        }
    };

    private final StatsOverlay debug = new StatsOverlay();
    private Session session;
    private BarInsets systemBarConfig;
    private SystemUiHelper systemUiHelper;

    /**
     * Tag naming this view instance in log lines.
     */
    private String who;

    private LocalPointerTouchListener localTouchEventListener;
    private VideoPlayerBar videoPlayerBar;
    /**
     * Non-null only while the view is shown as a floating thumbnail; while set, onTouchEvent does
     * no annotation or pinch handling.
     */
    private DraggableController floatingListener;
    /**
     * Computed in configure from the session's use case; gates live pointer and draw gestures.
     */
    private boolean allowLiveHoverAndPointer;

    // ------------------------------------------------------------- constructors

    public MyVideoConsumerView(Context context) {
        super(context);
        init();
    }

    public MyVideoConsumerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyVideoConsumerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * In the layout editor every helper stays null, so only the edit-mode preview may skip this
     * setup.
     */
    private void init() {
        if (isInEditMode()) {
            return;
        }

        who = com.lanmezo.universal.util.ViewUtils.whoami(this);

        localTouchEventListener = new LocalPointerTouchListener(this);
        bitmapPaint.setAntiAlias(false);
        debug.attachView(this);
        drawing = new Drawing(getContext());

        scaleDetector = new PinchZoomController(getContext(), this);
        // remoteState is still null here, so this call does nothing; the zoom is applied only when
        // updateCameraZoom runs again after configure.
        updateCameraZoom();
    }

    // ------------------------------------------------------------ View impl

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // A new view size changes where the frame lands, so dst is recomputed, and a floating
        // thumbnail is snapped back inside the new bounds.
        super.onSizeChanged(w, h, oldw, oldh);

        debug.setSceneSize(w, h);
        drawing.onSizeChanged(w, h);
        updateScaling();
        if (floatingListener != null) {
            floatingListener.snapToBounds( /*animated*/ true);
        }
    }

    private void postRequestLayout() {
        // the relayout is requested through the view's message queue
        post(requestLayoutRunnable);
    }

    // ------------------------------------------------------------ public getters/setters

    public ScaleType getScaleType() {
        return scaleType;
    }

    /**
     * Recomputes dst at once; when no frame has arrived yet, dst is left unchanged until the first
     * frame.
     */
    public void setScaleType(ScaleType scaleType) {
        if (log.d()) log.d("setScaleType(%s) %s", scaleType, who);
        this.scaleType = scaleType;
        updateScaling();
        invalidate();
    }

    public void setDebugEnabled(boolean enabled) {
        if (log.d()) log.d("setDebugEnabled(%b) %s", enabled, who);
        debug.setVisible(enabled);
        invalidate();
    }

    public boolean isDebugEnabled() {
        return debug.getVisible();
    }

    /**
     * Controls whether the frame bitmap is filtered when drawn scaled into dst.
     */
    public void setFilterBitmap(boolean filter) {
        if (log.d()) log.d("setFilterBitmap(%b) %s", filter, who);
        bitmapPaint.setFilterBitmap(filter);
        invalidate();
    }

    public boolean isFilterBitmap() {
        return bitmapPaint.isFilterBitmap();
    }

    // ------------------------------------------------------------ VideoConsumer impl (partial)

    /**
     * Called by internal logic when the video sink is bound to a participant (and its video should be displayed).
     *
     * @param call        the video stream owner's call instance.
     * @param participant the active participant whose video is to be received.
     */
    @Override
    public void onBind(Call call, Participant participant) {
        // Stores the call and participant that findAnnotationsFrom, findAnnotationsTo and
        // updatePosition read; uses postInvalidate so the redraw request is queued for the UI
        // thread.
        if (log.d()) log.d("onBind(%d) %s", participant.id(), who);
        this.call = call;
        this.participant = participant;
        debug.setParticipant(call, participant);
        postInvalidate();
    }

    @Override
    public Participant participant() {
        return participant;
    }

    @Override
    public void onStart() {
        if (log.d()) log.d("onStart() %s", who);
        isStarted = true;
        debug.start();
    }

    @Override
    public boolean isStarted() {
        return isStarted;
    }

    @Override
    public void onStop() {
        if (log.d()) log.d("onStop() %s", who);
        // The last bitmap is kept, so the last received frame stays drawn after stopping.
        isStarted = false;
        debug.stop();
        postInvalidate();
    }

    @Override
    public void onUnbind() {
        if (log.d()) log.d("onUnbind() %s", who);

        // Clearing bitmap makes onMeasure return 0x0, so the posted relayout collapses the view;
        // emptying dst keeps the old placement from being reused.
        call = null;
        participant = null;
        bitmap = null;
        dst.setEmpty();
        debug.reset();

        postRequestLayout();

        postInvalidate();
    }

    @Override
    public void onFrame(Frame frame) {
        // The frame bitmap is kept by reference, not copied, so getBitmap and onDraw see whatever
        // the frame holds.
        debug.countFrame();
        Bitmap oldBitmap = bitmap;

        Bitmap newBitmap = frame.bitmap;
        final int w = newBitmap.getWidth();
        final int h = newBitmap.getHeight();
        bitmap = newBitmap;

        // Example: the first 1280x720 frame after unbind has no old bitmap, so dst is recomputed
        // and a relayout is posted because onMeasure sizes the view to the frame's aspect. Later
        // 1280x720 frames only trigger a redraw.
        if (oldBitmap == null || oldBitmap.getWidth() != w || oldBitmap.getHeight() != h) {
            // frame size changed: rescale and measure again
            debug.setStreamInfo(w, h, false);
            updateScaling();
            postRequestLayout();
        } else {
            postInvalidate();
        }
    }

    /**
     * Updates the scaled destination rectangle based on the combination of current scaling factor and
     * current bitmap and view bounds.
     */
    private void updateScaling() {
        // The field is read once into a local, so a null stored by onUnbind between the check and
        // the use cannot reach applyScalingTo.
        Bitmap bitmap = this.bitmap;
        if (bitmap == null) {
            return;
        }

        net.midanex.sdk.util.ViewUtils.applyScalingTo(scaleType, dst, bitmap.getWidth(), bitmap.getHeight(), getWidth(), getHeight());
    }

    // ------------------------------------------------------------ View drawing

    @Override
    @SuppressLint("MissingSuperCall")
    protected void onDraw(Canvas canvas) {
        // The null source rectangle draws the whole bitmap into dst. The annotations are drawn
        // next and the stats overlay last, so the overlay stays on top.
        net.midanex.sdk.util.ViewUtils.safeDrawBitmap(canvas, bitmap, null, dst, bitmapPaint);
        drawing.draw(canvas);
        debug.draw(canvas);
    }

    /**
     * Return a snapshot of the view, with videostream and drawing
     *
     * @return either a bitmap laid out 1:1 (!) over the video stream dimensions, or null, if view's dimensions are empty
     */
    public Bitmap snapshot() {
        // With no usable frame, the whole view is rendered at view size, including the stats
        // overlay. With a frame, a mutable copy at the stream's own resolution gets only the
        // annotations, mapped onto the bitmap rectangle. Example: a 640x480 stream shown in a
        // 1080x810 view yields a 640x480 snapshot. Null is returned only when there is no frame
        // and the view has zero width or height.
        Bitmap shot;
        if (bitmap == null || bitmap.isRecycled()) {
            int w = getWidth();
            int h = getHeight();
            if (w <= 0 || h <= 0) {
                return null;
            }
            shot = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(shot);
            draw(canvas);

        } else {
            shot = bitmap.copy(bitmap.getConfig(), /*isMutable*/ true);
            Canvas canvas = new Canvas(shot);
            drawing.draw(canvas, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()));
        }
        return shot;
    }

    // ------------------------------------------------------------ methods made public

    public void configure(DataChannelModule dc, SystemUiHelper systemUiHelper, BarInsets systemBarConfig, Session session, VideoPlayerBar videoPlayerBar, RemoteState remoteState) {
        // Everything stored here is read later by updatePosition, onVisibilityChange and touch and
        // hover handling; session and session.config must be non-null because they are
        // dereferenced here.
        this.dc = dc;
        this.systemUiHelper = systemUiHelper;
        this.systemBarConfig = systemBarConfig;
        this.session = session;
        this.videoPlayerBar = videoPlayerBar;
        this.remoteState = remoteState;
        drawing.configure(session.config.role());

        allowLiveHoverAndPointer = session.usecase.videoOutPointer(session.config);
    }

    // ----------------------------------------------------------- handlers

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Fits the frame's aspect ratio inside the size each MeasureSpec offers, ignoring the spec
        // mode. Example: a 1280x720 frame with 1080x1920 offered gives scale min(0.84375, 2.667) =
        // 0.84375, so the view measures 1080x608, since 607.5 rounds up.
        Bitmap bitmap = this.bitmap;
        if (bitmap == null) {
            setMeasuredDimension(0, 0);
        } else {
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();

            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);

            float scaleFactor = Math.min(widthSize / (float) bitmapWidth, heightSize / (float) bitmapHeight);

            setMeasuredDimension(Math.round(bitmapWidth * scaleFactor), Math.round(bitmapHeight * scaleFactor));
        }
    }

    /**
     * The layout params must be FrameLayout.LayoutParams, since they are cast directly. With
     * remote video shown, the view fills its parent, centered, and any drag controller is
     * detached. Otherwise it becomes a fixed-size square at the bottom left, and one drag
     * controller is created, its bounds computed into floatingRect from the margin, the system
     * bars and the player bar.
     */
    public void updatePosition() {
        final boolean isRemoteVideoShown = CallUtils.isRemoteVideoShown(session, call);
        FrameLayout.LayoutParams frameLayoutParams = (FrameLayout.LayoutParams) getLayoutParams();
        if (isRemoteVideoShown) {
            frameLayoutParams.gravity = Gravity.CENTER;
            frameLayoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
            frameLayoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
            if (floatingListener != null) {
                floatingListener.detach();
                floatingListener = null;
            }
            setLayoutParams(frameLayoutParams);

        } else {

            int size = getResources().getDimensionPixelSize(R.dimen.universal_call_video_consumer_size);
            int margin = getResources().getDimensionPixelSize(R.dimen.universal_call_video_consumer_margin);
            frameLayoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
            frameLayoutParams.width = size;
            frameLayoutParams.height = size;
            setLayoutParams(frameLayoutParams);

            if (floatingListener == null) {
                floatingListener = new DraggableController(this,
                        true,
                        session.config.role() == Session.Role.HOST);

                DraggableController.computeMargins(floatingListener, floatingRect, margin, systemUiHelper, systemBarConfig, videoPlayerBar, getContext());
                floatingListener.attach(floatingRect);
            }
        }
        // Thumbnail effects are turned on only in the floating layout and off when the view fills
        // the parent.
        ViewUtils.applyThumbnailEffects(this, !isRemoteVideoShown);
    }

    /**
     * Recomputes the drag bounds, for example after the system bars or player bar change, but only
     * while the view is floating.
     */
    public void onVisibilityChange() {
        if (floatingListener != null) {
            int margin = getResources().getDimensionPixelSize(R.dimen.universal_call_video_consumer_margin);
            DraggableController.computeMargins(floatingListener, floatingRect, margin, systemUiHelper, systemBarConfig, videoPlayerBar, getContext());
            floatingListener.updateBounds(floatingRect);
        }
    }


    @Override
    public boolean onHoverEvent(MotionEvent event) {
        if (!isStarted()) {
            return super.onHoverEvent(event);
        }

        // hover is handled when the remote camera is enabled and paused, or when live pointers are allowed
        if ((remoteState == null
                || !remoteState.isCameraEnabled() || !remoteState.isCameraPaused())
                && !allowLiveHoverAndPointer) {
            return super.onHoverEvent(event);
        }

        // The event is consumed only when the listener reports it handled a remote pointer;
        // otherwise default hover handling runs.
        boolean remotePointer = localTouchEventListener.onHover(this, event);
        if (remotePointer) {
            return true;
        }
        return super.onHoverEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (floatingListener != null) {
            return super.onTouchEvent(event);
        }

        if (!isStarted()) {
            return super.onTouchEvent(event);
        }

        // Without remote state, only live pointer gestures are considered, and only when the use
        // case allows them.
        if (remoteState == null) {
            return (allowLiveHoverAndPointer && localTouchEventListener.handleTouch(this, event)) || super.onTouchEvent(event);
        }

        // a paused remote camera or player gets annotations instead of pinch
        if (remoteState.isCameraEnabled() && remoteState.isCameraPaused()
                || remoteState.isPlayerEnabled() && remoteState.isPlayerPaused()) {
            if (allowLiveHoverAndPointer && localTouchEventListener.onTouch(this, event)) {
                return true;
            }
        } else {

            // only the host pinches the remote camera
            if (remoteState.isCameraEnabled() && session.config.role() == Session.Role.HOST) {
                // The pinch detector sees every event first; while a pinch is in progress the
                // event is consumed and never reaches the pointer listener.
                scaleDetector.handleTouch(event);
                if (scaleDetector.isScaling()) {
                    if (drawing.isLocalActive()) {
                        // pinch and pointers are mutually exclusive
                        onLocalPointer(-1, -1, true);
                    }
                    return true;
                }
            }
            if (allowLiveHoverAndPointer && localTouchEventListener.handleTouch(this, event)) {
                return true;
            }
        }

        return super.onTouchEvent(event);
    }

    // --------------------------------------------------------------------------- DataChannel Drawing

    private DataChannelModule dc;

    /**
     * In a conference this is this device's own participant id; outside a conference, or when that
     * id is unavailable, it is 0.
     */
    private int findAnnotationsFrom() {
        int id = 0;
        if (call != null && call.isConference()) {
            Participant myself = call.conference().myself();
            if (myself != null) {
                id = myself.id();
            }
        }
        return id;
    }

    /**
     * In a conference this is the bound participant's id; otherwise it is 1, so a one-to-one call
     * always uses 0 as sender and 1 as target.
     */
    private int findAnnotationsTo() {
        int id = 1;
        if (call != null && call.isConference() && participant != null) {
            id = participant.id();
        }
        return id;
    }

    @Override
    public void onLocalPointer(float localPercentX, float localPercentY, boolean mobile) {
        // The pointer is only sent, not drawn locally here; the mobile flag is not used.
        final int from = findAnnotationsFrom();
        final int to = findAnnotationsTo();

        int x = ViewUtils.floatPercentToIntPercentBounded(localPercentX, /*adjustOffset*/ false);
        int y = ViewUtils.floatPercentToIntPercentBounded(localPercentY, /*adjustOffset*/ false);
        DataChannelAction.POINTER2.send(dc, x, y, from, to);
        postInvalidate();
    }

    @Override
    public void onLocalDraw(float localPercentX, float localPercentY, boolean mobile) {
        final int from = findAnnotationsFrom();
        final int to = findAnnotationsTo();
        // The local stroke is drawn in view pixels, while the message carries bounded integer
        // percents. Example: 0.5 on a 1080-pixel-wide view draws at x 540.
        drawing.performLocalDraw(localPercentX * getWidth(), localPercentY * getHeight());
        int x = ViewUtils.floatPercentToIntPercentBounded(localPercentX, /*adjustOffset*/ false);
        int y = ViewUtils.floatPercentToIntPercentBounded(localPercentY, /*adjustOffset*/ false);
        DataChannelAction.DRAW2.send(dc, x, y, from, to);
        postInvalidate();
    }

    @Override
    public void onLocalDrop(float localPercentX, float localPercentY) {
        final int from = findAnnotationsFrom();
        final int to = findAnnotationsTo();
        // Besides drawing and sending the drop, this fires the view's long-click handling.
        drawing.performLocalDrop(localPercentX * getWidth(), localPercentY * getHeight());
        int x = ViewUtils.floatPercentToIntPercentBounded(localPercentX, /*adjustOffset*/ false);
        int y = ViewUtils.floatPercentToIntPercentBounded(localPercentY, /*adjustOffset*/ false);
        DataChannelAction.DROP2.send(dc, x, y, from, to);
        performLongClick();
        postInvalidate();
    }

    public void erase() {
        drawing.erase();
        postInvalidate();
    }

    public void onPointerEvent(DataChannelAction action, String msg, boolean remote) {
        // The message must be at least 8 characters: the first 4 are the x field and the next 4
        // the y field, both read as hexadecimal, and anything after is ignored. A non-hex field
        // makes parseInt throw NumberFormatException. Example: "00320032" parses both fields to 50
        // before conversion to pixels of the current view size.
        if (msg == null || msg.length() < 8) {
            return;
        }
        final int widthPixels = getWidth();
        final int heightPixels = getHeight();
        final boolean adjustOffset = false;
        float x = ViewUtils.intPercentBoundedToFloatPixel(Integer.parseInt(msg.substring(0, 4), /*radix*/16), widthPixels, adjustOffset);
        float y = ViewUtils.intPercentBoundedToFloatPixel(Integer.parseInt(msg.substring(4, 8), /*radix*/16), heightPixels, adjustOffset);

        // The remote flag picks whether the remote or the local annotation is updated. ERASE also
        // needs a valid 8-character message, and any action not listed returns without a redraw.
        switch(action) {
            case POINTER:
                if (remote) {
                    drawing.performRemotePointer(x, y);
                } else {
                    drawing.performLocalPointer(x, y);
                }
                break;
            case DRAW:
                if (remote) {
                    drawing.performRemoteDraw(x, y);
                } else {
                    drawing.performLocalDraw(x, y);
                }
                break;
            case DROP:
                if (remote) {
                    drawing.performRemoteDrop(x, y);
                } else {
                    drawing.performLocalDrop(x, y);
                }
                break;
            case ERASE:
                drawing.erase();
                break;
            default:
                return;
        }

        postInvalidate();
    }

    /**
     * Returns the live frame reference, not a copy; it is null before the first frame and after
     * unbind.
     */
    public Bitmap getBitmap() {
        return bitmap;
    }


    // --------------------------------------------------------------------------- DataChannel Zoom

    @Override
    // the zoom level is sent to the remote as an integer percent
    public void onScale(float newZoomLevel) {
        // Each zoom change from the pinch controller is sent over the data channel, which is null
        // until configure.
        DataChannelAction.ZOOM_CAMERA.send(dc, ViewUtils.floatPercentToIntPercent(newZoomLevel));
    }

    public void updateCameraZoom() {
        // Skipped while a pinch is in progress, so a zoom reported by the remote side does not
        // override the gesture; does nothing before configure because remoteState is null.
        if (remoteState != null && !scaleDetector.isScaling()) {
            scaleDetector.setZoom(remoteState.getZoom());
        }
    }

    // ---------------------------------------------------------------------------

    private final Rect floatingRect = new Rect();

}
