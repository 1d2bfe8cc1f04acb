/*
 * A TextureView that opens the device camera, shows its preview and forwards each preview frame to
 * the video sink of a bound call. The lifecycle calls (onBind, onStart, onStop, onUnbind) and the
 * surface texture callbacks do no camera work themselves. They post messages to a SenderHandler on
 * its own HandlerThread, which runs start, stop, pause, resume and restart one message at a time.
 * Capture begins once the view is both started and has a surface, in whichever order those arrive.
 * Frames come back through two reusable callback buffers shared per call, and while paused the
 * last frame is re-sent at the frame rate. Scaling, layout and camera callbacks are posted back to
 * the UI handler.
 */
package net.midanex.sdk.internal.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.WeakHashMap;

import net.midanex.sdk.Call;
import net.midanex.sdk.Sink;
import net.midanex.sdk.VideoModule;
import net.midanex.sdk.VideoProducer;
import net.midanex.sdk.internal.Preconditions;
import net.midanex.sdk.util.CameraUtils;
import net.midanex.sdk.util.Dimension;
import net.midanex.sdk.util.Logger;
import net.midanex.sdk.util.Permission;
import net.midanex.sdk.util.ScaleType;
import net.midanex.sdk.util.ViewUtils;

/**
 * Listens to both the camera (preview frames) and its own SurfaceTexture (availability), and
 * combines the two into the capture state held in the flags below.
 */
public class VideoProducerCameraView extends TextureView
        implements Camera.PreviewCallback, TextureView.SurfaceTextureListener, VideoProducer {
    private final static Logger log = Logger.get(Logger.Internal.VIDEO_PRODUCER);
    private final static Permission[] PERMISSIONS = { Permission.CAMERA };

    /**
     * Keys are held weakly, so an entry can be dropped once its Call is otherwise unreachable.
     * Each value is the pair of YUV buffers queued with the camera as preview callback buffers.
     */
    private static final WeakHashMap<Call, Pair<ByteBuffer, ByteBuffer>> buffers =
            new WeakHashMap<>(1);

    /**
     * Holds defaults until onBind replaces it with the call's parameters, and onUnbind resets it.
     * Every setter below writes into whatever object is held here, and doStart reads it, so a
     * change reaches the camera on the next start or restart.
     */
    private Call.Parameters parameters = new Call.Parameters();

    /**
     * isStarted follows onStart/onStop, isCapturing is true only while this view owns an open
     * camera with a running preview, isPaused is set between doPause and doResume, and
     * isSurfaceAvailable follows the texture callbacks.
     */
    private boolean isStarted;
    private boolean isCapturing;
    private boolean isPaused;
    private boolean isSurfaceAvailable;

    /**
     * The camera's native preview size, used for every sink push. previewSize below is the same
     * size as displayed, with width and height swapped when the orientation requires it.
     */
    private Camera.Size previewSizeRaw;
    private Point previewSize;
    /**
     * Computed in doStart from the camera source and display, and handed to the sink with every
     * frame.
     */
    private int internalCorrection;

    private String who;
    private Sink.Video sink;
    private Call call;

    /**
     * Set only after a preview has started successfully, and released and cleared by doStop or by
     * a failed resume.
     */
    private Camera camera;

    private ScaleType scaleType = ScaleType.FIT;

    private Handler uiHandler;
    private SenderHandler senderHandler;
    private OrientationEventListener orientationEventListener;

    /**
     * Reused on each updateScaling call so that no objects are allocated per layout.
     */
    private final Matrix matrix = new Matrix();
    private final RectF src = new RectF();
    private final RectF dst = new RectF();

    private final StatsOverlay debug = new StatsOverlay();
    private final Dimension measureDim = new Dimension();

    /**
     * Called from every constructor. In edit mode it stops early, so no handler, debug overlay or
     * orientation listener is created for layout previews.
     */
    private void init() {
        if (isInEditMode()) {
            return;
        }

        this.uiHandler = new Handler();

        this.who = ViewUtils.whoami(this);

        this.debug.setup(this);

        this.setSurfaceTextureListener(this);
        // This listener is enabled only while capturing, from the end of doStart until doStop.
        this.orientationEventListener = new OrientationEventListener(getContext(),
                SensorManager.SENSOR_DELAY_NORMAL) {
            private final Display display =
                    ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                            .getDefaultDisplay();
            private int lastRotation = this.display.getRotation();

            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == ORIENTATION_UNKNOWN) {
                    return;
                }
                // Rotation is a Surface.ROTATION_* index from 0 to 3. A difference of exactly 2
                // (for example 1 to 3, a 90 to 270 degree flip) marks a half turn. Quarter turns
                // differ by 1 or 3 and cause no restart here.
                final int rotation = display.getRotation();
                // A 180 degree flip does not trigger a layout change, so restart the capture
                if ((Math.abs(this.lastRotation - rotation) == 2)) {
                    restartOnlyIfAlreadyStarted();
                }
                // Updated on every known reading, so each half turn is counted once, measured from
                // the last seen rotation.
                this.lastRotation = rotation;
            }
        };
    }

    public VideoProducerCameraView(Context context) {
        super(context);
        init();
    }

    public VideoProducerCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VideoProducerCameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    public void onBind(Call call, Sink.Video videoSink) {
        log.d("onBind()");
        this.call = call;
        this.sink = videoSink;
        this.parameters = call.parameters();
        this.debug.onCallUpdate(call);
    }

    @Override
    public void onStart() {
        log.d("onStart()");
        this.isStarted = true;
        this.debug.start();
        final HandlerThread thread = new HandlerThread("SenderHandlerThread");
        thread.start();
        this.senderHandler = new SenderHandler(this, thread);
        this.senderHandler.updateFrameInterval(this.parameters);
        this.senderHandler.sendEmptyMessage(WHAT_START);
    }

    @Override
    public boolean isStarted() {
        return isStarted;
    }

    @Override
    public void onStop() {
        log.d("onStop()");
        this.isStarted = false;
        this.isPaused = false;
        this.debug.stop();

        // Stop the capture and shut down the sender handler thread
        if (this.senderHandler != null) {
            this.senderHandler.sendEmptyMessage(WHAT_STOP);
            this.senderHandler.sendEmptyMessage(WHAT_DESTROY);
            this.senderHandler = null;
        }
    }

    @Override
    public void onUnbind() {
        log.d("onUnbind()");
        this.parameters = new Call.Parameters();
        this.debug.reset();
        this.sink = null;
        this.call = null;
        postRequestLayout();
    }

    public ScaleType getScaleType() {
        return scaleType;
    }

    public void setScaleType(ScaleType scaleType) {
        if (log.d()) {
            log.d("setScaleType(%s)", scaleType);
        }
        this.scaleType = scaleType;
        this.updateScaling();
    }

    public void setDebugEnabled(boolean enabled) {
        if (log.d()) {
            log.d("setDebugEnabled(%b) %s", enabled, who);
        }
        debug.setVisible(enabled);
    }

    public boolean isDebugEnabled() {
        return debug.isVisible();
    }

    /**
     * Posting lets this run from any thread, while requestLayout itself runs on the view's UI
     * thread.
     */
    private void postRequestLayout() {
        post(new Runnable() {
            @Override
            public void run() {
                requestLayout();
            }
        });
    }


    /**
     * Each callback is posted through uiHandler, the handler created on the thread that
     * constructed the view. None of them is called while the camera lock is held.
     */
    public interface OnCameraCallback {
        void onCameraStart();
        void onCameraStop();
        void onCameraPause();
        void onCameraResume();
    }

    private OnCameraCallback cameraCallback;

    public void setOnCameraCallback(OnCameraCallback callback) {
        this.cameraCallback = callback;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.debug.setSceneSize(w, h);
        this.updateScaling();
    }

    /**
     * With no preview size, a zero scale hides any stale texture content. Otherwise src is the
     * whole view (left and top stay 0) and dst is where ViewUtils places the preview for the scale
     * type. FILL maps one onto the other: for a 1080x1920 view and a dst of (0,240,1080,1680), the
     * texture is scaled by 1 in x and 0.75 in y and moved down 240.
     */
    private void updateScaling() {
        final Point previewSize = this.previewSize;
        if (previewSize == null) {
            this.matrix.setScale(0, 0);
            this.setTransform(matrix);
        } else {
            this.src.right = this.getWidth();
            this.src.bottom = this.getHeight();

            final float sourceWidth = previewSize.x;
            final float sourceHeight = previewSize.y;
            final float targetWidth = this.src.right;
            final float targetHeight = this.src.bottom;

            ViewUtils.applyScalingTo(this.scaleType, this.dst, sourceWidth, sourceHeight,
                    targetWidth, targetHeight);

            this.matrix.setRectToRect(this.src, this.dst, Matrix.ScaleToFit.FILL);
            this.setTransform(this.matrix);
        }
    }

    /**
     * Message codes for SenderHandler. They run in posting order on the sender thread.
     */
    private static final int WHAT_START = 1;
    private static final int WHAT_RESUME = 2;
    private static final int WHAT_RESTART = 3;
    private static final int WHAT_PAUSE = 4;
    private static final int WHAT_STOP = 5;
    private static final int WHAT_DESTROY = 6;
    private static final int WHAT_PAUSE_SEND_CACHED = 7;

    /**
     * Static, holding only a weak reference to the view, so queued messages do not keep a detached
     * view alive. handleMessage is synchronized with pushPausedFrame through the handler's lock.
     */
    private static class SenderHandler extends Handler {
        /**
         * Used until updateFrameInterval runs, which onStart does right after creating the
         * handler.
         */
        private long frameIntervalMs = 1000;
        private final WeakReference<VideoProducerCameraView> viewRef;
        private final HandlerThread thread;
        private byte[] lastFrame;

        public SenderHandler(VideoProducerCameraView view, HandlerThread thread) {
            super(thread.getLooper());
            this.viewRef = new WeakReference<>(view);
            this.thread = thread;
        }

        public void updateFrameInterval(Call.Parameters params) {
            // For example, 15 fps gives 1000/15 = 66.67, truncated to 66 ms. A framerate of 0
            // makes the float division infinite, and the cast yields Long.MAX_VALUE.
            this.frameIntervalMs = (long) (1000f / params.videoFramerate());
        }

        @Override
        public synchronized void handleMessage(Message msg) {
            // Camera messages run only while the view is alive. DESTROY and PAUSE_SEND_CACHED fall
            // through to the second switch, and a camera message for a collected view reaches the
            // default branch, which does nothing.
            final VideoProducerCameraView view = this.viewRef.get();
            if (view != null) {
                switch (msg.what) {
                    case WHAT_START: view.doStart();        return;
                    case WHAT_RESUME: view.doResume();      return;
                    // Stop and start run inside one message, so no other queued request can run
                    // between them.
                    case WHAT_RESTART: view.doStop();
                                       view.doStart();      return;
                    case WHAT_PAUSE: view.doPause();        return;
                    case WHAT_STOP: view.doStop();          return;
                }
            }

            switch (msg.what) {
                case WHAT_DESTROY:
                    // Pending cached-frame resends are removed before the looper quits, and the
                    // remembered frame is released.
                    this.removeCallbacksAndMessages(null);
                    this.lastFrame = null;
                    this.thread.quit();
                    break;
                case WHAT_PAUSE_SEND_CACHED:
                    this.pushPausedFrame();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }

        /**
         * Re-sends the last live frame while the view is started and paused, then reschedules
         * itself. If a push took 10 ms at a 66 ms interval, the next send comes in 56 ms; a push
         * slower than the interval gives a delay of 0; a failed push waits the full interval. The
         * loop ends when any state check fails, or when doResume clears the queue.
         */
        private void pushPausedFrame() {
            final VideoProducerCameraView view = this.viewRef.get();
            if (view == null) return;
            final Sink.Video sink = view.sink;
            final Camera.Size size = view.previewSizeRaw;

            if (view.isStarted && view.isPaused && this.lastFrame != null
                    && sink != null && size != null) {
                final long start = SystemClock.elapsedRealtime();
                final boolean pushed = sink.push(this.lastFrame, size.width, size.height, 0,
                        view.internalCorrection, 2);

                if (view.debug.isVisible()) {
                    view.debug.onFrame(pushed);
                    ((ViewGroup) view.getParent()).postInvalidate();
                }

                final long more;
                if (pushed) {
                    final long frameRealTimeMs = SystemClock.elapsedRealtime() - start;
                    more = Math.max(0, this.frameIntervalMs - frameRealTimeMs);
                } else {
                    more = this.frameIntervalMs;
                }
                // Long.MAX_VALUE is the interval from a framerate of 0, so no further resend is
                // scheduled.
                if (this.frameIntervalMs != Long.MAX_VALUE) {
                    this.sendEmptyMessageDelayed(WHAT_PAUSE_SEND_CACHED, more);
                }
            }
        }

        /**
         * Runs on whatever thread delivers the preview callback, not as a queued message. It
         * remembers the frame for pause resends and pushes it only while the view is started and
         * not paused.
         */
        private void pushFrame(byte[] data) {
            final VideoProducerCameraView view = this.viewRef.get();
            if (view == null) return;
            final Sink.Video sink = view.sink;
            final Camera.Size size = view.previewSizeRaw;

            if (view.isStarted && !view.isPaused && sink != null && size != null) {
                this.lastFrame = data;
                sink.push(data, size.width, size.height, 0, view.internalCorrection, 2);

                if (view.debug.isVisible()) {
                    view.debug.onFrame(true);
                    ((ViewGroup) view.getParent()).postInvalidate();
                }
            }

            // Without returning the array, the two queued buffers would run out and the camera
            // would stop delivering preview frames.
            final Camera camera = view.camera;
            if (camera != null) {
                camera.addCallbackBuffer(data);
            }
        }

    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        final SenderHandler senderHandler = this.senderHandler;
        if (senderHandler != null && data != null) {
            senderHandler.pushFrame(data);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (log.d()) {
            log.d("onSurfaceTextureAvailable(%d, %d)", width, height);
        }
        this.isSurfaceAvailable = true;
        if (this.senderHandler != null) {
            this.senderHandler.sendEmptyMessage(WHAT_START);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        if (log.d()) {
            log.d("onSurfaceTextureSizeChanged(%d, %d)", width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        log.d("onSurfaceTextureDestroyed() isStarted:" + this.isStarted
                + " isCapturing:" + this.isCapturing);
        this.isSurfaceAvailable = false;
        if (this.senderHandler != null) {
            this.senderHandler.sendEmptyMessage(WHAT_STOP);
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    /**
     * The guard makes repeated WHAT_START messages harmless: the one from onStart and the one from
     * onSurfaceTextureAvailable start the camera once between them.
     */
    private synchronized void doStart() {
        log.d("doStart()");

        if (!this.isStarted || !this.isSurfaceAvailable || this.isCapturing) {
            return;
        }

        Preconditions.checkPermissions(log, getContext(), getClass().getSimpleName(), PERMISSIONS);

        // The flag is raised before the camera opens, and each failure path below lowers it again.
        this.isCapturing = true;
        this.isPaused = false;

        final Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        Camera camera = null;
        try {
            // An exception from opening the camera is logged and then handled the same way as a
            // null camera.
            camera = CameraUtils.initCamera(this.parameters, display);
        } catch (RuntimeException e) {
            log.e("Unable to init Camera", e);
        }

        if (camera == null) {
            this.isCapturing = false;
            log.e("Invalid Camera");
            return;
        }

        final Camera.Size previewSize;
        try {
            previewSize = camera.getParameters().getPreviewSize();
            camera.setPreviewTexture(getSurfaceTexture());

            // The preview buffers are cached per Call and shared by every view producing for it.
            // They are recreated when a start needs more room than they hold.
            Pair<ByteBuffer, ByteBuffer> buffers = VideoProducerCameraView.buffers.get(this.call);
            // Only capacity is compared, so a start at a smaller preview size keeps the larger
            // pair and queues its full arrays.
            if (buffers == null || buffers.first.capacity() < CameraUtils.yuvByteBufferSize(previewSize.width, previewSize.height)) {
                buffers = Pair.create(CameraUtils.createYuvByteBuffer(previewSize.width, previewSize.height),
                        CameraUtils.createYuvByteBuffer(previewSize.width, previewSize.height));
                VideoProducerCameraView.buffers.put(this.call, buffers);
            }

            // Two callback buffers let the camera fill one while pushFrame is still using the
            // other. Each buffer is handed back in pushFrame, pushed or not.
            camera.addCallbackBuffer(buffers.first.array());
            camera.addCallbackBuffer(buffers.second.array());

            camera.setPreviewCallbackWithBuffer(this);
            camera.startPreview();
        } catch (Exception e) {
            log.e("Error while starting the preview", e);
            this.isCapturing = false;
            camera.release();
            return;
        }

        // The camera and its size are published only after the preview is running.
        this.camera = camera;
        this.previewSizeRaw = previewSize;

        this.internalCorrection =
                CameraUtils.getInternalPreviewCorrection(this.parameters.cameraSource(), display);

        final int rotation = display.getRotation();
        // The modulo reduces the source orientation to 0 or 90. For a source with orientation 90
        // and the display at ROTATION_0, neither branch matches, so a 1280x720 preview is recorded
        // as 720x1280 for a portrait display.
        final int sourceOffset = this.parameters.cameraSource().orientation % 180;

        if ((sourceOffset == 0 && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180))
                || (sourceOffset == 90 && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270))) {
            this.previewSize = new Point(previewSize.width, previewSize.height);
        } else {
            this.previewSize = new Point(previewSize.height, previewSize.width);
        }

        // Set the source size
        this.debug.setStreamInfo(this.previewSize.x, this.previewSize.y, true);

        // setTransform and requestLayout belong on the UI thread, so the new preview size is
        // applied there together with the start callback.
        this.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                updateScaling();
                requestLayout();
                if (cameraCallback != null) cameraCallback.onCameraStart();
            }
        });

        this.orientationEventListener.enable();
    }

    /**
     * Does nothing unless capturing. Clearing previewSize makes updateScaling hide the texture and
     * makes onMeasure fall back to the call profile or specs.
     */
    private synchronized void doStop() {
        log.d("doStop()");
        if (!this.isCapturing) return;

        this.orientationEventListener.disable();
        this.isCapturing = false;
        this.isCapturing = false;
        this.isPaused = false;
        this.previewSize = null;
        this.previewSizeRaw = null;

        if (this.camera != null) {
            final Camera camera = this.camera;
            this.camera = null;

            // The callback is detached before stopping and releasing, so no more frames are
            // delivered to this view from the camera.
            camera.setPreviewCallbackWithBuffer(null);
            camera.stopPreview();
            camera.release();
        }

        this.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                requestLayout();
                if (cameraCallback != null) cameraCallback.onCameraStop();
            }
        });
    }

    /**
     * Without an active capture, nothing is queued. The changed parameters are then picked up by
     * the next doStart.
     */
    private void restartOnlyIfAlreadyStarted() {
        if (!this.isStarted || !this.isCapturing) return;
        if (this.senderHandler != null) {
            this.senderHandler.sendEmptyMessage(WHAT_RESTART);
        }
    }

    public boolean isPaused() {
        return isPaused;
    }

    /**
     * Asynchronous; with no sender handler (before onStart or after onStop) the request is
     * dropped.
     */
    public void pause() {
        log.d("pause()");
        if (this.senderHandler != null) this.senderHandler.sendEmptyMessage(WHAT_PAUSE);
    }

    /**
     * The preview stops first, then the remembered frame is pushed at once, which begins the timed
     * resend loop.
     */
    private synchronized void doPause() {
        log.d("doPause()");

        final SenderHandler senderHandler = this.senderHandler;
        if (!this.isCapturing || senderHandler == null || this.camera == null) return;

        this.isPaused = true;

        this.camera.stopPreview();
        senderHandler.pushPausedFrame();

        // Only the live flash is switched off. parameters.cameraFlash keeps its value, so doResume
        // can turn the flash back on.
        CameraUtils.setFlashEnabled(this.camera, false);

        this.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraCallback != null) cameraCallback.onCameraPause();
            }
        });
    }

    public void resume() {
        log.d("resume()");
        if (this.senderHandler != null) this.senderHandler.sendEmptyMessage(WHAT_RESUME);
    }

    /**
     * The callback buffers are already queued with the camera, so resuming only reattaches the
     * callback and restarts the preview.
     */
    private synchronized void doResume() {
        log.d("doResume()");

        final Camera camera = this.camera;
        final SenderHandler senderHandler = this.senderHandler;
        if (!this.isCapturing || senderHandler == null || camera == null) return;

        this.isPaused = false;
        // Clears everything still queued on the sender handler, which ends the paused resend loop.
        senderHandler.removeCallbacksAndMessages(null);

        try {
            // The callback buffers are still queued with the camera from before the pause.
            camera.setPreviewCallbackWithBuffer(this);
            camera.startPreview();

            if (this.parameters.cameraFlash()) {
                CameraUtils.setFlashEnabled(this.camera, true);
            }

            this.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (cameraCallback != null) cameraCallback.onCameraResume();
                }
            });
        } catch (Exception e) {
            // A failed resume drops the camera and both sizes without posting any callback.
            log.e("Error while resuming the preview", e);
            this.isCapturing = false;
            this.camera = null;
            this.previewSize = null;
            this.previewSizeRaw = null;
            camera.release();
        }
    }

    /**
     * The zoom is reset to 0 before restarting, so the new source starts unzoomed.
     */
    public void setSource(VideoModule.CameraSource source) {
        log.d("setSource(%s)", source);
        this.parameters.cameraSource(source);

        resetZoom();
        restartOnlyIfAlreadyStarted();
    }

    public VideoModule.CameraSource getSource() {
        return this.parameters.cameraSource();
    }

    public void setProfile(VideoModule.Profile profile) {
        if (log.d()) {
            log.d("setProfile(%s)", profile);
        }
        this.parameters.videoProfile(profile);

        restartOnlyIfAlreadyStarted();
    }

    public VideoModule.Profile getProfile() {
        return this.parameters.videoProfile();
    }
    
    /**
     * Applied to the live camera and to the resend interval at once, without a restart.
     */
    public void setFramerate(int framerate) {
        if (log.d()) {
            log.d("setFramerate(%d)", framerate);
        }
        this.parameters.videoFramerate(framerate);
        CameraUtils.setPreviewFps(this.camera, framerate);
        if (this.senderHandler != null) {
            this.senderHandler.updateFrameInterval(this.parameters);
        }
    }

    public int getFramerate() {
        return this.parameters.videoFramerate();
    }

    /**
     * Like the other setters below, this stores the value in parameters for later starts and
     * applies it to the current camera. The matching queries read the live camera through
     * CameraUtils, not parameters.
     */
    public void setFlashEnabled(boolean enabled) {
        if (log.d()) {
            log.d("setFlashEnabled(%b)", enabled);
        }
        this.parameters.cameraFlash(enabled);
        CameraUtils.setFlashEnabled(this.camera, enabled);
    }

    public boolean isFlashEnabled() {
        return CameraUtils.isFlashEnabled(this.camera);
    }

    public boolean isFlashAvailable() {
        return CameraUtils.isFlashAvailable(this.camera);
    }

    public void setAutoFocusEnabled(boolean enabled) {
        if (log.d()) {
            log.d("setAutoFocusEnabled(%b)", enabled);
        }
        this.parameters.cameraAutofocus(enabled);
        CameraUtils.setAutoFocusEnabled(this.camera, enabled);
    }

    public boolean isAutofocusEnabled() {
        return CameraUtils.isAutoFocusEnabled(this.camera);
    }

    public boolean isAutofocusAvailable() {
        return CameraUtils.isAutofocusAvailable(this.camera);
    }

    public void setStabilizationEnabled(boolean enabled) {
        if (log.d()) {
            log.d("setStabilizationEnabled(%b)", enabled);
        }
        this.parameters.cameraStabilization(enabled);
        CameraUtils.setStabilizationEnabled(this.camera, enabled);
    }

    public boolean isStabilizationEnabled() {
        return CameraUtils.isStabilizationEnabled(this.camera);
    }

    public boolean isStabilizationAvailable() {
        return CameraUtils.isStabilizationAvailable(this.camera);
    }

    public void setColorEffect(String effect) {
        if (log.d()) {
            log.d("setEffect(%s)", effect);
        }
        this.parameters.cameraEffect(effect);
        CameraUtils.setEffect(this.camera, effect);
    }

    public String getColorEffect() {
        return CameraUtils.getEffect(this.camera);
    }

    public boolean isColorEffectAvailable(String colorEffect) {
        return CameraUtils.isEffectAvailable(this.camera, colorEffect);
    }

    /**
     * The value is always stored, but it reaches the camera only while capturing. The getZoom
     * result is discarded.
     */
    public void setZoom(float zoom) {
        if (log.d()) {
            log.d("setZoom(%f)", zoom);
        }
        this.parameters.cameraZoom(zoom);
        if (this.isCapturing) {
            CameraUtils.setZoom(this.camera, zoom);
            getZoom();
        }
    }

    public void resetZoom() {
        log.d("resetZoom()");
        setZoom(0f);
    }

    public float getZoom() {
        return CameraUtils.getZoom(this.camera);
    }

    public boolean isZoomAvailable() {
        return CameraUtils.isZoomAvailable(this.camera);
    }

    public String dump() {
        return CameraUtils.dump(this.camera);
    }

    /**
     * Null whenever no capture is running. Otherwise it is oriented for the display, so it can
     * differ from the camera's native size.
     */
    public Point getPreviewSize() {
        return previewSize;
    }

    public StatsOverlay getDebugOverlay() {
        return debug;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final Point size = this.previewSize;
        final Call call = this.call;

        if (size != null) {
            ViewUtils.measureWithPreviewSize(this.measureDim, size, widthMeasureSpec, heightMeasureSpec);
        } else if (call != null) {
            ViewUtils.measureWithVideoProfile(this.measureDim, call.parameters().videoProfile(),
                    widthMeasureSpec, heightMeasureSpec);
        } else {
            ViewUtils.measureWithSpecs(this.measureDim, widthMeasureSpec, heightMeasureSpec);
        }

        setMeasuredDimension(this.measureDim.width, this.measureDim.height);
    }

    /**
     * Switches to FOCUS_MODE_AUTO only when the camera supports it, then runs a single autofocus
     * pass whose result is ignored.
     */
    public void onRequestFocus() {
        log.d("onRequestFocus()");
        final Camera.Parameters p = this.camera.getParameters();
        if (CameraUtils.isFocusModeAvailable(this.camera, Camera.Parameters.FOCUS_MODE_AUTO)) {
            p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            this.camera.setParameters(p);
            this.camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                }
            });
        }
    }

}
