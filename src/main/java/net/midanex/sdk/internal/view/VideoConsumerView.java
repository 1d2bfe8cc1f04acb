/*
 * Renders a remote participant's video by drawing the latest received frame bitmap into this view.
 * onFrame swaps in each new bitmap; when its size differs from the previous one it recomputes the
 * destination rectangle dst through updateScaling and schedules a layout so onMeasure can size the
 * view from the bitmap, otherwise it only schedules a repaint. onSizeChanged and setScaleType also
 * recompute dst, and onDraw paints the bitmap into dst followed by the StatsOverlay. onBind and
 * onUnbind attach and clear the call, participant and frame state, while onStart and onStop mainly
 * toggle the started flag and overlay timing.
 */
package net.midanex.sdk.internal.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import net.midanex.sdk.Call;
import net.midanex.sdk.Frame;
import net.midanex.sdk.Participant;
import net.midanex.sdk.VideoConsumer;
import net.midanex.sdk.util.Dimension;
import net.midanex.sdk.util.Logger;
import net.midanex.sdk.util.ScaleType;
import net.midanex.sdk.util.ViewUtils;

/**
 * Standard view-renderer implementation for a remote video.
 * @see net.midanex.sdk.VideoConsumer
 */
public class VideoConsumerView extends View implements VideoConsumer {
    private static final Logger log = Logger.get(Logger.Internal.VIDEO_CONSUMER);
    /**
     * Shared by every onDraw; anti-aliasing is turned off in init and filtering is switched
     * through setFilterBitmap.
     */
    private final Paint bitmapPaint = new Paint();
    /**
     * Target rectangle in view coordinates for the bitmap; written only by updateScaling and
     * emptied on unbind.
     */
    private final RectF dst = new RectF();
    /**
     * FIT is the scaling used until setScaleType is called.
     */
    private ScaleType scaleType = ScaleType.FIT;
    private Bitmap bitmap;
    private Call call;
    private String who;
    private Participant participant;
    private boolean isStarted;

    public VideoConsumerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public VideoConsumerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VideoConsumerView(Context context) {
        super(context);
        init();
    }

    private void init() {
        if (isInEditMode()) {
            return;
        }
        who = ViewUtils.whoami(this);
        // Anti-aliasing is left off because the bitmap is drawn into the dst rectangle, with
        // smoothing controlled separately by setFilterBitmap.
        bitmapPaint.setAntiAlias(false);
        debug.setup(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Reads the field once so both dimensions come from the same bitmap even if onFrame
        // replaces it meanwhile.
        Bitmap bitmap = this.bitmap;
        if (bitmap == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        // With a bitmap present, ViewUtils derives the size from the measure specs and the
        // bitmap's dimensions; without one the default View measuring is used.
        Dimension measuredDimension = ViewUtils.getMeasuredDimension(
            widthMeasureSpec, heightMeasureSpec, bitmapWidth, bitmapHeight
        );
        setMeasuredDimension(measuredDimension.width, measuredDimension.height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        debug.setSceneSize(w, h);
        // Recomputes dst for the new view size; before the first frame this does nothing.
        updateScaling();
    }

    private void postRequestLayout() {
        // requestLayout runs from the UI thread via post, so onFrame and onUnbind can ask for a
        // new layout however they are called; one Runnable is reused for every post.
        post(requestLayoutRunnable);
    }

    /**
     * Returns the currently applied view scaling.
     * @see #setScaleType(ScaleType)
     * @return The scaling
     */
    public ScaleType getScaleType() {
        return scaleType;
    }

    /**
     * Set the view scaling to apply when the view bounds do not match the received stream dimensions.
     * @param scaleType How to scale the image to fill the view bounds
     * @see #getScaleType()
     */
    public void setScaleType(ScaleType scaleType) {
        if (log.d()) {
            log.d("setScaleType(%s) %s", scaleType, who);
        }
        this.scaleType = scaleType;
        // dst must be recomputed before the repaint, or onDraw would still use the old scaling;
        // invalidate here means the call must come from the UI thread.
        updateScaling();
        invalidate();
    }

    /**
     * Set whether this view shall display internal statistics.
     * @param enabled True to enable ``StatsOverlay`` rendering, false to hide it.
     * @see #isDebugEnabled()
     */
    public void setDebugEnabled(boolean enabled) {
        if (log.d()) {
            log.d("setDebugEnabled(%b) %s", enabled, who);
        }
        debug.setVisible(enabled);
        invalidate();
    }

    /**
     * Get whether this view displays internal statistics.
     * @see #setDebugEnabled(boolean)
     * @return true if ``StatsOverlay`` is being rendered, false otherwise.
     */
    public boolean isDebugEnabled() {
        return debug.isVisible();
    }

    /**
       * Returns the Paint#setFilterBitmap(boolean) set by {@link #setFilterBitmap(boolean)}.
       * @see #setFilterBitmap(boolean)
    */
    public boolean isFilterBitmap() {
        return bitmapPaint.isFilterBitmap();
    }

    /**
       * Sets the bitmap filtering flag of the paint used to draw the received frames.
       * @param filter true to enable bitmap filtering
       * @see #isFilterBitmap()
    */
    public void setFilterBitmap(boolean filter) {
        if (log.d()) {
            log.d("setFilterBitmap(%b) %s", filter, who);
        }
        bitmapPaint.setFilterBitmap(filter);
        invalidate();
    }

    @Override
    public void onBind(Call call, Participant participant) {
        if (log.d()) {
            // participant.id() is read only when debug logging is on.
            log.d("onBind(%d) %s", participant.id(), who);
        }
        this.call = call;
        this.participant = participant;
        debug.bindParticipant(call, participant);
        postInvalidate();
    }

    @Override
    public Participant participant() {
        return participant;
    }

    @Override
    public void onStart() {
        if (log.d()) {
            log.d("onStart() %s", who);
        }
        isStarted = true;
        debug.start();
    }

    @Override
    public boolean isStarted() {
        return isStarted;
    }

    @Override
    public void onStop() {
        if (log.d()) {
            log.d("onStop() %s", who);
        }
        isStarted = false;
        debug.stop();
        postInvalidate();
    }

    @Override
    public void onUnbind() {
        if (log.d()) {
            log.d("onUnbind() %s", who);
        }
        call = null;
        participant = null;
        // Dropping the bitmap makes onMeasure fall back to default measuring and updateScaling a
        // no-op until the next frame.
        bitmap = null;
        // Emptied so no rectangle from the previous stream remains for onDraw.
        dst.setEmpty();
        debug.reset();
        postRequestLayout();
        postInvalidate();
    }

    @Override
    public void onFrame(Frame frame) {
        debug.onFrame();
        Bitmap oldBitmap = bitmap;
        Bitmap newBitmap = frame.bitmap;
        int newWidth = newBitmap.getWidth();
        int newHeight = newBitmap.getHeight();
        bitmap = newBitmap;
        // First frame 640x360 with no previous bitmap takes this branch; another 640x360 frame
        // only repaints; a switch to 1280x720 takes it again.
        if (oldBitmap == null || oldBitmap.getWidth() != newWidth || oldBitmap.getHeight() != newHeight) {
            debug.setStreamInfo(newWidth, newHeight, false);
            updateScaling();
            // A size change can alter the measured size, so a full layout is requested rather than
            // just a repaint.
            postRequestLayout();
        } else {
            postInvalidate();
        }
    }

    private void updateScaling() {
        Bitmap bitmap = this.bitmap;
        // Nothing to scale before the first frame; onFrame calls this again once a bitmap arrives.
        if (bitmap == null) {
            return;
        }
        // Before layout getWidth and getHeight can be zero; onSizeChanged recomputes dst once the
        // real size is known.
        ViewUtils.applyScalingTo(
            scaleType, dst,
            bitmap.getWidth(), bitmap.getHeight(),
            getWidth(), getHeight()
        );
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The null source rectangle draws the whole bitmap into dst, and the overlay is painted
        // afterwards so it sits on top.
        ViewUtils.safeDrawBitmap(canvas, bitmap, null, dst, bitmapPaint);
        debug.draw(canvas);
    }

    /**
     * Kept in a field so postRequestLayout posts the same instance each time instead of allocating
     * one per frame.
     */
    private final Runnable requestLayoutRunnable = new Runnable() {
        @Override
        public void run() {
            requestLayout();
        }
    };
    /**
     * Initialized after super() and before init() runs, so the constructors can use it despite its
     * place at the end.
     */
    private final StatsOverlay debug = new StatsOverlay();
}
