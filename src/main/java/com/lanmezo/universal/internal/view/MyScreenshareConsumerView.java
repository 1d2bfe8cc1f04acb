/*
 * Shows the most recent screenshare frame bitmap, fitted into the view by a ScaleType, with pinch
 * zoom, drag panning and a Drawing layer painted over it. Frames arrive through onFrame, which
 * swaps the bitmap; when the frame size changes, updateScaling recomputes the base rectangle dst,
 * resets the zoom limits and resizes the drawing. Each onDraw rebuilds dstCopy from dst by adding
 * the drag offset, zooming about the centre and clamping to the view, and the touch listener maps
 * touches against that same dstCopy. Local touches go out through the screenshare module as
 * pointer messages, and incoming pointer messages scale fractional coordinates by dst into the
 * drawing. onUnbind dereferences the module stored by onBind, so onBind must run first.
 */
package com.lanmezo.universal.internal.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

import com.lanmezo.universal.model.Session;

import net.midanex.sdk.Call;
import net.midanex.sdk.Frame;
import net.midanex.sdk.ScreenshareConsumer;
import net.midanex.sdk.ScreenshareModule;
import net.midanex.sdk.util.Logger;
import net.midanex.sdk.util.ScaleType;

/**
 * A view for displaying a {@link ScreenshareConsumer}.
 * Only shows the most recently received bitmap as it appears, scaled according to the {@link ScaleType}.
 */
public class MyScreenshareConsumerView extends View implements LocalPointerTouchListener.Listener, ScreenshareConsumer, ScreenshareModule.PointerReceiver {
    private static final Logger log = Logger.get(Logger.Internal.SCREENSHARE_CONSUMER);
    private final Paint bitmapPaint = new Paint();
    /**
     * Base image rectangle from updateScaling, before any pan or zoom; emptied on unbind.
     */
    private final RectF dst = new RectF();
    /**
     * Rectangle actually drawn, rewritten on every onDraw; the same instance is handed to the
     * touch listener and read by the drag detector.
     */
    private final RectF dstCopy = new RectF();
    private ScaleType scaleType = ScaleType.FIT;
    /**
     * Posted rather than called directly because onFrame may run off the UI thread.
     */
    private final Runnable requestLayoutRunnable = new Runnable() {
        @Override
        public void run() {
            MyScreenshareConsumerView.this.requestLayout();
        }
    };
    private final StatsOverlay debug = new StatsOverlay();
    private Call call;
    private Bitmap bitmap;
    private ScreenshareModule screenshare;
    private LocalPointerTouchListener localTouchEventListener;
    private ScaleGestureListener scaleGestureListener;
    private ScaleGestureDetector scaleGestureDetector;
    private DragGestureDetector dragGestureDetector;
    private String who;
    private boolean isStarted;
    private Drawing drawing;

    public MyScreenshareConsumerView(Context c) {
        super(c);
        init();
    }

    public MyScreenshareConsumerView(Context c, AttributeSet attrs) {
        super(c, attrs);
        init();
    }

    public MyScreenshareConsumerView(Context c, AttributeSet attrs, int defStyleAttr) {
        super(c, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // In a layout preview none of the helpers are created; bitmap stays null, so onDraw only
        // draws the debug overlay.
        if (isInEditMode()) return;
        who = com.lanmezo.universal.util.ViewUtils.whoami(this);
        bitmapPaint.setAntiAlias(false);
        debug.attachView(this);
        // Sharing dstCopy lets the listener map touches against the rectangle that was last drawn,
        // zoom and pan included.
        localTouchEventListener = new LocalPointerTouchListener(this, dstCopy);
        scaleGestureListener = new ScaleGestureListener();
        scaleGestureDetector = new ScaleGestureDetector(getContext(), scaleGestureListener);
        dragGestureDetector = new DragGestureDetector();

        // setQuickScaleEnabled exists only from KitKat; turning it off stops a double-tap-and-drag
        // from being read as a zoom.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT)
            scaleGestureDetector.setQuickScaleEnabled(false);

        drawing = new Drawing(getContext());
    }

    /**
     * Configures the drawing layer for the role of the session.
     * @param session The session for the screenshare consumer.
     */
    public void configure(Session session) {
        drawing.configure(session.config.role());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        debug.setSceneSize(w, h);
        // Has no effect until the first frame has set a bitmap.
        updateScaling();
    }

    private void postRequestLayout() {
        post(requestLayoutRunnable);
    }

    public ScaleType getScaleType() {
        return scaleType;
    }

    public void setScaleType(ScaleType scaleType) {
        if (log.d()) log.d("setScaleType(%s) %s", scaleType, who);
        this.scaleType = scaleType;
        // Recomputes dst and resets the zoom to 1 for the new mode.
        updateScaling();
        invalidate();
    }

    public void setDebugEnabled(boolean debugEnabled) {
        if (log.d()) log.d("setDebugEnabled(%b) %s", debugEnabled, who);
        debug.setVisible(debugEnabled);
        invalidate();
    }

    public boolean isDebugEnabled() {
        return debug.getVisible();
    }

    public void setFilterBitmap(boolean filtered) {
        if (log.d()) log.d("setFilterBitmap(%b) %s", filtered, who);
        bitmapPaint.setFilterBitmap(filtered);
        invalidate();
    }

    public boolean isFilterBitmap() {
        return bitmapPaint.isFilterBitmap();
    }

    @Override
    public void onBind(Call call) {
        if (log.d()) log.d("onBind() %s", who);
        this.call = call;
        // Kept for sending pointers and for releasing the receiver in onUnbind.
        screenshare = call.screenshare();
        debug.onCall(call);
        screenshare.pointerReceiver(this);
        postInvalidate();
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
        isStarted = false;
        debug.stop();
        postInvalidate();
    }

    @Override
    public void onUnbind() {
        if (log.d()) log.d("onUnbind() %s", who);
        screenshare.releasePointerReceiver();
        call = null;
        screenshare = null;
        bitmap = null;
        // With dst empty, incoming pointer coordinates scale to 0 until the next frame restores a
        // size.
        dst.setEmpty();
        debug.reset();
        postRequestLayout();
        postInvalidate();
    }

    @Override
    public void onFrame(Frame frame) {
        // Callback might not be on the UI thread.
        debug.countFrame();

        // Swap bitmaps
        Bitmap recycle = bitmap;
        Bitmap bitmap = frame.bitmap;
        // On the first frame there is no previous bitmap, both old sizes read 0, and the
        // size-change branch is taken.
        int oldWidth = recycle == null ? 0 : recycle.getWidth();
        int oldHeight = recycle == null ? 0 : recycle.getHeight();
        int newWidth = bitmap.getWidth();
        int newHeight = bitmap.getHeight();
        // Must be stored before updateScaling, which reads this.bitmap.
        this.bitmap = bitmap;
        // For example a 1280x720 frame followed by a 1920x1080 one triggers rescaling and
        // relayout; a second 1280x720 frame only redraws.
        if (recycle == null || oldWidth != newWidth || oldHeight != newHeight) {
            debug.setStreamInfo(newWidth, newHeight, false);
            updateScaling();
            postRequestLayout();
            postInvalidate();
        } else {
            postInvalidate();
        }
    }

    private void updateScaling() {
        Bitmap bitmap = this.bitmap;
        if (bitmap == null) return;
        // Fills dst for the current scale type and returns a factor that becomes the base for the
        // zoom limits.
        float scale = net.midanex.sdk.util.ViewUtils.applyScalingTo(scaleType, dst, bitmap.getWidth(), bitmap.getHeight(), getWidth(), getHeight());
        scaleGestureListener.setFitScale(scale);
        // The drawing layer is sized to the unzoomed on-screen image, truncated to whole pixels.
        drawing.onSizeChanged((int)dst.width(),(int)dst.height());
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        Bitmap bitmap = this.bitmap;
        if (bitmap != null && !bitmap.isRecycled()) {
            // Order matters: offset, then zoom about the centre, then clamp; clamping also writes
            // its shift back into the drag offsets so the next draw starts from the clamped
            // position.
            dstCopy.set(dst);
            dstCopy.offset(dragGestureDetector.offsetX, dragGestureDetector.offsetY);
            scale(dstCopy, scaleGestureListener.scale);
            dragGestureDetector.clampToBounds();
            // A null source rectangle draws the whole bitmap.
            net.midanex.sdk.util.ViewUtils.safeDrawBitmap(canvas, bitmap, null, dstCopy, bitmapPaint);
            drawing.draw(canvas, dstCopy);
        }
        debug.draw(canvas);
    }

    public Bitmap snapshot() {
        Bitmap bitmap = this.bitmap;
        if (bitmap == null || bitmap.isRecycled()) {
            // Without a frame, the view itself (the debug overlay included) is rendered at view
            // size; before layout there is nothing to render.
            int w = getWidth();
            int h = getHeight();
            if (w <= 0 || h <= 0) {
                return null;
            }
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            this.draw(new Canvas(bitmap));
        } else {
            // Drawing into a mutable copy at the bitmap's own size scales the marks to stream
            // resolution instead of screen size.
            Bitmap dst = bitmap.copy(bitmap.getConfig(), true);
            Canvas canvas = new Canvas(dst);
            drawing.draw(canvas, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()));
            bitmap = dst;
        }
        return bitmap;
    }

    /** @return The screenshare bitmap as it is displayed, or {@code null} if a bitmap has not been set. */
    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    public boolean onHoverEvent(MotionEvent ev) {
        if (localTouchEventListener.onHover(this, ev)) {
            return true;
        }
        return super.onHoverEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The gesture detectors only see events the local pointer listener has consumed.
        if (localTouchEventListener.onTouch(this, ev)) {
            scaleGestureDetector.onTouchEvent(ev);
            dragGestureDetector.handleDrag(ev);
            return true;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void onLocalPointer(float x, float y, boolean sender) {
        send(sender, x, y, 0);
    }

    @Override
    public void onLocalDraw(float x, float y, boolean sender) {
        send(sender, x, y, 1);
    }

    @Override
    public void onLocalDrop(float x, float y) {
        // Drops are forwarded without a sender check, unlike pointer and draw events.
        send(true, x, y, 2);
    }

    private void send(boolean sender, float x, float y, int type) {
        if (sender) {
            // Reading the field once means an onUnbind that nulls it cannot slip in between the
            // check and the call.
            ScreenshareModule screenshare = this.screenshare;
            if (screenshare != null) {
                screenshare.sendPointer(x, y, type);
            }
        }
    }

    @Override
    public void onPointer(float x, float y, int mode) {
        float f1;
        float f2;
        // Incoming x and y are fractions of the image; x = 0.5 on a 1000-pixel-wide dst gives 500
        // in drawing coordinates, the size the drawing got in updateScaling. Modes 0, 1 and 2
        // match the types used by send, 15 clears the drawing, and other modes are ignored.
        float width = dst.width();
        float height = dst.height();
        switch(mode) {
            case 15:
                erase();
                postInvalidate();
                break;
            case 0:
                f1 = x * width;
                f2 = y * height;
                drawing.performRemotePointer(f1,f2);
                postInvalidate();
                break;
            case 1:
                f1 = x * width;
                f2 = y * height;
                drawing.performRemoteDraw(f1, f2);
                postInvalidate();
                break;
            case 2:
                f1 = x * width;
                f2 = y * height;
                drawing.performRemoteDrop(f1, f2);
                postInvalidate();
                break;
        }
    }

    /**
     * Grows or shrinks the rectangle about its centre; a 100-wide rectangle at scale 2 becomes 200
     * wide, with dx = 50 moving the left edge 50 left and the right edge 50 right.
     */
    private static void scale(RectF src, float scale) {
        float w = src.width();
        float h = src.height();
        float new_w = w * scale;
        float new_h = h * scale;
        float dx = (new_w - w)/2f;
        float dy = (new_h - h)/2f;
        src.set(src.left-dx, src.top-dy, src.right+dx, src.bottom+dy);
    }

    /**
     * Accumulates pan offsets from multi-finger moves; single-finger moves never change the
     * offsets.
     */
    public class DragGestureDetector {
        int touchSlop;
        float lastX;
        float lastY;
        float startX;
        float startY;
        float startSpan;
        boolean dragging = false;
        float offsetX;
        float offsetY;

        DragGestureDetector() {
            // Slop in pixels for this display, used to tell a drag from jitter.
            touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        }

        public boolean handleDrag(MotionEvent event) {

            int pointers = event.getPointerCount();
            // getX and getY without an index read the first pointer, so the pan follows the first
            // finger.
            float x = event.getX();
            float y = event.getY();

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                {
                    lastX = x;
                    lastY = y;
                    break;
                }
                case MotionEvent.ACTION_POINTER_DOWN:
                {
                    // The slop test is measured from where the extra finger landed.
                    startX = x;
                    startY = y;
                    startSpan = scaleGestureDetector.getCurrentSpan();
                    scaleGestureDetector.getFocusX();
                    scaleGestureDetector.getFocusY();
                    break;
                }
                case MotionEvent.ACTION_MOVE:
                {
                    if (pointers == 1) {
                        if (dstCopy.contains(x, y)) {
                            float topSpan = Math.abs(x-dstCopy.left);
                            float sw = dstCopy.width();

                            float leftSpan = Math.abs(y-dstCopy.top);
                            float sh = dstCopy.height();
                        }
                        break;
                    }

                    float dx = x - startX;
                    float dy = y - startY;
                    // Once past the slop, dragging stays set until up or cancel, so later small
                    // moves keep panning.
                    if (dragging || Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
                        dragging = true;
                        offsetX += x - lastX;
                        offsetY += y - lastY;
                        postInvalidate();
                    }

                    lastX = x;
                    lastY = y;
                    break;
                }
                case MotionEvent.ACTION_UP:
                {
                    dragging = false;
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                {
                    dragging = false;
                    break;
                }
            }

            return true;
        }

        /**
         * Runs inside onDraw after zooming; each branch shifts dstCopy and adds the same shift to
         * the stored offset. With a 1000-high view, an 800-high image is centred at top 100; a
         * 1500-high image spanning -600 to 900 leaves a gap below, so it moves down 100 to end at
         * 1000.
         */
        private void clampToBounds() {
            float dx, dy;

            // keep inside vertical bounds
            if (dstCopy.height() <= getHeight()) {
                // center vertically
                dy = (getHeight()/2) - dstCopy.centerY();
                dstCopy.offset(0, dy);
                offsetY += dy;
            } else if (dstCopy.top < 0 && dstCopy.bottom < getHeight()) {
                // align to bottom
                dy = getHeight()-dstCopy.bottom;
                dstCopy.offset(0, dy);
                offsetY += dy;
            } else if (dstCopy.bottom > getHeight() && dstCopy.top > 0) {
                // align to top
                dy = -dstCopy.top;
                dstCopy.offset(0, dy);
                offsetY += dy;
            }

            // keep inside horizontal bounds
            if (dstCopy.width() < getWidth()) {
                // center horizontally
                dx = (getWidth()/2) - dstCopy.centerX();
                dstCopy.offset(dx, 0);
                offsetX += dx;
            } else if (dstCopy.left < 0 && dstCopy.right < getWidth()) {
                // align to right
                dx = getWidth()-dstCopy.right;
                dstCopy.offset(dx, 0);
                offsetX += dx;
            } else if (dstCopy.right > getWidth() && dstCopy.left > 0) {
                // align to left
                dx = -dstCopy.left;
                dstCopy.offset(dx, 0);
                offsetX += dx;
            }
        }
    }

    /**
     * Zoom factor applied on top of dst, kept between 1 and a maximum derived from the fit scale.
     */
    public class ScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private float scale = 1;
        private float minScale = 1;
        private float maxScale = 1;
        private boolean scaling = false;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // A gesture must change size by more than 15% to start zooming, then 0.1% steps count;
            // returning false lets the detector keep accumulating the factor rather than resetting
            // it.
            if (Math.abs(detector.getScaleFactor()-1) < (scaling ? 0.001 : 0.15)) {
                return false;
            }
            scaling = true;
            // For example, at scale 1.5 with a factor 2 and maxScale 2, the result clamps to 2.
            scale = Math.min(Math.max(minScale, scale*detector.getScaleFactor()), maxScale);
            postInvalidate();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            scaling = false;
            super.onScaleEnd(detector);
        }

        public void setFitScale(float fitScale) {
            scale = 1f;
            minScale = 1f;
            // Every rescale resets zoom to 1. A fit scale of 0.5 gives max(1, 2) * 2 = 4; a fit
            // scale of 2 gives max(1, 0.5) * 2 = 2.
            maxScale = Math.max(minScale, 1/fitScale)*2f;
        }
    }

    /**
     * Clears the drawing layer; also reached from onPointer mode 15.
     */
    public void erase() {
        drawing.erase();
        postInvalidate();
    }
}
