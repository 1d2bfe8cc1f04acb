/*
 * Streams snapshots of a view to a Sink.Screenshare at about one frame per second, using two
 * handlers. This class runs on the main looper: it draws the view into a reused bitmap, scaling it
 * down when it exceeds MAX_SCREEN_SIZE pixels, and hands that bitmap to SenderHandler on a
 * background thread. SenderHandler pushes the bitmap to the sink and schedules the next capture on
 * the main looper, subtracting the push time from the one-second interval. Construction starts the
 * loop. stop() ends it once by clearing both queues and queueing a RELEASE that recycles the
 * bitmap and quits the background thread. The bitmap, canvas, released flag and listener are
 * shared by both threads.
 */
package net.midanex.sdk.internal.platform;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

import net.midanex.sdk.Sink;
import net.midanex.sdk.util.Logger;

@SuppressLint("HandlerLeak")
public class ScreenshareSender extends Handler {

    private static final Logger log = Logger.get(Logger.Internal.SCREEN_SHARE);

    /** Maximum number of pixels of a frame before it gets scaled down. */
    private static final int MAX_SCREEN_SIZE = 2073600;

    private static final class MessageType {
        static final int RELEASE = 0;
        static final int RENDER = 1;
    }

    /**
     * Held weakly so the capture loop does not keep the view alive; once the view is collected,
     * captureFrame returns without rescheduling and the loop stops.
     */
    private final WeakReference<View> viewRef;
    private final Sink.Screenshare screenshare;
    private final HandlerThread thread;
    private final SenderHandler handler;

    /**
     * The current bitmap and its canvas, reused while the target size stays the same. They are
     * written on the main thread and recycled on the sender thread at release.
     */
    private Bitmap frame;
    private Canvas canvas;
    /**
     * Set by stop() and checked by both threads before capturing, pushing and rescheduling.
     */
    private boolean released;
    private ScreenshareListener listener;

    /**
     * The first RENDER is queued on the main looper immediately, so capturing begins once the
     * constructor returns and the main thread is free.
     */
    public ScreenshareSender(@NonNull View capturedView, @NonNull Sink.Screenshare sink) {
        super(Looper.getMainLooper());
        screenshare = sink;
        viewRef = new WeakReference<>(capturedView);
        thread = new HandlerThread("ScreenshareSenderHandlerThread");
        thread.start();
        handler = new SenderHandler(thread.getLooper());
        sendEmptyMessage(MessageType.RENDER);
    }

    public void setListener(@Nullable ScreenshareListener screenshareListener) {
        listener = screenshareListener;
    }

    /**
     * A second call returns at once. Pending RENDER messages on both queues are dropped before
     * RELEASE is queued, so queued work is discarded ahead of the release.
     */
    public void stop() {
        if (released)
            return;
        released = true;
        removeCallbacksAndMessages(null);
        handler.removeCallbacksAndMessages(null);
        handler.sendEmptyMessage(MessageType.RELEASE);
    }

    @Override
    public void handleMessage(@NonNull Message msg) {
        if (msg.what == MessageType.RENDER) {
            captureFrame();
        } else {
            super.handleMessage(msg);
        }
    }

    private void captureFrame() {
        synchronized (this) {
            if (released)
                return;
            Bitmap frame = this.frame;
            Canvas canvas = this.canvas;
            final View capturedView = viewRef.get();
            if (capturedView == null)
                return;
            boolean isWebView = capturedView instanceof WebView;
            int width = capturedView.getWidth();
            int height = capturedView.getHeight();
            // Computed before the size check. A zero or negative dimension returns below without
            // drawing, and the capture is tried again a second later.
            int imageSize = width * height;
            if (width <= 0 || height <= 0) {
                sendEmptyMessageDelayed(MessageType.RENDER, 1000);
                return;
            }
            int w, h;
            double factor;
            boolean exceededSizeLimit;
            // Above the pixel limit, both sides are multiplied by the factor from
            // Sink.scalingFactor and truncated to int; otherwise the view is drawn at full size
            // with factor 1.
            if (imageSize > MAX_SCREEN_SIZE) {
                exceededSizeLimit = true;
                factor = Sink.scalingFactor(width, height, MAX_SCREEN_SIZE);
                w = (int) (width * factor);
                h = (int) (height * factor);
            } else {
                exceededSizeLimit = false;
                w = width;
                h = height;
                factor = 1.d;
            }
            if (canvas == null)
                canvas = new Canvas();

            // Create new bitmap
            if (frame == null || frame.getWidth() != w || frame.getHeight() != h) {
                if (frame != null)
                    frame.recycle();
                if (exceededSizeLimit) {
                    if (log.i()) {
                        log.d("Screenshare exceed allowed size limit! %dx%d (%dpx) is greater than %dpx",
                                width, height, imageSize, MAX_SCREEN_SIZE);
                        log.i("Scaling factor of %f will be applied -> %dx%d", factor, w, h);
                    }
                    if (listener != null)
                        listener.onScreenshareProducerSize(width, height, w, h);
                } else {
                    if (listener != null)
                        listener.onScreenshareProducerSize(w, h);
                }
                frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                frame.setHasAlpha(false);
                canvas.setBitmap(frame);
            }

            // Draw the view onto the bitmap
            if (isWebView) {
                // Offset by the WebView's scroll position
                canvas.save();
                // Translating by the negated scroll offset, scaled by the same factor, moves the
                // scrolled-to area of the WebView to the bitmap origin; for example, scrollY 500
                // with factor 0.5 shifts the canvas up 250 pixels.
                canvas.translate(-capturedView.getScrollX() * (float) factor, -capturedView.getScrollY() * (float) factor);
            }

            // The scale is applied after the translate, so the view's own drawing is shrunk while
            // the offset above is already in bitmap pixels. Each save is paired with a restore, so
            // the canvas returns to identity for the next frame.
            if (factor < 1.d) {
                canvas.save();
                canvas.scale((float) factor, (float) factor);
            }
            capturedView.draw(canvas);
            if (factor < 1.d) {
                canvas.restore();
            }
            if (isWebView)
                canvas.restore();

            this.frame = frame;
            this.canvas = canvas;
            // Any frame still waiting on the sender thread is dropped so only the newest one is
            // pushed, and duplicate capture requests on the main queue are cleared. The next
            // capture is scheduled by the sender after its push.
            handler.removeMessages(MessageType.RENDER);
            if (!released) {
                removeMessages(MessageType.RENDER);
                handler.sendMessage(handler.obtainMessage(MessageType.RENDER, frame));
            }
        }
    }

    private class SenderHandler extends Handler {

        public SenderHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case MessageType.RENDER: {
                    if (released)
                        return;
                    long began = SystemClock.elapsedRealtime();
                    Sink.Screenshare sharing = screenshare;
                    Bitmap frame = (Bitmap) msg.obj;
                    // Skips a bitmap the capture side has already recycled after a size change;
                    // the newer frame queued by that capture carries the loop on.
                    if (frame == null || frame.isRecycled())
                        return;
                    boolean success = sharing.push(frame);
                    if (success) {
                        if (listener != null)
                            listener.onScreenshareProducerSend();
                    }
                    // Only a bitmap that is no longer the shared current frame is recycled here,
                    // because the current one is reused by the next capture.
                    if (frame != ScreenshareSender.this.frame)
                        frame.recycle();
                    if (!released) {
                        long delay;
                        if (success) {
                            // The next capture aims for one second after the push began: a 300 ms
                            // push waits 700 ms, and a push over 1000 ms waits 0. After a failed
                            // push it waits a full second.
                            delay = Math.max(0, 1000 - (SystemClock.elapsedRealtime() - began));
                        } else {
                            delay = 1000;
                        }
                        ScreenshareSender.this.sendEmptyMessageDelayed(MessageType.RENDER, delay);
                    }
                    break;
                }
                // Runs on the sender thread: recycles the shared bitmap, drops the canvas, quits
                // the looper and clears the view reference, ending the loop.
                case MessageType.RELEASE: {
                    if (frame != null) {
                        frame.recycle();
                        frame = null;
                    }
                    if (canvas != null)
                        canvas = null;
                    thread.quit();
                    viewRef.clear();
                    break;
                }
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * onScreenshareProducerSize is called on the main thread from captureFrame, while
     * onScreenshareProducerSend is called on the sender thread.
     */
    public interface ScreenshareListener {

        /**
         * Invoked when a frame was successfully pushed to the {@link Sink.Screenshare}.
         */
        void onScreenshareProducerSend();

        /**
         * Invoked when the frame size changes and the source image is scaled down.
         * <p>
         * This will happen when the source image size exceeds {@link ScreenshareSender#MAX_SCREEN_SIZE} and needs to be
         * scaled down before sending.
         *
         * @param sourceWidth source image width
         * @param sourceHeight source image height
         * @param scaledWidth new frame width
         * @param scaledHeight new frame height
         */
        void onScreenshareProducerSize(int sourceWidth, int sourceHeight, int scaledWidth, int scaledHeight);

        /**
         * Invoked when the frame size changes and no scaling is applied.
         * @param frameWidth width of frame
         * @param frameHeight height of frame
         */
        void onScreenshareProducerSize(int frameWidth, int frameHeight);

    }

}
