/*
 * Shows the camera preview in a TextureView and feeds each preview frame to a call's video sink.
 * Call lifecycle events and public controls become numbered messages on a background handler
 * thread, which opens, restarts, stops, pauses and resumes the camera and takes snapshots and OCR
 * pictures one at a time. Preview frames come back through onPreviewFrame, are pushed to the sink,
 * and their buffer is handed back to the camera. While paused, the last frame is pushed again at
 * the call's frame rate. Camera state is announced to the other side through data-channel actions,
 * and to the local callback on the UI thread.
 */
package com.lanmezo.universal.internal.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.exifinterface.media.ExifInterface;

import com.lanmezo.universal.R;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.internal.model.DataChannelAction;
import com.lanmezo.universal.model.Session;
import com.lanmezo.universal.ocr.OcrClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.UUID;
import java.util.WeakHashMap;

import net.midanex.sdk.Call;
import net.midanex.sdk.DataChannelModule;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.Sink;
import net.midanex.sdk.VideoModule;
import net.midanex.sdk.VideoProducer;
import net.midanex.sdk.internal.view.VideoProducerCameraView;
import net.midanex.sdk.util.CameraUtils;
import net.midanex.sdk.util.Dimension;
import net.midanex.sdk.util.Logger;
import net.midanex.sdk.util.ScaleType;
import net.midanex.sdk.util.Utils;

public class MyVideoProducerCameraView extends TextureView implements Camera.PreviewCallback, TextureView.SurfaceTextureListener,
        PinchZoomController.ZoomListener, CameraProducer, VideoProducer {

    private final static Logger log = Logger.get(Logger.Internal.VIDEO_PRODUCER);

    /**
     * Adds a snapshot notification to the camera state callbacks; every method of this callback is
     * invoked through uiHandler.
     */
    public interface CameraCallback extends VideoProducerCameraView.OnCameraCallback {

        void onSnapshotSaved(File file);

    }

    /**
     * Runs on its own HandlerThread, so camera work and frame pushing stay off the UI thread. It
     * holds the view weakly so that a pending message does not keep a discarded view alive.
     */
    private static class SenderHandler extends Handler {

        private final WeakReference<MyVideoProducerCameraView> viewRef;
        private final HandlerThread thread;
        /**
         * The buffer most recently pushed to the sink. It is the same array that pushFrame hands
         * back to the camera, so its contents follow whatever the camera last wrote into it. Both
         * the paused re-send and snapshot() read it.
         */
        private byte[] lastFrame;
        /**
         * Delay between paused re-sends. It stays at one second until updateFrameRate runs.
         */
        private long frameIntervalMs = 1000;

        public SenderHandler(MyVideoProducerCameraView view, HandlerThread thread) {
            super(thread.getLooper());
            this.viewRef = new WeakReference<MyVideoProducerCameraView>(view);
            this.thread = thread;
        }

        public void updateFrameRate(Call.Parameters parameters) {
            // For example, 15 fps gives 1000/15 = 66.67, truncated to 66 ms. A frame rate of 0
            // gives infinity, which the cast turns into Long.MAX_VALUE; sendPausedFrame checks for
            // that value and stops rescheduling.
            frameIntervalMs = (long) (1000f / parameters.videoFramerate());
        }

        @Override
        public synchronized void handleMessage(Message msg) {
            final MyVideoProducerCameraView view = viewRef.get();
            if (view != null) {
                switch (msg.what) {
                    case 1:
                        view.doStart();
                        return;
                    case 2:
                        view.doResume();
                        return;
                    case 3:
                        // The camera must be released before it is opened again, so the stop has
                        // to come first. doStart then picks up the current source, profile and
                        // display rotation.
                        view.doStop();
                        view.doStart();
                        return;
                    case 4:
                        view.doPause();
                        return;
                    case 5:
                        view.doStop();
                        return;
                    case 6:
                        // Drops every queued message, including a pending paused re-send, before
                        // the looper quits. Otherwise those messages would run on a dead thread.
                        removeCallbacksAndMessages(null);
                        lastFrame = null;
                        thread.quit();
                        return;
                    case 7: // paused frame re-send
                        sendPausedFrame();
                        return;
                    case 8:
                        view.doSnapshot(view.getContext().getApplicationContext());
                        return;
                    case 9:
                        view.doOcr(view.getContext().getApplicationContext(), msg.arg1);
                        return;
                }
            }
            // Reached only after the view has been collected. Shutdown still has to quit the
            // thread. A re-send finds no view and returns, which ends its chain.
            switch (msg.what) {
                case 6:
                    removeCallbacksAndMessages(null);
                    lastFrame = null;
                    thread.quit();
                    break;
                case 7: // paused frame re-send
                    sendPausedFrame();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }

        /**
         * Pushes the stored frame again and schedules the next re-send. It runs only while the
         * view is started and paused with a frame, sink and preview size available. When any of
         * these is missing, the chain simply stops.
         */
        private void sendPausedFrame() {
            final MyVideoProducerCameraView view = viewRef.get();
            if (view == null) return;
            final Sink.Video sink = view.sink;
            final Camera.Size previewSize = view.previewSizeRaw;
            if (view.isStarted && view.isPaused && lastFrame != null && sink != null && previewSize != null) {
                final long now = SystemClock.elapsedRealtime();
                final boolean sent = sink.push(lastFrame, previewSize.width, previewSize.height, 0, view.internalCorrection, 2);
                if (view.debug.getVisible()) {
                    view.debug.recordFrame(sent);
                    ((ViewGroup) view.getParent()).postInvalidate();
                }
                if (frameIntervalMs != Long.MAX_VALUE) {
                    // A successful push subtracts the time it took. With a 66 ms interval and a 10
                    // ms push, the next re-send comes after 56 ms. A refused push waits the full
                    // interval.
                    sendEmptyMessageDelayed(7, sent ? Math.max(0, frameIntervalMs - (SystemClock.elapsedRealtime() - now)) : frameIntervalMs);
                }
            }
        }

        /**
         * Called straight from onPreviewFrame on the camera callback thread, not through the
         * message queue. Frames that arrive while the view is stopped, paused or unbound are
         * skipped, but their buffer is still handed back.
         */
        private void pushFrame(byte[] data) {
            final MyVideoProducerCameraView view = viewRef.get();
            if (view == null) return;
            final Sink.Video sink = view.sink;
            final Camera.Size previewSize = view.previewSizeRaw;
            if (view.isStarted && !view.isPaused && sink != null && previewSize != null) {
                // Stored before the push so that a pause or snapshot can reuse this frame even
                // when the sink refuses it.
                lastFrame = data;
                final boolean sent = sink.push(data, previewSize.width, previewSize.height, 0, view.internalCorrection, 2);
                if (view.debug.getVisible()) {
                    view.debug.recordFrame(sent);
                    ((ViewGroup) view.getParent()).postInvalidate();
                }
            }
            final Camera camera = view.camera;
            if (camera != null) {
                // Only two callback buffers are queued. Without handing each one back, the camera
                // would run out of buffers and stop delivering frames.
                camera.addCallbackBuffer(data);
            }
        }
    }

    /**
     * Two preview buffers per call, reused across camera restarts within the same call. Weak keys
     * let an ended call and its buffers be collected. The buffers are sized from the preview size
     * at the first start of that call, and allocated again when a later preview needs more room.
     */
    private static final WeakHashMap<Call, Pair<ByteBuffer, ByteBuffer>> buffers = new WeakHashMap<Call, Pair<ByteBuffer, ByteBuffer>>(1);

    /**
     * Set in onBind and cleared in onUnbind. Actions sent with dc before binding go out with null.
     */
    private DataChannelModule dc;

    /**
     * Replaced by each onStart and cleared in onStop. Every public request is posted through it,
     * so requests made while it is null are dropped.
     */
    private SenderHandler senderHandler;

    /**
     * Set by the caller in onStart and onStop; doStart refuses to open the camera without it.
     */
    private boolean isStarted;
    /**
     * True from the moment doStart commits to opening the camera until doStop or a failed start or
     * resume. It keeps a camera from being opened twice.
     */
    private boolean isCapturing;
    /**
     * Tracks the texture lifecycle. doStart needs it because the preview is drawn into this view's
     * SurfaceTexture.
     */
    private boolean isSurfaceAvailable;
    private boolean isPaused;
    /**
     * Rotation in degrees for the current source and display, computed in doStart. It is passed to
     * the sink with every frame and applied to snapshot bitmaps.
     */
    private int internalCorrection;

    /**
     * Created in init on the constructing thread's looper. All callbacks and layout work from the
     * camera thread are posted through it.
     */
    private Handler uiHandler;
    private String who;

    private Camera camera;
    private OrientationEventListener orientationEventListener;
    /**
     * Size of the frames as the camera delivers them, used to interpret raw frame bytes.
     */
    private Camera.Size previewSizeRaw;
    /**
     * Same size with width and height swapped to match the display orientation. Layout and scaling
     * use it, and null means no preview.
     */
    private Point previewSize;
    private CameraCallback cameraCallback;

    private Call call;
    private Sink.Video sink;

    /**
     * Placeholder until onBind installs the call's parameters. onUnbind puts a fresh one back.
     * Setters write into it, so their values are read at the next camera start.
     */
    private Call.Parameters parameters = new Call.Parameters();

    private ScaleType scaleType = ScaleType.FIT;
    /**
     * Reused by each updateScaling call so that layout passes create no new objects.
     */
    private final android.graphics.Matrix matrix = new android.graphics.Matrix();
    private final RectF src = new RectF();
    private final RectF dst = new RectF();

    final StatsOverlay debug = new StatsOverlay();
    PinchZoomController scaleDetector;
    private final Dimension measureDim = new Dimension();

    public MyVideoProducerCameraView(Context context) {
        super(context);
        init();
    }

    public MyVideoProducerCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyVideoProducerCameraView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // The layout editor has no camera or window service, so setup is skipped there.
        if (isInEditMode()) return;
        uiHandler = new Handler();
        who = com.lanmezo.universal.util.ViewUtils.whoami(this);
        debug.attachView(this);
        scaleDetector = new PinchZoomController(getContext(), this);
        setSurfaceTextureListener(this);

        // Restart the capture when the display is rotated by 180 degrees
        orientationEventListener = new OrientationEventListener(getContext(), SensorManager.SENSOR_DELAY_NORMAL) {
            // Captured once. Each orientation event compares the display's current rotation with
            // the previous one.
            private final Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            private int lastRotation = display.getRotation();

            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
                    return;
                }
                int rotation = display.getRotation();
                // The rotation constants run 0 to 3 in quarter turns, so a difference of 2 means a
                // half turn, for example ROTATION_90 (1) to ROTATION_270 (3). A quarter turn is
                // not handled here.
                if (Math.abs(lastRotation - rotation) == 2) {
                    restartOnlyIfAlreadyStarted();
                }
                lastRotation = rotation;
            }
        };
    }

    //--------------------------------------------------------------------------
    // VideoProducer

    @Override
    public void onBind(Call call, Sink.Video sink) {
        log.d("onBind()");
        this.call = call;
        this.sink = sink;
        // Replaces the placeholder parameters. From here on, setters and doStart work on the
        // call's own parameters object.
        this.parameters = call.parameters();
        debug.onCall(call);
        dc = Rtcc.instance().dataChannel();
        // Makes the pinch controller start from the call's current zoom, so the next pinch does
        // not jump.
        scaleDetector.setZoom(call.parameters().cameraZoom());
    }

    @Override
    public void onStart() {
        log.d("onStart()");
        isStarted = true;
        debug.start();
        // A fresh thread for every start, because shutdown quits the previous one.
        HandlerThread thread = new HandlerThread("SenderHandlerThread");
        thread.start();
        senderHandler = new SenderHandler(this, thread);
        senderHandler.updateFrameRate(parameters);
        // If the surface is not yet available, doStart returns early. onSurfaceTextureAvailable
        // sends the same message again, so the two may arrive in either order.
        senderHandler.sendEmptyMessage(1);
    }

    @Override
    public boolean isStarted() {
        return isStarted;
    }

    @Override
    public void onStop() {
        log.d("onStop()");
        isStarted = false;
        isPaused = false;
        debug.stop();
        if (senderHandler != null) {
            // Stop is queued before shutdown. The camera is therefore released on its own thread
            // before the looper quits. Clearing the field right away makes later requests no-ops.
            senderHandler.sendEmptyMessage(5);
            senderHandler.sendEmptyMessage(6);
            senderHandler = null;
        }
    }

    @Override
    public void onUnbind() {
        log.d("onUnbind()");
        // Does not touch the camera. onStop is expected to have stopped it already.
        parameters = new Call.Parameters();
        debug.reset();
        call = null;
        sink = null;
        dc = null;
        // Posted to the view's thread because onUnbind may be called from another one. The layout
        // pass then falls back to measuring without a call.
        postRequestLayout();
    }

    public ScaleType getScaleType() {
        return scaleType;
    }

    /**
     * Define how the client video is displayed.
     */
    public void setScaleType(ScaleType scaleType) {
        if (log.d()) {
            log.d("setScaleType(%s)", scaleType);
        }
        this.scaleType = scaleType;
        updateScaling();
    }

    public void setDebugEnabled(boolean enabled) {
        if (log.d()) {
            log.d("setDebugEnabled(%b) %s", enabled, who);
        }
        debug.setVisible(enabled);
    }

    public boolean isDebugEnabled() {
        return debug.getVisible();
    }

    /**
     * requestLayout has to run on the view's thread; callers here may be on the camera thread.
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
     * Sets the callback notified of the camera state changes and of saved snapshots.
     */
    public void setOnCameraCallback(CameraCallback cameraCallback) {
        this.cameraCallback = cameraCallback;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        debug.setSceneSize(w, h);
        updateScaling();
    }

    private void updateScaling() {
        final Point previewSize = this.previewSize;
        if (previewSize == null) {
            // A zero scale collapses the texture, so nothing is drawn while there is no preview.
            matrix.setScale(0, 0);
            setTransform(matrix);
        } else {
            src.right = getWidth();
            src.bottom = getHeight();
            float left, top, right, bottom;
            left = top = 0;
            right = previewSize.x;
            bottom = previewSize.y;
            // Computes into dst the rectangle the preview should occupy for the scale type. The
            // matrix then maps the view bounds onto it, so the texture drawn at view size ends up
            // stretched into dst.
            net.midanex.sdk.util.ViewUtils.applyScalingTo(scaleType, dst, right - left, bottom - top, src.right, src.bottom);
            matrix.setRectToRect(src, dst, android.graphics.Matrix.ScaleToFit.FILL);
            setTransform(matrix);
        }
    }

    //--------------------------------------------------------------------------
    // TextureViewListener

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (log.d()) {
            log.d("onSurfaceTextureAvailable(%d, %d)", width, height);
        }
        // Sending start here covers the case where onStart ran before the surface existed. doStart
        // ignores the request when it is already capturing.
        isSurfaceAvailable = true;
        final SenderHandler senderHandler = this.senderHandler;
        if (senderHandler != null) {
            senderHandler.sendEmptyMessage(1);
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
        log.d("onSurfaceTextureDestroyed() isStarted:" + isStarted + " isCapturing:" + isCapturing);
        isSurfaceAvailable = false;
        final SenderHandler senderHandler = this.senderHandler;
        if (senderHandler != null) {
            // The camera renders into this surface, so it must stop before the surface goes away.
            // Returning true lets the view release the SurfaceTexture itself.
            senderHandler.sendEmptyMessage(5);
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    //--------------------------------------------------------------------------
    // Camera Preview

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        final SenderHandler senderHandler = this.senderHandler;
        // The camera can hand back a null buffer. Such frames are not forwarded, since nothing
        // could be pushed or returned.
        if (senderHandler != null && data != null) {
            senderHandler.pushFrame(data);
        }
    }


    //--------------------------------------------------------------------------
    // Camera Start | Stop

    private synchronized void doStart() {
        log.d("doStart()");
        // Returns unless the view is started, has a surface and is not already capturing. This
        // makes repeated start messages harmless.
        if (!isStarted || !isSurfaceAvailable || isCapturing) {
            return;
        }
        VideoModule.CameraSource source = parameters.cameraSource();
        if (source == null) {
            return;
        }
        isCapturing = true;
        isPaused = false;
        Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Camera camera = null;
        try {
            camera = CameraUtils.initCamera(parameters, display);
        } catch (RuntimeException e) {
            log.e("Unable to init Camera", e);
            // Toasts have to be shown from the main looper; this method runs on the handler
            // thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getContext(), R.string.universal_error_camera_unavailable, Toast.LENGTH_LONG).show();
                }
            });
        }
        if (camera == null) {
            isCapturing = false;
            log.e("Invalid Camera");
            return;
        }
        final Camera.Size previewSize;
        try {
            previewSize = camera.getParameters().getPreviewSize();
            camera.setPreviewTexture(getSurfaceTexture());
            // Buffers are shared per call, so restarts in the same call reuse them. New ones are
            // allocated when there are none, or when the first buffer is smaller than the new
            // preview size needs, for example after switching to a larger profile.
            Pair<ByteBuffer, ByteBuffer> buffer = buffers.get(call);
            if (buffer == null || buffer.first.capacity() < CameraUtils.yuvByteBufferSize(previewSize.width, previewSize.height)) {
                buffer = Pair.create(
                        CameraUtils.createYuvByteBuffer(previewSize.width, previewSize.height),
                        CameraUtils.createYuvByteBuffer(previewSize.width, previewSize.height));
                buffers.put(call, buffer);
            }
            camera.addCallbackBuffer(buffer.first.array());
            camera.addCallbackBuffer(buffer.second.array());
            // Buffered delivery means frames land only in the queued arrays. This is why pushFrame
            // hands each array back.
            camera.setPreviewCallbackWithBuffer(this);
            camera.startPreview();
        } catch (Exception e) {
            log.e("Error while starting the preview", e);
            isCapturing = false;
            // camera is non-null here, because the null case returned above. Releasing it lets a
            // later start open the device again.
            camera.release();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getContext(), R.string.universal_error_camera_unavailable, Toast.LENGTH_LONG).show();
                }
            });
            return;
        }
        this.camera = camera;
        this.previewSizeRaw = previewSize;
        // Computed only after the preview has started, so a failed start leaves the previous value
        // in place.
        this.internalCorrection = CameraUtils.getInternalPreviewCorrection(source, display);
        int rotation = display.getRotation();
        // Example: a 640x480 preview from a sensor with orientation 90 on a display at ROTATION_0
        // fails both tests and becomes 480x640. The same sensor at ROTATION_90 keeps 640x480.
        int orientationDegree = source.orientation % 180;
        if (orientationDegree == 0 && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)
                || orientationDegree == 90 && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)) {
            this.previewSize = new Point(previewSize.width, previewSize.height);
        } else {
            this.previewSize = new Point(previewSize.height, previewSize.width);
        }
        debug.setStreamInfo(this.previewSize.x, this.previewSize.y, true);
        // Tells the other side the camera is live and whether a torch can be used. If the flash is
        // already lit, that is reported too.
        DataChannelAction.STARTED_CAMERA.send();
        (isFlashAvailable() ? DataChannelAction.TORCH_AVAILABLE : DataChannelAction.TORCH_UNAVAILABLE).send();

        if (isFlashEnabled()) {
            DataChannelAction.STARTED_LIGHT.send();
        }
        // Scaling and layout use the new previewSize and have to run on the view's thread.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                MyVideoProducerCameraView.this.updateScaling();
                MyVideoProducerCameraView.this.requestLayout();
                if (MyVideoProducerCameraView.this.cameraCallback != null) {
                    MyVideoProducerCameraView.this.cameraCallback.onCameraStart();
                }
            }
        });
        // Enabled only while capturing, so half turns restart a running camera and nothing else.
        orientationEventListener.enable();
    }

    /**
     * Idempotent through the isCapturing check. It clears the sizes so that layout and scaling
     * fall back to their no-preview paths.
     */
    private synchronized void doStop() {
        log.d("doStop()");
        if (!isCapturing) {
            return;
        }
        orientationEventListener.disable();
        isCapturing = false;
        isCapturing = false;
        isPaused = false;
        previewSize = null;
        previewSizeRaw = null;
        DataChannelAction.STOPPED_CAMERA.send();
        if (camera != null) {
            Camera camera = this.camera;
            this.camera = null;
            // The callback is removed before stopping, so no frame reaches pushFrame for a camera
            // being released.
            camera.setPreviewCallbackWithBuffer(null);
            camera.stopPreview();
            camera.release();
        }
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                MyVideoProducerCameraView.this.requestLayout();
                if (MyVideoProducerCameraView.this.cameraCallback != null) {
                    MyVideoProducerCameraView.this.cameraCallback.onCameraStop();
                }
            }
        });
    }

    /**
     * Setting changes restart only a running capture. Otherwise the new parameters are used by the
     * next doStart.
     */
    private void restartOnlyIfAlreadyStarted() {
        if (!isStarted || !isCapturing) return;
        final SenderHandler senderHandler = this.senderHandler;
        if (senderHandler != null) senderHandler.sendEmptyMessage(3);
    }

    @Override
    public boolean isPaused() {
        return isPaused;
    }

    //--------------------------------------------------------------------------
    // Camera Pause | Resume

    /**
     * Called to pause the stream.
     * Stops the preview and keeps sending the last frame.
     */
    @Override
    public void pause() {
        log.d("pause()");
        final SenderHandler senderHandler = this.senderHandler;
        if (senderHandler != null) {
            senderHandler.sendEmptyMessage(4);
        }
    }

    private synchronized void doPause() {
        log.d("doPause()");
        final SenderHandler senderHandler = this.senderHandler;
        // Pausing needs an open camera and a live handler; repeated requests are ignored once
        // those are gone.
        if (!isCapturing || senderHandler == null || camera == null) {
            return;
        }
        isPaused = true;
        // The preview is stopped, but the camera stays open and its callback buffers stay queued
        // for resume.
        camera.stopPreview();
        // Starts the re-send chain from lastFrame, which the next message 7 continues.
        senderHandler.sendPausedFrame();
        // Only the hardware flash is turned off. parameters keeps the requested state, so doResume
        // can light it again.
        CameraUtils.setFlashEnabled(camera, false);
        DataChannelAction.STARTED_HOLD.send(dc);
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (MyVideoProducerCameraView.this.cameraCallback != null) {
                    MyVideoProducerCameraView.this.cameraCallback.onCameraPause();
                }
            }
        });
    }

    /**
     * Called to resume the stream.
     * Re-enable callbacks
     */
    @Override
    public void resume() {
        log.d("resume()");
        final SenderHandler senderHandler = this.senderHandler;
        if (senderHandler != null) {
            senderHandler.sendEmptyMessage(2);
        }
    }

    private synchronized void doResume() {
        log.d("doResume()");
        final Camera camera = this.camera;
        final SenderHandler senderHandler = this.senderHandler;
        if (!isCapturing || senderHandler == null || camera == null) {
            return;
        }
        isPaused = false;
        // Clears every pending message on the handler, which ends the paused re-send chain.
        senderHandler.removeCallbacksAndMessages(null);
        try {
            // The callback buffers are still queued with the camera from before the pause.
            camera.setPreviewCallbackWithBuffer(this);
            camera.startPreview();
            // Restores the flash that doPause turned off, if the parameters still ask for it.
            if (parameters.cameraFlash()) {
                CameraUtils.setFlashEnabled(this.camera, true);
            }
            DataChannelAction.STOPPED_HOLD.send(dc);
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (MyVideoProducerCameraView.this.cameraCallback != null) {
                        MyVideoProducerCameraView.this.cameraCallback.onCameraResume();
                    }
                }
            });
        } catch (Exception e) {
            log.e("Error while resuming the preview", e);
            // A failed resume releases the camera and leaves the view in the same stopped state
            // that doStop would.
            isCapturing = false;
            this.camera = null;
            previewSize = null;
            previewSizeRaw = null;
            camera.release();
        }
    }

    public void requestSnapshot() {
        log.d("snapshot()");
        final SenderHandler senderHandler = this.senderHandler;
        if (senderHandler != null) {
            senderHandler.sendEmptyMessage(8);
        }
    }

    private synchronized void doSnapshot(final Context context) {
        log.d("doSnapshot()");
        final SenderHandler senderHandler = this.senderHandler;
        final Camera camera = this.camera;
        // A picture needs a running, unpaused preview.
        if (!isCapturing || isPaused || senderHandler == null || camera == null) {
            return;
        }
        final VideoModule.CameraSource source = parameters.cameraSource();
        if (source == null) return;
        final Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                final File file = saveSnapshot(context, source, data, camera);
                if (file != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (cameraCallback != null) {
                                cameraCallback.onSnapshotSaved(file);
                            }
                        }
                    });
                }
                // Taking a picture stops the preview, so it is restarted here after the file has
                // been written. doResume also clears pending handler messages.
                doResume();
            }
        };
        try {
            // The two empty callbacks are passed as the shutter and raw-picture callbacks; only
            // the third receives the JPEG data.
            camera.takePicture(emptyShutterCallback(), emptyPictureCallback(), pictureCallback);
        } catch (Exception e) {
            Universal.logger().e(e);
        }
    }

    /**
     * Writes the JPEG bytes to a randomly named file in the app's private files directory. It then
     * stores an EXIF orientation derived from the current display, so viewers can rotate the
     * image. Returns null when the EXIF step throws IOException.
     */
    private static File saveSnapshot(Context context, VideoModule.CameraSource source, byte[] data, Camera camera) {
        final Camera.Size size = camera.getParameters().getPictureSize();
        log.d("Snapshot PictureSize:" + size.width + "x" + size.height);
        log.d("Snapshot orientation:" + source.orientation);
        final String fileName = UUID.randomUUID().toString() + ".jpg";
        try {
            final FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            fos.write(data);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        final File file = new File(context.getFilesDir(), fileName);

        try {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            int internalCorrection = CameraUtils.getInternalPreviewCorrection(
                    source, ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay());
            log.d("Snapshot correction: " + internalCorrection);
            int orientation = ExifInterface.ORIENTATION_NORMAL;
            // Maps the rotation in degrees onto the matching EXIF constant, for example 90 to
            // ORIENTATION_ROTATE_90. Any other value, 0 included, stays ORIENTATION_NORMAL.
            switch (internalCorrection) {
                case 90:
                    orientation = ExifInterface.ORIENTATION_ROTATE_90;
                    break;
                case 180:
                    orientation = ExifInterface.ORIENTATION_ROTATE_180;
                    break;
                case 270:
                    orientation = ExifInterface.ORIENTATION_ROTATE_270;
                    break;
            }
            // A missing tag reads as -1 and logs as UNKNOWN. Only an explicit undefined value
            // triggers the warning.
            int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            if (exifOrientation == ExifInterface.ORIENTATION_UNDEFINED) {
                log.w("Snapshot exif orientation ignored, manual rotation required !");
            }
            log.d("Snapshot exif orientation: " + exifOrientationToString(exifOrientation) + " -> " + exifOrientationToString(orientation));
            // The tag is overwritten even when the camera already set one, so the image ends up
            // with the orientation computed here.
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
            exif.saveAttributes();
            // DEBUG BEGIN
            {
                exif = new ExifInterface(file.getAbsolutePath());
                log.d("Snapshot exif orientation: " + exifOrientationToString(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1)));
            }
            // DEBUG END
            return file;
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    //--------------------------------------------------------------------------
    // OCR

    public void requestOcr(int ocrType) {
        log.d("requestOcr()");
        final SenderHandler senderHandler = this.senderHandler;
        if (senderHandler != null) {
            // The OCR type rides in arg1 and reaches doOcr as its second argument.
            senderHandler.sendMessage(senderHandler.obtainMessage(9, ocrType, 0));
        }
    }

    private synchronized void doOcr(final Context context, final int ocrType) {
        log.d("doOcr()");
        final SenderHandler senderHandler = this.senderHandler;
        final Camera camera = this.camera;
        if (!isCapturing || isPaused || senderHandler == null || camera == null) {
            // The remote side always gets an answer: any precondition failure is reported as an
            // OCR error right away.
            DataChannelAction.OCR_ERROR.send(dc);
            return;
        }
        final Session session = Session.get();
        final VideoModule.CameraSource source = parameters.cameraSource();
        if (session == null || source == null) {
            DataChannelAction.OCR_ERROR.send(dc);
            return;
        }
        final Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                try {
                    final OcrClient.UploadCallback uploadCallback = new OcrClient.UploadCallback() {
                        @Override
                        public void onUploadSuccess() {
                            DataChannelAction.OCR_SUCCESS.send(dc);
                        }

                        @Override
                        public void onUploadError() {
                            DataChannelAction.OCR_ERROR.send(dc);
                        }

                        @Override
                        public void onUploadFailure() {
                            DataChannelAction.OCR_ERROR.send(dc);
                        }
                    };
                    // The outcome is reported through the data channel: success on upload success,
                    // error on upload error, failure or an exception.
                    OcrClient.upload(session, data, source, ocrType, uploadCallback);
                } catch (Exception e) {
                    DataChannelAction.OCR_ERROR.send(dc);
                }
                // Restarts the preview once upload has returned, without waiting for its
                // callbacks.
                doResume();
            }
        };
        try {
            camera.takePicture(emptyShutterCallback(), emptyPictureCallback(), pictureCallback);
        } catch (Exception e) {
            Universal.logger().e(e);
        }
    }

    private Camera.ShutterCallback emptyShutterCallback() {
        return new Camera.ShutterCallback() {
            @Override
            public void onShutter() {
            }
        };
    }

    private Camera.PictureCallback emptyPictureCallback() {
        return new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
            }
        };
    }

    //--------------------------------------------------------------------------
    // Camera Config

    public void setSource(VideoModule.CameraSource source) {
        log.d("setSource(%s)", source);
        parameters.cameraSource(source);
        // The side is reported before the restart, so the remote side learns of it even when the
        // view is not capturing.
        if (source.isFront()) {
            DataChannelAction.SETTED_CAMERA_FRONT.send(dc);
        } else {
            DataChannelAction.SETTED_CAMERA_REAR.send(dc);
        }
        // Zoom steps differ between cameras, so switching sources sets the zoom back to zero.
        resetZoom();
        restartOnlyIfAlreadyStarted();
    }

    public VideoModule.CameraSource getSource() {
        return parameters.cameraSource();
    }

    public void setProfile(VideoModule.Profile profile) {
        if (log.d()) {
            log.d("setProfile(%s)", profile);
        }
        parameters.videoProfile(profile);
        restartOnlyIfAlreadyStarted();
    }

    public VideoModule.Profile getProfile() {
        return parameters.videoProfile();
    }

    public void setFramerate(int fps) {
        if (log.d()) {
            log.d("setFramerate(%d)", fps);
        }
        parameters.videoFramerate(fps);
        // Applied to the open camera at once, and passed to the handler so paused re-sends follow
        // the new rate.
        CameraUtils.setPreviewFps(camera, fps);
        final SenderHandler senderHandler = this.senderHandler;
        if (senderHandler != null) {
            senderHandler.updateFrameRate(parameters);
        }
    }

    public int getFramerate() {
        return parameters.videoFramerate();
    }

    public void setFlashEnabled(boolean enabled) {
        if (log.d()) {
            log.d("setFlashEnabled(%b)", enabled);
        }
        // Stored in parameters as well, so doResume and later starts restore it after a pause
        // turned the flash off.
        parameters.cameraFlash(enabled);
        CameraUtils.setFlashEnabled(camera, enabled);
    }

    public boolean isFlashEnabled() {
        return CameraUtils.isFlashEnabled(camera);
    }

    public boolean isFlashAvailable() {
        return CameraUtils.isFlashAvailable(camera);
    }

    public void setAutoFocusEnabled(boolean enabled) {
        if (log.d()) {
            log.d("setAutoFocusEnabled(%b)", enabled);
        }
        parameters.cameraAutofocus(enabled);
        CameraUtils.setAutoFocusEnabled(camera, enabled);
    }

    public boolean isAutofocusEnabled() {
        return CameraUtils.isAutoFocusEnabled(camera);
    }

    public boolean isAutofocusAvailable() {
        return CameraUtils.isAutofocusAvailable(camera);
    }

    public void setStabilizationEnabled(boolean enabled) {
        if (log.d()) {
            log.d("setStabilizationEnabled(%b)", enabled);
        }
        parameters.cameraStabilization(enabled);
        CameraUtils.setStabilizationEnabled(camera, enabled);
    }

    public boolean isStabilizationEnabled() {
        return CameraUtils.isStabilizationEnabled(camera);
    }

    public boolean isStabilizationAvailable() {
        return CameraUtils.isStabilizationAvailable(camera);
    }

    public void setColorEffect(String effect) {
        if (log.d()) {
            log.d("setEffect(%s)", effect);
        }
        parameters.cameraEffect(effect);
        CameraUtils.setEffect(camera, effect);
    }

    public String getColorEffect() {
        return CameraUtils.getEffect(camera);
    }

    public boolean isColorEffectAvailable(String effect) {
        return CameraUtils.isEffectAvailable(camera, effect);
    }

    public void setZoom(float zoom) {
        if (log.d()) {
            log.d("setZoom(%f)", zoom);
        }
        parameters.cameraZoom(zoom);
        // While capturing, the value read back from the camera replaces the requested one, so the
        // reported zoom is what the camera actually applied.
        if (isCapturing) {
            CameraUtils.setZoom(camera, zoom);
            zoom = getZoom();
        }
        DataChannelAction.ZOOMED_CAMERA.send(dc, ViewUtils.floatPercentToIntPercent(zoom));
    }

    public void resetZoom() {
        log.d("resetZoom()");
        // Resets the pinch controller as well, so the next pinch starts from zero like the camera.
        scaleDetector.resetZoom();
        setZoom(0);
    }

    public float getZoom() {
        return CameraUtils.getZoom(camera);
    }

    public boolean isZoomAvailable() {
        return CameraUtils.isZoomAvailable(camera);
    }

    public String dump() {
        return CameraUtils.dump(camera);
    }

    @Override
    public Point getPreviewSize() {
        return previewSize;
    }

    //--------------------------------------------------------------------------
    // DebugPanel

    @Override
    public StatsOverlay getStatsOverlay() {
        return debug;
    }

    //--------------------------------------------------------------------------
    // View

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measuring prefers the live preview size. Without one, a bound call's video profile is
        // used with the portrait resource. With neither, only the measure specs are used.
        final Point previewSize = this.previewSize;
        final Call call = this.call;
        if (previewSize != null) {
            net.midanex.sdk.util.ViewUtils.measureWithPreviewSize(measureDim, previewSize, widthMeasureSpec, heightMeasureSpec);
        } else if (call != null) {
            net.midanex.sdk.util.ViewUtils.measureWithVideoProfile(
                    measureDim,
                    call.parameters().videoProfile(),
                    getResources().getBoolean(R.bool.universal_isPortrait),
                    widthMeasureSpec,
                    heightMeasureSpec);
        } else {
            net.midanex.sdk.util.ViewUtils.measureWithSpecs(measureDim, widthMeasureSpec, heightMeasureSpec);
        }
        setMeasuredDimension(measureDim.width, measureDim.height);
    }

    //--------------------------------------------------------------------------
    // ZoomController

    @Override
    public void onScale(float zoom) {
        // Pinch gestures go through setZoom, so each step is both applied and reported.
        setZoom(zoom);
    }

    //--------------------------------------------------------------------------
    // Focus

    public void onRequestFocus() {
        Universal.logger().d("onRequestFocus ");
        final Camera camera = this.camera;
        if (camera == null) return;
        Camera.Parameters cp = camera.getParameters();
        // Focus is triggered only when auto mode is supported, and the mode is set before
        // autoFocus is called. The result of the focus is ignored.
        if (CameraUtils.isFocusModeAvailable(camera, Camera.Parameters.FOCUS_MODE_AUTO)) {
            cp.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            camera.setParameters(cp);
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {

                }
            });
        }
    }

    //--------------------------------------------------------------------------
    // Snapshot

    public Bitmap snapshot() {
        // Builds a bitmap from the last pushed frame without touching the camera. Returns null
        // before the first frame or when there is no preview size.
        final SenderHandler senderHandler = this.senderHandler;
        if (senderHandler == null) return null;
        final byte[] frameData = senderHandler.lastFrame;
        final Camera.Size size = previewSizeRaw;
        if (frameData == null || frameData.length == 0 || size == null) {
            return null;
        }
        // lastFrame is decoded as NV21 at the raw preview size, then compressed at full quality to
        // JPEG so BitmapFactory can decode it.
        final YuvImage image = new YuvImage(frameData, ImageFormat.NV21, size.width, size.height, null);
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compressToJpeg(new Rect(0, 0, size.width, size.height), 100, baos);
        final byte[] jpegBuffer = baos.toByteArray();
        Utils.closeSilently(baos);

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Mutable so that the overlay can be drawn onto it when no rotation is applied.
        options.inMutable = true;

        Bitmap bmp = BitmapFactory.decodeByteArray(jpegBuffer, 0, jpegBuffer.length, options);
        // Only quarter turns are applied. With 0, the bitmap keeps its decoded orientation.
        if (internalCorrection == 90 || internalCorrection == 180 || internalCorrection == 270) {
            Matrix matrix = new Matrix();
            matrix.postRotate(internalCorrection);
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
        }
        ViewParent viewParent = getParent();
        if (viewParent instanceof MyVideoProducerWrapper) {
            Canvas canvas = new Canvas(bmp);
            final MyVideoProducerWrapper wrapper = (MyVideoProducerWrapper) viewParent;
            // The overlay is sized to the bitmap for drawing, then set back to the wrapper's size
            // so the on-screen overlay keeps its layout.
            wrapper.overlay.updateBounds(bmp.getWidth(), bmp.getHeight());
            wrapper.overlay.draw(canvas);
            wrapper.overlay.updateBounds(wrapper.getWidth(), wrapper.getHeight());
        }
        return bmp;
    }

    /**
     * Used only for log text. Values that are not EXIF orientation constants, such as the -1
     * default, give "UNKNOWN".
     */
    private static String exifOrientationToString(int exifOrientation) {
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_UNDEFINED:
                return "ORIENTATION_UNDEFINED";
            case ExifInterface.ORIENTATION_NORMAL:
                return "ORIENTATION_NORMAL";
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                return "ORIENTATION_FLIP_HORIZONTAL left right reversed mirror";
            case ExifInterface.ORIENTATION_ROTATE_180:
                return "ORIENTATION_ROTATE_180";
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                return "ORIENTATION_FLIP_VERTICAL upside down mirror";
            case ExifInterface.ORIENTATION_TRANSPOSE:
                return "ORIENTATION_TRANSPOSE flipped about top-left <--> bottom-right axis";
            case ExifInterface.ORIENTATION_ROTATE_90:
                return "ORIENTATION_ROTATE_90 rotate 90 cw to right it";
            case ExifInterface.ORIENTATION_TRANSVERSE:
                return "ORIENTATION_TRANSVERSE flipped about top-right <--> bottom-left axis";
            case ExifInterface.ORIENTATION_ROTATE_270:
                return "ORIENTATION_ROTATE_270 rotate 270 to right it";
            default:
                return "UNKNOWN";
        }
    }

}
