/*
 * Shows a UVC camera producer's frames in a TextureView and keeps the surface alive across view
 * swaps. restore hands a producer to the view, and trigger attaches this view's surface texture to
 * it once the texture is available. The surface-destroyed callback keeps the texture while the
 * producer runs, so a later restore can install the producer's texture directly. Measuring and the
 * content transform both use the producer's preview size, with 640x480 as the fallback, and the
 * bound StatsOverlay receives the producer's stats.
 */
package com.lanmezo.universal.internal.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TextureView;

import com.lanmezo.uvc.Device;
import com.lanmezo.uvc.DeviceListener;
import com.lanmezo.uvc.DeviceManager;

import net.midanex.sdk.util.Dimension;
import net.midanex.sdk.util.Logger;
import net.midanex.sdk.util.ScaleType;

public class UvcPreview extends TextureView implements TextureView.SurfaceTextureListener, DeviceListener {

    private static final Logger logger = Logger.get(Logger.Internal.VIDEO_PRODUCER);

    /**
     * Stats renderer bound to this view in setup; restore hands it to each new producer, and
     * onSizeChanged keeps its scene size equal to the view size.
     */
    final StatsOverlay renderer = new StatsOverlay();
    /**
     * Scaling mode passed to applyScalingTo; nothing in this class reassigns it, so FIT applies.
     */
    private ScaleType scaleType = ScaleType.FIT;
    private final Matrix transform = new Matrix();
    /**
     * contentRect spans the view in its own pixels and viewRect is where the scaled preview lands;
     * both are reused on every transform update.
     */
    private final RectF contentRect = new RectF();
    private final RectF viewRect = new RectF();
    private String tag;
    private UvcCameraProducer producer;
    private final Dimension measuredSize = new Dimension();

    public UvcPreview(Context context) {
        super(context);
        this.setup();
    }

    public UvcPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setup();
    }

    public UvcPreview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setup();
    }

    private void setup() {
        if (this.isInEditMode()) {
            return;
        }
        // The listener must be set before the surface exists, so that onSurfaceTextureAvailable
        // reaches trigger.
        this.setSurfaceTextureListener(this);
        this.tag = com.lanmezo.universal.util.ViewUtils.whoami(this);
        this.renderer.attachView(this);
    }

    /**
     * The same producer is ignored. If the new producer already owns a SurfaceTexture, that
     * texture is installed here instead of a new one (setSurfaceTexture exists from API 16 only).
     * Otherwise attaching goes through trigger. A null producer drops the one held.
     */
    public void restore(UvcCameraProducer producer) {
        Log.d("UvcPreview", "restore() called with: producer = [" + producer + "]");
        // Identity check only: passing the same producer again neither re-attaches it nor
        // reinstalls its texture.
        if (this.producer == producer) {
            // Ignore same producer
            Log.d("UvcPreview", "restore: ignore same producer");
            return;
        }

        // replace handle
        if (producer == null) {
            // Only the field is cleared; no other cleanup of the old producer happens here.
            this.producer = null;
            return;
        }
        producer.setStats(this.renderer);
        this.producer = producer;

        // check if texture is available
        final SurfaceTexture texture = this.producer.getSurfaceTexture();
        // Below API 16 an existing producer texture is neither installed nor attached through
        // trigger.
        if (texture != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // copy producer surface
                Log.d("UvcPreview", "restore: override texture [" + texture + "]");
                try {
                    // A failure to install the texture is logged and swallowed.
                    this.setSurfaceTexture(texture);
                } catch (Exception e) {
                    logger.e(e);
                }
            }
        } else {
            this.trigger();
        }
    }

    public void trigger() {
        Log.d("UvcPreview", "trigger() called");
        if (this.producer != null) {
            // Nothing happens until this view's texture is available; onSurfaceTextureAvailable
            // calls this method again at that point. After attaching, layout is requested so
            // onMeasure sees the producer's preview size, and the transform is recomputed.
            if (this.isAvailable()) {
                this.producer.attachTextureView(this, this.getSurfaceTexture());
                this.requestLayout();
                this.applyTransform();
            }
        } else {
            Log.w("UvcPreview", "onSurfaceTextureAvailable: producer == null");
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.renderer.setSceneSize(w, h);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // Called after surface texture is changed
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Called after surface texture is created
        Log.d("UvcPreview", "onSurfaceTextureAvailable() called with: surface = [" + surface + "], width = [" + width + "], height = [" + height + "]");
        this.trigger();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Called before surface is destroyed (return true to kill surface)
        Log.d("UvcPreview", "onSurfaceTextureDestroyed() called with: surface = [" + surface + "]");
        // Returning false tells TextureView not to release the texture, so a started producer
        // keeps it. With no producer, or a stopped one, the texture is released.
        final boolean release = this.producer == null || !this.producer.isStarted();
        Log.d("UvcPreview", "onSurfaceTextureDestroyed: release surface = " + release);
        return release;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // Called when surface texture has been updated
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Log.d("UvcPreview", "onAttachedToWindow() called");
        if (this.isInEditMode()) {
            return;
        }
        // The listener is added on the application-wide DeviceManager and removed again in
        // onDetachedFromWindow, so each attachment registers this view once.
        DeviceManager.instance(this.getContext().getApplicationContext()).addDeviceListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Log.d("UvcPreview", "onDetachedFromWindow() called");
        if (this.isInEditMode()) {
            return;
        }
        DeviceManager.instance(this.getContext().getApplicationContext()).removeDeviceListener(this);
    }

    /**
     * Falls back to 640x480 when there is no producer or it reports no size yet; each call
     * allocates a new Point.
     */
    public Point getPreviewSize() {
        if (this.producer != null) {
            final Point previewSize = this.producer.getPreviewSize();
            if (previewSize != null) {
                return previewSize;
            }
        }
        return new Point(640, 480);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure is not called; the size comes only from the preview size and the measure
        // specs.
        net.midanex.sdk.util.ViewUtils.measureWithPreviewSize(this.measuredSize, this.getPreviewSize(), widthMeasureSpec, heightMeasureSpec);
        this.setMeasuredDimension(this.measuredSize.width, this.measuredSize.height);
    }

    private void applyTransform() {
        // Left and top of contentRect are never set and stay 0, so it covers the whole view.
        // applyScalingTo fits the preview size into that area under FIT, and the FILL matrix maps
        // the full view onto the resulting rectangle.
        final Point previewSize = this.getPreviewSize();
        final RectF contentRect = this.contentRect;

        // Normalize coordinate space
        contentRect.right = this.getWidth();
        contentRect.bottom = this.getHeight();

        final float pw = previewSize.x;
        final float ph = previewSize.y;
        final float vw = contentRect.right;
        final float vh = contentRect.bottom;

        net.midanex.sdk.util.ViewUtils.applyScalingTo(this.scaleType, this.viewRect, pw, ph, vw, vh);
        this.transform.setRectToRect(contentRect, this.viewRect, Matrix.ScaleToFit.FILL);
        this.setTransform(this.transform);
    }

    public void setDebugEnabled(boolean enabled) {
        logger.d("setDebugEnabled(%b) %s", enabled, this.tag);
        this.renderer.setVisible(enabled);
    }

    @Override
    public void onDeviceAttached(Device device) {

    }

    @Override
    public void onDeviceDetached(Device device) {

    }

    @Override
    public void onDevicePermissionGranted(Device device) {

    }

    @Override
    public void onDevicePermissionDenied(Device device) {

    }
}
