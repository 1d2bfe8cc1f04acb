/*
 * Runs a call's audio. It starts and stops native capture and playback, mutes the recorder and the
 * player, and sends output to the speaker or a headset. It also reacts to audio focus changes,
 * phone calls, wired headset plugs and Bluetooth headset connections. Public methods run on the
 * caller's thread: they update state and queue messages to an AudioHandler on its own
 * HandlerThread. That handler makes the native calls, registers the receivers, requests focus and
 * posts AudioEvent and AudioRouteEvent on the rtcc bus. The constructor starts the thread, onStart
 * and onStop queue START_AUDIO and STOP_AUDIO, and teardown queues TEARDOWN, after which the
 * public methods return early.
 */
package net.midanex.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import net.midanex.sdk.event.call.AudioEvent;
import net.midanex.sdk.event.call.AudioRouteEvent;
import net.midanex.sdk.internal.ExceptionFactory;
import net.midanex.sdk.internal.Preconditions;
import net.midanex.sdk.util.Logger;
import net.midanex.sdk.util.Permission;

/**
 * Audio module manages all audio I/O and audio route (speaker or earphone).
 */
public class AudioModule {

    private static final Logger log = Logger.get(Logger.Internal.AUDIO);

    //
    //--- Native interface
    //

    interface Native {

        /**
         * Default implementation that forwards each call to the matching Jni static method; the
         * constructor accepts any Native, so another implementation can take its place.
         */
        Native JNI = new Native() {
            @Override
            public void start(int frequency, int frameLength) {
                Jni.nStartAudio(frequency, frameLength);
            }

            @Override
            public void stop() {
                Jni.nStopAudio();
            }

            @Override
            public void muteRecorder(boolean flag) {
                Jni.nMuteRecording(flag);
            }

            @Override
            public void mutePlayer(boolean flag) {
                Jni.nMutePlaying(flag);
            }
        };

        /**
         * Called from START_AUDIO on the handler thread with the frequency and frameLength values
         * current at that moment.
         */
        void start(int frequency, int frameLength);

        void stop();

        void muteRecorder(boolean flag);

        void mutePlayer(boolean flag);
    }

    //
    //--- Static
    //

    private static final Permission[] PERMISSIONS = {
            Permission.RECORD_AUDIO, Permission.MODIFY_AUDIO_SETTINGS
    };

    /**
     * onStart and onStop move the state to STARTING or STOPPING on the caller's thread; the
     * handler thread then moves it to STARTED or STOPPED when the queued work finishes.
     */
    public enum State {
        STARTING, STARTED, STOPPING, STOPPED
    }

    public enum AudioRoute {

        /**
         * Set audio routing to the speaker.
         */
        SPEAKER,

        /**
         * Set audio routing to the headset.
         */
        HEADSET;

        /**
         * Cycles through the values in declaration order: SPEAKER gives (0 + 1) % 2 = 1, which is
         * HEADSET, and HEADSET gives (1 + 1) % 2 = 0, which is SPEAKER.
         */
        public AudioRoute next() {
            AudioRoute[] values = values();

            return values[(ordinal() + 1) % values.length];
        }
    }

    /**
     * Returns HEADSET when a wired headset, Bluetooth A2DP or Bluetooth SCO is on, and SPEAKER
     * otherwise; only the constructor uses it, to pick the initial route.
     */
    private static AudioRoute fetchAudioRoute(AudioManager audioManager) {
        //noinspection ConstantConditions
        return (audioManager.isWiredHeadsetOn() || isBluetoothA2dpOn(audioManager) || audioManager.isBluetoothScoOn())
               ? AudioRoute.HEADSET : AudioRoute.SPEAKER;
    }

    //
    //--- Fields
    //

    public Rtcc rtcc() {
        return rtcc;
    }

    private final Rtcc rtcc;

    private final Call call;

    private final Native nativeInterface;

    /**
     * Current output route; it changes only through updateAudioRoute, which posts an
     * AudioRouteEvent when the value differs.
     */
    private AudioRoute route;

    /**
     * Volatile because setFrequency runs on the caller's thread while START_AUDIO reads the value
     * on the handler thread.
     */
    private volatile int frequency;

    private volatile int frameLength;

    /**
     * Mirrors the last onStart or onStop call, not the progress of native audio, which state
     * tracks.
     */
    private boolean isStarted;

    /**
     * Changes only when the handler processes a mute message, so reading it right after mutePlayer
     * can still return the old value.
     */
    private boolean isPlayerMuted;

    private boolean isRecorderMuted;

    /**
     * Once teardown sets it, it is never cleared, and every public entry point that checks it
     * returns without effect.
     */
    private volatile boolean isTeardown;

    private volatile State state;

    /**
     * Set by BluetoothReceiver; it lets the HEADSET route start SCO even when A2DP is not
     * reported.
     */
    private boolean isBluetoothHeadset;

    /**
     * True only when SCO reported on after startBluetooth; it keeps start and stop from repeating.
     */
    private boolean isBluetoothStarted;

    /**
     * These flags make receiver registration and unregistration happen once per START_AUDIO and
     * STOP_AUDIO pair.
     */
    private boolean isWiredHeadsetReceiverRegistered;

    private boolean isBluetoothReceiverRegistered;

    private final BluetoothReceiver bluetoothReceiver;

    private final WiredHeadsetReceiver wiredHeadsetReceiver;

    private final AudioHandler audioHandler;

    private final AudioManager audioManager;

    /**
     * True when the last focus request failed while the phone was not idle; the next focus gain
     * then requests focus again instead of only restoring the mutes.
     */
    private boolean audioFocusRequiredAgain;

    /**
     * Null means there is nothing to restore; false means applyAudioFocusLoss muted a part that
     * was unmuted, and restorePlayerAndRecorderState will unmute it.
     */
    private Boolean restorePlayerState;

    private Boolean restoreRecorderState;

    /**
     * Built lazily on Android O and later and then reused, so abandonAudioFocusRequest receives
     * the same object that was requested.
     */
    private AudioFocusRequest audioFocusRequest;

    //
    //--- Package API
    //

    AudioModule(Rtcc rtcc, Call call, Native nativeInterface) {
        wiredHeadsetReceiver = new WiredHeadsetReceiver();
        bluetoothReceiver = new BluetoothReceiver();

        state = State.STOPPED;
        route = AudioRoute.SPEAKER;

        this.rtcc = rtcc;
        this.call = call;
        this.nativeInterface = nativeInterface;

        // Permissions are checked before the AudioManager is touched.
        Context context = rtcc.context();
        Preconditions.checkPermissions(log, context, AudioModule.class.getSimpleName(), PERMISSIONS);

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The initial route follows the devices connected now, and the speakerphone is set to
        // match, on for SPEAKER and off for HEADSET.
        route = fetchAudioRoute(audioManager);
        setSpeakerphoneOnSafe(audioManager, route == AudioRoute.SPEAKER);

        // The thread lives until a TEARDOWN message quits it, and the AudioHandler constructor
        // queues INIT_LISTENER as its first message.
        HandlerThread thread = new HandlerThread("AudioModuleHandlerThread");
        thread.start();
        audioHandler = new AudioHandler(thread);
    }

    /**
     * Before Android O this uses the deprecated AudioManager query; from O on it scans every input
     * and output device for the A2DP type, and a null or empty list gives false.
     */
    private static boolean isBluetoothA2dpOn(AudioManager audioManager) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            //noinspection deprecation
            return audioManager.isBluetoothA2dpOn();
        } else {
            AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_ALL);

            if (devices != null && devices.length > 0) {
                for (AudioDeviceInfo device : devices) {
                    if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                        return true;
                    }
                }
            }

            return false;
        }
    }

    /**
     * Exceptions from the platform are swallowed, so a rejected speakerphone change does not stop
     * the route update that called it.
     */
    private static void setSpeakerphoneOnSafe(AudioManager audioManager, boolean flag) {
        try {
            audioManager.setSpeakerphoneOn(flag);
        } catch (Exception ignore) {
            // Ignore
        }
    }

    /**
     * Takes effect only at the next START_AUDIO, which is when the value is read.
     */
    void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    void setFrameLength(int frameLength) {
        this.frameLength = frameLength;
    }

    public boolean isStarted() {
        return isStarted;
    }

    public State state() {
        return state;
    }

    /**
     * @see #onStop()
     */
    public void onStart() {
        log.d("onStart()");

        // After teardown this returns before isStarted or state change.
        if (!ensureNotTeardown()) return;

        isStarted = true;

        switch (state) {
        case STARTING:
            log.i("AudioModule is already [starting]");
            break;

        case STARTED:
            log.i("AudioModule is already [started]");
            break;

        case STOPPED:
        case STOPPING:
            // Both become STARTING, so a pending stop is overridden by a fresh start and a later
            // onStop queues its stop again.
            state = State.STARTING;
            // The mute is queued ahead of START_AUDIO, so when call parameters disable audio the
            // recorder is muted before native start runs.
            if (!call.parameters().audio()) {
                audioHandler.sendEmptyMessage(AudioHandler.MUTE_RECORDER);
            }

            // Drops a STOP_AUDIO not yet handled. Example: onStop then onStart in quick succession
            // moves the state STARTED to STOPPING to STARTING, and the queue ends up holding only
            // START_AUDIO.
            audioHandler.removeMessages(AudioHandler.STOP_AUDIO);
            audioHandler.sendEmptyMessage(AudioHandler.START_AUDIO);
            break;
        }
    }

    public void muteRecorder(boolean flag) {
        if (log.d()) log.d("muteRecorder(%b)", flag);

        if (!ensureNotTeardown()) return;

        // The flag and the AudioEvent update only when the handler processes the message.
        audioHandler.sendEmptyMessage(flag
                                      ? AudioHandler.MUTE_RECORDER
                                      : AudioHandler.UNMUTE_RECORDER);
    }

    public boolean isRecorderMuted() {
        return isRecorderMuted;
    }

    public void mutePlayer(boolean flag) {
        if (log.d()) log.d("mutePlayer(%b)", flag);

        if (!ensureNotTeardown()) return;

        audioHandler.sendEmptyMessage(flag
                                      ? AudioHandler.MUTE_PLAYER
                                      : AudioHandler.UNMUTE_PLAYER);
    }

    public boolean isPlayerMuted() {
        return isPlayerMuted;
    }

    /**
     * @see #onStart()
     */
    public void onStop() {
        log.d("onStop()");

        if (!ensureNotTeardown()) return;

        isStarted = false;

        switch (state) {
        case STARTED:
        case STARTING:
            // Both become STOPPING, so a start still in progress is cancelled by a stop and a
            // later onStart queues its start again.
            state = State.STOPPING;
            // When the handler runs STOP_AUDIO, it also removes any START_AUDIO still queued.
            audioHandler.sendEmptyMessage(AudioHandler.STOP_AUDIO);
            break;

        case STOPPED:
            log.i("AudioModule is already [stopped]");
            break;

        case STOPPING:
            log.i("AudioModule is already [stopping]");
            break;
        }
    }

    public AudioRoute route() {
        return route;
    }

    public void route(AudioRoute route) {
        if (log.d()) log.d("route(%s)", route);

        // A null route is rejected before any state changes.
        if (route == null) throw ExceptionFactory.nullPointer("[route] must not be null");

        updateAudioRoute(route);
    }

    /**
     * The event is posted only on a real change, but updateAudioState always runs, so setting the
     * same route again reapplies the speakerphone and Bluetooth settings.
     */
    private void updateAudioRoute(AudioRoute route) {
        log.d("updateAudioRoute(%s -> %s)", this.route, route);

        if (this.route != route) {
            this.route = route;

            rtcc.bus().post(new AudioRouteEvent(call, route));
        }

        updateAudioState();
    }

    /**
     * Runs on both the caller's thread and the handler thread. HEADSET turns the speakerphone off
     * and, when A2DP is on or a Bluetooth headset is connected, removes a stale STOP_BLUETOOTH and
     * queues a start. AudioRoute has only two values, so the else branch is SPEAKER: it turns the
     * speakerphone on and queues a Bluetooth stop.
     */
    private void updateAudioState() {
        log.d("updateAudioState(route=%s)", route);

        if (route == AudioRoute.HEADSET) {
            setSpeakerphoneOnSafe(audioManager, false);

            if (isBluetoothA2dpOn(audioManager) || isBluetoothHeadset) {

                audioHandler.removeMessages(AudioHandler.STOP_BLUETOOTH);
                audioHandler.sendEmptyMessage(AudioHandler.START_BLUETOOTH);
            }

        } else {
            setSpeakerphoneOnSafe(audioManager, route == AudioRoute.SPEAKER);

            audioHandler.sendEmptyMessage(AudioHandler.STOP_BLUETOOTH);
        }
    }

    /**
     * Uses the stored AudioFocusRequest on Android O and later, and otherwise the handler as the
     * listener, matching how focus was requested.
     */
    private int getAbandonAudioFocusResult() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
               ? audioManager.abandonAudioFocusRequest(audioFocusRequest)
               : audioManager.abandonAudioFocus(audioHandler);
    }

    /**
     * Stops the phone listener first so it can be restarted to match the result. Example: the
     * request is denied while a phone call is OFFHOOK. hasAudioFocus is then false,
     * audioFocusRequiredAgain becomes true, both parts are muted and the listener starts. When the
     * call returns to IDLE, the listener posts applyAudioFocusGain, which requests focus again.
     */
    private void requestAudioFocus(Context context) {
        log.d("requestAudioFocus()");

        audioHandler.stopPhoneStateListener();

        boolean hasAudioFocus;
        int result = getRequestAudioFocusResult();

        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            hasAudioFocus = true;
        } else {
            // A missing TelephonyManager counts as IDLE, so focus is treated as held.
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            log.e("Unable to request Audio Focus");
            //noinspection ConstantConditions
            int callState = telephonyManager != null
                            ? telephonyManager.getCallState()
                            : TelephonyManager.CALL_STATE_IDLE;
            log.w("Current call state: " + callStateToString(callState));

            // A denied request while the phone is idle still counts as holding focus.
            hasAudioFocus = (callState == TelephonyManager.CALL_STATE_IDLE);
        }

        if (hasAudioFocus) {
            audioFocusRequiredAgain = false;

            // Communication mode is set only when focus is held.
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

            restorePlayerAndRecorderState();

            // Before Lollipop the phone listener also runs while focus is held, so phone calls
            // still mute and restore audio.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                audioHandler.startPhoneStateListener();
            }
        } else {
            audioFocusRequiredAgain = true;

            applyAudioFocusLoss();

            audioHandler.startPhoneStateListener();
        }
    }

    /**
     * Both paths request AUDIOFOCUS_GAIN with the handler as change listener: on O and later
     * through voice-communication speech attributes, earlier through the voice call stream.
     */
    private int getRequestAudioFocusResult() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocusRequest == null) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build();
                audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(audioAttributes)
                        .setOnAudioFocusChangeListener(audioHandler)
                        .build();
            }
            return audioManager.requestAudioFocus(audioFocusRequest);
        }
        return audioManager.requestAudioFocus(audioHandler, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * Mutes only the parts that are currently unmuted and records false so they are unmuted later.
     * The null check keeps the first record when losses repeat. A part the user had already muted
     * gets no record, so it stays muted after the gain.
     */
    private void applyAudioFocusLoss() {
        log.d("applyAudioFocusLoss()");

        if (restoreRecorderState == null && !isRecorderMuted) {
            restoreRecorderState = false;

            muteRecorder(true);
        }

        if (restorePlayerState == null && !isPlayerMuted) {
            restorePlayerState = false;

            mutePlayer(true);
        }
    }

    /**
     * Without a pending re-request, this puts communication mode back if something changed it and
     * then restores the mutes; otherwise it requests focus again.
     */
    private void applyAudioFocusGain() {
        log.d("applyAudioFocusGain(audioFocusRequiredAgain=%b)", audioFocusRequiredAgain);

        if (!audioFocusRequiredAgain && audioManager.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }
        if (audioFocusRequiredAgain) {
            requestAudioFocus(rtcc.context());
        } else {
            restorePlayerAndRecorderState();
        }
    }

    /**
     * Queues mute messages with the recorded values, where false means unmute, clears each record
     * and reapplies the route.
     */
    private void restorePlayerAndRecorderState() {
        log.d("restorePlayerAndRecorderState(restoreRecorderState=%s, restorePlayerState=%s)", String.valueOf(restoreRecorderState), String.valueOf(restorePlayerState));

        if (restoreRecorderState != null) {
            muteRecorder(restoreRecorderState);
            restoreRecorderState = null;
        }

        if (restorePlayerState != null) {
            mutePlayer(restorePlayerState);
            restorePlayerState = null;
        }

        updateAudioState();
    }

    /**
     * This will only result in {@code false} after {@link #teardown()}
     */
    private boolean ensureNotTeardown() {
        if (isTeardown) {
            log.i("AudioModule must not be [teardown]");

            return false;
        }

        return true;
    }

    /**
     * TEARDOWN is queued before the flag is set, so messages already ahead of it still run; the
     * mute and restore fields are reset on the caller's thread.
     */
    void teardown() {
        audioHandler.sendEmptyMessage(AudioHandler.TEARDOWN);

        isTeardown = true;
        isRecorderMuted = false;
        isPlayerMuted = false;
        restoreRecorderState = null;
        restorePlayerState = null;
    }

    //
    //--- Handler
    //

    private class AudioHandler extends Handler implements AudioManager.OnAudioFocusChangeListener {
        /**
         * Kept so TEARDOWN can quit the thread.
         */
        private final HandlerThread handlerThread;

        /**
         * Counts delayed START_BLUETOOTH retries; once it exceeds MAX_BLUETOOTH_RETRY, no further
         * retry is scheduled.
         */
        private int bluetoothRetry = 0;
        private static final int MAX_BLUETOOTH_RETRY = 10;

        AudioHandler(HandlerThread handlerThread) {
            super(handlerThread.getLooper());

            this.handlerThread = handlerThread;

            // As the first message, it creates the phone listener on the handler thread before any
            // focus request uses it.
            sendEmptyMessage(INIT_LISTENER);
        }

        /**
         * The message codes only need to be distinct; STOP_AUDIO is 0 and INIT_LISTENER is -1.
         */
        static final int START_AUDIO = 1;
        static final int STOP_AUDIO = 0;
        static final int MUTE_RECORDER = 2;
        static final int UNMUTE_RECORDER = 3;
        static final int MUTE_PLAYER = 4;
        static final int UNMUTE_PLAYER = 5;
        static final int STOP_BLUETOOTH = 6;
        static final int START_BLUETOOTH = 7;
        static final int TEARDOWN = 8;

        static final int INIT_LISTENER = -1;

        @Override
        public void handleMessage(Message message) {
            Context context = rtcc.context();

            switch (message.what) {
            case INIT_LISTENER: {
                createPhoneStateListener(context);
                break;
            }
            case START_AUDIO: {
                // A stop queued behind this start is left to run so the latest of start or stop
                // wins; onStart drops stops queued before it.

                state = State.STARTING;

                // Each receiver is registered at most once; the Bluetooth receiver is registered
                // only when the BLUETOOTH permission is granted.
                if (!isWiredHeadsetReceiverRegistered) {
                    context.registerReceiver(wiredHeadsetReceiver, wiredHeadsetReceiver.intentFilter);
                    isWiredHeadsetReceiverRegistered = true;
                }
                if (Permission.BLUETOOTH.isGranted(context) && !isBluetoothReceiverRegistered) {
                    context.registerReceiver(bluetoothReceiver, bluetoothReceiver.intentFilter);
                    isBluetoothReceiverRegistered = true;
                }

                // Native audio starts before focus is requested, so it runs even when focus is
                // denied; in that case requestAudioFocus queues mutes.
                nativeInterface.start(frequency, frameLength);

                requestAudioFocus(context);

                // STARTED is set only after the focus handling, and then the route, including
                // Bluetooth, is applied.
                state = State.STARTED;

                updateAudioState();
                break;
            }
            case STOP_AUDIO: {
                removeMessages(START_AUDIO);

                state = State.STOPPING;

                // The Bluetooth receiver is unregistered and SCO is stopped only while the
                // permission is still granted.
                if (Permission.BLUETOOTH.isGranted(context)) {
                    if (isBluetoothReceiverRegistered) {
                        context.unregisterReceiver(bluetoothReceiver);
                        isBluetoothReceiverRegistered = false;
                    }
                    stopBluetooth(context);
                }

                if (isWiredHeadsetReceiverRegistered) {
                    context.unregisterReceiver(wiredHeadsetReceiver);
                    isWiredHeadsetReceiverRegistered = false;
                }

                stopPhoneStateListener();

                // The mode is reset and focus is abandoned before native audio stops.
                audioManager.setMode(AudioManager.MODE_NORMAL);

                int result = getAbandonAudioFocusResult();
                if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    log.e("Unable to abandon Audio Focus: " + result);
                }

                nativeInterface.stop();

                state = State.STOPPED;

                // These flags are cleared directly, with no native call or AudioEvent, while the
                // restore records are left as they are.
                isRecorderMuted = false;
                isPlayerMuted = false;
                audioFocusRequiredAgain = false;
                break;
            }
            // Each mute case calls native code, updates its flag and posts both flags together, so
            // every AudioEvent carries the full mute state.
            case MUTE_RECORDER: {
                nativeInterface.muteRecorder(true);

                isRecorderMuted = true;

                rtcc.bus().post(new AudioEvent(call, isRecorderMuted, isPlayerMuted));

                break;
            }
            case UNMUTE_RECORDER: {
                nativeInterface.muteRecorder(false);

                isRecorderMuted = false;

                rtcc.bus().post(new AudioEvent(call, isRecorderMuted, isPlayerMuted));

                break;
            }
            case MUTE_PLAYER: {
                nativeInterface.mutePlayer(true);

                isPlayerMuted = true;

                rtcc.bus().post(new AudioEvent(call, isRecorderMuted, isPlayerMuted));

                break;
            }
            case UNMUTE_PLAYER: {
                nativeInterface.mutePlayer(false);

                isPlayerMuted = false;

                rtcc.bus().post(new AudioEvent(call, isRecorderMuted, isPlayerMuted));

                break;
            }
            case START_BLUETOOTH: {
                // A stop queued behind this start is left to run; updateAudioState drops older
                // stops when it queues a start. STOP_BLUETOOTH drops pending start retries.

                log.d("startBluetoothSco() retry:" + bluetoothRetry);
                startBluetooth(context);
                // Retries every 1000 ms while SCO is not on. Example: with the counter at 0 and
                // SCO off, it rises to 1 and a retry is scheduled; at 11 the condition fails and
                // retrying ends.
                if (!audioManager.isBluetoothScoOn() && ++bluetoothRetry <= MAX_BLUETOOTH_RETRY) {
                    sendEmptyMessageDelayed(START_BLUETOOTH, 1_000);
                }
                break;
            }
            case STOP_BLUETOOTH: {
                removeMessages(START_BLUETOOTH);

                stopBluetooth(context);
                break;
            }
            case TEARDOWN: {
                handlerThread.quit();
                break;
            }
            }
        }

        /**
         * Skips when the permission is missing or SCO is already started; the flag follows the
         * real SCO state, so a failed start leaves it false and a later retry calls again.
         */
        private void startBluetooth(Context context) {
            log.d("startBluetooth()");
            if (!Permission.BLUETOOTH.isGranted(context)) return;
            if (isBluetoothStarted) return;

            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);

            isBluetoothStarted = audioManager.isBluetoothScoOn();
        }

        /**
         * Acts only when startBluetooth left SCO started; SCO is turned off before the connection
         * stops.
         */
        private void stopBluetooth(Context context) {
            log.d("stopBluetooth()");
            if (!Permission.BLUETOOTH.isGranted(context)) return;
            if (!isBluetoothStarted) return;

            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();

            isBluetoothStarted = false;
        }

        /**
         * Tracks the phone's call state so audio can be muted during a phone call and focus
         * regained after it ends.
         */
        private class SimplePhoneStateListener extends PhoneStateListener {
            /**
             * Wait before calling applyAudioFocusGain once a phone call ends.
             */
            private static final int FOCUS_REQUEST_DELAY_MILLIS = 2_000;

            private final TelephonyManager manager;
            private final Context context;
            /**
             * Lets a move to IDLE be told apart from a repeated IDLE report; stop resets it.
             */
            private int previousState = TelephonyManager.CALL_STATE_IDLE;

            private boolean isStarted;

            SimplePhoneStateListener(Context context) {
                this.context = context;
                this.manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            }

            /**
             * Does nothing without a TelephonyManager or the READ_PHONE_STATE permission;
             * isStarted is set only after the permission check passes, so a later start can try
             * again.
             */
            public void start() {
                if (manager == null) return;

                if (!isStarted) {
                    log.d("PhoneStateListener.listen()");

                    // The permission is checked on every version before listen is called.
                    if (!Permission.READ_PHONE_STATE.isGranted(context)) {
                        log.w("Permission [" + Permission.READ_PHONE_STATE + "] is required to use PhoneStateListener");

                        return;
                    }

                    isStarted = true;

                    manager.listen(this, PhoneStateListener.LISTEN_CALL_STATE);
                }
            }

            public void stop() {
                if (manager == null) return;

                if (isStarted) {
                    log.d("PhoneStateListener.unlisten()");

                    manager.listen(this, PhoneStateListener.LISTEN_NONE);

                    isStarted = false;
                    previousState = TelephonyManager.CALL_STATE_IDLE;
                }
            }

            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                super.onCallStateChanged(state, incomingNumber);

                log.d("onCallStateChanged(%s -> %s)", callStateToString(previousState), callStateToString(state));

                switch (state) {
                // Not in a call: Phone idle, no ringing or waiting calls:
                case TelephonyManager.CALL_STATE_IDLE: {
                    // Only a change from a non-idle state to IDLE acts. Example: OFFHOOK then IDLE
                    // posts applyAudioFocusGain on the handler 2000 ms later, while IDLE then IDLE
                    // does nothing.
                    if (previousState != TelephonyManager.CALL_STATE_IDLE) {
                        audioHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                applyAudioFocusGain();
                            }
                        }, FOCUS_REQUEST_DELAY_MILLIS);
                    }
                    break;
                }
                // A call is dialing, active, or on hold, and no call is ringing or waiting:
                case TelephonyManager.CALL_STATE_OFFHOOK: {
                    // An active or dialing phone call mutes the unmuted parts through the
                    // focus-loss path.
                    applyAudioFocusLoss();
                    break;
                }
                // Incoming call that is ringing or waiting. Not active:
                case TelephonyManager.CALL_STATE_RINGING: {
                    // Ringing alone changes nothing; only going off-hook mutes.
                    break;
                }
                }

                previousState = state;
            }
        }

        private SimplePhoneStateListener phoneStateListener;

        /**
         * Created once, on the handler thread through INIT_LISTENER.
         */
        private void createPhoneStateListener(Context context) {
            if (phoneStateListener == null) {
                phoneStateListener = new SimplePhoneStateListener(context);
            }
        }

        private void startPhoneStateListener() {
            if (phoneStateListener != null) {
                phoneStateListener.start();
            }
        }

        private void stopPhoneStateListener() {
            if (phoneStateListener != null) {
                phoneStateListener.stop();
            }
        }

        @SuppressWarnings("SynchronizeOnThis")
        @Override
        public synchronized void onAudioFocusChange(int focusChange) {

            switch (focusChange) {

            case AudioManager.AUDIOFOCUS_GAIN: {
                log.d("onAudioFocusChange(AUDIOFOCUS_GAIN)");
                applyAudioFocusGain();
                break;
            }
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: {
                log.d("onAudioFocusChange(AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)");
                break;
            }
            case AudioManager.AUDIOFOCUS_LOSS: {
                log.d("onAudioFocusChange(AUDIOFOCUS_LOSS)");
                break;
            }
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: {
                log.d("onAudioFocusChange(AUDIOFOCUS_LOSS_TRANSIENT)");
                applyAudioFocusLoss();
                break;
            }
            default: {
                log.d("onAudioFocusChange(%d)", focusChange);
            }
            }
        }
    }

    //
    //--- Helpers
    //

    private class BluetoothReceiver extends BroadcastReceiver {
        /**
         * Listens for Bluetooth headset connection changes and moves the route to HEADSET and
         * back.
         */
        public final IntentFilter intentFilter;

        /**
         * The route in use when a headset connected; restored on disconnect if the route is still
         * HEADSET.
         */
        private AudioRoute previousRoute = AudioRoute.SPEAKER;

        private BluetoothReceiver() {
            intentFilter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (intentAction == null) return;

            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // -1 stands in when an extra is missing; these values are only logged in the default
            // branch.
            int previousState = intent.getIntExtra(BluetoothHeadset.EXTRA_PREVIOUS_STATE, -1);
            int newState = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);

            switch (intentAction) {
            case BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED: {
                switch (newState) {
                case BluetoothHeadset.STATE_CONNECTED: {
                    log.i("Bluetooth Headset connected to: " + (device != null ? " device: " + device.toString() : ""));
                    previousRoute = route;
                    // Set before updateAudioRoute so updateAudioState sees the headset and queues
                    // the SCO start.
                    isBluetoothHeadset = true;
                    updateAudioRoute(AudioRoute.HEADSET);
                    break;
                }
                case BluetoothHeadset.STATE_DISCONNECTED: {
                    log.i("Bluetooth Headset disconnected from: " + (device != null ? " device: " + device.toString() : ""));
                    // Cleared before the route is restored; returning to SPEAKER queues the
                    // Bluetooth stop.
                    isBluetoothHeadset = false;
                    if (route == AudioRoute.HEADSET) {
                        updateAudioRoute(previousRoute);
                    }
                    break;
                }
                default: {
                    //noinspection StringBufferReplaceableByString
                    log.i(new StringBuilder("Bluetooth Headset connection state changed from ")
                                  .append(previousState)
                                  .append(" to ")
                                  .append(newState)
                                  .toString());
                }
                }
                break;
            }
            }
        }
    }

    /**
     * Moves the route to HEADSET when a wired headset is plugged in and back when it is unplugged,
     * unless Bluetooth audio is active.
     */
    private class WiredHeadsetReceiver extends BroadcastReceiver {

        public final IntentFilter intentFilter;

        private AudioRoute previousRoute = AudioRoute.SPEAKER;

        @SuppressWarnings("deprecation")
        private WiredHeadsetReceiver() {
            // The action constant is chosen by platform version, and onReceive checks the same
            // one.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                intentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
            } else {
                intentFilter = new IntentFilter(AudioManager.ACTION_HEADSET_PLUG);
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                if (!Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) return;
            } else {
                if (!AudioManager.ACTION_HEADSET_PLUG.equals(intent.getAction())) return;
            }

            // 0 means unplugged and 1 means plugged; a missing extra gives -1, which matches no
            // case and is ignored.
            int state = intent.getIntExtra("state", -1);

            switch (state) {
            case 0: { // disconnected
                log.i("Wired Headset is unplugged");
                // While A2DP or SCO is on, unplugging keeps the current route so audio stays on
                // Bluetooth.
                if (!isBluetoothA2dpOn(audioManager) && !audioManager.isBluetoothScoOn()) {
                    if (route != previousRoute) {
                        updateAudioRoute(previousRoute);
                    }
                }
                break;
            }
            case 1: { // connected
                log.i("Wired Headset is plugged");
                // The previous route is recorded on every plug, even when the route itself does
                // not change.
                previousRoute = route;
                if (!isBluetoothA2dpOn(audioManager) && !audioManager.isBluetoothScoOn() && route != AudioRoute.HEADSET) {
                    updateAudioRoute(AudioRoute.HEADSET);
                }
                break;
            }
            }
        }
    }

    /**
     * Used only in log messages; any code other than the three call states gives "UNKNOWN".
     */
    @SuppressWarnings("SameReturnValue")
    private static String callStateToString(int callState) {
        switch (callState) {
        case TelephonyManager.CALL_STATE_IDLE: {
            return "IDLE";
        }
        case TelephonyManager.CALL_STATE_OFFHOOK: {
            return "OFFHOOK";
        }
        case TelephonyManager.CALL_STATE_RINGING: {
            return "RINGING";
        }
        default: {
            return "UNKNOWN";
        }
        }
    }
}
