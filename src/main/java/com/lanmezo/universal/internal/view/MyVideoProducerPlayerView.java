/*
 * A TextureView that plays a video file through a muted MediaPlayer drawn into its own surface
 * texture. While rendering, a background HandlerThread repeatedly copies the displayed picture
 * into a downscaled bitmap and pushes it to the bound call's video sink. startRendering creates
 * the player and the sender loop once a surface and a uri both exist. Playback itself starts only
 * if the view is started when preparation finishes. stopRendering tears both down. Position and
 * paused state are kept in the restored fields across surface loss or restore and applied once
 * after preparation. Player state changes are sent as DataChannelAction messages, reported to a
 * PlayerCallback on the UI thread, and reflected on an optional VideoPlayerBar.
 */
package com.lanmezo.universal.internal.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Toast;

import com.lanmezo.universal.R;
import com.lanmezo.universal.internal.model.DataChannelAction;
import com.lanmezo.universal.model.CallParameters;

import java.lang.ref.WeakReference;
import java.util.concurrent.locks.ReentrantLock;

import net.midanex.sdk.Call;
import net.midanex.sdk.Jni;
import net.midanex.sdk.Sink;
import net.midanex.sdk.VideoProducer;
import net.midanex.sdk.util.Dimension;
import net.midanex.sdk.util.Logger;
import net.midanex.sdk.util.ScaleType;

/**
 * Renders a videofile. <br>
 * Bindable to {@link VideoPlayerBar}.
 */
public class MyVideoProducerPlayerView extends TextureView implements TextureView.SurfaceTextureListener,
                                                                      PlaybackControl,
                                                                      VideoPreviewSource, VideoProducer {

  /**
   * Replaced by the call's parameters in onBind and reset in onUnbind; its videoFramerate sets the
   * sender loop's frame interval each time a player is created.
   */
  private Call.Parameters parameters = new Call.Parameters();
  private ScaleType scaleType = ScaleType.FIT;

  private static final Logger log = Logger.get(Logger.Internal.VIDEO_PRODUCER);

  /**
   * Reused by updateScaling: src is the whole view, dst is where the video should appear, and the
   * mapping between them becomes the texture transform.
   */
  private final Matrix matrix = new Matrix();
  private final RectF src = new RectF();
  private final RectF dst = new RectF();

  private Surface surface;
  private MediaPlayer mp;

  private ReentrantLock lock = new ReentrantLock();

  /**
   * Stats overlay fed with call, scene size, stream size and per-frame push results.
   */
  final StatsOverlay debug = new StatsOverlay();

  private VideoPlayerBar bar;

  private Uri uri;
  private boolean isStarted;
  /**
   * True only between a successful mediaPlayerInit and the next mediaPlayerDestroy; it guards
   * against creating a second player.
   */
  private boolean isRendering;
  private boolean isPaused;

  /**
   * Player lifecycle as tracked here; isMediaPlayerReady rejects IDLE and PREPARING, so most
   * controls are no-ops until onPrepared runs.
   */
  private PlaybackState mpState = PlaybackState.IDLE;

  /**
   * Pending position and paused flag, set by onSurfaceTextureDestroyed or restore, consumed once
   * in onPrepared, and cleared by onStop and resetState.
   */
  private boolean restored;
  private int restoredSeekTo;
  private boolean restoredPaused;

  /**
   * Video pixel size from the player; null until the first size report and again after teardown.
   * It drives measuring, scaling and whether frames are captured.
   */
  private Point previewSize;

  private Call call;
  private Sink.Video sink;

  private SenderHandler senderHandler;

  private String who;

  public MyVideoProducerPlayerView(Context context) {
    super(context);
    init();
  }

  public MyVideoProducerPlayerView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public MyVideoProducerPlayerView(Context context, AttributeSet attrs,
                                   int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  /**
   * The layout editor gets no listener; everywhere else the listener must be registered so surface
   * availability can start rendering.
   */
  private void init() {
    if (isInEditMode()) {
      return;
    }
    who = com.lanmezo.universal.util.ViewUtils.whoami(this);
    debug.attachView(this);
    setSurfaceTextureListener(this);
  }


  /**
   * Frames are pushed only while sink is non-null, so binding is what enables sending.
   */
  @Override public void onBind(Call call, Sink.Video sink) {
    log.d("onBind()");
    this.call = call;
    this.sink = sink;
    this.parameters = call.parameters();
    debug.onCall(call);
  }

  /**
   * If the surface or uri is still missing, rendering starts later from onSurfaceTextureAvailable
   * or loadUri.
   */
  @Override public void onStart() {
    log.d("onStart()");
    isStarted = true;
    isPaused = false;
    debug.start();
    startRendering();
  }


  @Override public boolean isStarted() {
    return isStarted;
  }

  /**
   * Clearing the restored fields means a later start plays from the beginning unless restore is
   * called again.
   */
  @Override
  public void onStop() {
    log.d("onStop()");
    isStarted = false;
    isPaused = false;
    debug.stop();
    stopRendering();
    restored = false;
    restoredSeekTo = 0;
    restoredPaused = false;
  }

  /**
   * Rendering is not stopped here; with sink cleared, the sender loop keeps running but skips
   * capture and push.
   */
  @Override public void onUnbind() {
    log.d("onUnbind()");
    isStarted = false;
    isPaused = false;
    parameters = new Call.Parameters();
    debug.reset();
    call = null;
    sink = null;
    previewSize = null;
    postRequestLayout();
  }

  public ScaleType getScaleType() {
    return scaleType;
  }

  public void setScaleType(ScaleType scaleType) {
    log.d("setScaleType(%s)", scaleType);
    this.scaleType = scaleType;
    updateScaling();
  }

  public void setDebugEnabled(boolean enable) {
    log.d("setDebugEnabled(%b) %s", enable, who);
    debug.setVisible(enable);
  }

  public boolean isDebugEnabled() {
    return debug.getVisible();
  }

  /**
   * Posting runs requestLayout on the UI thread whatever thread the caller is on, including player
   * callbacks.
   */
  private void postRequestLayout() {
    post(new Runnable() {
      @Override
      public void run() {
        requestLayout();
      }
    });
  }

  @Override
  protected void onAttachedToWindow() {
    log.d("onAttachedToWindow()");
    super.onAttachedToWindow();
  }

  @Override
  protected void onDetachedFromWindow() {
    log.d("onDetachedFromWindow()");
    super.onDetachedFromWindow();
  }

  @Override
  protected void onSizeChanged(int width, int height, int oldwidth, int oldheight) {
    super.onSizeChanged(width, height, oldwidth, oldheight);
    debug.setSceneSize(width, height);
    updateScaling();
  }

  public void setOnPlayerCallback(PlayerCallback playerCallback) {
    this.playerCallback = playerCallback;
  }

  /**
   * When previewSize is unknown, the view's own size stands in for the video size, so dst is
   * computed as if the video matched the view.
   */
  private void updateScaling() {
    src.right = getWidth();
    src.bottom = getHeight();
    Point size = previewSize;
    float videoWidth = size == null ? src.right : size.x;
    float videoHeight = size == null ? src.bottom : size.y;
    net.midanex.sdk.util.ViewUtils
      .applyScalingTo(scaleType, dst, videoWidth, videoHeight, src.right, src.bottom);
    matrix.setRectToRect(src, dst, Matrix.ScaleToFit.FILL);
    setTransform(matrix);
  }

  @Override
  public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
      int height) {
    log.d("onSurfaceTextureAvailable(%d, %d)", width, height);
    // MediaPlayer.setSurface takes a Surface, so the texture is wrapped once here and kept until
    // destroyed.
    this.surface = new Surface(surface);
    startRendering();
  }

  @Override
  public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
      int height) {
    log.d("onSurfaceTextureSizeChanged(%d, %d)", width, height);
  }

  @Override
  public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
    log.d("onSurfaceTextureDestroyed()");
    // The position and paused state are saved only when the player is ready, so the next prepared
    // player resumes there; returning true lets the framework release the texture.
    if (isMediaPlayerReady(mp)) {
      restored = true;
      restoredSeekTo = mp.getCurrentPosition();
      restoredPaused = !mp.isPlaying();
    }
    this.surface = null;
    stopRendering();
    return true;
  }

  @Override
  public void onSurfaceTextureUpdated(SurfaceTexture surface) {
  }

  /**
   * Without a surface or uri nothing happens; the posted update reapplies scaling and layout on
   * the UI thread after the player is created.
   */
  private void startRendering() {
    log.d("startRendering() " + who);
    if (surface == null || isRendering == true || uri == null) {
      return;
    }
    mediaPlayerInit();
    post(new Runnable() {
      @Override
      public void run() {
        updateScaling();
        requestLayout();
      }
    });
  }

  /**
   * A no-op unless a player exists, so repeated stops are harmless.
   */
  private void stopRendering() {
    log.d("stopRendering()");
    if (isRendering == false) {
      return;
    }
    mediaPlayerDestroy();
    post(new Runnable() {
      @Override
      public void run() {
        requestLayout();
      }
    });
  }

  /**
   * Only acts while started and rendering; loadUri uses it to switch to a new source.
   */
  private void restartRendering() {
    log.d("restartRendering()");
    if (isStarted && isRendering) {
      stopRendering();
      startRendering();
    }
  }

  @Override public boolean isPaused() {
    return isPaused;
  }

  @Override
  public void pause() {
    log.d("pause()");
    mediaPlayerPause();
  }

  @Override
  public void resume() {
    log.d("resume()");
    mediaPlayerResume();
  }

  @Override
  public Point getPreviewSize() {
    return previewSize;
  }

  @Override
  public StatsOverlay getStatsOverlay() {
    return debug;
  }

  /**
   * Reused by onMeasure to avoid allocating on every measure pass.
   */
  private final Dimension measureDim = new Dimension();

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // With a known video size, measurement can follow the video's proportions; otherwise only the
    // specs are used.
    Point size = previewSize;
    if (size != null) {
      net.midanex.sdk.util.ViewUtils.measureWithPreviewSize(measureDim, size, widthMeasureSpec, heightMeasureSpec);
    } else {
      net.midanex.sdk.util.ViewUtils.measureWithSpecs(measureDim, widthMeasureSpec, heightMeasureSpec);
    }
    setMeasuredDimension(measureDim.width, measureDim.height);
  }

  @Override
  public void setVisibility(int visibility) {
    super.setVisibility(visibility);
    if (bar != null) {
      bar.setVisibility(visibility);
    }
  }

  /**
   * The bar is dereferenced immediately, so it must be non-null; it takes this view's visibility
   * and this view as its controller.
   */
  public void setVideoPlayerBar(VideoPlayerBar bar) {
    this.bar = bar;
    this.bar.setVisibility(getVisibility());
    this.bar.setMediaPlayerController(this);
  }


  /**
   * Capture loop on its own thread: message 1 grabs and pushes one frame and reschedules itself,
   * and message 2 frees the bitmap and quits the thread. The view is held weakly, and the loop
   * stops itself once the view is gone.
   */
  private static class SenderHandler extends Handler {

    private final WeakReference<MyVideoProducerPlayerView> viewRef;
    private Bitmap frame;
    /**
     * Default interval until updateFrameInterval applies the call's framerate.
     */
    private long frameIntervalMs = 30;
    private boolean stopped;
    private final HandlerThread thread;

    private SenderHandler(HandlerThread thread, MyVideoProducerPlayerView view) {
      super(thread.getLooper());
      this.thread = thread;
      this.viewRef = new WeakReference<>(view);
    }

    /**
     * The thread is started before the handler is built because the handler needs its looper; the
     * first capture is queued at once.
     */
    public static SenderHandler start(MyVideoProducerPlayerView view) {
      HandlerThread thread =  new HandlerThread("VideoPlayerHandlerThread");
      thread.start();
      SenderHandler handler = new SenderHandler(thread, view);
      handler.sendEmptyMessage(1);
      return handler;
    }

    @Override
    public void handleMessage(Message msg) {
      // After stop only the quit message is handled, so a capture already in the queue does
      // nothing.
      if (stopped && msg.what != 2) {
        return;
      }
      boolean pushed = false;
      switch (msg.what) {
        case 1: {
          final MyVideoProducerPlayerView view = viewRef.get();
          if (view == null) {
            stop();
            return;
          }
          final long curMs = SystemClock.elapsedRealtime();
          final Sink.Video sink = view.sink;
          final Point videoSize = view.previewSize;
          try {
            if (view.isRendering && sink != null && videoSize != null) {
              final int viewWidth  = view.getWidth();
              final int viewHeight = view.getHeight();
              // The capture size fits the view into a 640 by 480 box in either orientation: a
              // 1080x1920 view gives scale min(640/1920, 480/1080) = 0.333, so frames are 360x640.
              final int maxDimen   = Math.max(viewWidth, viewHeight);
              final int minDimen   = Math.min(viewWidth, viewHeight);
              final int TARGET     = 640;
              final int TARGET2    = 480;
              float scale = Math.min(TARGET / (float) maxDimen, TARGET2 / (float) minDimen);
              final int width = (int) (viewWidth * scale);
              final int height = (int) (viewHeight * scale);
              // The bitmap is reallocated, and stream info updated, only when it is missing,
              // recycled or the target size changed; otherwise getBitmap refills the existing one.
              if (frame == null || frame.isRecycled()
                      || frame.getWidth() != width || frame.getHeight() != height) {
                frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                frame = view.getBitmap(frame);
                view.debug.setStreamInfo(width, height, true);
              } else {
                frame = view.getBitmap(frame);
              }
              // Invalidating the parent redraws the stats overlay with the new frame record.
              pushed = sink.push(frame);
              if (view.debug.getVisible()) {
                view.debug.recordFrame(pushed);
                ((ViewGroup) view.getParent()).postInvalidate();
              }
            }
          } catch (Exception e) {
            // Any capture or push error is only logged; the loop still reschedules below.
            log.e(e.getMessage());
          }
          // While paused the loop polls every 200 ms. After a successful push, the time spent is
          // subtracted to keep the cadence: interval 33 and 10 ms spent gives 23, and 40 ms spent
          // gives 0.
          long delayMs;
          if (view.isPaused) {
            delayMs = 200;
          } else {
            delayMs = frameIntervalMs;
          }
          if (pushed) {
            delayMs = Math.max(0, delayMs - (SystemClock.elapsedRealtime() - curMs));
          }
          sendEmptyMessageDelayed(1, delayMs);
          break;
        }
        // Quit path: frees the bitmap, ends the looper thread and drops the view reference.
        case 2: {
          if (frame != null) {
            frame.recycle();
            frame = null;
          }
          thread.quit();
          viewRef.clear();
          break;
        }
        default:
          super.handleMessage(msg);
      }
    }

    /**
     * Truncated milliseconds per frame, e.g. 30 fps gives 33 ms. A framerate of 0 gives an
     * infinite float, which casts to Long.MAX_VALUE.
     */
    public void updateFrameInterval(Call.Parameters parameters) {
      frameIntervalMs = (long)(1000.0f / parameters.videoFramerate());
    }

    /**
     * Queued captures are dropped first, then a single quit message is sent; the flag makes
     * repeated calls harmless.
     */
    public void stop() {
      removeCallbacksAndMessages(null);
      if (!stopped) {
        sendEmptyMessage(2);
        stopped = true;
      }
    }
  }

  /**
   * Load the resource specified by {@code uri}.
   * @param uri the resource specified by the user
   */
  public void loadUri(Uri uri) {
    log.d("loadUri(%s)", uri);
    // The new uri replaces the old one; an active player is rebuilt for it, otherwise a start is
    // attempted.
    this.uri = uri;
    if (isRendering) {
      restartRendering();
    } else {
      startRendering();
    }
  }

  /**
   * Release the previously set resource.
   */
  public void unloadUri() {
    log.d("unloadUri()");
    // The uri itself is kept, so a later onStart, new surface or loadUri can create a player for
    // it again.
    if (uri != null && isRendering) {
      stopRendering();
    }
  }

  /**
   * Reset internal state.
   */
  public void resetState() {
    restored = false;
    restoredSeekTo = 0;
    restoredPaused = false;
  }

  /**
   * Restore the video player to the last state saved.
   * @param restore state to restore
   */
  public void restore(CallParameters.VideoPlayer restore) {
    // Sets the pending seek and paused state before loading, so onPrepared applies them to the new
    // player.
    if (restore == null || restore.uri == null) {
      return;
    }
    restored = true;
    restoredSeekTo = restore.seek;
    restoredPaused = restore.paused;
    loadUri(restore.uri);
  }

  /**
   * Save the state of this video player.
   * @return the state saved.
   */
  public CallParameters.VideoPlayer saveState() {
    if (uri == null) {
      return null;
    }
    CallParameters.VideoPlayer videoPlayer = new CallParameters.VideoPlayer();
    videoPlayer.uri = uri;
    // Before the player is ready, the saved state is the start of the video and playing.
    if (isMediaPlayerReady(mp)) {
      videoPlayer.seek = getCurrentPosition();
      videoPlayer.paused = !isPlaying();
    } else {
      videoPlayer.seek = 0;
      videoPlayer.paused = false;
    }
    return videoPlayer;
  }

  private enum PlaybackState {
    IDLE,
    PREPARING,
    PREPARED,
    STARTED,
    PAUSED,
  }

  /**
   * The player is muted and non-looping and prepares asynchronously. If any step throws, nothing
   * else is set up and isRendering stays false. The posted callback dereferences playerCallback,
   * so setOnPlayerCallback must have been called first.
   */
  private void mediaPlayerInit() {
    log.d("mediaPlayerInit()");
    try {
      mpState = PlaybackState.IDLE;
      mp = new MediaPlayer();
      mp.setVolume(0f, 0f);
      mp.setOnCompletionListener(completionListener);
      mp.setOnPreparedListener(preparedListener);
      mp.setOnErrorListener(errorListener);
      mp.setOnInfoListener(infoListener);
      mp.setOnVideoSizeChangedListener(videoSizeChangedListener);
      mp.setDataSource(getContext().getApplicationContext(), uri);
      mp.setSurface(surface);
      mp.setLooping(false);
      mp.prepareAsync();
      mpState = PlaybackState.PREPARING;
    } catch (Exception e) {
      log.e("Error while creating the MediaPlayer", e);
      mpState = PlaybackState.IDLE;
      return;
    }
    isRendering = true;
    senderHandler = SenderHandler.start(this);
    senderHandler.updateFrameInterval(parameters);
    DataChannelAction.STARTED_PLAYER.send();
    post(new Runnable() {
      @Override
      public void run() {
        playerCallback.onInitialized();
      }
    });
  }

  private void mediaPlayerDestroy() {
    log.d("mediaPlayerDestroy()");
    // The sender loop is stopped before the player is released. The reset fields make
    // isMediaPlayerReady false and clear previewSize, so no frames are captured until a new player
    // reports its size.
    hideBar();
    if (senderHandler != null) {
      senderHandler.stop();
      senderHandler = null;
    }
    if (mp != null) {
      mp.stop();
      mp.reset();
      mp.release();
      mp = null;
    }
    isRendering = false;
    isPaused = false;
    previewSize = null;
    mpState = PlaybackState.IDLE;
    DataChannelAction.STOPPED_PLAYER.send();
    post(new Runnable() {
      @Override
      public void run() {
        playerCallback.onReleased();
      }
    });
  }

  private void mediaPlayerResume() {
    log.d("mediaPlayerResume()");
    // Ignored until prepared. If start throws, a toast is shown and the video is unloaded;
    // otherwise state, bar, channel message and callback all report playing even if it already
    // was.
    if (!isMediaPlayerReady(mp)) {
      return;
    }
    isPaused = false;
    if (!mp.isPlaying()) {
      try {
        mp.start();
      } catch (RuntimeException e) {
        Toast.makeText(getContext(), R.string.universal_call_error_video_file, Toast.LENGTH_SHORT).show();
        unloadUri();
        return;
      }
    }
    mpState = PlaybackState.STARTED;
    showBar();
    DataChannelAction.RESUMED_PLAYER.send();
    post(new Runnable() {
      @Override
      public void run() {
        playerCallback.onResumed();
      }
    });
  }

  private void mediaPlayerPause() {
    log.d("mediaPlayerPause()");
    // Ignored until prepared; the paused flag also slows the sender loop to 200 ms polls.
    if (!isMediaPlayerReady(mp)) {
      return;
    }
    isPaused = true;
    if (mp.isPlaying()) {
      mp.pause();
    }
    mpState = PlaybackState.PAUSED;
    DataChannelAction.PAUSED_PLAYER.send();
    post(new Runnable() {
      @Override
      public void run() {
        playerCallback.onPaused();
      }
    });
  }

  public void seekToRelative(int offset) {
    log.d("seekToRelative(%d)", offset);
    if (!isMediaPlayerReady(mp)) {
      return;
    }
    // The target is clamped to the range from 0 to the duration: at 55000 of 60000 ms, an offset
    // of 10000 seeks to 60000; at 5000, an offset of -10000 seeks to 0.
    int i = mp.getCurrentPosition();
    mp.seekTo(Math.max(0, Math.min(i + offset, mp.getDuration())));
  }

  @Override
  public void startSeek() {
    log.d("startSeek()");
    // Only notifies the callback on the UI thread; the actual seek comes through seekTo.
    post(new Runnable() {
      @Override
      public void run() {
        playerCallback.onSeekStarted();
      }
    });
  }

  @Override
  public void seekTo(int pos) {
    log.d("seekTo(%d)", pos);
    if (!isMediaPlayerReady(mp)) {
      return;
    }
    mp.seekTo(pos);
  }

  @Override
  public int getDuration() {
    if (!isMediaPlayerReady(mp)) {
      return 0;
    }
    return mp.getDuration();
  }

  @Override
  public int getCurrentPosition() {
    if (!isMediaPlayerReady(mp)) {
      return 0;
    }
    return mp.getCurrentPosition();
  }

  @Override
  public boolean isPlaying() {
    return isMediaPlayerReady(mp) && mp.isPlaying();
  }

  /**
   * Requires the view to be started and rendering as well as the player to be past preparation, so
   * getters return 0 or false at all other times.
   */
  private boolean isMediaPlayerReady(MediaPlayer mp) {
    return mp != null && isStarted && isRendering
            && mpState != PlaybackState.IDLE
            && mpState != PlaybackState.PREPARING;
  }

  private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
    @Override
    public void onCompletion(MediaPlayer m) {
      // At the end, playback is paused and rewound to 0, leaving the player ready at the start
      // instead of stopping.
      log.d("onCompletion()");
      pause();
      seekTo(0);
    }
  };

  private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
    @Override
    public void onPrepared(final MediaPlayer mp) {
      log.d("onPrepared()");
      // If the view was stopped during preparation, the new player is destroyed. A restored paused
      // state resumes and then pauses, so the bar is shown and both callbacks fire, leaving the
      // video paused at the restored position.
      mpState = PlaybackState.PREPARED;
      if (isStarted && isRendering) {
        if (restored) {
          log.d("use restored values (seek:%d, paused:%b)",
                  restoredSeekTo, restoredPaused);
          restored = false;
          seekTo(restoredSeekTo);
          if (restoredPaused) {
            mediaPlayerResume();
            mediaPlayerPause();
          } else {
            mediaPlayerResume();
          }
        } else {
          mediaPlayerResume();
        }
      } else {
        mediaPlayerDestroy();
      }
    }
  };

  private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
    @Override
    public boolean onError(MediaPlayer mp, final int what, int extra) {
      // Any error stops the whole view through onStop. Returning true marks it handled, so
      // MediaPlayer does not also call the completion listener.
      log.d("onError(what:" + what + " extra:" + extra);
      onStop();
      return true;
    }
  };

  private MediaPlayer.OnInfoListener infoListener = new MediaPlayer.OnInfoListener() {
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
      // Info events are not handled; returning false reports them as unhandled.
      return false;
    }
  };

  private MediaPlayer.OnVideoSizeChangedListener videoSizeChangedListener
      = new MediaPlayer.OnVideoSizeChangedListener() {
    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
      // Only the size and a layout pass are updated here; scaling is recomputed when the resulting
      // view size change reaches onSizeChanged.
      log.d("onVideoSizeChanged(width:" + width + " height:" + height);
      previewSize = new Point(width, height);
      postRequestLayout();
    }
  };

  public void showBar() {
    log.d("showBar()");
    // Shown only while the player is ready; off the UI thread it reposts itself and checks
    // readiness again when run.
    if (!isMediaPlayerReady(mp) || bar == null) {
      return;
    }
    if (Looper.getMainLooper() == Looper.myLooper()) {
      bar.show();
    } else {
      post(new Runnable() {
        @Override
        public void run() {
          showBar();
        }
      });
    }
  }

  public void hideBar() {
    log.d("hideBar()");
    // Unlike showBar, there is no readiness check, so it still works during teardown.
    if (bar == null) {
      return;
    }
    if (Looper.getMainLooper() == Looper.myLooper()) {
      bar.hide();
    } else {
      post(new Runnable() {
        @Override
        public void run() {
          hideBar();
        }
      });
    }
  }

  /**
   * A copy of the current frame
   * ready to be sent to the remote endpoint.
   * @return current frame
   */
  public Bitmap snapshot() {
    // Copies the sender's latest captured frame, or returns null if there is none. The copy is
    // mutable only under a MyVideoProducerWrapper, whose overlay is drawn onto it at bitmap size
    // and then reset to the wrapper's size. Jni.nConvertBGR2RGB is applied to every copy.
    SenderHandler handler = senderHandler;
    if (handler == null) {
      return null;
    } else {
      Bitmap frame = handler.frame;
      if (frame == null || frame.isRecycled() == true) {
        return null;
      }
      ViewParent parent = getParent();
      Bitmap copy = frame.copy(frame.getConfig(), parent instanceof MyVideoProducerWrapper);
      Jni.nConvertBGR2RGB(copy);
      if ((parent instanceof MyVideoProducerWrapper) == true) {
        Canvas canvas = new Canvas(copy);
        MyVideoProducerWrapper wrapper = (MyVideoProducerWrapper) parent;
        wrapper.overlay.updateBounds(copy.getWidth(), copy.getHeight());
        wrapper.overlay.draw(canvas);
        wrapper.overlay.updateBounds(wrapper.getWidth(), wrapper.getHeight());
      }
      return copy;
    }
  }

  /**
   * Each callback is posted to the UI thread from the player lifecycle and seek methods.
   */
  private PlayerCallback playerCallback;
  public interface PlayerCallback {
    void onInitialized();
    void onReleased();
    void onPaused();
    void onResumed();
    void onSeekStarted();
  }
}
