package net.midanex.sdk;

import net.midanex.sdk.event.call.RecordingEvent;
import net.midanex.sdk.internal.ExceptionFactory;
import net.midanex.sdk.internal.Preconditions;
import net.midanex.sdk.util.Logger;

/**
 * Recording module of a call.
 */
public class RecordingModule {

    /**
     * Define what the recording will contain:
     *
     * <li><b>AUDIO_ONLY:</b> Only audio tracks are recorded</li>
     * <li><b>AUDIO_AND_VIDEO:</b> Audio and video tracks are recorded</li>
     */
    public enum Mode {
        /**
         * These values are passed straight to native code as the recording mode.
         */
        AUDIO_ONLY(5),
        AUDIO_AND_VIDEO(7);

        private final int value;

        Mode(int value) {
            this.value = value;
        }
    }

    interface Native {
        Native JNI = new Native() {
            @Override
            public void start(String path, Mode mode) {
                Jni.nStartRecording(path, mode.value);
            }
        };

        void start(String path, Mode mode);
    }

    private enum Status {
        UNDEFINED,
        RECORDING,
        PAUSED,
        STOPPED
    }

    private static final Logger log = Logger.get(Logger.Internal.RECORDING);

    private final Rtcc rtcc;
    private final Call call;
    private final Native nativeInterface;

    /**
     * The status changes only through handle and teardown, so the control methods act on the last
     * state reported by the native side, not on their own requests.
     */
    private Status status = Status.UNDEFINED;

    private boolean isTeardown;

    RecordingModule(Rtcc rtcc, Call call, Native nativeInterface) {
        this.rtcc = rtcc;
        this.call = call;
        this.nativeInterface = nativeInterface;
    }

    public Rtcc rtcc() {
        return rtcc;
    }

    /**
     * Start recording. Will record Audio+Video by default
     *
     * @param path the recording destination url
     */
    public void start(String path) {
        start(path, Mode.AUDIO_AND_VIDEO);
    }

    /**
     * Start recording. Triggers a {@link RecordingEvent}.
     *
     * @param path the recording destination url
     * @param mode the {@link Mode} used for the recording
     */
    public void start(String path, Mode mode) {
        if (log.d()) {
            log.d("start(%s, %s)", path, mode);
        }
        if (path == null) {
            throw ExceptionFactory.nullPointer("Recording [url] must not be null");
        }
        // A start is accepted only from UNDEFINED. After a stop the status stays STOPPED, so a
        // second start on the same module is refused until teardown resets it.
        if (ensureReady() && ensureStatus(Status.UNDEFINED)) {
            nativeInterface.start(path, mode);
        }
    }

    /**
     * Is recording or paused
     *
     * @return whether or not the call is currently recording
     */
    public boolean isStarted() {
        return status == Status.RECORDING || status == Status.PAUSED;
    }

    /**
     * Pause recording. Triggers a {@link RecordingEvent}.
     */
    public void pause() {
        log.d("pause()");
        if (ensureReady() && ensureStatus(Status.RECORDING)) {
            call.nativeInterface.control(Call.Control.PAUSERECORD, call.id);
        }
    }

    /**
     * @return whether or not the call is currently paused
     */
    public boolean isPaused() {
        return status == Status.PAUSED;
    }

    /**
     * Resume recording. Triggers a {@link RecordingEvent}
     */
    public void resume() {
        log.d("resume()");
        if (ensureReady() && ensureStatus(Status.PAUSED)) {
            call.nativeInterface.control(Call.Control.RESUMERECORD, call.id);
        }
    }

    /**
     * Stop recording. Triggers a {@link RecordingEvent}.
     */
    public void stop() {
        log.d("stop()");
        if (ensureReady() && ensureStatus(Status.RECORDING, Status.PAUSED)) {
            call.nativeInterface.control(Call.Control.STOPRECORD, call.id);
        }
    }

    public boolean isStopped() {
        return status == Status.STOPPED;
    }

    /**
     * Add a bookmark to the current recording
     */
    public void bookmark() {
        log.d("bookmark()");
        if (ensureReady() && ensureStatus(Status.RECORDING)) {
            call.nativeInterface.control(Call.Control.BOOKMARK, call.id);
        }
    }

    private boolean ensureReady() {
        // Every recording control needs a live module, a connected client, an active call and
        // admin rights on the conference, checked in that order.
        return ensureNotTeardown() && Preconditions.checkRtccStatus(log, rtcc, Rtcc.Status.CONNECTED)
                && Preconditions.checkCallStatus(log, call, Call.Status.ACTIVE)
                && Preconditions.checkAdmin(log, call.conference());
    }

    /**
     * @return whether or not the conference is currently recording
     */
    public boolean isRecording() {
        return status == Status.RECORDING;
    }

    /**
     * Native verbs are mapped to states here. Unknown verbs are ignored without posting an event.
     * Only the started verb reports true, and pause and stop both report false, so listeners must
     * read the status to tell them apart.
     */
    void handle(int verb) {
        switch (verb) {
            // Recording started
            case 29088: {
                status = Status.RECORDING;
                rtcc.bus.post(new RecordingEvent(call, true));
                break;
            }
            // Recording paused
            case 29089: {
                status = Status.PAUSED;
                rtcc.bus.post(new RecordingEvent(call, false));
                break;
            }
            // Recording stopped
            case 29104: {
                status = Status.STOPPED;
                rtcc.bus.post(new RecordingEvent(call, false));
                break;
            }
        }
    }

    /**
     * Teardown is one way: isTeardown is never cleared, so every later control call is refused
     * even though the status returns to UNDEFINED.
     */
    void teardown() {
        isTeardown = true;
        status = Status.UNDEFINED;
    }

    private boolean ensureStatus(Status expected) {
        if (status != expected) {
            log.i("The [recording] must be [%s] but is [%s]", expected, status);
            return false;
        }
        return true;
    }

    private boolean ensureStatus(Status expected, Status alternative) {
        if (status != expected && status != alternative) {
            log.i("The [recording] must be [%s] or [%s] but is [%s]", expected, alternative, status);
            return false;
        }
        return true;
    }

    private boolean ensureNotTeardown() {
        if (isTeardown) {
            log.i("RecordingModule must not be [teardown]");
            return false;
        }
        return true;
    }
}
