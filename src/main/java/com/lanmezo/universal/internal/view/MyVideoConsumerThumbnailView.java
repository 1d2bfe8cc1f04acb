/*
 * Shows one call participant's video as a thumbnail view. It paints the newest frame the SDK
 * delivers, with the participant's name along the bottom edge and an optional stats overlay. The
 * SDK binds a participant, starts the consumer and then feeds frames; stopping or unbinding clears
 * the frame. Each of these callbacks posts a runnable that sets visibility from whether a
 * participant is bound, requests layout and invalidates. Measurement keeps the height from the
 * spec and takes the width from the frame's aspect ratio. Layout recomputes the frame rectangle,
 * the placeholder icon and the label bounds that onDraw paints from.
 */
package com.lanmezo.universal.internal.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.lanmezo.universal.R;

import net.midanex.sdk.Call;
import net.midanex.sdk.Frame;
import net.midanex.sdk.Participant;
import net.midanex.sdk.VideoConsumer;
import net.midanex.sdk.util.Logger;
import net.midanex.sdk.util.ScaleType;

public class MyVideoConsumerThumbnailView extends View implements VideoConsumer {
    private static final Logger log = Logger.get(Logger.Internal.VIDEO_CONSUMER);

    /**
     * Set from ViewUtils.whoami in init and used only in log messages.
     */
    private String who;
    /**
     * Set by onStart and cleared by onStop; while false, onFrame drops frames and drawBitmap draws
     * nothing.
     */
    private boolean isStarted;
    private Call call;
    private Participant participant;
    /**
     * Newest frame bitmap, replaced on every accepted frame and nulled by onStop and onUnbind;
     * onMeasure and updateScaling size the view and its destination rectangle from it.
     */
    private Bitmap bitmap;

    private ThumbnailLabel labelWrapper = new ThumbnailLabel();
    private final RectF bitmapRect = new RectF();
    private final Paint bitmapPaint = new Paint();
    private final StatsOverlay debug = new StatsOverlay();

    /**
     * Translucent black fill painted behind the camera-off icon when no frame is drawn.
     */
    private final Paint emptyPaint = new Paint(Paint.ANTI_ALIAS_FLAG) {{
        setColor(0x44000000);
    }};
    private final RectF emptyDrawableBounds = new RectF();
    private Drawable emptyDrawable;

    private final TextPaint labelTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG) {{
        setColor(Color.WHITE);
        setTextAlign(Paint.Align.CENTER);
        setLinearText(true);
    }};
    private final Paint labelBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG) {{
        setColor(0xCC000000);
    }};
    /**
     * Space added on each side of the label text, and once to its height.
     */
    private float labelExtraPadding;
    private float labelRadius;

    public MyVideoConsumerThumbnailView(Context context) {
        super(context);
        init();
    }

    public MyVideoConsumerThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyVideoConsumerThumbnailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // In the layout editor all resource and helper setup below is skipped.
        if (isInEditMode()) return;

        this.who = com.lanmezo.universal.util.ViewUtils.whoami(this);
        this.debug.attachView(this);
        this.emptyDrawable = ContextCompat.getDrawable(getContext(), R.drawable.universal_ic_videocam_off_36dp);
        this.labelTextPaint.setTextSize(getResources().getDimension(R.dimen.universal_thumbnail_label_text_size));
        this.labelExtraPadding = getResources().getDimension(R.dimen.universal_thumbnail_label_text_padding);
        this.labelRadius = getResources().getDimension(R.dimen.universal_thumbnail_label_radius);
        ViewUtils.applyThumbnailEffects(this, true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final Bitmap bitmap = this.bitmap;
        final int width;
        final int height;
        // Without a bitmap the view is a square whose side is the height spec size; the width spec
        // is ignored in both branches.
        if (bitmap == null) {
            width = View.MeasureSpec.getSize(heightMeasureSpec);
            height = View.MeasureSpec.getSize(heightMeasureSpec);
        } else {
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();
            int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
            // For example, a height of 120 and a 640x480 frame give scaling 0.25, so the view
            // measures 160x120.
            float scaling = (float) heightSize / (float) bitmapHeight;
            width = Math.round(bitmapWidth * scaling);
            height = Math.round(bitmapHeight * scaling);
        }
        if (log.d()) log.d("onMeasure -> %dx%d", width, height);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Runs on every layout, not only size changes, because a new frame size with the same
        // aspect ratio keeps the view size but still needs a new bitmapRect.
        updateScaling();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        log.d("onSizeChanged(%d, %d, %d, %d)", w, h, oldw, oldh);
        updateScaling();
        invalidate();
    }

    public void setDebugEnabled(boolean enabled) {
        log.d("setDebugEnabled(%b) %s", enabled, who);
        this.debug.setVisible(enabled);
        invalidate();
    }

    public boolean isDebugEnabled() {
        return this.debug.getVisible();
    }

    public void setFilterBitmap(boolean filter) {
        log.d("setFilterBitmap(%b) %s", filter, who);
        this.bitmapPaint.setFilterBitmap(filter);
        invalidate();
    }

    public boolean isFilterBitmap() {
        return this.bitmapPaint.isFilterBitmap();
    }

    @Override
    public void onBind(Call call, Participant participant) {
        log.d("onBind(%d) %s", participant.id(), who);

        this.call = call;
        this.participant = participant;
        this.debug.setParticipant(call, participant);
        this.labelWrapper.bind(participant);

        postVisibilityLayoutInvalidate();
    }

    @Override
    public Participant participant() {
        return this.participant;
    }

    @Override
    public void onStart() {
        log.d("onStart() %s", who);

        this.isStarted = true;
        this.debug.start();

        postVisibilityLayoutInvalidate();
    }

    @Override
    public boolean isStarted() {
        return isStarted;
    }

    @Override
    public void onStop() {
        log.d("onStop() %s", who);

        this.isStarted = false;
        // With no bitmap, onMeasure falls back to a square and drawBitmap fails, so the
        // placeholder shows.
        this.bitmap = null;
        this.bitmapRect.setEmpty();
        this.debug.stop();

        postVisibilityLayoutInvalidate();
    }

    @Override
    public void onUnbind() {
        log.d("onUnbind() %s", who);

        this.call = null;
        this.participant = null;
        this.bitmap = null;
        this.bitmapRect.setEmpty();
        this.debug.reset();
        this.labelWrapper.clear();

        postVisibilityLayoutInvalidate();
    }

    /**
     * post queues the runnable on the view's UI thread, so visibility and layout changes happen
     * there whichever thread the callback came from.
     */
    private void postVisibilityLayoutInvalidate() {
        post(visibilityLayoutInvalidate);
    }

    /**
     * Reads participant when it runs, not when posted, so it applies whatever state the latest
     * callback left; an unbound view becomes GONE.
     */
    private final Runnable visibilityLayoutInvalidate = new Runnable() {
        @Override
        public void run() {
            setVisibility(participant != null ? VISIBLE : GONE);
            requestLayout();
            invalidate();
        }
    };

    @Override
    public void onFrame(Frame frame) {
        // Frames that arrive before onStart or after onStop are ignored.
        if (!this.isStarted) return;
        this.debug.countFrame();

        final Bitmap oldBitmap = this.bitmap;
        final Bitmap newBitmap = frame.bitmap;
        final int newWidth = newBitmap.getWidth();
        final int newHeight = newBitmap.getHeight();
        this.bitmap = newBitmap;

        // Same dimensions as the previous frame: only a repaint is needed, and postInvalidate may
        // be called off the UI thread.
        if (oldBitmap != null && oldBitmap.getWidth() == newWidth && oldBitmap.getHeight() == newHeight) {
            postInvalidate();
        } else {
            this.debug.setStreamInfo(newWidth, newHeight, false);

            // Frame size changed: the view must be measured and laid out again.
            postVisibilityLayoutInvalidate();
        }
    }

    private void updateScaling() {
        final int w = getWidth();
        final int h = getHeight();

        // Centres the icon from half its intrinsic size; a 48x48 icon in a 160x120 view gets
        // bounds 56,36 to 104,84.
        final int hw = (int) (emptyDrawable.getIntrinsicWidth() / 2F);
        final int hh = (int) (emptyDrawable.getIntrinsicHeight() / 2F);
        final int cx = (int) (w / 2F);
        final int cy = (int) (h / 2F);
        emptyDrawable.setBounds(cx - hw, cy - hh, cx + hw, cy + hh);
        // The placeholder background covers the whole view.
        emptyDrawableBounds.set(0, 0, w, h);

        this.debug.setSceneSize(w, h);

        final Bitmap bitmap = this.bitmap;
        if (bitmap != null) {
            // Fills bitmapRect for the FIT scale type from the frame size and the view size.
            net.midanex.sdk.util.ViewUtils.applyScalingTo(ScaleType.FIT, this.bitmapRect, bitmap.getWidth(), bitmap.getHeight(), getWidth(), getHeight());
        } else {
            this.bitmapRect.setEmpty();
        }
        // The label is re-ellipsized because the available width may have changed.
        this.labelWrapper.updateLayout();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The placeholder is painted only when no frame was drawn; the label and then the debug
        // overlay always go on top.
        boolean hasBitmap = drawBitmap(canvas);
        if (!hasBitmap) drawNoVideo(canvas);
        labelWrapper.draw(canvas);
        this.debug.draw(canvas);
    }

    private boolean drawBitmap(Canvas canvas) {
        boolean drawn = false;
        final Participant p = this.participant;
        final Bitmap bitmap = this.bitmap;
        // A frame is drawn only while started, bound and the participant reports sending video;
        // otherwise the false result brings up the placeholder.
        if (this.isStarted && p != null && p.isSendingVideo()) {
            drawn = net.midanex.sdk.util.ViewUtils.safeDrawBitmap(canvas, bitmap, null, bitmapRect, bitmapPaint);
        }
        return drawn;
    }

    private void drawNoVideo(Canvas canvas) {
        canvas.drawRoundRect(emptyDrawableBounds, labelRadius, labelRadius, emptyPaint);
        emptyDrawable.draw(canvas);
    }

    /**
     * Keeps its own participant reference and ellipsized text; a null text means no label is
     * drawn.
     */
    private final class ThumbnailLabel {
        private final RectF bounds = new RectF();

        private Participant participant;
        private CharSequence text;

        public ThumbnailLabel() {
        }

        private boolean hasLabel() {
            return this.participant != null && this.text != null;
        }

        public void bind(Participant participant) {
            this.participant = participant;
            updateLayout();
        }

        private void updateLayout() {
            final Participant participant = this.participant;
            if (participant == null) {
                this.text = null;
                return;
            }

            final String displayName = participant.displayName();
            if (TextUtils.isEmpty(displayName)) {
                this.text = null;
                return;
            }

            // Truncates the name with an ellipsis to the view width less padding on both sides; a
            // 160-pixel view with padding 8 leaves 144 pixels.
            this.text = TextUtils.ellipsize(displayName, labelTextPaint, getWidth() - (labelExtraPadding * 2F), TextUtils.TruncateAt.END);

            final CharSequence cs = this.text;
            final float textWidth = labelTextPaint.measureText(cs, 0, cs.length());
            final float textHeight = labelTextPaint.descent() - labelTextPaint.ascent();

            // The box is text width plus double padding by text height plus one padding, moved to
            // the horizontal centre of the bottom edge; 100x20 text with padding 8 in a 160x120
            // view gives a 116x28 box at 22,92.
            this.bounds.set(0F, 0F, textWidth + (labelExtraPadding * 2F), textHeight + labelExtraPadding);
            this.bounds.offset((getWidth() - this.bounds.width()) / 2F, getHeight() - this.bounds.height());
        }

        private void draw(Canvas canvas) {
            if (hasLabel()) {
                canvas.drawRoundRect(bounds, labelRadius, labelRadius, labelBackgroundPaint);

                final CharSequence cs = this.text;
                // The baseline sits descent plus half the padding above the bottom, leaving half
                // the padding above and below the text inside the box.
                canvas.drawText(cs, 0, cs.length(), getWidth() / 2F,
                        getHeight() - labelTextPaint.descent() - (labelExtraPadding / 2F), labelTextPaint);
            }
        }

        /**
         * Bounds are left as they are; with text null, hasLabel is false and draw skips them.
         */
        public void clear() {
            this.participant = null;
            this.text = null;
        }
    }
}
