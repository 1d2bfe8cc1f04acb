/*
 * Captures the device screen through MediaProjection into an ImageReader, pushes each frame to the
 * call's screenshare sink, and shows a transparent, non-touchable full-screen overlay window. That
 * window draws remote pointer and drawing input plus capture stats. The static start stores the
 * projection grant and registers the shared instance as the module's producer. The bind, start,
 * stop and unbind callbacks then attach the sink, start or stop capture and add or remove the
 * overlay. When the overlay's size changes after its first layout, capture is restarted so the
 * captured size follows the display, for example after rotation.
 */
package com.lanmezo.universal.internal.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.internal.model.DataChannelAction;
import com.lanmezo.universal.internal.view.Drawing;
import com.lanmezo.universal.internal.view.StatsOverlay;
import com.lanmezo.universal.internal.view.ViewUtils;
import com.lanmezo.universal.model.Session;
import com.lanmezo.universal.util.UiUtils;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.concurrent.Semaphore;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.ScreenshareModule;
import net.midanex.sdk.ScreenshareProducer;
import net.midanex.sdk.Sink;
import net.midanex.sdk.util.Utils;

public class OverlayScreenshareProducer implements ScreenshareProducer {
    /**
     * Upper bound on captured pixels per frame: 1920 * 1080 = 2,073,600.
     */
    private final static int LOW_RES_TARGET_PX = 1920 * 1080;

    /**
     * volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private volatile static OverlayScreenshareProducer instance;

    private final WindowManager windowManager;
    private final Handler uiHandler;
    private final OverlayView view;

    private final ScreencastCapture screencast;

    private Call call;
    private boolean started;

    /**
     * Removing and re-adding the overlay makes the window manager apply the layout again. It does
     * nothing unless capture has started, and it reuses the view's current window params if it has
     * them.
     */
    static void relayout() {
        if (instance == null || !instance.started) {
            return;
        }
        instance.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ViewGroup.LayoutParams lp = instance.view.getLayoutParams();
                WindowManager.LayoutParams wlp = lp instanceof WindowManager.LayoutParams ? (WindowManager.LayoutParams) lp
                        : instance.createLayoutParams();
                ViewUtils.removeViewSilently(instance.windowManager, instance.view, true);
                ViewUtils.addViewSilently(instance.windowManager, instance.view, wlp);
            }
        });
    }

    /**
     * Double-checked creation; only the first caller's context is used, and later context
     * arguments are ignored.
     */
    public static OverlayScreenshareProducer getInstance(Context context) {
        if (instance == null) {
            synchronized (OverlayScreenshareProducer.class) {
                if (instance == null) {
                    instance = new OverlayScreenshareProducer(context);
                }
            }
        }

        return instance;
    }

    private OverlayScreenshareProducer(Context context) {
        // The application context keeps the long-lived singleton from holding an activity.
        context = context.getApplicationContext();
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        uiHandler = Universal.uiHandler();

        view = new OverlayView(context);
        screencast = new ScreencastCapture(context);
    }

    /**
     * Wires the overlay view in as the receiver for remote pointer events, ties the stats overlay
     * to the call, and gives capture its sink and size profile.
     */
    @Override
    public void onBind(Call call, Sink.Screenshare screenshare) {
        this.call = call;
        this.call.screenshare().pointerReceiver(view);
        this.view.overlay.onCall(call);
        this.screencast.attach(screenshare, view);
        this.screencast.setShareProfile(call.parameters().shareProfile());
    }

    /**
     * started is set before capture so relayout works as soon as the overlay is added.
     */
    @Override
    public void onStart() {
        this.started = true;
        this.view.overlay.start();
        startCapture();
    }

    @Override
    public boolean isStarted() {
        return this.started;
    }

    /**
     * Capture stops before started is cleared, mirroring onStart.
     */
    @Override
    public void onStop() {
        stopCapture();
        this.started = false;
        this.view.overlay.stop();
    }

    /**
     * Detaching clears the sink, so a frame that arrives late is not pushed anywhere.
     */
    @Override
    public void onUnbind() {
        this.view.overlay.reset();
        if (this.call != null) {
            this.call.screenshare().releasePointerReceiver();
            this.call = null;
        }
        this.screencast.detach();
    }

    /**
     * Without overlay permission, a notification is shown and nothing is stored or registered.
     * Otherwise the notification is cancelled, the drawing role is set, and the projection grant
     * is kept for later capture starts.
     */
    public static void start(Context context, int resultCode, Intent data, ScreenshareModule share, Session session) {
        OverlayScreenshareProducer instance = OverlayScreenshareProducer.getInstance(context);

        if (!UiUtils.canDrawOverlays(context)) {
            UniversalNotification.OVERLAY_PERMISSION_REQUIRED.show(context);
            return;
        }
        UniversalNotification.OVERLAY_PERMISSION_REQUIRED.cancel(context);

        instance.view.configure(session);
        instance.screencast.setProjectionPermission(resultCode, data);
        share.producer(instance);
    }

    /**
     * Only forgets the projection grant; a capture already running keeps running, but later start
     * or restart calls fail until a new grant is set.
     */
    public static void stop(Context context) {
        OverlayScreenshareProducer instance = OverlayScreenshareProducer.getInstance(context);
        instance.screencast.clearProjectionPermission();
    }

    /**
     * When capture does not start (no grant, or already running), no data-channel message is sent
     * and no overlay is added.
     */
    private void startCapture() {
        if (!this.screencast.start()) {
            return;
        }
        DataChannelAction.STARTED_SCREENCAST.send();
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                WindowManager.LayoutParams params = createLayoutParams();
                ViewUtils.addViewSilently(windowManager, view, params);
            }
        });
    }

    /**
     * Screen-sized, not focusable and not touchable, so touches reach the apps beneath. The layout
     * flags let it cover the whole screen, and the transparent format keeps the screen visible
     * through it.
     */
    private WindowManager.LayoutParams createLayoutParams() {
        Point size = UiUtils.getScreenSize(windowManager);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                size.x,
                size.y,
                getWindowType(),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSPARENT
        );

        params.gravity = Gravity.TOP | Gravity.START;
        return params;
    }

    /**
     * From Android O, apps must use TYPE_APPLICATION_OVERLAY; earlier releases use
     * TYPE_SYSTEM_OVERLAY.
     */
    private static int getWindowType() {
        return Utils.hasOreo() ?
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
                WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
    }

    /**
     * Only a capture that was actually running sends the stop message and removes the overlay.
     */
    private void stopCapture() {
        if (!this.screencast.stop()) {
            return;
        }
        DataChannelAction.STOPPED_SCREENCAST.send();
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ViewUtils.removeViewSilently(windowManager, view, false);
            }
        });
    }

    public void clearView() {
        if (this.view != null) {
            this.view.clearDrawing();
        }
    }

    /**
     * Skips the first layout (old size 0) and zero sizes. Otherwise capture is restarted so its
     * size is recomputed, for example when 1080x2340 turns into 2340x1080.
     */
    private void onViewSizeChanged(int w, int h, int oldw, int oldh) {
        final boolean valid = w != 0 && h != 0 && oldw != 0 && oldh != 0;
        if (!valid) {
            return;
        }
        this.screencast.restart();
    }

    /**
     * Full-screen view that paints remote drawings and the stats overlay, and receives remote
     * pointer events.
     */
    private class OverlayView extends View implements ScreenshareModule.PointerReceiver {
        final StatsOverlay overlay;
        final Drawing drawing;

        public OverlayView(Context context) {
            super(context);
            overlay = new StatsOverlay();
            overlay.attachView(this);
            overlay.setVisible(Boolean.TRUE.equals(Universal.settings().onScreenDisplay().get()));

            drawing = new Drawing(getContext());
        }

        public void configure(Session session) {
            this.drawing.configure(session.config.role());
        }

        /**
         * Ignores the window's specs and always takes the full screen size.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            Point screenSize = UiUtils.getScreenSize(windowManager);
            setMeasuredDimension(screenSize.x, screenSize.y);
        }

        /**
         * Clears drawings left from an earlier share each time the overlay is added.
         */
        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            clearDrawing();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            drawing.onSizeChanged(w, h);
            overlay.setSceneSize(w, h);
            onViewSizeChanged(w, h, oldw, oldh);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            drawing.draw(canvas);
            overlay.draw(canvas);
        }

        /**
         * x and y are treated as fractions of the view size, so x = 0.5 on a 1080-pixel-wide view
         * becomes 540. postInvalidate can be called from any thread. Type 14 posts the raw,
         * unscaled values without a redraw, and unknown types are ignored.
         */
        @Override
        public void onPointer(float x, float y, int type) {
            int w = getWidth(), h = getHeight();
            switch (type) {
                case 0: {
                    drawing.performRemotePointer(x * w, y * h);
                    postInvalidate();
                    break;
                }
                case 1: {
                    drawing.performRemoteDraw(x * w, y * h);
                    postInvalidate();
                    break;
                }
                case 2: {
                    drawing.performRemoteDrop(x * w, y * h);
                    postInvalidate();
                    break;
                }
                case 15: {
                    drawing.erase();
                    postInvalidate();
                    break;
                }
                case 14: {
                    Rtcc.instance().bus().post(new CallOverlay.LocationEvent(x, y));
                    break;
                }
            }
        }

        /**
         * invalidate, unlike postInvalidate, must be called on the UI thread.
         */
        public void clearDrawing() {
            drawing.erase();
            invalidate();
        }
    }

    /**
     * Owns the projection, image reader, virtual display and handler thread for one capture. lock
     * keeps frame handling and teardown from overlapping.
     */
    private static class ScreencastCapture {
        private final Context context;
        private final Object lock = new Object();

        private Handler handler;
        private HandlerThread handlerThread;

        private int resultCode;
        private Intent resultData;

        private MediaProjection mediaProjection;
        private ImageReader imageReader;
        private VirtualDisplay virtualDisplay;

        private Sink.Screenshare screenshare;
        /**
         * Weak so the capture does not keep the view alive.
         */
        private WeakReference<OverlayView> viewRef;
        private StatsOverlay overlayView;

        private boolean running;

        private ScreenshareModule.Profile shareProfile;

        public ScreencastCapture(Context context) {
            this.context = context;
        }

        public void attach(Sink.Screenshare screenshare, OverlayView view) {
            this.screenshare = screenshare;
            this.viewRef = new WeakReference<>(view);
            this.overlayView = view.overlay;
        }

        public void detach() {
            this.screenshare = null;
            this.overlayView = null;
        }

        /**
         * Returns false only when there is no grant; with a grant, a running capture is stopped
         * and a new one started at the current display size.
         */
        public boolean restart() {
            if (!hasProjectionPermission()) {
                return false;
            }
            if (this.running) {
                stop();
            }
            start();
            return true;
        }

        /**
         * Real metrics include the system bar areas, so the whole physical screen is the scene.
         * Frames are handled on their own handler thread, off the UI thread. The reader holds at
         * most 2 images.
         */
        public boolean start() {
            if (!hasProjectionPermission() || this.running) {
                return false;
            }

            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getRealMetrics(metrics);

            Point captureSize = computeCaptureSize(metrics, shareProfile);
            int width = captureSize.x, height = captureSize.y;

            if (overlayView != null) {
                overlayView.setSceneSize(metrics.widthPixels, metrics.heightPixels);
                overlayView.setStreamInfo(width, height, true);
            }
            this.handlerThread = new HandlerThread("ScreencastHandlerThread");
            this.handlerThread.start();
            this.handler = new Handler(this.handlerThread.getLooper());

            MediaProjectionManager manager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            mediaProjection = manager.getMediaProjection(resultCode, resultData);
            imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);

            imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                // With one permit, a frame arriving while another holds it is skipped rather than
                // waited for.
                private final Semaphore frameSemaphore = new Semaphore(1);

                @Override
                public void onImageAvailable(ImageReader imageReader) {
                    synchronized (lock) {
                        Image image = null;
                        Semaphore updatedSemaphore = null;

                        try {
                            // acquireLatestImage discards older queued images; each acquired image
                            // must be closed, or the reader stalls once 2 are held.
                            image = imageReader.acquireLatestImage();
                            if (image == null) {
                                return;
                            }
                            // Early returns still reach the finally block, so the image is closed.
                            if (!running || !frameSemaphore.tryAcquire()) {
                                return;
                            }
                            updatedSemaphore = frameSemaphore;

                            int h = imageReader.getHeight(), w = imageReader.getWidth();
                            Image.Plane plane = image.getPlanes()[0];
                            ByteBuffer buffer = plane.getBuffer();

                            if (screenshare != null && buffer != null) {
                                // The row stride is passed because rows can be padded beyond width
                                // * 4 bytes.
                                boolean success = screenshare.push(
                                        buffer,
                                        w, h, plane.getRowStride(),
                                        0, 3);
                                if (overlayView != null) {
                                    overlayView.recordFrame(success);
                                    OverlayView view = viewRef.get();
                                    if (view != null) {
                                        view.postInvalidate();
                                    }
                                }
                            }
                        } catch (Exception error) {
                            Universal.logger().e(error);
                        } finally {
                            if (image != null) {
                                image.close();
                            }
                            if (updatedSemaphore != null) {
                                updatedSemaphore.release();
                            }
                        }
                    }
                }
            }, this.handler);

            // The display mirrors the screen at the real density into the reader's surface, at the
            // possibly reduced capture size.
            virtualDisplay = mediaProjection.createVirtualDisplay(
                    "universal_screencast",
                    width, height,
                    metrics.densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY,
                    imageReader.getSurface(),
                    null, null /* callback, handler */
            );
            // Set only after every resource exists, so stop never finds a half-built capture.
            running = true;
            return true;
        }

        /**
         * running is cleared and the listener removed first. Teardown then takes the lock, so a
         * frame being handled finishes before the display, projection, reader and thread are
         * released in that order.
         */
        public boolean stop() {
            if (!running) {
                return false;
            }
            running = false;
            imageReader.setOnImageAvailableListener(null, null);
            synchronized (lock) {
                virtualDisplay.release();
                virtualDisplay = null;

                mediaProjection.stop();
                mediaProjection = null;

                imageReader.close();
                imageReader = null;

                handlerThread.quit();
                handlerThread = null;
                handler = null;
            }
            return true;
        }

        /**
         * The cap is the smaller of the fixed limit and the profile's high * low. A 720x1280
         * display (921,600 px) is kept as is. A 1080x2340 display (2,527,200 px) has both sides
         * multiplied by the same factor from Sink.scalingFactor, which keeps the aspect ratio.
         */
        private static Point computeCaptureSize(DisplayMetrics metrics, ScreenshareModule.Profile profile) {
            int width = metrics.widthPixels, height = metrics.heightPixels;
            int maxRes = LOW_RES_TARGET_PX;
            if (profile != null) {
                maxRes = Math.min(maxRes, profile.high * profile.low);
            }
            if (width * height > maxRes) {
                // The scale factor is computed against the effective cap, including any smaller
                // profile cap.
                double scale = Sink.scalingFactor(width, height, maxRes);
                width = (int) (scale * width);
                height = (int) (scale * height);
            }
            return new Point(width, height);
        }

        public void setProjectionPermission(int resultCode, Intent data) {
            this.resultCode = resultCode;
            this.resultData = data;
        }

        public void clearProjectionPermission() {
            this.resultCode = 0;
            this.resultData = null;
        }

        /**
         * The grant counts as present whenever data is set; resultCode is not checked.
         */
        public boolean hasProjectionPermission() {
            return this.resultData != null;
        }

        public void setShareProfile(ScreenshareModule.Profile shareProfile) {
            this.shareProfile = shareProfile;
        }
    }
}
