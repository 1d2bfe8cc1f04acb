/*
 * Hosts the local video preview (built-in camera, UVC or player child) and draws the collimator
 * overlay, the shared annotations and the stats on top of whichever source is active. bind
 * supplies the call, data channel, session and bar insets, and must run before updateLayout, touch
 * handling or annotation sends, because those read the bound fields. setActiveProducer picks the
 * child that drives measuring, input and the stats overlay. Local pointer, draw and drop gestures
 * become integer coordinates sent on the data channel, and applyAction replays coded actions onto
 * the shared Drawing. updateLayout switches between full screen and a draggable bottom-right
 * thumbnail.
 */
package com.lanmezo.universal.internal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lanmezo.universal.R;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.internal.helpers.CallUtils;
import com.lanmezo.universal.internal.model.DataChannelAction;
import com.lanmezo.universal.model.Session;
import com.lanmezo.universal.util.SystemUiHelper;

import net.midanex.sdk.Call;
import net.midanex.sdk.DataChannelModule;
import net.midanex.sdk.Participant;
import net.midanex.sdk.VideoModule;
import net.midanex.sdk.util.Dimension;
import net.midanex.sdk.util.Logger;

public class MyVideoProducerWrapper extends FrameLayout implements LocalPointerTouchListener.Listener {

    private static final Logger logger = Logger.get(Logger.Internal.VIDEO_PRODUCER);

    /**
     * Collimator framing guide: bind sets its aspect ratio, inset and enabled state from the
     * session use case, and onSizeChanged keeps its bounds in step with the view.
     */
    final CollimatorOverlay overlay = new CollimatorOverlay();
    private BarInsets controller;
    private SystemUiHelper systemUiHelper;
    private VideoPlayerBar playerBar;
    private LocalPointerTouchListener gestureDetector;
    private DraggableController thumbnail;

    private MyVideoProducerCameraView cameraView;
    private UvcPreview uvcPreview;
    private MyVideoProducerPlayerView playerView;

    private String tag;
    private Session session;
    private Call call;
    private DataChannelModule dataChannel;
    /**
     * Reused output buffer for the measure helpers, so onMeasure allocates nothing on each pass.
     */
    private final Dimension measuredSize = new Dimension();
    /**
     * Thumbnail bounds filled by DraggableController.computeMargins and handed to the thumbnail
     * when it is attached or refreshed.
     */
    private final Rect bounds = new Rect();
    /**
     * True only when the use case returns Boolean.TRUE; it gates pointer tracking while the video
     * is running and hover handling while it is not paused.
     */
    private boolean videoOutPointer;

    /**
     * Child currently feeding video; while it is null, measuring uses the specs alone and hover
     * and touch fall back to the default FrameLayout handling.
     */
    private VideoPreviewSource activeProducer;

    /**
     * Shared annotation state for local and remote pointers, strokes and drops, fed with pixel
     * coordinates of this view.
     */
    Drawing drawing;

    public MyVideoProducerWrapper(Context context) {
        super(context);
        this.setup();
    }

    public MyVideoProducerWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setup();
    }

    public MyVideoProducerWrapper(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setup();
    }

    private void setup() {
        // In the layout editor nothing is initialized, so tag, gestureDetector and drawing stay
        // null there.
        if (this.isInEditMode()) {
            return;
        }
        this.tag = com.lanmezo.universal.util.ViewUtils.whoami(this);
        this.gestureDetector = new LocalPointerTouchListener(this);
        this.drawing = new Drawing(this.getContext());
        this.setWillNotDraw(false);
        this.overlay.loadStyle(this);
    }

    public void bind(Call call, DataChannelModule dataChannel, SystemUiHelper systemUiHelper, BarInsets controller, Session session, VideoPlayerBar playerBar) {
        this.call = call;
        this.dataChannel = dataChannel;
        this.systemUiHelper = systemUiHelper;
        this.controller = controller;
        this.session = session;
        this.playerBar = playerBar;
        // Drawing is configured for the session role before any annotation reaches it.
        this.drawing.configure(session.config.role());
        final Usecase usecase = session.usecase;
        final Boolean vop = usecase.videoOutPointer(session.config);
        // A null answer from the use case counts as false.
        this.videoOutPointer = vop != null && vop;

        final Float ocrRatio = usecase.ocrRatio();
        if (ocrRatio != null) {
            this.overlay.setAspectRatio(ocrRatio);
        }

        final Float ocrSafeArea = usecase.ocrSafeArea();
        if (ocrSafeArea != null) {
            // The safe-area value is halved before it becomes the inset ratio, e.g. 0.2 becomes
            // 0.1.
            this.overlay.setInsetRatio(ocrSafeArea / 2);
        }

        this.overlay.setEnabled(session.parameters.showCollimator);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Resize order: the drawing learns the new size, the thumbnail is snapped back inside its
        // bounds, then the overlay recomputes its frame, and one invalidate covers all three.
        this.drawing.onSizeChanged(w, h);
        if (this.thumbnail != null) {
            this.thumbnail.snapToBounds(true);
        }
        this.overlay.updateBounds(w, h);
        this.invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure runs first to satisfy the framework contract, and its result is then
        // replaced by measuredSize.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final VideoPreviewSource producer = this.activeProducer;
        final Call call = this.call;
        // With no producer, or a non-camera producer that has no preview size yet, the specs alone
        // decide. A camera child without a preview size falls back to the call's video profile and
        // the portrait resource. A known preview size takes precedence in every case.
        if (producer == null) {
            net.midanex.sdk.util.ViewUtils.measureWithSpecs(measuredSize, widthMeasureSpec, heightMeasureSpec);
        } else {
            final Point previewSize = producer.getPreviewSize();
            if (previewSize == null) {
                if (producer instanceof MyVideoProducerCameraView && call != null) {
                    net.midanex.sdk.util.ViewUtils.measureWithVideoProfile(measuredSize, call.parameters().videoProfile(), this.getResources().getBoolean(R.bool.universal_isPortrait), widthMeasureSpec, heightMeasureSpec);
                } else {
                    net.midanex.sdk.util.ViewUtils.measureWithSpecs(measuredSize, widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                net.midanex.sdk.util.ViewUtils.measureWithPreviewSize(measuredSize, previewSize, widthMeasureSpec, heightMeasureSpec);
            }
        }
        this.setMeasuredDimension(measuredSize.width, measuredSize.height);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children are looked up by id after inflation; an id absent from the inflated layout
        // leaves its field null.
        this.cameraView = (MyVideoProducerCameraView) this.findViewById(R.id.universal_video_producer_camera);
        this.uvcPreview = (UvcPreview) this.findViewById(R.id.universal_video_producer_uvc);
        this.playerView = (MyVideoProducerPlayerView) this.findViewById(R.id.universal_video_producer_player);
    }

    public void updateLayout() {
        // When the local video is the one shown, the view fills its parent and any thumbnail
        // controller is detached; otherwise it becomes a fixed square anchored bottom-right.
        final boolean isMaximized = CallUtils.isLocalVideoShown(this.session, this.call);

        final FrameLayout.LayoutParams lp = (LayoutParams) this.getLayoutParams();

        if (isMaximized) {
            lp.gravity = Gravity.CENTER;
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            if (this.thumbnail != null) {
                this.thumbnail.detach();
                this.thumbnail = null;
            }
            this.setLayoutParams(lp);
        } else {
            // shrink to thumbnail size
            final int width = this.getResources().getDimensionPixelSize(R.dimen.universal_call_video_producer_size);
            // Width and height read the same dimension, so the thumbnail is square.
            final int height = this.getResources().getDimensionPixelSize(R.dimen.universal_call_video_producer_size);
            final int thumbnailMargin = this.getResources().getDimensionPixelSize(R.dimen.universal_call_video_producer_margin);
            lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            lp.width = width;
            lp.height = height;
            this.setLayoutParams(lp);
            // The controller is created once per thumbnail phase. Its last argument is true only
            // for the host role, and it is attached with bounds computed from the system bars, the
            // bar insets and the player bar.
            if (this.thumbnail == null) {
                this.thumbnail = new DraggableController(this, true, this.session.config.role() == Session.Role.HOST);
                DraggableController.computeMargins(this.thumbnail, this.bounds, thumbnailMargin, this.systemUiHelper, this.controller, this.playerBar, this.getContext());
                this.thumbnail.attach(this.bounds);
            }
        }
        // Thumbnail effects are on exactly when the view is not maximized.
        ViewUtils.applyThumbnailEffects(this, !isMaximized);
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        // Hover reaches the pointer detector only for a started producer that is paused or allows
        // the video-out pointer; every other case goes to the default handler.
        final VideoPreviewSource producer = this.activeProducer;
        if (producer == null) {
            return super.onHoverEvent(event);
        }
        if (!producer.isStarted()) {
            return super.onHoverEvent(event);
        }
        if (!producer.isPaused() && !this.videoOutPointer) {
            return super.onHoverEvent(event);
        }
        if (this.gestureDetector.onHover(this, event)) {
            return true;
        }
        return super.onHoverEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.thumbnail != null) {
            // No pointer for thumbnail (let DraggableController handle events)
            return super.onTouchEvent(event);
        }
        final VideoPreviewSource producer = this.activeProducer;
        if (producer == null) {
            return super.onTouchEvent(event);
        }
        if (!producer.isStarted()) {
            return super.onTouchEvent(event);
        }
        // While the video runs, pinch zoom is checked first for the built-in camera or for a UVC
        // producer that has a zoom controller; an active pinch resets any local pointer to (-1,
        // -1) and consumes the event.
        if (!producer.isPaused()) {
            if (producer == this.cameraView) {
                this.cameraView.scaleDetector.handleTouch(event);
                if (this.cameraView.scaleDetector.isScaling()) {
                    // Silence local pointer on multi-touch
                    if (this.drawing.isLocalActive()) {
                        this.onLocalPointer(-1, -1, true);
                    }
                    return true; // consume event
                }
            } else if (producer instanceof UvcCameraProducer) {
                final UvcCameraProducer cameraProducer = (UvcCameraProducer) producer;
                final PinchZoomController scaleDetector = cameraProducer.zoomController;
                if (scaleDetector != null) {
                    scaleDetector.handleTouch(event);
                    if (scaleDetector.isScaling()) {
                        // Silence local pointer on multi-touch
                        if (this.drawing.isLocalActive()) {
                            this.onLocalPointer(-1, -1, true);
                        }
                        return true; // consume event
                    }
                }
            }

            if (this.videoOutPointer) {
                if (this.gestureDetector.handleTouch(this, event)) {
                    // result ignored: the event is consumed either way
                }
            }
            // events are always consumed while the video is running
            return true;
        }
        // Paused video: the detector's onTouch path decides, and unhandled events go to the
        // default handler.
        if (this.gestureDetector.onTouch(this, event)) {
            // the detector has handled the event
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Only the built-in camera child can report a front source; UVC and player sources count as
     * not front. The flag feeds coordinate conversion on the x axis only.
     */
    private boolean isFrontCameraActive() {
        final boolean front;
        final VideoPreviewSource producer = this.activeProducer;
        if (producer == this.cameraView) {
            final VideoModule.CameraSource source = this.cameraView.getSource();
            front = source != null && source.isFront();
        } else {
            front = false;
        }
        return front;
    }

    /**
     * Returns 0 outside a conference or when the conference reports no self participant.
     */
    private int getMyParticipantId() {
        int cid = 0;
        if (this.call != null && this.call.isConference()) {
            final Participant myself = call.conference().myself();
            if (myself != null) {
                cid = myself.id();
            }
        }
        return cid;
    }

    /**
     * Same lookup as getMyParticipantId; its result is sent as the fourth element of each action.
     */
    private int getSelfParticipantId() {
        int cid = 0;
        // Get my participant ID when in conference
        if (this.call != null && this.call.isConference()) {
            final Participant myself = call.conference().myself();
            if (myself != null) {
                cid = myself.id();
            }
        }
        return cid;
    }

    /**
     * Local pointer has changed (we have moved/ended the pointer)
     */
    @Override
    public void onLocalPointer(float x, float y, boolean active) {
        // Each send carries four integers: x converted with the front-camera flag, y converted
        // without it, then the two participant ids, which are 0 outside a conference. The active
        // flag is not part of the message.
        final int cam = getMyParticipantId();
        final int peer = getSelfParticipantId();
        final int ix = ViewUtils.floatPercentToIntPercentBounded(x, this.isFrontCameraActive());
        final int iy = ViewUtils.floatPercentToIntPercentBounded(y, false);
        DataChannelAction.POINTER2.send(this.dataChannel, new Object[]{ix, iy, cam, peer});
        this.postInvalidate();
    }

    @Override
    public void onLocalDraw(float x, float y, boolean active) {
        final int cam = getMyParticipantId();
        final int peer = getSelfParticipantId();
        // Input arrives as fractions of the view; multiplying by width and height gives pixels for
        // the local drawing, e.g. x = 0.5 on an 800 px wide view draws at 400.
        final float dx = x * this.getWidth();
        final float dy = y * this.getHeight();
        this.drawing.performLocalDraw(dx, dy);
        final int ix = ViewUtils.floatPercentToIntPercentBounded(x, this.isFrontCameraActive());
        final int iy = ViewUtils.floatPercentToIntPercentBounded(y, false);
        DataChannelAction.DRAW2.send(this.dataChannel, new Object[]{ix, iy, cam, peer});
        this.postInvalidate();
    }

    @Override
    public void onLocalDrop(float x, float y) {
        final int cam = getMyParticipantId();
        final int peer = getSelfParticipantId();
        final float dx = x * this.getWidth();
        final float dy = y * this.getHeight();
        // After the drop is recorded and sent, a long click is performed on this view, so any
        // long-click listener fires as well.
        this.drawing.performLocalDrop(dx, dy);
        final int ix = ViewUtils.floatPercentToIntPercentBounded(x, this.isFrontCameraActive());
        final int iy = ViewUtils.floatPercentToIntPercentBounded(y, false);
        DataChannelAction.DROP2.send(this.dataChannel, new Object[]{ix, iy, cam, peer});
        this.performLongClick();
        this.postInvalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Exceptions thrown while drawing the children are logged rather than rethrown, so the
        // overlays still draw. Later calls paint over earlier ones: collimator first, then
        // annotations, then stats on top.
        try {
            super.dispatchDraw(canvas);
        } catch (Exception e) {
            Universal.logger().e(e);
        }
        this.overlay.draw(canvas);
        this.drawing.draw(canvas);
        final VideoPreviewSource source = this.activeProducer;
        if (source != null) {
            final StatsOverlay renderer = source.getStatsOverlay();
            renderer.draw(canvas);
        }
    }

    /**
     * postInvalidate lets this be called off the UI thread.
     */
    public void eraseOverlay() {
        this.drawing.erase();
        this.postInvalidate();
    }

    public void setOverlayEnabled(boolean enabled) {
        this.overlay.setEnabled(enabled);
        this.invalidate();
    }

    public void applyAction(DataChannelAction action, String target, boolean remote) {
        // The first eight characters are two four-digit hex numbers for x and y, e.g. "01F40064"
        // gives 500 and 100, which are then scaled to pixels with the current width and height.
        // Null or shorter targets are ignored, and non-hex text makes parseInt throw
        // NumberFormatException.
        if (target == null || target.length() < 8) {
            return;
        }
        final String sx = target.substring(0, 4);
        final String sy = target.substring(4, 8);
        final int intX = Integer.parseInt(sx, 16);
        final int intY = Integer.parseInt(sy, 16);
        final float x = ViewUtils.intPercentBoundedToFloatPixel(intX, this.getWidth(), this.isFrontCameraActive());
        final float y = ViewUtils.intPercentBoundedToFloatPixel(intY, this.getHeight(), false);
        // remote chooses between the remote and local tracks of Drawing; ERASE ignores both remote
        // and the coordinates, and any other action returns without a redraw.
        switch (action) {
            case POINTER:
                if (remote) {
                    this.drawing.performRemotePointer(x, y);
                } else {
                    this.drawing.performLocalPointer(x, y);
                }
                break;
            case DRAW:
                if (remote) {
                    this.drawing.performRemoteDraw(x, y);
                } else {
                    this.drawing.performLocalDraw(x, y);
                }
                break;
            case ERASE:
                this.drawing.erase();
                break;
            case DROP:
                if (remote) {
                    this.drawing.performRemoteDrop(x, y);
                } else {
                    this.drawing.performLocalDrop(x, y);
                }
                break;
            default:
                return;
        }
        this.postInvalidate();
    }

    public void setActiveProducer(VideoPreviewSource source) {
        // Only stored: onMeasure, hover, touch and dispatchDraw read it later, and no layout or
        // redraw is requested here.
        this.activeProducer = source;
    }

    public void refreshThumbnail() {
        // Recomputes the bounds of an existing thumbnail and does nothing while the view is
        // maximized.
        if (this.thumbnail != null) {
            final int thumbnailMargin = getResources().getDimensionPixelSize(R.dimen.universal_call_video_consumer_margin);
            DraggableController.computeMargins(thumbnail, bounds, thumbnailMargin, this.systemUiHelper, this.controller, this.playerBar, this.getContext());
            this.thumbnail.updateBounds(this.bounds);
        }
    }
}
