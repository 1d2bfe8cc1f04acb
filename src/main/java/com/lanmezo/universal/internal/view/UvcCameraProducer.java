/*
 * Runs an external camera device as the video producer of a call. onBind supplies the call, its
 * parameters and the video sink; onStart creates a background handler thread; attachTextureView
 * supplies the preview Surface. Every capture step (start, stop, pause, resume, snapshot, settings
 * update) runs as a message on that thread. The started, capturing, paused and settingsPending
 * flags are written from both the caller's thread and the handler thread. Frames reach the sink
 * through FrameHandler.onFrame, and pausing detaches the preview and repeats the last frame. UI
 * callbacks are always posted to the main looper.
 */
package com.lanmezo.universal.internal.view;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;

import com.lanmezo.universal.internal.model.DataChannelAction;
import com.lanmezo.universal.internal.ui.ShareType;
import com.lanmezo.universal.model.Session;
import com.lanmezo.uvc.Camera;
import com.lanmezo.uvc.Device;
import com.lanmezo.uvc.DeviceListener;
import com.lanmezo.uvc.DeviceManager;
import com.lanmezo.uvc.FrameCallback;
import com.lanmezo.uvc.Size;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.UUID;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.Sink;
import net.midanex.sdk.VideoModule;
import net.midanex.sdk.internal.view.VideoProducerCameraView;
import net.midanex.sdk.util.Logger;

/**
 * Listens for pinch-zoom scale changes, producer lifecycle calls and device events. It registers
 * itself as a device listener when constructed and unregisters only when its own device detaches.
 */
public class UvcCameraProducer implements PinchZoomController.ZoomListener, CameraProducer, DeviceListener {
  private static final Logger logger = Logger.get(Logger.Internal.VIDEO_PRODUCER);
  private final Context context;
  /**
   * Holds defaults until onBind swaps in the call's own parameters. onUnbind swaps in a fresh
   * object, so setZoom and setProfile calls made after unbinding do not reach any call.
   */
  private Call.Parameters parameters = new Call.Parameters();
  /**
   * Non-null from onStart until onStop. Each request method checks it, so requests made outside
   * that window are dropped.
   */
  private FrameHandler handler;
  private Sink.Video sink;
  private Point previewSize;
  private Call call;
  /**
   * Weak references let the view and callback be collected while the producer lives on. Each
   * notification calls get() and skips the callback if it has been collected.
   */
  private WeakReference<MyVideoProducerCameraView.CameraCallback> cameraCallback;
  private Device device;
  private WeakReference<TextureView> textureView;
  private SurfaceTexture surfaceTexture;
  private Surface surface;
  /**
   * started follows onStart/onStop, capturing means the preview and frame callback are running,
   * paused means the preview is detached while the last frame is resent, and settingsPending
   * records a settings change deferred during a pause.
   */
  private boolean started;
  private boolean capturing;
  private boolean paused;
  private boolean settingsPending;
  /**
   * Capture methods run on the handler thread, so every view callback is posted through this
   * main-looper handler.
   */
  private final Handler mainHandler;
  private StatsOverlay stats;
  PinchZoomController zoomController;
  private final Session session;


  public UvcCameraProducer(
      final Context context,
      final Device device,
      final Session session) {
    this.textureView = new WeakReference<>(null);
    this.mainHandler = new Handler(Looper.getMainLooper());
    this.stats = new StatsOverlay();
    this.context = context;
    this.device = device;
    this.zoomController = new PinchZoomController(context, this);
    this.session = session;
    // Needed for the detach and permission events that drive onDeviceDetached and
    // onDevicePermissionGranted.
    DeviceManager.instance(context).addDeviceListener(this);
  }


  public SurfaceTexture getSurfaceTexture() {
    return surfaceTexture;
  }

  public Device getDevice() {
    return device;
  }

  public void setCameraCallback(MyVideoProducerCameraView.CameraCallback cameraCallback) {
    this.cameraCallback = new WeakReference<>(cameraCallback);
  }

  @Override
  public void onBind(Call call, Sink.Video sink) {
    Log.d("UvcProducer", "onBind() called with: call = [" + call + "], sink = [" + sink + "]");
    this.call = call;
    this.sink = sink;
    parameters = call.parameters();
    // Seeds the pinch controller with the call's zoom, so gestures continue from the current level
    // and not from the controller's own default.
    zoomController.setZoom(call.parameters().cameraZoom());
    stats.onCall(call);
  }

  @Override
  public void onStart() {
    Log.d("UvcProducer", "onStart() called");
    this.started = true;
    // Each start creates a new thread, which the MSG_RELEASE posted by onStop quits. MSG_START may
    // do nothing if no surface is attached yet; attachTextureView and a permission grant post it
    // again.
    HandlerThread handlerThread = new HandlerThread("UsbSenderHandlerThread");
    handlerThread.start();
    handler = new FrameHandler(this, handlerThread);
    handler.postCommand(FrameHandler.MSG_START);
    stats.start();
    DataChannelAction.USB_CAMERA_ENABLED.send();
  }

  @Override
  public boolean isStarted() {
    return started;
  }

  @Override
  public void onStop() {
    Log.d("UvcProducer", "onStop() called");
    stats.stop();
    started = false;
    if (handler != null) {
      // Both commands queue on the same looper, so stopCapture runs before MSG_RELEASE clears the
      // queue and quits the thread. Nulling the handler right away makes later pause, resume,
      // snapshot and update requests no-ops.
      handler.postCommand(FrameHandler.MSG_STOP);
      handler.postCommand(FrameHandler.MSG_RELEASE);
      handler = null;
    }
    // Clearing surfaceTexture means the next attachTextureView sees a different texture and builds
    // a new Surface.
    this.textureView.clear();
    if (surfaceTexture != null) {
      surfaceTexture = null;
    }
    if(surface != null) {
      Log.d("UvcProducer", "onStop: surface.release()");
      surface.release();
      surface=null;
    }
  }

  @Override
  public void onUnbind() {
    Log.d("UvcProducer", "onUnbind() called");
    // Resets the overlay's counters but does not stop it; stopping happens in onStop.
    stats.reset();
    call = null;
    sink = null;
    parameters = new Call.Parameters();
    if (cameraCallback != null) {
      cameraCallback.clear();
    }
  }

  @Override
  public void onDeviceAttached(Device device) {

  }

  /**
   * A new Surface is created only when the texture changes, so repeated calls with the same
   * texture keep the existing one. If the producer is started but not capturing, start is posted
   * again, because an earlier MSG_START may have returned for lack of a surface.
   */
  public void attachTextureView(final TextureView textureView, final SurfaceTexture surfaceTexture) {
    Log.d("UvcProducer", "onSurfaceTextureAvailable() called with: textureView = [" + textureView + "], surface = [" + surfaceTexture + "]");
    this.textureView = new WeakReference<>(textureView);
    if (this.surfaceTexture != surfaceTexture) {
      this.surfaceTexture = surfaceTexture;
      this.surface = new Surface(surfaceTexture);
    }
    if (started && !capturing) {
      handler.postCommand(FrameHandler.MSG_START);
    }
  }


  @Override
  public void onDeviceDetached(Device device) {
    // Compares by identity, so events for other devices are ignored.
    if (this.device != device) {
      return;
    }
    DeviceManager.instance(context).removeDeviceListener(this);
    if (this.call != null) {
      VideoModule videoModule = this.call.video();
      // Releases the producer only if it is still the call's current producer, so a replacement
      // producer is left alone.
      if (videoModule.producer() == this) {
        videoModule.releaseProducer();
      }
    }
  }

  @Override
  public void onDevicePermissionGranted(Device device) {
    Log.d("UvcProducer", "onDevicePermissionGranted() called with: device = [" + device + "]");
    if (started && !this.capturing) {
      handler.postCommand(FrameHandler.MSG_START);
    }
  }

  @Override
  public void onDevicePermissionDenied(Device device) {

  }

  @Override
  public Point getPreviewSize() {
    return previewSize;
  }

  /**
   * Brings a replacement overlay in line with the current state. When started, it is attached to
   * the call, started and given the current size. Otherwise it is stopped and reset. The previous
   * overlay is left untouched.
   */
  public void setStats(final StatsOverlay stats) {
    if (this.started) {
      if (call != null) {
        stats.onCall(call);
      }
      stats.start();
      if (previewSize != null) {
        stats.setStreamInfo(previewSize.x, previewSize.y, true);
      }
    } else {
      stats.stop();
      stats.reset();
    }
    this.stats = stats;
  }


  /**
   * Runs only on the handler thread. Each guard logs and returns without retrying, so capture
   * begins only when a later MSG_START finds call, started, surface and a connected device all
   * present.
   */
  private void startCapture() {
    Log.d("UvcProducer", "doStart() called");
    if (call == null) {
      Log.e("UvcProducer", "doStart: call is null");
      return;
    }
    if (!started) {
      Log.e("UvcProducer", "doStart: !isStarted");
      return;
    }
    if (capturing) {
      Log.e("UvcProducer", "doStart: isCapturing");
      return;
    }
    if (this.surfaceTexture == null) {
      Log.e("UvcProducer", "doStart: surfaceTexture is null");
      return;
    }
    if (surface == null) {
      Log.e("UvcProducer", "doStart: surface is null");
      return;
    }
    if (device == null) {
      Log.e("UvcProducer", "doStart: device is null");
      return;
    }
    if (!device.isConnected()) {
      Log.e("UvcProducer", "doStart: device is not connected");
      return;
    }
    final Camera camera = device.getCamera();
    try {
      camera.setPreviewDisplay(surface);
      VideoModule.Profile profile = parameters.videoProfile();
      if (profile != null) {
        // Requests the profile's high x low size and then reads back what the camera accepted. If
        // the two differ, the accepted size is set again; for example, a request of 1280x720 that
        // reads back as 640x480 is re-applied as 640x480.
        camera.setPreviewSize(profile.high, profile.low);
        Size previewSize = camera.getPreviewSize();
        if (previewSize != null && (previewSize.width != profile.high || previewSize.height != profile.low)) {
          camera.setPreviewSize(previewSize.width, previewSize.height);
        }
      }

      camera.startPreview();
      camera.updateCameraParams();
      // From here on, frames are delivered to FrameHandler.onFrame.
      camera.setFrameCallback(handler, 4);
      // Zoom is stored as a float and sent as a whole percent, so 1.5 becomes 150.
      camera.setZoom((int) (parameters.cameraZoom() * 100));
      camera.setAutoFocus(parameters.cameraAutofocus());
      // The flags change only after every camera call succeeds. An exception leaves capturing
      // false, so a later MSG_START can try again.
      capturing = true;
      paused = false;
      settingsPending = false;
    } catch (final Exception e) {
      Log.e("UvcProducer", "doStart: ", e);
      return;
    }
    final Size previewSize = camera.getPreviewSize();
    // Falls back to 640x480 when the camera reports no size. onFrame and pushBuffer drop frames
    // while previewSize is null, so it must be set before frames are accepted.
    this.previewSize =
        (previewSize == null)
            ? new Point(640, 480)
            : new Point(previewSize.width, previewSize.height);
    this.stats.setStreamInfo(this.previewSize.x, this.previewSize.y, true);
    DataChannelAction.STARTED_CAMERA.send();
    mainHandler.post(new Runnable() {
      @Override public void run() {
        final VideoProducerCameraView.OnCameraCallback cameraCallback =
            (UvcCameraProducer.this.cameraCallback != null)
                ? UvcCameraProducer.this.cameraCallback.get()
                : null;
        if (cameraCallback != null) {
          cameraCallback.onCameraStart();
        }
      }
    });
  }

  /**
   * Returns before touching any flag if the device is missing or disconnected. capturing becomes
   * false only if the camera calls succeed, but previewSize is cleared in every other case, and
   * that alone stops onFrame from pushing.
   */
  private void stopCapture() {
    Log.d("UvcProducer", "doStop() called");
    if (device == null) {
      Log.e("UvcProducer", "doStart: device is null");
      return;
    }
    if (!device.isConnected()) {
      Log.e("UvcProducer", "doStop: device is not connected");
      return;
    }
    DataChannelAction.STOPPED_CAMERA.send();
    final Camera camera = device.getCamera();
    try {
      // The frame callback is detached before the preview stops, so no frame arrives mid-teardown.
      camera.setFrameCallback(null, 4);
      camera.stopPreview();
      capturing = false;
    } catch (final Exception e) {
      Log.e("UvcProducer", "doStop: ", e);
    }
    this.previewSize = null;
    paused = false;
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        final VideoProducerCameraView.OnCameraCallback cameraCallback =
                (UvcCameraProducer.this.cameraCallback != null)
                        ? UvcCameraProducer.this.cameraCallback.get()
                        : null;
        if (cameraCallback != null) {
          cameraCallback.onCameraStop();
        }
      }
    });
  }

  @Override
  public void resume() {
    if (handler != null) {
      // Queues the resume on the handler thread, where it runs in order with the capture commands.
      handler.sendEmptyMessage(FrameHandler.MSG_RESUME);
    }
  }

  @Override
  public boolean isPaused() {
    return paused;
  }

  /**
   * paused is cleared before the surface is reattached. If reattaching throws, capture is marked
   * stopped and previewSize cleared, so frames are dropped until a new start. Settings deferred
   * during the pause are applied afterwards.
   */
  private void resumeCapture() {
    Log.d("UvcProducer", "doResume() called");
    if (call == null) {
      Log.e("UvcProducer", "doResume: call is null");
      return;
    }
    if (!started) {
      Log.e("UvcProducer", "doResume: !isStarted");
      return;
    }
    if (!capturing) {
      Log.e("UvcProducer", "doResume: !isCapturing");
      return;
    }
    if (surfaceTexture == null) {
      Log.e("UvcProducer", "doResume: surfaceTexture is null");
      return;
    }
    if (surface == null) {
      Log.e("UvcProducer", "doResume: surface is null");
      return;
    }
    if (device == null) {
      Log.e("UvcProducer", "doResume: device is null");
      return;
    }
    paused = false;
    try {
      device.getCamera().setPreviewDisplay(surface);
      DataChannelAction.STOPPED_HOLD.send();
    } catch (final Exception e) {
      logger.e("Error while resuming the preview", e);
      capturing = false;
      previewSize = null;
    }
    if (settingsPending) {
      settingsPending = false;
      applyCameraSettings();
    }
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        final VideoProducerCameraView.OnCameraCallback cameraCallback =
            (UvcCameraProducer.this.cameraCallback != null)
                ? UvcCameraProducer.this.cameraCallback.get()
                : null;
        if (cameraCallback != null) {
          cameraCallback.onCameraResume();
        }
      }
    });
  }

  @Override
  public void pause() {
    if (handler != null) {
      handler.sendEmptyMessage(FrameHandler.MSG_PAUSE);
    }
  }

  private void pauseCapture() {
    Log.d("UvcProducer", "doPause() called");
    // Pausing needs an active capture and a live handler, because the hold loop below runs on that
    // handler.
    if (!capturing || handler == null) {
      return;
    }
    if (device == null) {
      return;
    }
    if (!device.isConnected()) {
      return;
    }
    // Setting paused first makes onFrame drop live frames and satisfies the loop condition in
    // pushBuffer.
    paused = true;
    device.getCamera().setPreviewDisplay((Surface) null);
    // Keep sending the last captured frame while the preview is on hold
    handler.sendEmptyMessage(FrameHandler.MSG_PUSH_BUFFER);
    DataChannelAction.STARTED_HOLD.send();
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        final VideoProducerCameraView.OnCameraCallback cameraCallback =
            (UvcCameraProducer.this.cameraCallback != null)
                ? UvcCameraProducer.this.cameraCallback.get()
                : null;
        if (cameraCallback != null) {
          cameraCallback.onCameraPause();
        }
      }
    });
  }

  public void requestSnapshot() {
    if (handler != null) {
      handler.sendEmptyMessage(FrameHandler.MSG_SNAPSHOT);
    }
  }

  /**
   * Encodes the last frame kept in pendingBuffer at the current previewSize. The file is written
   * before the call checks run. Only when a call exists and screen share is not receiving is the
   * session pointed at the image and the callback told.
   */
  private void takeSnapshot() {
    Log.d("UvcProducer", "doSnapshot() called");
    if (!capturing || handler == null) {
      return;
    }
    if (device == null) {
      return;
    }
    if (!device.isConnected()) {
      return;
    }
    final File file = saveSnapshot(context, handler.pendingBuffer, previewSize);
    // The call is looked up from the global instance and not taken from the bound call.
    Call call = Rtcc.instance().call().get();
    if (call == null) {
      return;
    }
    if (call.screenshare().isReceiving()) {
      return;
    }
    if  (session != null) {
      session.parameters.screenshareProducerMode = ShareType.IMAGE_CAMERA;
      session.parameters.screenshareContentUri = Uri.fromFile(file);
    }
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        final MyVideoProducerCameraView.CameraCallback cameraCallback = 
        (UvcCameraProducer.this.cameraCallback != null)
                ? UvcCameraProducer.this.cameraCallback.get()
                : null;
        if (cameraCallback != null) {
          cameraCallback.onSnapshotSaved(file);
        }
      }
    });
  }

  /**
   * Rewinds and copies the whole buffer, treats it as NV21 at previewSize, and compresses the full
   * frame to JPEG at quality 100 into an app-private file named by a random UUID. The returned
   * File points at getFilesDir, where openFileOutput writes. Exceptions are printed and the same
   * File is still returned.
   */
  private static File saveSnapshot(final Context context,
                                   final ByteBuffer buffer,
                                   final Point previewSize) {
    logger.d("Snapshot PictureSize:" + previewSize.x + "x" + previewSize.y);
    final String filename = UUID.randomUUID().toString() + ".jpg";
    try {
      final FileOutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
      buffer.rewind();
      byte[] bytes = new byte[buffer.remaining()];
      buffer.get(bytes);
      YuvImage image = new YuvImage(bytes, ImageFormat.NV21, previewSize.x, previewSize.y, null);
      image.compressToJpeg(new Rect(0, 0, previewSize.x, previewSize.y), 100, stream);
      stream.flush();
      stream.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return new File(context.getFilesDir(), filename);
  }


  private void requestUpdate() {
    if (handler != null) {
      // Queues the update so that the preview restart runs on the handler thread.
      handler.sendEmptyMessage(FrameHandler.MSG_UPDATE);
    }
  }


  /**
   * Restarts the preview with the current profile, zoom and autofocus. The device must be
   * connected and capturing. No exception is caught here, so a camera failure propagates into
   * handleMessage.
   */
  private void applyCameraSettings() {
    Log.d("UvcProducer", "doUpdate() called");
    if (device == null) {
      Log.e("UvcProducer", "doStart: device is null");
      return;
    }
    if (!device.isConnected()) {
      Log.e("UvcProducer", "doUpdate: device is not connected");
      return;
    }
    if (!capturing) {
      Log.e("UvcProducer", "doUpdate: !isCapturing");
      return;
    }
    // A paused preview keeps its size, so the held frame still matches it; resume applies the
    // new settings.
    if (paused) {
      settingsPending = true;
      return;
    }
    final Camera camera = device.getCamera();
    // The preview and frame callback stop before the size changes, and capturing stays false until
    // the new preview is running.
    camera.stopPreview();
    camera.setFrameCallback(null, 4);
    capturing = false;

    camera.setPreviewDisplay(surface);
    VideoModule.Profile profile = parameters.videoProfile();
    if (profile != null) {
      camera.setPreviewSize(profile.high, profile.low);
      Size previewSize = camera.getPreviewSize();
      if (previewSize != null && (previewSize.width != profile.high || previewSize.height != profile.low)) {
        camera.setPreviewSize(previewSize.width, previewSize.height);
      }
    }

    Size size = camera.getPreviewSize();
    camera.startPreview();
    camera.updateCameraParams();
    camera.setFrameCallback(handler, 4);
    camera.setZoom((int) (parameters.cameraZoom() * 100));
    camera.setAutoFocus(parameters.cameraAutofocus());
    previewSize = (size == null) ? new Point(640, 480) : new Point(size.width, size.height);
    stats.setStreamInfo(previewSize.x, previewSize.y, true);
    capturing = true;
  }

  @Override public void onScale(float scale) {
    setZoom(scale);
  }

  /**
   * The scale is stored in the parameters first so a later start or update uses it. While
   * capturing, the camera's actual zoom is read back and reported instead; for example, 2.0 is
   * sent as 200, and if the camera reports 150, 1.5 is sent.
   */
  public void setZoom(float scale) {
    if (logger.d()) {
      logger.d("setZoom(%f)", scale);
    }
    parameters.cameraZoom(scale);
    if(capturing && device != null && device.isConnected()) {
      device.getCamera().setZoom((int) (scale * 100));
      scale = getZoom();
    }
    DataChannelAction.ZOOMED_CAMERA.send(ViewUtils.floatPercentToIntPercent(scale));
  }

  public void resetZoom() {
    logger.d("resetZoom()");
    zoomController.resetZoom();
    // Resets the pinch controller's own scale too, so the next gesture starts from zero.
    setZoom(0);
  }

  public float getZoom() {
    // Reports 0 when there is no connected device, and otherwise converts the camera's percent
    // back to a float (150 becomes 1.5).
    if (device == null || !device.isConnected()) {
      return 0;
    }
    return device.getCamera().getZoom() / 100f;
  }

  public boolean isActive() {
    return isStarted();
  }

  public void setProfile(VideoModule.Profile profile) {
    if (logger.d()) {
      logger.d("setProfile(%s)", profile);
    }
    parameters.videoProfile(profile);
    // Applied through a full preview restart, or deferred while paused.
    requestUpdate();
  }

  @Override public StatsOverlay getStatsOverlay() {
    return stats;
  }
  /**
   * Runs commands one at a time on the producer's HandlerThread and also receives camera frames.
   * It holds the producer weakly, so every message first checks that the producer still exists.
   */
  private static class FrameHandler extends Handler implements FrameCallback {
    private static final int MSG_START = 1;
    private static final int MSG_STOP = 2;
    private static final int MSG_PAUSE = 3;
    private static final int MSG_RESUME = 4;
    private static final int MSG_RESTART = 5;
    private static final int MSG_PUSH_BUFFER = 6;
    private static final int MSG_SNAPSHOT = 7;
    private static final int MSG_UPDATE = 8;
    private static final int MSG_RELEASE = -1;

    private final WeakReference<UvcCameraProducer> owner;
    private final HandlerThread thread;
    /**
     * Copy of the last frame pushed. It feeds the pause loop and snapshots, and it is reallocated
     * when the frame size changes.
     */
    private ByteBuffer pendingBuffer;

    public FrameHandler(final UvcCameraProducer owner, final HandlerThread thread) {
      super(thread.getLooper());
      this.owner = new WeakReference<>(owner);
      this.thread = thread;
    }

    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      final UvcCameraProducer owner = this.owner.get();
      switch (msg.what) {
        case MSG_START: {
          // Collapses duplicate starts queued by onStart, attachTextureView and permission grants
          // into one attempt.
          removeMessages(MSG_START);
          if (owner != null) {
            owner.startCapture();
          }
          break;
        }
        case MSG_STOP: {
          removeMessages(MSG_STOP);
          if (owner != null) {
            owner.stopCapture();
          }
          break;
        }
        case MSG_PAUSE: {
          if (owner != null) {
            owner.pauseCapture();
          }
          break;
        }
        case MSG_RESUME: {
          if (owner != null) {
            owner.resumeCapture();
          }
          break;
        }
        case MSG_PUSH_BUFFER: {
          // A ByteBuffer in obj is a running hold loop. An empty message is the first call from
          // pauseCapture, which starts the loop from pendingBuffer.
          final Object obj = msg.obj;
          if (obj instanceof ByteBuffer) {
            pushBuffer((ByteBuffer) obj);
          } else {
            if (pendingBuffer != null) {
              pushBuffer(pendingBuffer);
            }
          }
          break;
        }
        case MSG_RESTART: {
          if (owner != null) {
            // Stop then start in one message, so no other command runs between them.
            owner.stopCapture();
            owner.startCapture();
          }
          break;
        }

        case MSG_SNAPSHOT: {
          if (owner != null) {
            owner.takeSnapshot();
          }
          break;
        }
        case MSG_UPDATE: {
          if (owner != null) {
            owner.applyCameraSettings();
          }
          break;
        }
        case MSG_RELEASE: {
          // Drops every queued message, including a running hold loop, before the looper quits.
          removeCallbacksAndMessages(null);
          pendingBuffer = null;
          thread.quit();
          break;
        }
      }
    }

    public void postCommand(final int command) {
      sendEmptyMessage(command);
    }

    /**
     * Live frames are dropped unless a sink, a preview size and a started, unpaused producer are
     * all present. The copy buffer is reused when capacities match and is otherwise reallocated as
     * a direct buffer with the frame's byte order.
     */
    @Override
    public void onFrame(ByteBuffer buffer) {
      final UvcCameraProducer owner = this.owner.get();
      if (owner == null) {
        return;
      }
      final Sink.Video sink = owner.sink;
      if (sink == null) {
        return;
      }
      final Point previewSize = owner.previewSize;
      if (previewSize == null) {
        return;
      }
      if (!owner.started || owner.paused || buffer == null) {
        return;
      }
      if (pendingBuffer == null || pendingBuffer.capacity() != buffer.capacity()) {
        pendingBuffer = ByteBuffer.allocateDirect(buffer.capacity());
        pendingBuffer.order(buffer.order());
      } else {
        pendingBuffer.rewind();
      }
      // The frame is pushed first and then copied into pendingBuffer for later pause or snapshot
      // use.
      updateFrameStats(owner, sink.push(buffer, previewSize.x, previewSize.y, 0, 0, 2));
      pendingBuffer.put(buffer);
    }

    // Re-sends the given frame about every 33 ms while the producer is paused
    private void pushBuffer(final ByteBuffer buffer) {
      // The loop ends as soon as the producer is no longer both started and paused, or once sink
      // or preview size are gone.
      final UvcCameraProducer owner = this.owner.get();
      if (owner == null) {
        return;
      }
      final Sink.Video sink = owner.sink;
      if (sink == null) {
        return;
      }
      final Point previewSize = owner.previewSize;
      if (previewSize == null) {
        return;
      }
      if (!owner.started || !owner.paused) {
        return;
      }
      final long timebegin = SystemClock.elapsedRealtime();
      final boolean pushed = sink.push(buffer, previewSize.x, previewSize.y, 0, 0, 2);
      updateFrameStats(owner, pushed);
      final long waitingTime;
      if (pushed) {
        final long timeSpent = SystemClock.elapsedRealtime() - timebegin;
        // Aims for about 30 frames a second: 1000 / 30 is 33 ms in integer math, so a push taking
        // 5 ms waits 28 ms. A slower push waits 0, and a failed push waits the full 33.
        waitingTime = Math.max(0, (1000 / 30) - timeSpent);
      } else {
        waitingTime = (1000 / 30);
      }
      // Resends the same buffer as obj, so the next round takes the ByteBuffer branch.
      sendMessageDelayed(Message.obtain(this, FrameHandler.MSG_PUSH_BUFFER, buffer), waitingTime);
    }

    /**
     * Only counts frames while the overlay is visible. postInvalidate can be called from a non-UI
     * thread, so the parent view redraws the overlay on its own thread.
     */
    private static void updateFrameStats(final UvcCameraProducer owner, final boolean pushed) {
      if (owner.stats.getVisible()) {
        owner.stats.recordFrame(pushed);
        TextureView textureView = owner.textureView.get();
        if (textureView != null) {
          final ViewGroup parent = (ViewGroup) textureView.getParent();
          if (parent != null) {
            parent.postInvalidate();
          }
        }
      }
    }
  }
}
