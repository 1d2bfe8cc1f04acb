package net.midanex.sdk;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.midanex.sdk.event.EventBus;
import net.midanex.sdk.internal.CodeNames;
import net.midanex.sdk.internal.Preconditions;
import net.midanex.sdk.internal.platform.DeviceUtils;
import net.midanex.sdk.util.Logger;
import net.midanex.sdk.util.Permission;
import net.midanex.sdk.util.Utils;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * The Rtcc class is the core entry point for users of the Rtcc SDK.
 * <p/>
 * Before instantiating this class, the {@link Rtcc#init(Context)} method <b>must</b> be called.
 * <p/>
 * This class provides a number of methods to help you <b>manage conference calls</b> as well as a number of modules related to roster management,
 * server-monitoring, meeting-point creation and other utilities.
 *
 * @see Call
 * @see CallModule
 * @see RosterModule
 */
@SuppressWarnings({"unused", "WeakerAccess", "UnusedReturnValue", "CodeBlock2Expr", "CodeBlock2Expr"})
public final class Rtcc {
    public static int VERSION_CODE = BuildConfig.VERSION_CODE;
    public static String VERSION_NAME = BuildConfig.VERSION_NAME;

    static {
        Log.i("Rtcc", String.format("Version:%s, Code:%d, Date:%s, Git:#%s, Mucl:%d, Type:%s", VERSION_NAME, VERSION_CODE,
                        BuildConfig.BUILD_DATE, BuildConfig.GIT_SHA, BuildConfig.VERSION_MUCL,
                        BuildConfig.BUILD_TYPE
                )
        );
    }

    /**
     * This is not a user-facing API.
     *
     * @exclude
     */
    public static final Permission[] REQUIRED_PERMISSIONS = new Permission[]{Permission.INTERNET};
    /**
     * This is not a user-facing API.
     *
     * @exclude
     */
    private static final Logger log = Logger.get(Logger.Internal.ENGINE);
    /**
     * This is not a user-facing API.
     *
     * @exclude
     */
    private static final int MAX_CONNECTION_RETRY_COUNT = 100;
    /**
     * This is not a user-facing API.
     *
     * @exclude
     */
    private static volatile Rtcc instance = null;
    private static final String HAP_PATTERN =  "{#}";
    private static final String HAP_DEFAULT = "https://hap" + HAP_PATTERN + ".service.example/v3/rtcc/mobile/";
    private static final Pattern PATTERN_IP = Pattern.compile("<local.+addr=\"(.+?)\".*/>");
    /**
     * This is not a user-facing API.
     *
     * @exclude
     */
    final Context context;
    /**
     * This is not a user-facing API.
     *
     * @exclude
     */
    final EventBus bus;
    /**
     * This is not a user-facing API.
     *
     * @exclude
     */
    User user;
    /**
     * This is not a user-facing API.
     *
     * @exclude
     */
    boolean isInBackground = false;
    /**
     * This is not a user-facing API.
     *
     * @exclude
     */
    volatile Status status = Status.IDLE;
    private final Bundle extras = new Bundle();
    private final Native nativeInterface;
    private final CallModule callModule;
    private final MeetingPointModule meetingPointModule;
    private final RosterModule rosterModule;
    private final PresenceModule presenceModule;
    private final DataChannelModule dataChannelModule;
    private final StatsModule statsModule;
    private final UtilsModule utilsModule;
    private final AcdModule acdModule;
    // This counts retry events since the last connect or successful connection and is compared
    // against MAX_CONNECTION_RETRY_COUNT.
    private int connectionRetryCount;
    // This holds the reason teardownInternal will post. It is set before teardown starts and
    // cleared at its end.
    private Error pendingDisconnectionReason;

    /**
     * MUST be called if {@link Rtcc#instance} is not yet set.
     *
     * @param context Used to load the native library and to resolve the application context. MUST NOT be null.
     */
    public static void init(Context context) {
        if (context == null) throw new NullPointerException("[context] parameter must not be null");
        // This is double-checked locking on the volatile field. Later init() calls keep the first
        // instance and ignore their context.
        if (instance == null) {
            synchronized (Rtcc.class) {
                if (instance == null) {
                    instance = new Rtcc(context, Native.JNI, new EventBus(Looper.getMainLooper()));
                }
            }
        }
    }

    /**
     * This is not a user-facing API. MUST NOT be called before {@link Rtcc#init(Context)}!
     *
     * @return Get singleton instance of the Rtcc class. MUST NOT be called before {@link Rtcc#init(Context)}
     */
    public static Rtcc instance() {
        if (instance == null) throw new AssertionError("Rtcc.init(Context) must be called before!");
        return instance;
    }

    /**
     * This is not a user-facing API.
     *
     * @exclude
     */
    Rtcc(final Context context, Native nativeInterface, EventBus bus) throws RuntimeException {
        // Only the application context is kept, so no Activity is held by the singleton.
        this.context = context.getApplicationContext();
        this.nativeInterface = nativeInterface;
        this.bus = bus;

        // Permissions are checked before the native library loads, so a missing INTERNET
        // permission fails before any native work.
        Preconditions.checkPermissions(log, context, Rtcc.class.getSimpleName(), REQUIRED_PERMISSIONS);

        loadLibrary();

        rosterModule = new RosterModule(this, RosterModule.Native.JNI);
        presenceModule = new PresenceModule(this, PresenceModule.Native.JNI);
        dataChannelModule = new DataChannelModule(this, DataChannelModule.Native.JNI);
        meetingPointModule = new MeetingPointModule(this, MeetingPointModule.Native.JNI);
        statsModule = new StatsModule(this, StatsModule.Native.JNI);
        utilsModule = new UtilsModule(UtilsModule.Native.JNI);
        acdModule = new AcdModule(this, net.midanex.sdk.AcdModule.Native.JNI);
        callModule = new CallModule(this, CallModule.Native.JNI);

        // This keeps the native log level in step with later changes to the NATIVE logger.
        Logger.get(Logger.Internal.NATIVE).addListener(new Logger.Listener() {
            @Override
            public void onLoggerLevelChanged(Logger logger, int newLevel) {
                Rtcc.this.nativeInterface.setLoggerLevel(newLevel);
            }
        });
        // The listener fires only on changes, so the current level is pushed once here.
        nativeInterface.setLoggerLevel(Logger.get(Logger.Internal.NATIVE).getLevel());
    }

    private void loadLibrary() {
        try {
            log.i("Loading Rtcc native library [libRtcc.so] for process pid=%d", android.os.Process.myPid());
            System.loadLibrary("Rtcc");
            // The library loads synchronously. Only the ABI warning runs in the background.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    DeviceUtils.warnMissingAbiLibs(context);
                }
            });
        } catch (UnsatisfiedLinkError e) {
            // A load failure is rethrown as the error built by DeviceUtils, so the constructor
            // fails and instance stays null.
            throw DeviceUtils.createNativeLoadError(context, e);
        }
    }

    /**
     * @return Return current {@link Rtcc} connection status.
     */
    public Status status() {
        return status;
    }

    /**
     * This is not a user-facing API.
     *
     * @exclude
     */
    private void updateStatus(Status status) {
        // An event is posted only on a real change, so repeated updates with the same status are
        // silent.
        if (this.status != status) {
            this.status = status;
            switch (this.status) {
                case NETWORK_LOST:
                    // Losing the network drops any ACD queue state.
                    acdModule.clear();
                    break;
            }
            bus.post(status);
        }
    }

    /**
     * Returns the {@link EventBus} of the Rtcc instance. This bus is the only place where you will catch events raised by the SDK.
     */
    public EventBus bus() {
        return bus;
    }

    /**
     * Connecting a user is REQUIRED to perform any task with the SDK. No other methods are callable if a {@link User} is not
     * connected. For this, you MUST connect a user using one of the supported {@link User.Builder} depending on your needs.
     * <p/>
     * You MUST be sure this SDK is {@link Status#IDLE} before connecting a user.
     * <p/>
     * Furthermore, if you need to (re)connect, or change users, you MUST wait for the SDK to become {@link Status#IDLE} before
     * calling this method. You MUST call {@link #disconnect()} and listen for it in order to become {@link Status#IDLE}.
     *
     * @param builder The builder used to create a {@link User} object. This parameter MUST NOT be null.
     * @return The {@link User} being connected.
     * @throws NullPointerException If you provide a null builder, an NPE is raised.
     * @throws IllegalStateException If the SDK is not {@link Status#IDLE}.
     */
    @SuppressWarnings("unchecked")
    public <U extends User> U connect(User.Builder<U, ?> builder) {
        if (log.d()) log.d("connect(%s)", builder);

        if (builder == null) throw new NullPointerException("[builder] must not be null");
        // connect() is allowed only from IDLE. A caller must wait for disconnect() to finish.
        if (!Preconditions.checkRtccStatus(log, this, Status.IDLE)) throw new IllegalStateException("Cannot connect a user if not " + Status.IDLE.name());

        User user = User.with(builder);
        // The status turns CONNECTING before the user is stored and before native starts, so the
        // callbacks see CONNECTING.
        updateStatus(Status.CONNECTING);
        this.user = user;

        // Each new connection starts with a fresh retry budget.
        connectionRetryCount = 0;
        nativeInterface.connect(instance, 2, 1, 0);
        nativeInterface.setStartupDetails(String.valueOf(Utils.api()),
                DeviceUtils.getDeviceName(),
                Utils.version(context));
        nativeInterface.setOssData(Utils.packageName(context), this.user.hap());

        return (U) user;
    }

    /**
     * This is not a user-facing API.
     *
     * @exclude
     */
    private void authenticate() {
        int instanceId = DeviceUtils.getOrCreateInstanceId(context);
        int platform = DeviceUtils.getDisplayBucket(context);
        String appid = this.user.appid();

        if (user instanceof User.Internal) {
            String token = ((User.Internal) user).token();
            if (log.d()) {
                // The token itself is kept out of the log
                log.d("authenticateInternal(appid=%s, token=%s, type=%s, id=%d)", appid, "***", CodeNames.PlatformNames.nameOf(platform), instanceId);
            }
            nativeInterface.authenticateInternal(appid, token, platform, instanceId);
        }
        else if (user instanceof User.SixDigits) {
            String uid = ((User.SixDigits) user).pin();
            String suffix = ((User.SixDigits) user).suffix();
            if (log.d()) {
                log.d("authenticateSixDigits(appid=%s, uid=%s, suffix=%s, type=%s, id=%d)", appid, uid, suffix, CodeNames.PlatformNames.nameOf(platform), instanceId);
            }
            nativeInterface.authenticateSixDigits(appid, uid, suffix, platform, instanceId);
        }
        else if (user instanceof User.External) {
            String uid = ((User.External) user).uid();
            String suffix = ((User.External) user).suffix();
            if (log.d()) {
                log.d("authenticateExternal(appid=%s, uid=%s, suffix=%s, type=%s, id=%d)", appid, uid, suffix, CodeNames.PlatformNames.nameOf(platform), instanceId);
            }
            nativeInterface.authenticateExternal(appid, uid, suffix, platform, instanceId);
        }
        else {
            // An unknown User subtype sends no authentication, and the status stays CONNECTING.
            log.e("authenticate() error: Unknown user "+this.user);
        }
    }

    /**
     * Disconnects the user which was connected with a call to {@link #connect(User.Builder)} if it was successful.
     * <p/>
     * You must always try to disconnect users properly before any application exits.
     */
    public void disconnect() {
        log.d("disconnect()");
        // Any status outside these four, such as IDLE, makes disconnect() return without action.
        if (!Preconditions.checkRtccStatusAny4(log, this, Status.CONNECTING, Status.CONNECTED, Status.NETWORK_LOST, Status.DISCONNECTING)) return;
        switch (status) {
            case CONNECTING:
                // If the user has been bound (rtcc() set), native is asked to disconnect and its
                // event finishes the teardown. Otherwise teardown is done locally.
                if (user.rtcc() != null) disconnect(Error.DISCONNECTED);
                else teardown(Error.DISCONNECTED);
                break;

            case CONNECTED:
                // In CONNECTED, disconnect() returns without action when checkNoCall fails.
                if (!Preconditions.checkNoCall(log, this)) return;
                disconnect(Error.DISCONNECTED);
                break;

            case NETWORK_LOST:
                // The checkNoCall result is ignored here. Native is told to disconnect, and
                // teardown proceeds without waiting for a native event.
                Preconditions.checkNoCall(log, this);
                disconnect(Error.DISCONNECTED);
                teardown(Error.DISCONNECTED);
                break;

            case DISCONNECTING:
                // A second disconnect() while already disconnecting forces the local teardown.
                teardown(Error.DISCONNECTED);
                break;
        }
    }

    private void disconnect(Error reason) {
        // The reason is stored before native is told, so teardownInternal can post it later.
        pendingDisconnectionReason = reason;
        updateStatus(Status.DISCONNECTING);
        nativeInterface.disconnect();
    }

    private void teardown(Error reason) {
        pendingDisconnectionReason = reason;
        teardown();
    }

    private void teardown() {
        // DISCONNECTING is posted at once from the calling thread. The heavy cleanup runs on a new
        // thread, so a caller holding the callback monitor is never blocked waiting on itself.
        updateStatus(Status.DISCONNECTING);
        new Thread(new Runnable() {
            @Override
            public void run() {
                teardownInternal();
            }
        }).start();
    }

    // Runs on its own thread and shares the monitor of the jni_* callbacks, so it waits until any
    // running callback returns. The IDLE check makes a second teardown a no-op. The reason is read
    // before anything else, because it is cleared below.
    private synchronized void teardownInternal() {
        Error reason = pendingDisconnectionReason;
        if (status == Status.IDLE) return;
        nativeInterface.disconnectEnd();
        if (user != null) {
            user.onUnbind();
            user = null;
        }
        if (callModule.call != null) {
            callModule.call.end();
        }
        meetingPointModule.teardown();
        acdModule.clear();
        // The reason is posted before the IDLE status, so listeners get the cause first. A null
        // reason is reported as DISCONNECTED.
        bus.post(reason == null ? Error.DISCONNECTED : reason);
        pendingDisconnectionReason = null;
        // IDLE is set last, so connect() cannot start again until every module has been cleared.
        updateStatus(Status.IDLE);
    }

    /**
     * @return A Bundle dedicated to be used and filled by the user for any purpose.
     */
    public Bundle extras() {
        return extras;
    }

    /**
     * @return Get a Rtcc {@link User}
     */
    public User user() {
        return user;
    }

    /**
     * Signals the server that the app goes to background.
     * <p/>
     * Calling this method while Rtcc is already in background will be a no-op.
     * <p/>
     * If a {@link Call} is active, the connection is also brutally disconnected.
     */
    public void goToBackground() {
        log.d("goToBackground()");

        if (isInBackground) {
            log.i("Rtcc is already in [background]");
            return;
        }
        // The background flag changes only while CONNECTED. Otherwise the call is ignored and the
        // flag is untouched.
        if (!Preconditions.checkRtccStatus(log, this, Status.CONNECTED)) return;

        isInBackground = true;
        // With a call active, going to background also drops the server connection.
        if (call().get() != null) {
            nativeInterface.goToBackground();
            nativeInterface.brutalDisconnect();
        }
        else {
            nativeInterface.goToBackground();
        }
    }

    /**
     * Signals the server that this app is not in background anymore.
     * <p/>
     * Calling this method while Rtcc is already in foreground will be a no-op.
     */
    public void goToForeground() {
        log.d("goToForeground()");

        if (!isInBackground) {
            log.i("Rtcc is already in [foreground]");
            return;
        }
        // As with background, the flag is left unchanged unless CONNECTED.
        if (!Preconditions.checkRtccStatus(log, this, Status.CONNECTED)) return;

        isInBackground = false;
        nativeInterface.goToForeground();
    }

    /**
     * This method brutally disconnects the server connection of the application if any.
     */
    void brutalDisconnect() {
        log.d("brutalDisconnect()");
        nativeInterface.brutalDisconnect();
    }

    /**
     * @return Is the SDK in <b>inBackground</b> mode?
     */
    public boolean isInBackground() {
        return isInBackground;
    }

    /**
     * @return Returns the callModule for managing calls.
     */
    public CallModule call() {
        return callModule;
    }

    /**
     * @return Returns the MeetingPointModule.
     */
    public MeetingPointModule meetingPoint() {
        return meetingPointModule;
    }

    /**
     * @return Returns the RosterModule.
     */
    public RosterModule roster() {
        return rosterModule;
    }

    /**
     * @return Returns the PresenceModule.
     */
    public PresenceModule presence() {
        return presenceModule;
    }

    /**
     * @return Returns the DataChannelModule
     */
    public DataChannelModule dataChannel() {
        return dataChannelModule;
    }

    /**
     * @return Returns the StatsModule for internal access to the Stats collected by the library.
     */
    public StatsModule stats() {
        return statsModule;
    }

    /**
     * This method can be called after initialisation.
     *
     * @return The application Context of the one provided in {@link #init(Context)}.
     */
    public Context context() {
        return context;
    }

    /**
     * @return Returns the UtilsModule.
     */
    public UtilsModule utils() {
        return utilsModule;
    }

    /**
     * @return Returns the AcdModule.
     */
    public AcdModule acd() {
        return acdModule;
    }

    /**
     * This is not a user-facing API.
     *
     * @exclude
     */
    synchronized void jni_eventCB(int cmd, int param, String str) {
        switch (cmd) {
            case 0x1200:
                log.d("eventCB(cmd=%s, param=%x, string=%s) error=%s", CodeNames.ConnectionEventNames.nameOf(cmd), param, str,
                        Error.BAD_CREDENTIALS.name(), status);
                // The credential error is recorded, then teardown starts at once without waiting
                // for the native disconnect to report back.
                disconnect(Error.BAD_CREDENTIALS);
                teardown();
                break;

            case 0x1100:
                log.d("eventCB(cmd=%s, param=%s, string=%s) status=%s", CodeNames.ConnectionEventNames.nameOf(cmd),
                        CodeNames.ConnectionStateNames.nameOf(param), str, status);
                switch (param) {
                    case 0x1110:
                        // Param 0x1110 is handled by status. While CONNECTING it ends the attempt,
                        // while CONNECTED it becomes NETWORK_LOST, and while DISCONNECTING it
                        // completes teardown. The DISCONNECTING case falls into default's break.
                        switch (status) {
                            case CONNECTING:
                                teardown(Error.NETWORK_ERROR);
                                break;
                            case CONNECTED:
                                updateStatus(Status.NETWORK_LOST);
                                break;
                            case DISCONNECTING:
                                teardown();
                            default:
                                break;
                        }
                        break;
                    case 0x11C1:
                        // This asks native to disconnect. The teardown is expected to follow when
                        // the later 0x1110 event arrives during DISCONNECTING.
                        disconnect(Error.NETWORK_ERROR);
                        break;
                    case 0x11A3:
                        teardown(Error.NETWORK_ERROR);
                        break;
                    case 0x11A4:
                        teardown(Error.NETWORK_ERROR);
                        break;
                    case 0x11A7:
                        // Authentication is sent only while still CONNECTING, so a late 0x11A7 is
                        // ignored.
                        if (status == Status.CONNECTING) {
                            authenticate();
                        }
                        break;
                    case 0x11C0:
                        // While disconnecting, this event is dropped so the status does not jump
                        // back to CONNECTED.
                        if (status == Status.DISCONNECTING) return;
                        connectionRetryCount = 0;
                        if (status != Status.CONNECTED) updateStatus(Status.CONNECTED);
                        if (user != null) {
                            // A non-empty string from native overrides the display name. Otherwise
                            // the user refreshes its own name.
                            if (!TextUtils.isEmpty(str)) {
                                log.i("Overriding display name: " + str);
                                user.displayName(str);
                            }
                            else {
                                user.updateDisplayName();
                            }
                        }
                        break;
                    case 0x1150:
                        // The post-increment compares the old value. Teardown happens on the 102nd
                        // retry event (old value 101 > 100). The counter is reset on connect() and
                        // when the 0x11C0 param arrives.
                        if (connectionRetryCount++ > MAX_CONNECTION_RETRY_COUNT) {
                            log.i("Maximum connection retry count reached, disconnecting to preserve battery.");
                            teardown(Error.NETWORK_ERROR);
                        }
                        else log.i("Connection retry count = " + connectionRetryCount);
                        break;
                    case 0x1120:
                        user.onBind(this);
                        break;
                    case 0x1160:
                        break;

                    default:
                        log.w("eventCB(cmd=%s, param=%x, string=%s) status=%s Unknown param", CodeNames.ConnectionEventNames.nameOf(cmd), param, str, status);
                        break;
                }
                break;

            case 0x1500:
                log.d("eventCB(cmd=%s, param=%x, string=%s) status=%s", CodeNames.ConnectionEventNames.nameOf(cmd), param, str, status);
                break;

            default:
                log.w("eventCB(cmd=%x, param=%x, string=%s) status=%s Unknown cmd", cmd, param, str, status);
        }
    }

    /**
     * This is not a user-facing API.
     *
     * @exclude
     */
    synchronized void jni_callCB(int cmd, int callId, int param, String str) {
        // The default label sits before the other cases. Java selects cases by value, so its
        // position does not change dispatch.
        switch (cmd) {
            case 0x6100:
                log.d("callCB(cmd=%s, callId=%d, param=%s, string=%s)", CodeNames.MessageTypeNames.nameOf(cmd), callId, CodeNames.ParticipantTypeNames.nameOf(param), str);
                callModule.handle(cmd, callId, param, str);
                break;

            default:
                log.w("callCB(cmd=%x, callId=%d, param=%x, string=%s) Unknown cmd", cmd, callId, param, str);
                break;

            case 0x7100:
            case 0x7300:
                log.d("callCB(cmd=%s, callId=%d, param=%x, string=%s)", CodeNames.MessageTypeNames.nameOf(cmd), callId, param, str);
                callModule.handle(cmd, callId, param, str);
                break;
        }
    }

    /**
     * This is not a user-facing API.
     *
     * @exclude
     */
    synchronized void jni_audioCB(boolean started) {
        log.d("audioCB(start=%b)", started);
        // Audio events with no current call are dropped.
        if (!Preconditions.checkCallPresent(log, callModule.call)) return;

        callModule.handleAudio(started);
    }

    /**
     * This is not a user-facing API.
     *
     * @exclude
     */
    synchronized void jni_audioFrequencyCB(int frequency) {
        log.d("audioFrequencyCB(frequency=%d)", frequency);
        callModule.handleAudioFrequency(frequency);
    }

    /**
     * This is not a user-facing API.
     *
     * @exclude
     */
    synchronized void jni_audioFrameLengthCB(int frameLength) {
        log.d("audioFrameLengthCB(frameLength=%d)", frameLength);
        callModule.handleAudioFrameLength(frameLength);
    }

    /**
     * This is not a user-facing API.
     *
     * @exclude
     */
    synchronized void jni_videoCB(int cmd, int param) {
        switch (cmd) {
            case 0x9210:
                log.d("videoCB(cmd=%s, param=%s)", CodeNames.MessageTypeNames.nameOf(cmd), CodeNames.VideoQualityNames.nameOf(param));
                callModule.handleVideoProfile(param);
                break;

            default:
                log.w("videoCB(cmd=%x, param=%x) Unknown cmd", cmd, param);
                break;
            case 0x9230:
            case 0x9240:
                log.d("videoCB(cmd=%s, param=%s)", CodeNames.MessageTypeNames.nameOf(cmd), CodeNames.DirectionNames.nameOf(param));
                callModule.handleVideoStartStop(cmd, param);
                break;

        }
    }

    /**
     * This is not a user-facing API.
     *
     * @exclude
     */
    synchronized void jni_shareCB(int cmd, int param) {
        switch (cmd) {
            default:
                log.w("shareCB(cmd=%x, param=%x) Unknown cmd", cmd, param);
                break;
            case 0x9303:
            case 0x9304:
                log.d("shareCB(cmd=%s, param=%s)", CodeNames.MessageTypeNames.nameOf(cmd), CodeNames.DirectionNames.nameOf(param));
                callModule.handleShareStartStop(cmd, param);
                break;
        }
    }

    /**
     * This is not a user-facing API.
     *
     * @exclude
     */
    synchronized void jni_participantsCB(int userId, Participant[] participants) {
        if (log.d()) log.d("participantsCB(userId=%d, participants=%s)", userId, Arrays.toString(participants));
        // Participant updates are ignored when no call exists.
        if (callModule.call != null) {
            callModule.call.conferenceModule.handleParticipants(userId, participants);
        }
    }

    /**
     * This is not a user-facing API.
     *
     * @exclude
     */
    synchronized void jni_participantCB(int id, boolean isDeafened, boolean isMuted, boolean isAdmin, boolean isSendingVideo, boolean isTalking, boolean isLocked) {
        if (log.d()) {
            log.d("participantCB(id=%d, isDeafened=%b, isMuted=%b, isAdmin=%b, isSendingVideo=%b, isTalking=%b, isLocked=%b",
                    id, isDeafened, isMuted, isAdmin, isSendingVideo, isTalking, isLocked);
        }
        if (callModule.call != null) {
            callModule.call.conferenceModule.handleParticipant(id, isDeafened, isMuted, isAdmin, isSendingVideo, isTalking, isLocked);
        }

    }

    /**
     * This is not a user-facing API.
     *
     * @exclude
     */
    synchronized void jni_floorCB(int[] ids) {
        if (log.d()) log.d("floorCB(%s)", Arrays.toString(ids));
        if (callModule.call != null) {
            callModule.call.conferenceModule.handleFloor(ids);
        }
    }

    /**
     * This is not a user-facing API.
     *
     * @exclude
     */
    synchronized void jni_meetingpointCB(int cmd, int param, Object data) {
        switch (cmd) {
            case 0x3000:
                log.d("meetingpointCB(cmd=%s, param=%s, data=%s)", CodeNames.ConfigTypeNames.nameOf(cmd), CodeNames.ResourceEventNames.nameOf(param), String.valueOf(data));
                meetingPointModule.handleConfig(param, data);
                break;
            case 0x3010:
                log.d("meetingpointCB(cmd=%s, param=%s, data=%s)", CodeNames.ConfigTypeNames.nameOf(cmd), CodeNames.MeetingPointStatusNames.nameOf(param), String.valueOf(data));
                meetingPointModule.handleControl(param, data);
                break;
            default:
                log.w("meetingpointCB(cmd=%x, param=%x, data=%s) Unknown cmd", cmd, param, String.valueOf(data));
                break;
        }
    }

    /**
     * This is not a user-facing API.
     *
     * @exclude
     */
    synchronized void jni_meetingpointErrorCB(int cmd, int action, String mpid, String message) {
        switch (cmd) {
            default:
                log.w("meetingpointErrorCB(cmd=%x, action=%x, mpid=%s, message=%s) Unknown cmd", cmd, action, mpid, message);
                break;
            case 0x3000:
                log.d("meetingpointErrorCB(cmd=%s, action=%s, mpid=%s, message=%s)", CodeNames.ConfigTypeNames.nameOf(cmd), CodeNames.MeetingPointActionNames.nameOf(action), mpid, message);
                break;
            case 0x3010:
                log.d("meetingpointErrorCB(cmd=%s, action=%s, mpid=%s, message=%s)", CodeNames.ConfigTypeNames.nameOf(cmd), CodeNames.MeetingPointActionNames.nameOf(action), mpid, message);
                break;
        }
        // Every error, known cmd or not, is forwarded. The switch above only picks the log level.
        meetingPointModule.handleError(cmd, action, mpid, message);
    }

    /**
     * This is not a user-facing API.
     *
     * @exclude
     */
    synchronized void jni_pointerCB(float x, float y, int flag) {
        if (log.d()) log.d("pointerCB(x=%.4f, y=%.4f, flag=%d)", x, y, flag);
        callModule.handlePointer(x, y, flag);
    }

    /**
     * This is not a user-facing API.
     *
     * @exclude
     */
    synchronized void jni_dataChannelCB(int id, String uid, byte[] payload) {
        if (log.d()) log.d("dataChannelCB(id=%d, uid=%s, payload=%s)", id, uid, DataChannelModule.payloadToString(payload));
        dataChannelModule.handleOutBand(id, uid, payload);
    }

    /**
     * This is not a user-facing API.
     *
     * @exclude
     */
    synchronized void jni_dataChannelInBandCB(byte[] payload) {
        if (log.d()) log.d("dataChannelInbandCB(payload=%s)", DataChannelModule.payloadToString(payload));
        dataChannelModule.handleInBand(payload);
    }

    /**
     * This is not a user-facing API.
     *
     * @exclude
     */
    synchronized void jni_dataChannelAckCB(int id, int flag, String uid) {
        if (log.d()) log.d("dataChannelAckCB(id=%d, flag=%d, uid=%s)", id, flag, uid);
        dataChannelModule.handleAck(id, flag, uid);
    }

    /**
     * This is not a user-facing API.
     *
     * @exclude
     */
    synchronized void jni_userRegistrationCB(int state, int rosterLength) {
        log.d("userRegistrationCB(status=%s, length=%d)", CodeNames.RegistrationStateNames.nameOf(state), rosterLength);
        user.handleRegistration(state, rosterLength);
    }

    /**
     * This is not a user-facing API.
     *
     * @exclude
     */
    synchronized void jni_rosterCB(int delta, int size) {
        log.d("rosterCB(delta=%d, rosterLength=%d)", delta, size);
        presenceModule.handleRoster(delta, size);
    }

    /**
     * This is not a user-facing API.
     *
     * @exclude
     */
    synchronized void jni_presenceCB(int index, int status, int total, String uid, boolean isRoster) {
        log.d("presenceCB(index=%d, value=%d, length=%d, uid=%s, isRoster=%b)", index, status, total, uid, isRoster);

        // Presence events without a uid are dropped before reaching the module.
        if (uid == null) {
            log.d("[uid] must not be null");
            return;
        }

        presenceModule.handlePresence(index, status, total, uid, isRoster);
    }

    /**
     * This is not a user-facing API.
     *
     * @exclude
     */
    protected synchronized void jni_acdQueueCB(int index, int length) {
        log.d("acdPositionCB(index=%d, length=%d)", index, length);
        acdModule.handleQueue(index, length);
    }

    /**
     * This is not a user-facing API.
     *
     * @exclude
     */
    protected synchronized void jni_acdReadyCB(String uid) {
        log.d("acdReadyCB(uid=%s)", uid);
        acdModule.handleReady(uid);
    }

    private static String generateHapFromUserInput(String userHap, int hapNumber) {
        String defaultHap = HAP_DEFAULT.replace(HAP_PATTERN, String.valueOf(hapNumber));
        if (TextUtils.isEmpty(userHap)) return defaultHap;
        else {
            // Leading slashes are stripped so the path joins cleanly. A user hap "//abc" becomes
            // ".../mobile/abc". Empty or null input returns the bare default.
            return defaultHap + userHap.replaceAll("^/+", "");
        }
    }

    /**
     * This is not a user-facing API.
     *
     * @exclude
     */
    static String jni_getHap(int hapNumber) {
        // instance() throws AssertionError if init() was never called. Null is returned when there
        // is no user, the response is not successful, or an IOException occurs.
        Rtcc rtcc = Rtcc.instance();
        User user = rtcc.user();
        if (user == null) return null;

        String hap = generateHapFromUserInput(user.hap(), hapNumber);
        try {
            HttpLoggingInterceptor logInterceptor = new HttpLoggingInterceptor()
                    .setLevel(log.d() ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.BASIC);
            OkHttpClient client = new OkHttpClient.Builder().addInterceptor(logInterceptor).build();
            Request request = new Request.Builder().url(hap).build();
            // This is a synchronous HTTP call, so it must not run on the Android main thread.
            Response response = client.newCall(request).execute();

            if (response.isSuccessful()) {
                // The body is read fully before closing. The IP is extracted as a side effect
                // before the text is returned to native.
                String hap1 = response.body().string();
                response.body().close();
                detectIpAddress(hap1);
                return hap1;
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            log.e("Error getHap(%s) %s", hap, e.getLocalizedMessage());
        }
        return null;
    }

    private static String detectIpAddress(String hap) {
        if (!TextUtils.isEmpty(hap)) {
            // Newlines become spaces so the ".+" parts of PATTERN_IP can match a tag that spans
            // several lines.
            hap = hap.replaceAll("\n", " ");
            Matcher matcher = PATTERN_IP.matcher(hap);
            if (matcher.find()) {
                try {
                    String ip = matcher.group(1);
                    Rtcc rtcc = instance();
                    User user = rtcc.user();
                    // The IP is stored only when a user is connected, but it is returned either
                    // way.
                    if (user != null) user.ip(ip);
                    return ip;
                }
                catch (IllegalStateException e) {
                    // No-op
                }
            }
        }
        return null;
    }

    /**
     * This is not a user-facing API.
     *
     * @exclude
     */
    static String jni_getLocalIp() {
        return DeviceUtils.getLocalIp(log);
    }

    // The usual path is IDLE to CONNECTING to CONNECTED, which may move to NETWORK_LOST and back.
    // The path then runs through DISCONNECTING to IDLE. Transitions are posted on the bus only
    // when the value changes.
    public enum Status {
        IDLE,          // Disconnected. READY to use.
        CONNECTING,    // Connection is current in progress
        CONNECTED,     // Client is connected and operational
        NETWORK_LOST,  // Client lost network connection, waiting reconnection.
        DISCONNECTING, // Client is currently disconnecting. CANNOT use the SDK.
    }

    /**
     * This is not a user-facing API.
     *
     * @exclude
     */
    public interface Native {
        /**
         * The constructor takes any Native implementation. JNI forwards each call unchanged to the
         * Jni static methods.
         */
        Native JNI = new Native() {
            @Override
            public void connect(Rtcc instance, int mode, int network, int cpu) {
                Jni.nConnect(instance, mode, network, cpu);
            }

            @Override
            public void disconnect() {
                Jni.nDisconnect();
            }

            @Override
            public void disconnectEnd() {
                Jni.nDisconnectEnd();
            }

            @Override
            public void setStartupDetails(String androidVersion, String devicePlatform, String deviceVersion) {
                Jni.nSetStartupDetails(androidVersion, devicePlatform, deviceVersion);
            }

            @Override
            public void setOssData(String packageName, String hap) {
                Jni.nSetOssData(packageName, hap);
            }

            @Override
            public void setLoggerLevel(int level) {
                Jni.nSetLoggerLevel(level);
            }

            @Override
            public void authenticateInternal(String appid, String token, int platform, int instanceId) {
                Jni.nAuthenticateInternal(appid, token, platform, instanceId);
            }

            @Override
            public void authenticateExternal(String appid, String uid, String suffix, int platform, int instanceId) {
                Jni.nAuthenticateExternal(appid, uid, suffix, platform, instanceId);
            }

            @Override
            public void authenticateSixDigits(String appid, String uid, String suffix, int platform, int instanceId) {
                Jni.nAuthenticateSixDigits(appid, uid, suffix, platform, instanceId);
            }

            @Override
            public void goToBackground() {
                Jni.nGoToBackground();
            }

            @Override
            public void goToForeground() {
                Jni.nGoToForeground();
            }

            @Override
            public void brutalDisconnect() {
                Jni.nBrutalDisconnect();
            }
        };

        void connect(Rtcc instance, int mode, int network, int cpu);

        void disconnect();

        void disconnectEnd();

        void setStartupDetails(String androidVersion, String devicePlatform, String deviceVersion);

        void setOssData(String packageName, String hap);

        void setLoggerLevel(int level);

        void authenticateInternal(String appid, String token, int platform, int instanceId);

        void authenticateExternal(String appid, String uid, String suffix, int platform, int instanceId);

        void authenticateSixDigits(String appid, String uid, String suffix, int platform, int instanceId);

        void goToBackground();

        void goToForeground();

        void brutalDisconnect();
    }

    // Error values are posted on the bus when teardown finishes, and description holds the text
    // for each.
    public enum Error {
        NETWORK_ERROR("Could not connect to server"),
        BAD_CREDENTIALS("Wrong credentials"),
        NETWORK_LOST("Device lost network connection"),
        DISCONNECTED("Manual disconnection");

        public final String description;

        Error(String description) {
            this.description = description;
        }
    }
}
