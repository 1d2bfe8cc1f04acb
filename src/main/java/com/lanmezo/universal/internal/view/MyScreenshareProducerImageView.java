/*
 * Shows a picture loaded from a URI and streams it to a call as screenshare frames, with drawing
 * from local touches and remote pointer events composed on top. Loading takes two Glide passes. A
 * fit-center pass puts the picture in the view and records the original source size, then a second
 * pass decodes a copy sized against a 2073600-pixel budget and wraps it in an OffScreenBitmap. A
 * handler thread created in onStart pushes a composed frame about every 200 ms while started,
 * reading the sink and offScreenBitmap fields that the UI thread sets. The calls are expected in
 * the order onBind, onStart, onStop, onUnbind.
 */
package com.lanmezo.universal.internal.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.internal.model.DataChannelAction;
import com.lanmezo.universal.model.Session;
import com.lanmezo.universal.util.ViewUtils;

import java.lang.ref.WeakReference;

import net.midanex.sdk.Call;
import net.midanex.sdk.ScreenshareModule;
import net.midanex.sdk.ScreenshareProducer;
import net.midanex.sdk.Sink;
import net.midanex.sdk.util.Dimension;
import net.midanex.sdk.util.Logger;

/**
 * Plays three roles: it receives callbacks from the local touch listener, it receives remote
 * pointer events once registered in onBind, and it follows the producer lifecycle driven by the
 * SDK.
 */
public class MyScreenshareProducerImageView extends ImageView implements LocalPointerTouchListener.Listener, ScreenshareModule.PointerReceiver, ScreenshareProducer {
    private static final Logger log = Logger.get(Logger.Internal.SCREENSHARE_PRODUCER);

    /**
     * Draws stats over the view and counts the frames the sender thread pushes.
     */
    private final StatsOverlay debug = new StatsOverlay();
    /**
     * Checked by the sender thread and by both Glide listeners, so work that finishes after onStop
     * is dropped.
     */
    private boolean isStarted;

    private String who;

    private LocalPointerTouchListener localTouchEventListener;
    private ScreenshareModule screenshare;
    private Sink.Screenshare sink;
    /**
     * Kept so onStart can reload the picture, and so both Glide passes decode the same URI.
     */
    private Uri pictureUri;
    private HandlerThread senderHandlerThread;
    private SenderHandler senderHandler;
    /**
     * Replaced on the UI thread by useBitmap, read by the sender thread on each frame, and
     * recycled and cleared by SenderHandler.stop.
     */
    private OffScreenBitmap offScreenBitmap;
    private Drawing drawing;


    public MyScreenshareProducerImageView(Context context) {
        super(context);
        init();
    }

    public MyScreenshareProducerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyScreenshareProducerImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Returns early in the layout editor, leaving who, the listener and drawing unset.
     */
    private void init() {
        if (isInEditMode()) return;

        who = ViewUtils.whoami(this);

        debug.attachView(this);
        localTouchEventListener = new LocalPointerTouchListener(this);

        drawing = new Drawing(getContext());
    }

    /**
     * Must follow construction, because drawing is created in init; passes the session's role to
     * the drawing layer.
     */
    public void configure(Session session) {
        drawing.configure(session.config.role());
    }

    public void setDebugEnabled(boolean enabled) {
        if (log.d())
            log.d("setDebugEnabled(%b) %s", enabled, who);
        debug.setVisible(enabled);
        this.invalidate();
    }

    public boolean isDebugEnabled() {
        return debug.getVisible();
    }

    /**
     * Registering as pointer receiver routes remote events to onPointer; the sink is kept for the
     * sender thread to push to.
     */
    @Override
    public void onBind(Call call, Sink.Screenshare sink) {
        if (log.d())
            log.d("onBind() %s", who);
        screenshare = call.screenshare();
        screenshare.pointerReceiver(this);
        this.sink = sink;
        debug.onCall(call);
    }

    /**
     * Each start creates a fresh thread and handler. The first frame message is sent at once, and
     * if no bitmap is ready yet, sendFrame just retries after the delay. A remembered URI is
     * reloaded with notify false, so STARTED_PICTURE is not sent again.
     */
    @Override
    public void onStart() {
        if (log.d())
            log.d("onStart() %s", who);
        isStarted = true;
        debug.start();
        senderHandlerThread = new HandlerThread("ImageSenderHandlerThread");
        senderHandlerThread.start();
        senderHandler = new SenderHandler(senderHandlerThread.getLooper());
        senderHandler.sendEmptyMessage(SenderHandler.MESSAGE_FRAME);

        if (pictureUri != null) {
            loadUri(pictureUri, false);
        }
    }

    @Override
    public boolean isStarted() {
        return isStarted;
    }

    /**
     * Needs a prior onStart, since senderHandler is used directly. Queued frames are removed first
     * so that MESSAGE_STOP is the last message, which makes the sender thread recycle the bitmap
     * and quit.
     */
    @Override
    public void onStop() {
        if (log.d())
            log.d("onStop() %s", who);
        isStarted = false;
        debug.stop();
        senderHandler.removeCallbacksAndMessages(null);
        senderHandler.sendEmptyMessage(SenderHandler.MESSAGE_STOP);
        this.postInvalidate();
    }

    /**
     * Needs a prior onBind, because screenshare is dereferenced without a check.
     */
    @Override
    public void onUnbind() {
        if (log.d())
            log.d("onUnbind() %s", who);
        sink = null;
        screenshare.releasePointerReceiver();
        screenshare = null;
        debug.reset();
        this.postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawing.draw(canvas);
        debug.draw(canvas);
    }

    /**
     * With a live off-screen bitmap, returns a full-resolution copy of the source with the drawing
     * on it. Otherwise it renders the view itself, and it returns null while the view has zero
     * width or height.
     */
    public Bitmap snapshot() {
        if (offScreenBitmap != null && offScreenBitmap.isAlive()) {
            return offScreenBitmap.renderCopy(drawing);
        }
        final int w;
        final int h;
        Bitmap bmp = null;
        if ((w = this.getWidth()) > 0 && (h = this.getHeight()) > 0) {
            bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            this.draw(new Canvas(bmp));
        }
        return bmp;
    }

    /**
     * With a drawable, the view takes the largest size that fits the spec sizes at the drawable's
     * aspect ratio. For example, a 1000x500 drawable in an 800x800 spec gives ratio min(0.8, 1.6)
     * = 0.8, so the view measures 800x400.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();
        if (d == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            int finalw;
            int finalh;
            int iw = d.getIntrinsicWidth();
            int ih = d.getIntrinsicHeight();
            int w = MeasureSpec.getSize(widthMeasureSpec);
            int h = MeasureSpec.getSize(heightMeasureSpec);
            float ratio = Math.min((float) w / (float) iw, (float) h / (float) ih);
            finalw = Math.round(ratio * iw);
            finalh = Math.round(ratio * ih);
            this.setMeasuredDimension(finalw, finalh);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Drawing and overlay keep the view size so that fractional coordinates and the scene can
        // be scaled to it.
        drawing.onSizeChanged(w, h);
        debug.setSceneSize(w, h);
    }

    /**
     * notify only controls whether STARTED_PICTURE goes out. Sizing and the Glide request are
     * deferred to the view's UI message queue.
     */
    public void loadUri(Uri uri, boolean notify) {
        if (notify)
            DataChannelAction.STARTED_PICTURE.send();

        pictureUri = uri;
        post(new Runnable() {
            @Override
            public void run() {
                debug.setSceneSize(getWidth(), getHeight());
                loadInitialData();
            }
        });
    }

    private void loadInitialData() {
        // Recycling the old scaled bitmap makes isAlive false, so the sender thread stops pushing
        // the previous picture at once.
        if (offScreenBitmap != null) offScreenBitmap.recycle();

        // Starts at 0x0 and is filled by FitDimensionStrategy with the original decoded size, then
        // handed on to loadRawData by the listener.
        final Dimension dimension = new Dimension(0, 0);
        // Skips the disk cache and displays the result in this view; its listener starts the
        // second pass.
        Glide.with(getContext().getApplicationContext())
                .asBitmap()
                .load(pictureUri)
                .apply(new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .fitCenter()
                        .downsample(new FitDimensionStrategy(dimension))
                )
                .listener(new InitialLoadListener(this, dimension))
                .into(this);
    }

    /**
     * Uses the original source size recorded in the first pass when there is one, else the size of
     * the displayed bitmap. The factor gives the target size, for example 4000x3000 at f = 0.5
     * becomes 2000x1500. override with the larger side bounds both sides, and submit() decodes
     * without a view target, so the result arrives only through RawLoadListener.
     */
    private void loadRawData(final Bitmap bitmap, final Dimension dimension) {
        if (!isStarted())
            return;

        final int w, h;
        final double f;
        w = (dimension.width > 0) ? dimension.width : bitmap.getWidth();
        h = (dimension.height > 0) ? dimension.height : bitmap.getHeight();
        // 2073600 = 1920 x 1080 pixels
        f = Sink.scalingFactor(w, h, 2073600);
        debug.setSourceSize(w, h);
        final int w2 = (int) Math.floor(w * f),
                h2 = (int) Math.floor(h * f);

        log.d("DownsampleStrategy resizing from source=["
                + w + "x" + h + "] to target=["
                + w2 + "x" + h2 + "] at ratio=" + f);

        final RawLoadListener listener = new RawLoadListener(this, bitmap);
        Glide.with(getContext().getApplicationContext())
                .asBitmap()
                .load(pictureUri)
                .apply(new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .override(Math.max(w2, h2))
                        .centerInside()
                        .downsample(new ScaleToTargetStrategy(w2, h2))
                )
                .listener(listener)
                .submit();
    }

    /**
     * Results that arrive after onStop are ignored. Otherwise the new wrapper replaces the old
     * one, whose scaled bitmap is recycled, and the overlay shows the streamed size.
     */
    private void useBitmap(final Bitmap bitmap) {
        if (!isStarted())
            return;

        if (offScreenBitmap != null)
            offScreenBitmap.recycle();

        offScreenBitmap = new OffScreenBitmap(bitmap);
        debug.setStreamInfo(
                offScreenBitmap.getScaledWidth(),
                offScreenBitmap.getScaledHeight(),
                true
        );
    }

    /**
     * Clearing pictureUri stops onStart from reloading it; the image and all drawing are cleared
     * before STOPPED_PICTURE is sent.
     */
    public void unloadUri() {
        pictureUri = null;
        setImageDrawable(null);
        erase();
        DataChannelAction.STOPPED_PICTURE.send();
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        // The local listener sees hover events first; only unconsumed events reach ImageView.
        if (localTouchEventListener.onHover(this, event))
            return true;
        else
            return super.onHoverEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // As with hover, the local listener gets first claim on touches.
        if (localTouchEventListener.onTouch(this, event))
            return true;
        else
            return super.onTouchEvent(event);
    }

    @Override
    public void onLocalPointer(float x, float y, boolean longPressed) {
        this.postInvalidate();
    }

    @Override
    public void onLocalDraw(float x, float y, boolean remove) {
        // Coordinates arrive as fractions of the view and are scaled to pixels, for example x =
        // 0.5 on an 800-wide view is 400.
        drawing.performLocalDraw(x * getWidth(), y * getHeight());
        this.postInvalidate();
    }

    @Override
    public void onLocalDrop(float x, float y) {
        drawing.performLocalDrop(x * getWidth(), y * getHeight());
        // Lets long-click listeners on this view react to a drop.
        this.performLongClick();
        this.postInvalidate();
    }

    /**
     * Remote coordinates are fractions like the local ones; postInvalidate is used because it
     * works from any thread. Identifiers not in the switch are ignored.
     */
    @Override
    public void onPointer(float x, float y, int identifier) {
        final int w = getWidth();
        final int h = getHeight();
        // 0: pointer, 1: draw, 2: drop, 15: erase
        switch (identifier) {
            case 0:
                drawing.performRemotePointer(x * w, y * h);
                this.postInvalidate();
                break;
            case 1:
                drawing.performRemoteDraw(x * w, y * h);
                this.postInvalidate();
                break;
            case 2:
                drawing.performRemoteDrop(x * w, y * h);
                this.postInvalidate();
                break;
            case 15:
                erase();
                this.postInvalidate();
                break;
        }
    }

    public void erase() {
        drawing.erase();
        this.postInvalidate();
    }

    /**
     * Does nothing when the session holds no content URI; otherwise it reloads without notifying.
     */
    public void restore(Session session) {
        final Uri contentUri = session.parameters.screenshareContentUri;
        if (contentUri != null)
            loadUri(contentUri, false);
    }

    /**
     * Runs on the sender thread and reads the outer sink and offScreenBitmap fresh on each
     * message. The 200 ms delay caps output at about five frames per second.
     */
    private class SenderHandler extends Handler {
        static final int MESSAGE_STOP = 0;
        static final int MESSAGE_FRAME = 1;

        private long delayMillis = 200;

        SenderHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_STOP:
                    stop();
                    break;
                case MESSAGE_FRAME:
                    sendFrame(sink, offScreenBitmap);
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }

        /**
         * With nothing to send, it polls again after the full delay even when stopped, until
         * MESSAGE_STOP ends the thread. After a successful push, the time spent pushing is
         * subtracted, so a 50 ms push schedules the next frame in 150 ms and a 250 ms push
         * schedules it in 0. A failed push waits the full 200 ms. Once stopped, no further frame
         * is scheduled.
         */
        private void sendFrame(final Sink.Screenshare sink, final OffScreenBitmap bitmap) {
            if (sink == null || bitmap == null || !bitmap.isAlive()) {
                sendEmptyMessageDelayed(MESSAGE_FRAME, delayMillis);
            } else {
                final long now = SystemClock.elapsedRealtime();
                final boolean sent = bitmap.pushFrame(drawing, sink);
                debug.recordFrame(sent);
                if (debug.getVisible())
                    postInvalidate();
                if (isStarted())
                    sendEmptyMessageDelayed(
                            MESSAGE_FRAME,
                            sent ? Math.max(0, delayMillis - (SystemClock.elapsedRealtime() - now)) : delayMillis
                    );
            }
        }

        /**
         * Runs after onStop has removed the queued frames; quit ends the looper, so no later
         * message is handled.
         */
        private void stop() {
            if (offScreenBitmap != null) {
                offScreenBitmap.recycle();
                offScreenBitmap = null;
            }
            senderHandlerThread.quit();
        }
    }

    /**
     * Keeps scale 1 when the source already has the target's sides in either orientation, for
     * example a 1500x2000 source with a 2000x1500 target. Otherwise it takes the budget factor
     * capped at 1, so it never upscales.
     */
    private static class ScaleToTargetStrategy extends DownsampleStrategy {
        private final double targetWidth, targetHeight;

        ScaleToTargetStrategy(double targetWidth, double targetHeight) {
            this.targetWidth = targetWidth;
            this.targetHeight = targetHeight;
        }

        @Override
        public float getScaleFactor(int sourceWidth, int sourceHeight, int requestedWidth, int requestedHeight) {
            if (Math.max(sourceWidth, sourceHeight) == Math.max(targetWidth, targetHeight) &&
                    Math.min(sourceWidth, sourceHeight) == Math.min(targetWidth, targetHeight))
                return 1f;
            else
                return Math.min(1f, (float) Sink.scalingFactor(sourceWidth, sourceHeight, 2073600));
        }

        @Override
        public SampleSizeRounding getSampleSizeRounding(int sourceWidth, int sourceHeight, int requestedWidth, int requestedHeight) {
            // Sample-size rounding is borrowed from CENTER_INSIDE, to match the request's
            // centerInside option.
            return DownsampleStrategy.CENTER_INSIDE.getSampleSizeRounding(sourceWidth, sourceHeight, requestedWidth, requestedHeight);
        }
    }

    /**
     * Writes the first source size Glide reports into the shared Dimension, only while it is still
     * 0x0, and otherwise behaves exactly like FIT_CENTER.
     */
    private static class FitDimensionStrategy extends DownsampleStrategy {
        private final Dimension dimension;

        private FitDimensionStrategy(Dimension dimension) {
            this.dimension = dimension;
        }

        @Override
        public float getScaleFactor(int sourceWidth, int sourceHeight, int requestedWidth, int requestedHeight) {
            if (dimension.width == 0 && dimension.height == 0)
                dimension.set(sourceWidth, sourceHeight);
            return FIT_CENTER.getScaleFactor(sourceWidth, sourceHeight, requestedWidth, requestedHeight);
        }

        @Override
        public SampleSizeRounding getSampleSizeRounding(int sourceWidth, int sourceHeight, int requestedWidth, int requestedHeight) {
            return FIT_CENTER.getSampleSizeRounding(sourceWidth, sourceHeight, requestedWidth, requestedHeight);
        }
    }

    /**
     * Holds the view weakly so a pending request does not keep it alive.
     */
    private static class InitialLoadListener implements RequestListener<Bitmap> {
        private final WeakReference<MyScreenshareProducerImageView> viewRef;
        private final Dimension dimension;

        InitialLoadListener(MyScreenshareProducerImageView view, Dimension dimension) {
            this.viewRef = new WeakReference<>(view);
            this.dimension = dimension;
        }

        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
            log.e("Unable to load Initial resource", e);

            MyScreenshareProducerImageView view;
            // A failed first load while started unloads the URI, which clears the view and sends
            // STOPPED_PICTURE.
            if ((view = viewRef.get()) != null && view.isStarted())
                view.unloadUri();

            // Returning false lets Glide still deliver to the view target.
            return false;
        }

        @Override
        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
            MyScreenshareProducerImageView view;
            if ((view = viewRef.get()) != null && view.isStarted())
                view.loadRawData(resource, dimension);

            return false;
        }
    }

    /**
     * Returning true from both callbacks marks the result as handled by the listener. If the
     * second decode fails, it falls back to the bitmap shown by the first pass.
     */
    private static class RawLoadListener implements RequestListener<Bitmap> {
        private final WeakReference<MyScreenshareProducerImageView> viewRef;
        private final Bitmap bitmap;

        RawLoadListener(MyScreenshareProducerImageView view, Bitmap bitmap) {
            this.viewRef = new WeakReference<>(view);
            this.bitmap = bitmap;
        }

        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
            log.e("Unable to load Raw resource", e);

            MyScreenshareProducerImageView view;
            if ((view = viewRef.get()) != null && view.isStarted())
                view.useBitmap(bitmap);

            return true;
        }

        @Override
        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
            MyScreenshareProducerImageView view;
            if ((view = viewRef.get()) != null && view.isStarted())
                view.useBitmap(resource);

            return true;
        }
    }

    /**
     * Keeps the source at full size and redraws a reusable scaled bitmap on every frame.
     */
    private static class OffScreenBitmap {
        private final Bitmap source;
        private final Bitmap scaled;
        private final Canvas canvas;
        private final Rect sourceRect;
        private final Rect targetRect;
        private final Paint paint;

        private OffScreenBitmap(final Bitmap bitmap) {
            paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            final int w0 = bitmap.getWidth(), h0 = bitmap.getHeight();
            sourceRect = new Rect(0, 0, w0, h0);
            // Pictures within the 2073600-pixel budget keep their size, for example 1000x800 =
            // 800000 pixels; larger ones shrink by the budget factor.
            if ((w0 * h0) > 2073600) {
                final double f = Sink.scalingFactor(w0, h0, 2073600);
                final int w = (int) Math.floor(w0 * f),
                        h = (int) Math.floor(h0 * f);
                targetRect = new Rect(0, 0, w, h);
            } else {
                targetRect = new Rect(sourceRect);
            }
            source = bitmap;
            scaled = Bitmap.createBitmap(targetRect.width(), targetRect.height(), source.getConfig());
            canvas = new Canvas(scaled);
            Universal.logger().d("OffScreenBitmap " + sourceRect.toShortString() + " -> " + targetRect.toShortString());
        }

        /**
         * Synchronized with pushFrame, so the UI thread cannot recycle the scaled bitmap while the
         * sender thread is drawing or pushing it. The source is left alone.
         */
        synchronized void recycle() {
            scaled.recycle();
        }

        public int getScaledWidth() {
            return scaled.getWidth();
        }

        public int getScaledHeight() {
            return scaled.getHeight();
        }

        /**
         * Each frame clears to transparent, draws the source into targetRect, overlays the drawing
         * at that size and returns the sink's push result. It returns false once the scaled bitmap
         * is recycled.
         */
        synchronized boolean pushFrame(Drawing drawing, Sink.Screenshare screenshare) {
            if (scaled.isRecycled()) {
                return false;
            } else {
                scaled.eraseColor(Color.TRANSPARENT);
                net.midanex.sdk.util.ViewUtils.safeDrawBitmap(canvas, source, null, targetRect, paint);
                drawing.draw(canvas, targetRect);
                return screenshare.push(scaled);
            }
        }

        /**
         * Both bitmaps must be unrecycled, since each frame reads the source and writes the scaled
         * copy.
         */
        boolean isAlive() {
            return !scaled.isRecycled() && !source.isRecycled();
        }

        /**
         * Makes a mutable copy at source resolution and scales the drawing to the whole copy; the
         * streamed scaled bitmap is not used.
         */
        public Bitmap renderCopy(final Drawing drawing) {
            final Bitmap copy = source.copy(source.getConfig(), true);
            final Canvas canvas = new Canvas(copy);
            drawing.draw(canvas, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()));
            return copy;
        }
    }
}
