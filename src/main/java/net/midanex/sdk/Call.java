/*
 * Models one audio/video call: it holds the call's identity, type and lifecycle status, turns
 * numeric status codes from the native layer into Status values and StatusEvent posts on the Rtcc
 * bus, and sends start and stop commands through a Native interface whose JNI implementation
 * queues them on one background thread. The inbound and outbound constructors build the per-call
 * video, screenshare, audio and conference modules and post the initial CREATING status. created()
 * then assigns the native id and starts outbound or conference calls, while inbound calls wait for
 * accept(). When an ended code arrives, end() tears down the participant, the connectivity
 * receiver and each submodule, then resets the call module. Nested types carry call options in a
 * Bundle, app-wide byte counters, stats snapshots and quality indicators.
 */
package net.midanex.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Bundle;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.midanex.sdk.event.call.SipEvent;
import net.midanex.sdk.event.call.StatusEvent;
import net.midanex.sdk.internal.CodeNames;
import net.midanex.sdk.internal.ExceptionFactory;
import net.midanex.sdk.internal.platform.DeviceUtils;
import net.midanex.sdk.util.Logger;

import static android.os.SystemClock.elapsedRealtime;
import static android.text.format.DateUtils.formatElapsedTime;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static net.midanex.sdk.internal.Preconditions.checkCallStatus;
import static net.midanex.sdk.internal.Preconditions.checkCallStatusAny4;
import static net.midanex.sdk.internal.Preconditions.checkRtccStatus;
import static net.midanex.sdk.internal.Preconditions.checkRtccStatusAny2;

public class Call {
  public static final int UNDEFINED_ID = -1;
  private final Logger log = Logger.get(Logger.Internal.CALL);
  private final Rtcc rtcc;
  final CallModule callModule;
  final AudioModule audioModule;
  final VideoModule videoModule;
  final ScreenshareModule screenshareModule;
  final ConferenceModule conferenceModule;
  final Sink.Video videoSink;
  final Sink.Screenshare screenshareSink;
  final FrameFetcher frameFetcher;
  final Native nativeInterface;
  /**
   * Stays UNDEFINED_ID until created() supplies the native id; hangup() checks it to decide
   * whether STOP can be sent now or must wait for created().
   */
  int id = UNDEFINED_ID;
  String key;
  Status status = Status.CREATING;
  Type type = Type.UNKNOWN;
  String sipId;
  Parameters parameters = new Parameters();
  /**
   * Set by deny() and hangup(). created() sends STOP instead of starting when it is set, and the
   * locally-ended code maps to LOCAL only when it is set, otherwise to UNEXPECTED.
   */
  private boolean hasRequestedHangup;

  private RemoteType remoteType = RemoteType.UNKNOWN;
  private EndReason endReason;

  private Participant participant;

  /**
   * Null while the call runs; it is frozen when the ended code arrives, so traffic() stops growing
   * after that.
   */
  private Traffic traffic;
  /**
   * Byte counters of the whole app uid, captured when this Call object is built; later Traffic
   * values subtract them to get the bytes moved since then.
   */
  private Traffic referenceTraffic = new Traffic();

  /**
   * Uses the monotonic elapsedRealtime clock, so durations ignore wall-clock changes; a zero in
   * activeTimestamp or endTimestamp means that moment has not happened yet.
   */
  private final long startTimestamp = elapsedRealtime();
  private long activeTimestamp = 0;
  private long endTimestamp = 0;
  private BroadcastReceiver connectivityReceiver;

  /**
   * Takes every collaborator ready-made, unlike the two constructors below that build the
   * submodules themselves, and posts no initial status event.
   */
  Call(Rtcc rtcc, CallModule callModule,
       AudioModule audioModule, VideoModule videoModule, ScreenshareModule screenshareModule, ConferenceModule conferenceModule,
       Sink.Video videoSink, Sink.Screenshare screenshareSink, FrameFetcher frameFetcher, Native nativeInterface) {
    this.rtcc = rtcc;
    this.callModule = callModule;
    this.audioModule = audioModule;
    this.videoModule = videoModule;
    this.screenshareModule = screenshareModule;
    this.conferenceModule = conferenceModule;
    this.videoSink = videoSink;
    this.screenshareSink = screenshareSink;
    this.frameFetcher = frameFetcher;
    this.nativeInterface = nativeInterface;
  }

  // constructor for incoming call
  Call(Rtcc rtcc, CallModule callModule, Native nativeInterface, int callId, String sipUri) {
    this.rtcc = rtcc;
    this.callModule = callModule;
    this.nativeInterface = nativeInterface;
    // The SIP URI from the native side serves as the key, and the id is already known, so hangup()
    // can send STOP at once.
    this.key = sipUri;
    this.id = callId;
    // Inbound calls are never started by created(); they start only through accept(), which
    // requires status RINGING.
    this.type = Type.CALL_INBOUND;

    // create sub modules
    this.videoSink = new Sink.Video(this.rtcc, this);
    this.screenshareSink = new Sink.Screenshare(this.rtcc, this);
    this.frameFetcher = new FrameFetcher(this);
    // The frame fetcher is passed to both the video and the screenshare module, so it is built
    // before either of them.
    this.videoModule = new VideoModule(this.rtcc, this, frameFetcher);
    this.screenshareModule = new ScreenshareModule(this.rtcc, this, ScreenshareModule.Native.JNI, frameFetcher);
    this.audioModule = new AudioModule(this.rtcc, this, AudioModule.Native.JNI);
    this.conferenceModule = new ConferenceModule(this.rtcc, this, ConferenceModule.Native.JNI);

    // Listeners learn of the new call at once through a CREATING status event.
    this.rtcc.bus.post(new StatusEvent(this, this.status));
  }

  // constructor for outgoing call
  Call(Rtcc rtcc, CallModule callModule, Native nativeInterface,
       String key, Type type, Parameters parameters) {
    this.rtcc = rtcc;
    this.callModule = callModule;
    this.nativeInterface = nativeInterface;
    this.key = key;
    // Copied so that later changes to the caller's Parameters object don't alter this call; a null
    // argument leaves every option at its default.
    this.parameters = new Parameters(parameters);
    this.type = type;

    // create sub modules
    this.videoSink = new Sink.Video(this.rtcc, this);
    this.screenshareSink = new Sink.Screenshare(this.rtcc, this);
    this.frameFetcher = new FrameFetcher(this);
    this.videoModule = new VideoModule(this.rtcc, this, frameFetcher);
    this.screenshareModule = new ScreenshareModule(this.rtcc, this, ScreenshareModule.Native.JNI, frameFetcher);
    this.audioModule = new AudioModule(this.rtcc, this, AudioModule.Native.JNI);
    this.conferenceModule = new ConferenceModule(this.rtcc, this, ConferenceModule.Native.JNI);

    this.rtcc.bus.post(new StatusEvent(this, this.status));
  }

  /**
   * Runs once the native layer has created the call; it returns without effect unless the status
   * is still CREATING.
   */
  void created(int id, int code, String key) {
    if (!checkCallStatus(this.log, this, Status.CREATING)) {
      return;
    }
    this.id = id;
    this.key = key;

    // A conference-attendee call reported with code 65535 is treated from here on as an ordinary
    // outbound call, which also makes isConference() false, so a remote participant is created
    // below.
    if (this.type == Type.CONFERENCE_ATTENDEE && code == 65535) {
      this.type = Type.CALL_OUTBOUND;
    }
    // Conferences get no single remote participant; for one-to-one calls the participant is built
    // from the key just received.
    if (!this.isConference()) {
      this.participant = Participant.createRemote(this.rtcc, this, key);
    }

    // Honours a hangup() made while the id was still UNDEFINED_ID: STOP is sent now that the id
    // exists, and the call is not started.
    if (this.hasRequestedHangup) {
      this.log.d("Call created, but hangup was requested before");
      this.nativeInterface.control(Control.STOP, this.id);
    } else {
      // Inbound calls are left out here because they start through accept().
      if (this.type == Type.CALL_OUTBOUND ||
          this.type == Type.CONFERENCE_ATTENDEE ||
          this.type == Type.CONFERENCE_HOST) {
        this.startInternal();
      }
    }
  }

  public Rtcc rtcc() {
    return rtcc;
  }

  public int id() {
    return id;
  }

  public String key() {
    return key;
  }

  public Type type() {
    return type;
  }

  public Status status() {
    return this.status;
  }

  /**
   * Maps a native status code to a Status and posts a StatusEvent only on a change, so a repeated
   * code is silent. Example: 28977 sets remoteType to WEBRTC, stamps activeTimestamp and, if the
   * status was PROCEEDING, posts ACTIVE.
   */
  void updateStatus(int status) {
    if (this.log.d()) {
      this.log.d("updateStatus(status=%s)", CodeNames.CallStatusNames.nameOf(status));
    }
    Status newStatus = null;
    switch (status) {
      case 28960: // ringing
        newStatus = Status.RINGING;
        break;
      case 29008: // proceeding
        newStatus = Status.PROCEEDING;
        break;
      // No newStatus is set, so the check at the end posts nothing.
      case 28976:
        // do not report this special status, the next callback reflects ACTIVE
        this.log.d("Waiting for secondary ACTIVE callback");
        break;
      case 28977: // active with a WebRTC remote
      case 28978: // active with a driver remote
        if (status == 28977) {
          this.remoteType = RemoteType.WEBRTC;
        }
        if (status == 28978) {
          this.remoteType = RemoteType.DRIVER;
        }
        newStatus = Status.ACTIVE;
        // Each ACTIVE code stamps the time again, so activeDuration counts from the latest one.
        this.activeTimestamp = elapsedRealtime();
        // Pushes the current network type and carrier to the native layer on each ACTIVE code.
        this.updateNetworkInfo();
        // The receiver is registered on the first ACTIVE callback and kept until end() unregisters it.
        if (this.connectivityReceiver == null) {
          this.registerConnectivityReceiver();
        }
        break;
      case 28992: // ended by remote
      case 28993: // ended locally
      case 28994: // dead party
        newStatus = Status.ENDED;
        switch (status) {
          case 28992:
            this.endReason = EndReason.REMOTE;
            break;
          case 28993:
            // The same code counts as LOCAL only after deny() or hangup(); otherwise the local end
            // was not asked for and is reported as UNEXPECTED.
            this.endReason = this.hasRequestedHangup ? EndReason.LOCAL : EndReason.UNEXPECTED;
            break;
          case 28994:
            this.endReason = EndReason.DEAD_PARTY;
            break;
          default:
            this.endReason = EndReason.UNEXPECTED;
            break;
        }
        // The end time and frozen traffic are set before toString() is logged, so the log line
        // shows the final duration and byte counts.
        this.endTimestamp = elapsedRealtime();
        this.traffic = new Traffic(this.referenceTraffic);
        this.log.i(this.toString());
        // Teardown runs before the status becomes ENDED and the event is posted, so listeners of
        // the ENDED event see a call whose modules are already torn down.
        this.end();
        break;
      default:
        // Unknown codes return early, leaving the status unchanged and posting nothing.
        this.log.i("updateStatus(status=%s) Unknown status", status);
        return;
    }
    if (newStatus != null && newStatus != this.status) {
      this.status = newStatus;
      this.rtcc.bus.post(new StatusEvent(this, newStatus));
    }
  }

  /**
   * Listens for connectivity broadcasts while the call lasts; the receiver starts from the network
   * type at registration, or -1 when no network is active.
   */
  private void registerConnectivityReceiver() {
    this.connectivityReceiver = new BroadcastReceiver() {
      private int lastType = this.getCurrentType();

      private int getCurrentType() {
        NetworkInfo networkInfo = ((ConnectivityManager) Call.this.rtcc.context().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return networkInfo != null ? networkInfo.getType() : -1;
      }

      @Override
      public void onReceive(Context context, Intent intent) {
        NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // Broadcasts where no network is connected or connecting are skipped, so lastType keeps
        // the last usable type.
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
          Call.this.log.d(networkInfo.toString());
          int currentType = networkInfo.getType();
          this.lastType = currentType;
        }
      }
    };
    // Registered on the Rtcc context; end() unregisters it on the same context so the receiver
    // does not outlive the call.
    this.rtcc.context().registerReceiver(this.connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
  }

  /**
   * Takes the network label and carrier name from DeviceUtils, logs them and hands them to the
   * native layer.
   */
  private void updateNetworkInfo() {
    String networkType = DeviceUtils.getNetworkType(this.rtcc.context()).label;
    String carrierName = DeviceUtils.getCarrierName(this.rtcc.context());
    this.log.i("updateNetworkInfo(type:%s, carrier:%s)", networkType, carrierName);
    this.nativeInterface.setNetworkInfo(networkType, carrierName);
  }

  /**
   * Counts from object creation, not from ACTIVE; while the call runs, the current clock stands in
   * for the end. Example: start 10,000 ms and end 70,000 ms give 60,000 ms.
   */
  public long duration() {
    return (this.endTimestamp == 0 ? elapsedRealtime() : this.endTimestamp) - this.startTimestamp;
  }

  /**
   * Zero if the call never became active; otherwise the span from the latest ACTIVE stamp to the
   * end, or to now.
   */
  public long activeDuration() {
    if (this.activeTimestamp == 0) {
      return 0;
    }
    return (this.endTimestamp == 0 ? elapsedRealtime() : this.endTimestamp) - this.activeTimestamp;
  }

  public String sipId() {
    return sipId;
  }

  /**
   * Stores the SIP id and always posts a SipEvent, even when the value is unchanged.
   */
  void updateSipId(String sipId) {
    this.sipId = sipId;
    this.rtcc.bus.post(new SipEvent(this, this.sipId));
  }

  public RemoteType remoteType() {
    return remoteType;
  }

  public EndReason endReason() {
    return endReason;
  }

  public Participant participant() {
    return participant;
  }

  public boolean isConference() {
    return this.type == Type.CONFERENCE_HOST || this.type == Type.CONFERENCE_ATTENDEE;
  }

  /**
   * Accepts with default parameters, so video is on and START is sent rather than STARTNOVIDEO.
   */
  public void accept() {
    if (this.log.d()) {
      this.log.d("accept()");
    }
    this._accept(new Parameters());
  }

  /**
   * Rejects null up front; the no-argument accept() is the way to take the defaults.
   */
  public void accept(Parameters parameters) {
    if (this.log.d()) {
      this.log.d("accept(parameters=%s)", parameters);
    }
    if (parameters == null) {
      throw ExceptionFactory.nullPointer("[parameters] must not be null");
    }
    this._accept(parameters);
  }

  /**
   * Only a RINGING call on a CONNECTED Rtcc can be accepted; otherwise it returns without effect.
   * The given parameters replace the call's own as a copy before the start command is chosen from
   * them.
   */
  private void _accept(Parameters parameters) {
    if (!checkRtccStatus(this.log, this.rtcc, Rtcc.Status.CONNECTED)) {
      return;
    }
    if (!checkCallStatus(this.log, this, Status.RINGING)) {
      return;
    }
    this.parameters = new Parameters(parameters);
    this.startInternal();
  }

  /**
   * Also allowed while the network is lost; the flag is set before STOP so the later locally-ended
   * code is reported as LOCAL.
   */
  public void deny() {
    this.log.d("deny()");
    if (!checkRtccStatusAny2(this.log, this.rtcc, Rtcc.Status.CONNECTED, Rtcc.Status.NETWORK_LOST)) {
      return;
    }
    if (!checkCallStatus(this.log, this, Status.RINGING)) {
      return;
    }
    this.hasRequestedHangup = true;
    this.nativeInterface.control(Control.STOP, this.id);
  }

  public void hangup() {
    this.log.d("hangup()");
    if (!checkRtccStatusAny2(this.log, this.rtcc, Rtcc.Status.CONNECTED, Rtcc.Status.NETWORK_LOST)) {
      return;
    }
    // ENDED is not among the allowed states, so a hangup after the end does nothing.
    if (!checkCallStatusAny4(this.log, this,
        Status.CREATING, Status.PROCEEDING, Status.RINGING,
        Status.ACTIVE)) {
      return;
    }
    this.hasRequestedHangup = true;
    // Before created() there is no native id to address; the flag alone makes created() send STOP.
    if (this.id == UNDEFINED_ID) {
      this.log.d("Call not yet created, requesting hangup on next status");
    } else {
      this.nativeInterface.control(Control.STOP, this.id);
    }
  }

  /**
   * Chooses START or STARTNOVIDEO from the current parameters' video flag; with the JNI
   * implementation the command runs later on its executor thread.
   */
  private void startInternal() {
    if (this.parameters.video()) {
      this.nativeInterface.control(Control.START, this.id);
    } else {
      this.nativeInterface.control(Control.STARTNOVIDEO, this.id);
    }
  }

  public Parameters parameters() {
    return this.parameters;
  }

  public VideoModule video() {
    return this.videoModule;
  }

  public ScreenshareModule screenshare() {
    return this.screenshareModule;
  }

  public AudioModule audio() {
    return this.audioModule;
  }

  public ConferenceModule conference() {
    return this.conferenceModule;
  }

  /**
   * The wall-clock time is stamped first, then the native side fills the other fields
   * synchronously on the caller's thread.
   */
  public Stats stats() {
    Stats stats = new Stats();
    stats.timestamp = System.currentTimeMillis();
    this.nativeInterface.getStats(stats);
    return stats;
  }

  /**
   * Called from updateStatus on an ended code. The participant and receiver are nulled after
   * teardown so a second call skips them, while the submodule teardowns and callModule.reset() run
   * on every call.
   */
  void end() {
    if (this.participant != null) {
      this.participant.teardown();
      this.participant = null;
    }
    if (this.connectivityReceiver != null) {
      this.rtcc.context().unregisterReceiver(this.connectivityReceiver);
      this.connectivityReceiver = null;
    }

    // call submodules
    this.conferenceModule.teardown();
    this.videoModule.teardown();
    this.screenshareModule.teardown();
    this.audioModule.teardown();
    this.videoSink.teardown();
    this.screenshareSink.teardown();
    this.frameFetcher.teardown();
    this.callModule.reset();
  }

  /**
   * While the call runs it returns a fresh delta from the reference counters; after the end, the
   * frozen snapshot.
   */
  public Traffic traffic() {
    return this.traffic == null ? new Traffic(this.referenceTraffic) : this.traffic;
  }

  /**
   * Returns null unless the call is ACTIVE.
   */
  public QualityIndicator qualityIndicator() {
    if (!checkCallStatus(this.log, this, Status.ACTIVE)) {
      return null;
    }
    return this.nativeInterface.qualityIndicator();
  }

  @Override
  public String toString() {
    return "Call{" +
      "id=" + this.id +
      ", key='" + this.key + '\'' +
      ", status=" + this.status +
      ", type=" + this.type +
      ", sipId='" + this.sipId + '\'' +
      ", remoteType=" + this.remoteType +
      ", endReason=" + this.endReason +
      ", traffic=" + this.traffic() +
      ", duration=" + formatElapsedTime(MILLISECONDS.toSeconds(this.duration())) +
      ", activeDuration=" + formatElapsedTime(MILLISECONDS.toSeconds(this.activeDuration())) +
      '}';
  }

  public enum RemoteType {
    UNKNOWN, WEBRTC, DRIVER
  }
  public enum EndReason {
    LOCAL, REMOTE, DEAD_PARTY, UNEXPECTED
  }
  public enum Status {
    CREATING, RINGING, PROCEEDING, ACTIVE, ENDED
  }
  public enum Type {
    UNKNOWN, CALL_OUTBOUND, CALL_INBOUND, CONFERENCE_HOST, CONFERENCE_ATTENDEE
  }
  /**
   * Commands sent to the native layer; each constant carries the integer that Native.JNI.control
   * passes to Jni.
   */
  enum Control {
    START(0x4100), // b0100000100000000
    STARTNOVIDEO(0x41F0), // b0100000111110000
    STOP(0x4200), // b0100001000000000
    STARTVIDEO(0x4300), // b0100001100000000
    STOPVIDEO(0x4400), // b0100010000000000
    JOIN(0x4500), // b0100010100000000
    SWITCH(0x4600), // b0100011000000000
    PROFILESD(0x4700), // b0100011100000000
    PROFILEMD(0x4800), // b0100100000000000
    PROFILEHD(0x4900), // b0100100100000000
    LOCKPROFILE(0x4980), // b0100100110000000
    UNLOCKPROFILE(0x4990), // b0100100110010000
    HOLD(0x4A00), // b0100101000000000
    RESUME(0x4B00), // b0100101100000000
    STARTSHARE(0x4C00), // b0100110000000000
    STOPSHARE(0x4D00), // b0100110100000000
    STOPRECORD(0x4E3B), // b0100111000111011
    PAUSERECORD(0x4E3C), // b0100111000111100
    RESUMERECORD(0x4E3D), // b0100111000111101
    BOOKMARK(0x4E3E), // b0100111000111110
    ;

    private final int value;

    Control(int value) {
      this.value = value;
    }
  }

  /**
   * Byte counts for the app's whole uid from TrafficStats, so traffic from other work in the same
   * app is included.
   */
  public static class Traffic {
    public final long rx;
    public final long tx;

    public Traffic() {
      int uid = android.os.Process.myUid();
      this.rx = TrafficStats.getUidRxBytes(uid);
      this.tx = TrafficStats.getUidTxBytes(uid);
    }

    /**
     * Delta against an earlier snapshot. Example: reference rx 5,000 and current rx 12,000 give rx
     * 7,000.
     */
    public Traffic(Traffic reference) {
      int uid = android.os.Process.myUid();
      this.rx = TrafficStats.getUidRxBytes(uid) - reference.rx;
      this.tx = TrafficStats.getUidTxBytes(uid) - reference.tx;
    }

    @Override
    public String toString() {
      return "Traffic{" +
        "rx=" + bytes2size(this.rx) +
        ", tx=" + bytes2size(this.tx) +
        '}';
    }

    /**
     * Picks the 1024-based unit from the base-1024 logarithm and formats the value with at most
     * one decimal. Example: 1536 gives a log of about 1.06, so group 1 and "1.5 KB"; 1023 gives
     * group 0 and "1,023 B"; zero or negative gives "0".
     */
    public static String bytes2size(long bytes) {
      if (bytes <= 0) {
        return "0";
      }
      final String[] units = new String[]{"B", "KB", "MB", "GB", "TB", "PB", "EB"};
      int digitGroups = (int) ( Math.log10(bytes) / Math.log10(1024));
      return new DecimalFormat("#,##0.#").format(bytes / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }
  }

  /**
   * Call options kept in a Bundle; each getter returns its DEFAULT_ constant when the key was
   * never set, and each setter returns this for chaining.
   */
  public static class Parameters {
    private static String KEY_UID_TYPE = "uid.type";
    private static String KEY_VIDEO = "video";
    private static String KEY_AUDIO = "audio";
    private static String KEY_CAMERA_SOURCE = "camera.source";
    private static String KEY_VIDEO_PROFILE = "video.profile";
    private static String KEY_VIDEO_FRAMERATE = "video.framerate";
    private static String KEY_CAMERA_FLASH = "camera.flash";
    private static String KEY_CAMERA_AUTOFOCUS = "camera.autofocus";
    private static String KEY_CAMERA_STABILIZATION = "camera.stabilization";
    private static String KEY_CAMERA_EFFECT = "camera.effect";
    private static String KEY_CAMERA_ZOOM = "camera.zoom";
    private static String KEY_SHARE_PROFILE = "share.profile";

    public static final int UID_TYPE_INTERNAL = 0;
    public static final int UID_TYPE_EXTERNAL = 1;

    public static final int DEFAULT_UID_TYPE = UID_TYPE_INTERNAL;
    public static final boolean DEFAULT_VIDEO = true;
    public static final boolean DEFAULT_AUDIO = true;
    /**
     * Falls back to the first available camera when the BACK constant is null.
     */
    public static final VideoModule.CameraSource DEFAULT_CAMERA_SOURCE = VideoModule.CameraSource.BACK != null ? VideoModule.CameraSource.BACK : VideoModule.CameraSource.getFirstAvailable();
    public static final VideoModule.Profile DEFAULT_VIDEO_PROFILE = VideoModule.Profile.VGA;
    public static final int DEFAULT_VIDEO_FRAMERATE = 30;
    public static final boolean DEFAULT_CAMERA_FLASH = false;
    public static final boolean DEFAULT_CAMERA_AUTOFOCUS = true;
    public static final boolean DEFAULT_CAMERA_STABILIZATION = true;
    public static final String DEFAULT_CAMERA_EFFECT = "none";
    public static final float DEFAULT_CAMERA_ZOOM = 0f;
    public static final ScreenshareModule.Profile DEFAULT_SHARE_PROFILE = ScreenshareModule.Profile.HD_1080;

    private final Bundle data = new Bundle();

    public Parameters() {
    }

    /**
     * A null source leaves every option at its default.
     */
    public Parameters(Parameters parameters) {
      if (parameters != null) {
        this.data.putAll(parameters.data);
      }
    }

    /**
     * Creates the nested extras Bundle on first use and stores it, so changes to the returned
     * Bundle stay in these parameters.
     */
    public Bundle extras() {
      Bundle extras = this.data.getBundle("extras");
      if (extras == null) {
        extras = new Bundle();
        this.data.putBundle("extras", extras);
      }
      return extras;
    }

    public int uidType() {
      return this.data.getInt(KEY_UID_TYPE, DEFAULT_UID_TYPE);
    }
    public Parameters uidType(int uidType) {
      this.data.putInt(KEY_UID_TYPE, uidType);
      return this;
    }

    public boolean video() {
      return this.data.getBoolean(KEY_VIDEO, DEFAULT_VIDEO);
    }
    public Parameters video(boolean useCamera) {
      this.data.putBoolean(KEY_VIDEO, useCamera);
      return this;
    }

    public boolean audio() {
      return this.data.getBoolean(KEY_AUDIO, DEFAULT_AUDIO);
    }

    public Parameters audio(boolean useMicrophone) {
      this.data.putBoolean(KEY_AUDIO, useMicrophone);
      return this;
    }

    public Parameters cameraSource(VideoModule.CameraSource cameraSource) {
      this.data.putParcelable(KEY_CAMERA_SOURCE, cameraSource);
      return this;
    }

    public VideoModule.CameraSource cameraSource() {
      VideoModule.CameraSource source = (VideoModule.CameraSource) this.data.getParcelable(KEY_CAMERA_SOURCE);
      return source == null ? DEFAULT_CAMERA_SOURCE : source;
    }

    public Parameters videoProfile(VideoModule.Profile profile) {
      this.data.putSerializable(KEY_VIDEO_PROFILE, profile);
      return this;
    }

    public VideoModule.Profile videoProfile() {
      // Stored as Serializable and read back with a cast; an absent key gives the VGA default.
      VideoModule.Profile profile = (VideoModule.Profile) this.data.get(KEY_VIDEO_PROFILE);
      return profile == null ? DEFAULT_VIDEO_PROFILE : profile;
    }

    public Parameters videoFramerate(int framerate) {
      this.data.putInt(KEY_VIDEO_FRAMERATE, framerate);
      return this;
    }

    public int videoFramerate() {
      return this.data.getInt(KEY_VIDEO_FRAMERATE, DEFAULT_VIDEO_FRAMERATE);
    }

    public Parameters cameraFlash(boolean useFlash) {
      this.data.putBoolean(KEY_CAMERA_FLASH, useFlash);
      return this;
    }

    public boolean cameraFlash() {
      return this.data.getBoolean(KEY_CAMERA_FLASH, DEFAULT_CAMERA_FLASH);
    }

    public Parameters cameraAutofocus(boolean useAutofocus) {
      this.data.putBoolean(KEY_CAMERA_AUTOFOCUS, useAutofocus);
      return this;
    }

    public boolean cameraAutofocus() {
      return this.data.getBoolean(KEY_CAMERA_AUTOFOCUS, DEFAULT_CAMERA_AUTOFOCUS);
    }

    public Parameters cameraStabilization(boolean useStabilization) {
      this.data.putBoolean(KEY_CAMERA_STABILIZATION, useStabilization);
      return this;
    }

    public boolean cameraStabilization() {
      return this.data.getBoolean(KEY_CAMERA_STABILIZATION, DEFAULT_CAMERA_STABILIZATION);
    }

    public Parameters cameraEffect(String cameraEffect) {
      this.data.putString(KEY_CAMERA_EFFECT, cameraEffect);
      return this;
    }

    public String cameraEffect() {
      return this.data.getString(KEY_CAMERA_EFFECT, DEFAULT_CAMERA_EFFECT);
    }

    public Parameters cameraZoom(float cameraZoom) {
      this.data.putFloat(KEY_CAMERA_ZOOM, cameraZoom);
      return this;
    }

    public float cameraZoom() {
      return this.data.getFloat(KEY_CAMERA_ZOOM, DEFAULT_CAMERA_ZOOM);
    }

    public Parameters shareProfile(ScreenshareModule.Profile profile) {
      this.data.putSerializable(KEY_SHARE_PROFILE, profile);
      return this;
    }

    public ScreenshareModule.Profile shareProfile() {
      ScreenshareModule.Profile profile = (ScreenshareModule.Profile) this.data.get(KEY_SHARE_PROFILE);
      return profile == null ? DEFAULT_SHARE_PROFILE : profile;
    }

    @Override
    public String toString() {
      return this.data.toString();
    }
  }

  /**
   * Layer between Call and the native engine; Native.JNI is one static instance shared by all
   * calls.
   */
  interface Native {
    void control(Control control, int callId);
    void getStats(Stats stats);
    void setNetworkInfo(String type, String carrier);
    QualityIndicator qualityIndicator();
    ExecutorService executor();

    public static final Native JNI = new Native() {
      // One thread runs every queued control command, so commands from all calls reach the native
      // layer one at a time in submission order.
      private final ExecutorService executorService = Executors.newSingleThreadExecutor();

      @Override
      public ExecutorService executor() {
        return this.executorService;
      }
      @Override
      public void control(final Control control, final int callId) {
        // control returns at once and the native command runs later on the executor thread, while
        // the other methods call Jni directly on the caller's thread.
        this.executorService.execute(new Runnable() {
          @Override
          public void run() {
            Jni.nSendCallControl(control.value, callId);
          }
        });
      }
      @Override
      public void getStats(Stats stats) {
        Jni.nGetCallStats(stats);
      }

      @Override
      public void setNetworkInfo(String type, String carrier) {
        Jni.nSetNetworkInfo(type, carrier);
      }

      @Override
      public QualityIndicator qualityIndicator() {
        return Jni.nGetCallQualityIndicator();
      }
    };
  }

  public static class QualityIndicator {
    public final int local;
    public final int remote;

    private QualityIndicator(int local, int remote) {
      this.local = local;
      this.remote = remote;
    }
    public static QualityIndicator create(int local, int remote) {
      return new QualityIndicator(local, remote);
    }
  }

  /**
   * Filled in place by Native.getStats; Call.stats() sets timestamp in wall-clock milliseconds.
   */
  public static class Stats {
    public long timestamp;
    public int cpu;
    public long audioPacketLossIn;
    public long audioPacketMissed;
    public float videoGrabRate;
    public long videoIpThroughputIn;
    public long videoPacketLossIn;
    public int videoJitterIn;
    public float videoRateIn;
    public int videoWidthIn;
    public int videoHeightIn;
    public long videoIpThroughputOut;
    public float videoRateOut;
    public int videoWidthOut;
    public int videoHeightOut;
  }


  /**
   * Ordered log of quality and frame-rate entries; entries() returns the live list, so later adds
   * are visible to anyone holding it. The capacity of 100 is only a starting size, not a limit.
   */
  public static class StatsHistory {
      final List<Entry> entries = new ArrayList<Entry>(100);

      public List<Entry> entries() {
          return this.entries;
      }

      /**
       * Package-private helpers that build an entry and append it through add.
       */
      void addNqi(int timestamp, int localAudio, int localVideo, int remoteAudio, int remoteVideo) {
          this.add(new Nqi(timestamp, localAudio, localVideo, remoteAudio, remoteVideo));
      }

      void addFps(int timestamp, int gfps, int sfps, int rfps) {
          this.add(new Fps(timestamp, gfps, sfps, rfps));
      }

      public void add(Entry entry) {
          this.entries.add(entry);
      }

      public static abstract class Entry {
          public final int timestamp;

          Entry(int timestamp) {
              this.timestamp = timestamp;
          }
      }

      public static class Fps extends Entry {
          public final int gfps;
          public final int sfps;
          public final int rfps;


          public Fps(int timestamp, int gfps, int sfps, int rfps) {
              super(timestamp);
              this.gfps = gfps;
              this.sfps = sfps;
              this.rfps = rfps;
          }
      }

    public static class Nqi extends Entry {
          public final int localAudio;
          public final int localVideo;
          public final int remoteAudio;
          public final int remoteVideo;

          public Nqi(int timestamp, int localAudio, int localVideo, int remoteAudio, int remoteVideo) {
              super(timestamp);
              this.localAudio = localAudio;
              this.localVideo = localVideo;
              this.remoteAudio = remoteAudio;
              this.remoteVideo = remoteVideo;
          }
      }
  }
}
