/*
 * Repeatedly captures a View into a bitmap and pushes each frame to a Sink.Screenshare. Rendering
 * runs on the main thread through this Handler's message 1. The bitmap is then posted to a
 * ScreenshareWorker on its own HandlerThread, which pushes it, reports the result to the listener
 * and posts the next render after the frame interval. The two threads share the stopped flag,
 * lastBitmap, lastCanvas and the listener. stop() ends the loop and has the worker release the
 * bitmap and quit its thread, and views over 2073600 pixels are scaled down while WebViews are
 * sent at one frame per second, drawn at their scroll position.
 */
package com.lanmezo.universal.internal.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

import net.midanex.sdk.Sink;
import net.midanex.sdk.util.Logger;

/**
 * Bound to the main looper, so every render, and with it view.draw, runs on the UI thread.
 */
public class ScreenshareSender extends Handler {

    private static final Logger LOG = Logger.get(Logger.Internal.SCREEN_SHARE);

    private final ScreenshareWorker worker;
    private final WeakReference<View> viewRef;
    private final HandlerThread workerThread;
    private final Sink.Screenshare screenshare;

    /**
     * Set once by stop() and checked by both threads before rendering, pushing or rescheduling.
     */
    private boolean stopped;
    /**
     * Most recent rendered frame and its canvas, reused while the scaled size stays the same; the
     * worker compares pushed bitmaps against lastBitmap to decide whether to recycle them.
     */
    private Bitmap lastBitmap;
    private Canvas lastCanvas;
    private ScreenshareListener listener;

    public ScreenshareSender(View view, Sink.Screenshare screenshare) {
        super(Looper.getMainLooper());
        this.screenshare = screenshare;
        this.viewRef = new WeakReference<>(view);
        this.workerThread = new HandlerThread("ScreenshareSenderHandlerThread");
        this.workerThread.start();
        this.worker = new ScreenshareWorker(workerThread.getLooper());

        // WebViews get a 1000 ms interval instead of the default 200 ms.
        if (view instanceof WebView)
            worker.setFps(1);

        // Starts the loop: the first render runs once the main looper reaches this message.
        sendEmptyMessage(1);
    }

    public void setListener(ScreenshareListener listener) {
        this.listener = listener;
    }

    public void stop() {
        if (stopped)
            return;
        stopped = true;
        // Both queues are emptied first so no pending render or push follows; message 0 then runs
        // teardown on the worker thread.
        removeCallbacksAndMessages(null);
        worker.removeCallbacksAndMessages(null);
        worker.sendEmptyMessage(0);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                renderFrame();
                break;
            default:
                super.handleMessage(msg);
                break;

        }
    }

    // render on UIThread
    private void renderFrame() {

        synchronized (this) {

            if (stopped)
                return;

            final Bitmap bitmap = lastBitmap;
            final Canvas canvas = lastCanvas;

            final View view = viewRef.get();

            if (view == null)
                return;

            final boolean isWebView = view instanceof WebView;
            final int width = view.getWidth();
            final int height = view.getHeight();

            final int surface = width * height;

            if (width <= 0 || height <= 0) {
                // Not laid out yet: the render is tried again a second later.
                sendEmptyMessageDelayed(1, 1000);
                return;
            }

            final double scalingFactor;
            final int scaledWidth;
            final int scaledHeight;
            final boolean scaled;

            // Views over 2073600 pixels are shrunk by the factor from Sink.scalingFactor, and the
            // int casts truncate, so if the factor were 0.75 a 2560x1440 view would render at
            // 1920x1080.
            if (surface > 2073600) {
                scalingFactor = Sink.scalingFactor(width, height, 2073600);
                scaledWidth = (int) (width * scalingFactor);
                scaledHeight = (int) (height * scalingFactor);
                scaled = true;
            } else {
                // A factor of 1 skips the scale step below.
                scalingFactor = 1f;
                scaledWidth = width;
                scaledHeight = height;
                scaled = false;
            }

            final Canvas renderCanvas = canvas != null ? canvas : new Canvas();
            final Bitmap renderBitmap;
            // A new bitmap is allocated only when none exists or the scaled size changed; the old
            // one is recycled and the listener hears the new size, with the source size as well
            // when scaled.
            if (bitmap == null || bitmap.getWidth() != scaledWidth || bitmap.getHeight() != scaledHeight) {
                if (bitmap != null)
                    bitmap.recycle();
                if (scaled) {

                    if (LOG.i()) {
                        LOG.d("Screenshare exceed allowed size limit! %dx%d (%dpx) is greater than %dpx",
                                width, height, surface, 2073600);
                        LOG.i("Scaling factor of %f will be applied -> %dx%d",
                                scalingFactor, scaledWidth, scaledHeight);
                    }

                    if (listener != null)
                        listener.onScreenshareProducerSize(width, height, scaledWidth, scaledHeight);
                } else if (listener != null)
                    listener.onScreenshareProducerSize(scaledWidth, scaledHeight);
                renderBitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
                renderBitmap.setHasAlpha(false);
                renderCanvas.setBitmap(renderBitmap);
            } else {
                renderBitmap = bitmap;
            }

            if (isWebView) {
                renderCanvas.save();
                // Shifts by the scroll offset so the visible part lands at the origin; the
                // translate is applied before the scale, so the offset is multiplied by the factor
                // here.
                renderCanvas.translate(-view.getScrollX() * (float) scalingFactor, -view.getScrollY() * (float) scalingFactor);
            }

            if (scalingFactor < 1f) {
                renderCanvas.save();
                renderCanvas.scale((float) scalingFactor, (float) scalingFactor);
            }

            view.draw(renderCanvas);

            // Restores run in reverse order of the saves, undoing the scale before the translate.
            if (scalingFactor < 1f) {
                renderCanvas.restore();
            }

            if (isWebView) {
                renderCanvas.restore();
            }

            lastBitmap = renderBitmap;
            lastCanvas = renderCanvas;

            // Only the newest frame stays queued on the worker, and removing main-thread message 1
            // drops any pending layout retry so the worker alone schedules the next render.
            worker.removeMessages(1);

            if (!stopped) {
                removeMessages(1);
                worker.sendMessage(worker.obtainMessage(1, renderBitmap));
            }
        }
    }

    private class ScreenshareWorker extends Handler {

        /**
         * Milliseconds between pushes: 200 gives 5 frames per second, setFps(1) gives 1000.
         */
        private long interval = 200;

        public ScreenshareWorker(Looper looper) {
            super(looper);
        }

        public void setFps(int fps) {
            interval = 1000 / fps;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (lastBitmap != null) {
                        lastBitmap.recycle();
                        lastBitmap = null;
                    }
                    if (lastCanvas != null) {
                        lastCanvas = null;
                    }
                    // Quitting ends the worker looper, so messages posted to the worker afterwards
                    // are not handled.
                    workerThread.quit();
                    viewRef.clear();
                    break;
                case 1:

                    if (stopped)
                        return;

                    long timestamp = SystemClock.elapsedRealtime();
                    final Sink.Screenshare screenshare = ScreenshareSender.this.screenshare;
                    final Bitmap bitmap = (Bitmap) msg.obj;

                    // A missing or recycled bitmap is skipped with no push and no next render
                    // scheduled.
                    if (bitmap == null || bitmap.isRecycled())
                        break;

                    final boolean sent = screenshare.push(bitmap);

                    if (listener != null)
                        listener.onScreenshareProducerSend(sent);

                    // The cached bitmap is kept for the next render to reuse; a bitmap no longer
                    // cached is recycled once pushed.
                    if (bitmap != lastBitmap) {
                        bitmap.recycle();
                    }

                    if (!stopped) {
                        // After a successful push the wait subtracts the push time: with interval
                        // 200 a 30 ms push gives 170 and a 250 ms push gives 0; a failed push
                        // waits the full interval.
                        long delay = sent ? Math.max(0, interval - (SystemClock.elapsedRealtime() - timestamp)) : interval;
                        ScreenshareSender.this.sendEmptyMessageDelayed(1, delay);
                    }

                    break;
                default:
                    super.handleMessage(msg);
                    break;

            }
        }
    }

    /**
     * Size callbacks arrive on the main thread from renderFrame, send results on the worker
     * thread.
     */
    public interface ScreenshareListener {

        void onScreenshareProducerSize(int width, int height);

        void onScreenshareProducerSize(int sourceWidth, int sourceHeight, int scaledWidth, int scaledHeight);

        void onScreenshareProducerSend(boolean sent);
    }
}
