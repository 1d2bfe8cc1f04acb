package net.midanex.sdk;

import android.hardware.Camera;
import android.os.Parcel;
import android.os.Parcelable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import net.midanex.sdk.event.call.VideoEvent;
import net.midanex.sdk.event.call.VideoProfileEvent;
import net.midanex.sdk.internal.Preconditions;
import net.midanex.sdk.util.Logger;

/**
 * Controls the sending and receiving of video for a {@link Call}.
 */
@SuppressWarnings("unused")
public class VideoModule {

  private static final Logger log = Logger.get(Logger.Internal.VIDEO);

  private final Rtcc rtcc;
  private final Call call;
  private final FrameFetcher frameFetcher;

  /**
   * Checked by every public entry point and by the status updates. Once set, nothing in this class
   * clears it, so a torn-down module ignores all later calls.
   */
  private boolean isTeardown;
  /**
   * Atomic flags let isSending() and isReceiving() be read without the monitor. Changes happen
   * under synchronized methods through compareAndSet, so each real transition fires side effects
   * once.
   */
  private final AtomicBoolean isSending = new AtomicBoolean(false);
  private final AtomicBoolean isReceiving = new AtomicBoolean(false);

  /**
   * Null until the native layer reports a profile level through updateProfile(int).
   */
  Profile requestedProfile = null;

  /**
   * Held weakly, so binding a producer here does not keep it alive. Callers must keep their own
   * strong reference or the producer may vanish without onStop() or onUnbind().
   */
  private WeakReference<VideoProducer> producerReference = new WeakReference<>(null);

  VideoModule(final Rtcc rtcc, final Call call, final FrameFetcher frameFetcher) {
    this.rtcc = rtcc;
    this.call = call;
    this.frameFetcher = frameFetcher;
  }

  /** @return A reference to the {@link Rtcc} object this module is bound to. */
  public Rtcc rtcc() {
    return rtcc;
  }

  /** @return The {@link Call} that this module is bound to. */
  public Call call() {
    return call;
  }

  /**
   * Applies both directions with status=true so each helper skips its own event. One combined
   * VideoEvent is then posted, even if neither flag changed.
   */
  synchronized void updateStatus(final boolean isReceiving) {
    // The same flag drives sending and receiving here, so one call turns both on or both off.
    updateSendingStatus(isReceiving, true);
    updateReceivingStatus(isReceiving, true);
    rtcc.bus.post(new VideoEvent(call, this.isSending.get(), this.isReceiving.get()));
  }

  synchronized void updateSendingStatus(final boolean isSending) {
    updateSendingStatus(isSending, false);
  }

  /**
   * The status argument suppresses the VideoEvent when the caller posts a combined one itself.
   */
  private synchronized void updateSendingStatus(
      final boolean isSending, final boolean status) {
    if (this.isTeardown) return;
    // Only proceeds on a real transition. Calling again with the value already held returns
    // without notifying the producer or posting an event.
    if (!this.isSending.compareAndSet(!isSending, isSending)) return;

    final VideoProducer producer = producerReference.get();
    if (producer != null) {
      if (isSending) producer.onStart();
      else producer.onStop();
    }

    if (!status) rtcc.bus.post(new VideoEvent(call, this.isSending.get(), this.isReceiving.get()));
  }

  /** Updates the receiving video status and posts the {@link VideoEvent}. */
  synchronized void updateReceivingStatus(final boolean isReceiving) {
    updateReceivingStatus(isReceiving, false);
  }

  /**
   * The status argument suppresses the VideoEvent when the caller posts a combined one itself.
   */
  private synchronized void updateReceivingStatus(
      final boolean isReceiving, final boolean status) {
    if (this.isTeardown) return;
    // Only proceeds on a real transition, so frameFetcher start and stop calls are never repeated
    // for the same state.
    if (!this.isReceiving.compareAndSet(!isReceiving, isReceiving)) return;

    if (isReceiving) frameFetcher.startVideo();
    else frameFetcher.stopVideo();

    // Only one-to-one calls mirror the receiving state onto the single participant. Conference
    // participants are not touched here.
    if (!call.isConference()) {
      final Participant participant = call.participant();
      if (participant != null) {
        final VideoConsumer consumer = participant.videoConsumer();
        // Guards against starting an already started consumer, or stopping a stopped one.
        if (consumer != null && consumer.isStarted() != isReceiving) {
          if (isReceiving) consumer.onStart();
          else consumer.onStop();
        }
        // Receiving video in a one-to-one call means the remote participant is sending it.
        participant.isSendingVideo.set(isReceiving);
      }
    }

    if (status) return;

    rtcc.bus.post(new VideoEvent(call, this.isSending.get(), this.isReceiving.get()));
  }

  /** Maps the native profile level to a {@link Profile} (VGA for unknown levels) and applies it. */
  synchronized void updateProfile(final int level) {
    // Native levels -1..3 map in ascending order of resolution. Any other value falls back to VGA.
    switch (level) {
      case -1:
        this.updateProfile(Profile.QCIF);
        break;
      case 0:
        this.updateProfile(Profile.QVGA);
        break;
      case 1:
        this.updateProfile(Profile.VGA);
        break;
      case 2:
        this.updateProfile(Profile.WVGA);
        break;
      case 3:
        this.updateProfile(Profile.HD_720);
        break;
      default:
        this.updateProfile(Profile.VGA);
        break;
    }
  }

  /** Stores the requested profile, applies it to the call parameters and posts a {@link VideoProfileEvent}. */
  private synchronized void updateProfile(final Profile profile) {
    requestedProfile = profile;
    call.parameters().videoProfile(profile);
    rtcc.bus.post(new VideoProfileEvent(call, profile));
  }

  // region Send/Receive Video

  /**
   * Requests to start sending video to the other parties. Once started, {@link #isSending()} will
   * be true.
   *
   * @see #stop()
   */
  @SuppressWarnings("ConstantConditions")
  public void start() {
    log.d("start()");
    // Checks
    if (!ensureNotTeardown()) return;
    // Check the call RTCC handle
    if (!Preconditions.checkRtccStatus(log, rtcc, Rtcc.Status.CONNECTED)) return;
    // Check the call status...
    if (!Preconditions.checkCallStatus(log, call, Call.Status.ACTIVE)) return;

    // Only logged; the native request is still sent when already sending.
    if (isSending.get()) {
      log.i("Call is already [sending] video");
    }

    // Ask the SDK to start sending video frames
    call.nativeInterface.control(Call.Control.STARTVIDEO, call.id);
  }

  /**
   * Requests to stop sending video to the other parties. Once stopped, {@link #isSending()} will
   * become false.
   *
   * @see #start()
   */
  @SuppressWarnings("ConstantConditions")
  public void stop() {
    log.d("stop()");
    // Checks
    if (!ensureNotTeardown()) return;
    // Check the call RTCC handle
    if (!Preconditions.checkRtccStatus(log, rtcc, Rtcc.Status.CONNECTED)) return;
    // Check the call status...
    if (!Preconditions.checkCallStatus(log, call, Call.Status.ACTIVE)) return;

    // Only logged; the native request is still sent when not sending.
    if (!isSending.get()) {
      log.i("Call must be [sending] video");
    }

    // Ask the SDK to stop sending video frames
    call.nativeInterface.control(Call.Control.STOPVIDEO, call.id);
  }

  /**
   * Checks whether this call has its video receiving (you'll be receiving video from remote
   * parties).
   *
   * @return True if the video is receiving, false otherwise.
   */
  public boolean isReceiving() {
    return isReceiving.get();
  }

  /**
   * Checks whether this call has its video sending (other parties will receive video from you).
   *
   * @return True if the video is sending, false otherwise.
   */
  public boolean isSending() {
    return isSending.get();
  }

  public Profile requestedProfile() {
    return requestedProfile;
  }
  // endregion

  // region Video Producer
  /**
   * Binds the passed producer to the call's video sink; passing null only releases the current
   * producer. Any previously bound producer is stopped (if started) and unbound first.
   *
   * <p>While bound, {@link VideoProducer#onStart()} is invoked whenever {@link #isSending()}
   * becomes `true` (immediately if it already is) and {@link VideoProducer#onStop()} whenever it
   * becomes `false`.
   *
   * @param producer The {@link VideoProducer} providing video frames to the {@link
   *     VideoModule#call()}, or null.
   */
  public void producer(final VideoProducer producer) {
    if (log.d()) {
      log.d("producer(%s)", String.valueOf(producer));
    }
    // Checks
    if (!ensureNotTeardown()) return;

    // Already bound, nothing to do
    if (producerReference.get() == producer) return;

    // Unbind the old producer if any...
    teardownProducer();

    // Check if unbinding
    if (producer == null) return;

    // Bind the new producer
    producer.onBind(call, call.videoSink);

    // Check if we need to start
    if (isSending.get()) {
      // A producer bound mid-call starts at once instead of waiting for the next sending
      // transition.
      producer.onStart();
    }

    // The reference is stored only after onBind and onStart. A throw in either leaves no producer
    // bound.
    producerReference = new WeakReference<>(producer);
  }

  /** @return The current {@link VideoProducer} or null if not present. */
  public VideoProducer producer() {
    return producerReference.get();
  }

  /** Releases the current {@link VideoProducer} reference. */
  public void releaseProducer() {
    log.d("releaseProducer()");
    teardownProducer();
  }
  // endregion

  private boolean ensureNotTeardown() {
    if (isTeardown) {
      log.i("VideoModule must not be [teardown]");
      return false;
    }
    return true;
  }

  /**
   * Not synchronized: isTeardown is a plain field, so the status updates see it only through the
   * ordinary visibility rules of Java.
   */
  void teardown() {
    isTeardown = true;

    // Release video producer
    teardownProducer();
  }

  /**
   * Stops the producer only if it reports started, then always unbinds it and clears the
   * reference. Does nothing when none is bound or it was collected.
   */
  @SuppressWarnings("ConstantConditions")
  private void teardownProducer() {
    final VideoProducer p = producerReference.get();
    if (p == null) return;

    // Shutdown the current producer...
    if (p.isStarted()) p.onStop();
    p.onUnbind();
    producerReference.clear();
  }

  // region CameraSource
  /** Contains the information of the camera to use for the video source. */
  public static class CameraSource implements Parcelable {

    /**
     * Resolved once at class load. Either is null when the device has no camera facing that way.
     */
    public static final CameraSource BACK = find(Camera.CameraInfo.CAMERA_FACING_BACK);
    public static final CameraSource FRONT = find(Camera.CameraInfo.CAMERA_FACING_FRONT);

    public final int id;
    public final int facing;
    public final int orientation;

    protected CameraSource(final int id, final int facing, final int orientation) {
      this.id = id;
      this.facing = facing;
      this.orientation = orientation;
    }

    /** @return A new {@link CameraSource} object for the passed {@link Camera.CameraInfo#facing} */
    private static CameraSource find(final int targetFacing) {

      final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
      // A camera whose info cannot be read is skipped, and the search goes on with the next id.
      for (int id = 0; id < Camera.getNumberOfCameras(); id++) {

        try {
          Camera.getCameraInfo(id, cameraInfo);
        } catch (final Exception ignored) {
          ignored.printStackTrace();
          continue;
        }

        // Found!
        if (cameraInfo.facing == targetFacing)
          return new CameraSource(id, cameraInfo.facing, cameraInfo.orientation);
      }

      // Not found
      return null;
    }

    public boolean isFront() {
      return this.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    public boolean isBack() {
      return this.facing == Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    /** @return A list with all the {@link CameraSource} present on this device. */
    public static ArrayList<CameraSource> getAll() {

      final int count = Camera.getNumberOfCameras();
      final ArrayList<CameraSource> list = new ArrayList<>(count);
      final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

      for (int i = 0; i < count; i++) {
        // Unlike find(), a failing getCameraInfo here propagates, and no list is returned.
        Camera.getCameraInfo(i, cameraInfo);
        list.add(new CameraSource(i, cameraInfo.facing, cameraInfo.orientation));
      }

      return list;
    }

    /** @return The first available {@link Camera} source on the device. */
    public static CameraSource getFirstAvailable() {

      final int count = Camera.getNumberOfCameras();
      final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
      // No cameras gives null. Otherwise camera id 0 is returned whatever its facing.
      if (count == 0) return null;

      Camera.getCameraInfo(0, cameraInfo);
      return new CameraSource(0, cameraInfo.facing, cameraInfo.orientation);
    }

    /**
     * Reads fields in the same order writeToParcel writes them: id, facing, orientation.
     */
    protected CameraSource(Parcel in) {
      id = in.readInt();
      facing = in.readInt();
      orientation = in.readInt();
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeInt(id);
      dest.writeInt(facing);
      dest.writeInt(orientation);
    }

    public static final Creator<CameraSource> CREATOR =
        new Creator<CameraSource>() {
          @Override
          public CameraSource createFromParcel(Parcel in) {
            return new CameraSource(in);
          }

          @Override
          public CameraSource[] newArray(int size) {
            return new CameraSource[size];
          }
        };

    @Override
    public String toString() {
      return "CameraSource{"
          + "id="
          + id
          + ", facing="
          + (facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back")
          + ", orientation="
          + orientation
          + '}';
    }
  }
  // endregion

  public enum Profile {
    QCIF(176, 144),
    QVGA(320, 240),
    VGA(640, 480),
    WVGA(854, 480),
    HD_720(1280, 720);

    /**
     * high is the width and low the height, e.g. VGA is 640x480.
     */
    public final int high;
    public final int low;

    Profile(final int high, final int low) {
      this.high = high;
      this.low = low;
    }

    /**
     * Wraps around: HD_720.next() is QCIF.
     */
    public Profile next() {
      final Profile[] subValues = Profile.values();
      return subValues[(this.ordinal() + 1) % subValues.length];
    }

    public Profile previous() {
      final Profile[] subValues = Profile.values();
      // Adding length keeps the index from going negative: QCIF.previous() is (5+0-1)%5=4, which
      // is HD_720.
      return subValues[(subValues.length + this.ordinal() - 1) % subValues.length];
    }
  }
}
