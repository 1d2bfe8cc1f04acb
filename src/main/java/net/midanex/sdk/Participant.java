/*
 * Represents one member of a call: the local user (createMyself) or a remote one (createRemote).
 * createTemporary builds short-lived copies that carry fresh state into update or updateMyself.
 * update compares and applies the new flags and drives the bound VideoConsumer, starting it when
 * video begins and, when video ends, stopping it and dropping the cached frame. The admin actions
 * deafen, mute, lock and kick check teardown, the connection, an ACTIVE call and admin rights,
 * then send a Control code through the native interface, which runs on Call's executor. teardown
 * disables later actions, unbinds the consumer and drops the call and rtcc links.
 */
package net.midanex.sdk;

import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import net.midanex.sdk.internal.Preconditions;
import net.midanex.sdk.util.Logger;

@SuppressWarnings({"unused", "SameParameterValue", "WeakerAccess"})
public class Participant {

    private static final Logger log = Logger.get(Logger.Internal.PARTICIPANT);

    // Marks a participant with no id yet. It is also the frame cache key used for the active
    // speaker's frame.
    static final int  UNKNOWN_ID = -1;

    // PARTICIPANT PROPS
    int          id   = UNKNOWN_ID;
    private String uid;
    String       displayName;
    boolean isAdmin;
    // Atomic so that update can detect the on/off change with a single compareAndSet.
    final AtomicBoolean isSendingVideo = new AtomicBoolean(false);
    private final AtomicBoolean isTalking = new AtomicBoolean(false);
    private boolean                      isLocked;
    boolean isDeafened;
    boolean isMuted;
    Call     call;
    Rtcc rtcc;

    public boolean keep;

    // Set only by createMyself; the local participant can't bind a VideoConsumer.
    private boolean isMyself;

    private boolean isTeardown;

    // Weak, so the participant doesn't keep a consumer alive. It starts empty, and get() returns
    // null once the consumer is cleared or collected.
    WeakReference<VideoConsumer> videoConsumerReference = new WeakReference<>(null);

    private final Native      nativeInterface;

    //---构造方法

    private Participant() {
        nativeInterface = Native.JNI;
    }


    static Participant createRemote(Rtcc rtcc, Call call, String displayName) {
        Participant part = new Participant();

        part.rtcc = rtcc;
        part.call = call;
        part.displayName = displayName;
        return part;
    }

    static Participant createMyself(Rtcc rtcc, Call call, boolean isAdmin) {
        Participant me = new Participant();

        me.rtcc = rtcc;
        me.call = call;

        me.isMyself = true;
        me.isAdmin = isAdmin;
        return me;
    }

    // Fills only state fields, not rtcc or call. The result serves as the source for
    // update(Participant) or updateMyself.
    protected static Participant createTemporary(int id, String uid, String displayName,
                                                 boolean isDeafened, boolean isMuted, boolean isAdmin, boolean isSendingVideo, boolean isTalking, boolean isLocked) {
        Participant participant = new Participant();
        participant.id = id;
        participant.uid = uid;
        participant.displayName = displayName;
        participant.isDeafened = isDeafened;
        participant.isMuted = isMuted;
        participant.isAdmin = isAdmin;
        participant.isSendingVideo.set(isSendingVideo);
        participant.isTalking.set(isTalking);
        participant.isLocked = isLocked;
        return participant;
    }

    // Update remote participant
    boolean update(String displayName, boolean isDeafened, boolean isMuted, boolean isAdmin, boolean isSendingVideo, boolean isTalking, boolean isLocked) {
        // The result is computed before any field is written and is true if any given value
        // differs. Example: if only isTalking goes from false to true, the result is true and the
        // video branch is skipped.
        boolean isDifferent = !TextUtils.equals(this.displayName, displayName)
                || this.isDeafened != isDeafened
                || this.isMuted != isMuted
                || this.isAdmin != isAdmin
                || this.isSendingVideo.get() != isSendingVideo
                || this.isTalking.get() != isTalking
                || this.isLocked != isLocked;

        //---"Update Participant"

        if (!TextUtils.equals(this.displayName, displayName)) {
            this.displayName = displayName;
        }
        if (this.isDeafened != isDeafened) {
            this.isDeafened = isDeafened;
        }
        if (this.isMuted != isMuted) {
            this.isMuted = isMuted;
        }
        if (this.isAdmin != isAdmin) {
            this.isAdmin = isAdmin;
        }

        //---"Update Video State"

        if (this.isSendingVideo.compareAndSet(!isSendingVideo, isSendingVideo)) {
            // Reached only when compareAndSet found the opposite value stored, so the consumer
            // hears of each real change once and never of repeats.
            VideoConsumer consumer = videoConsumerReference.get();
            if (consumer != null) {

                if (this.isSendingVideo.get()) { // Resume sending video
                    consumer.onStart();
                } else {
                    // After stopping, the cached frame is removed. The key is UNKNOWN_ID when this
                    // participant is the active speaker and its id otherwise; videoConsumer uses
                    // the same key to read the frame.
                    consumer.onStop();

                    // Remove the last frame of this participant
                    call.frameFetcher.videoFrameCache.remove(call.conference().activeSpeaker() == this ? Participant.UNKNOWN_ID : id);
                }
            }
        }

        this.isTalking.set(isTalking);

        if (this.isLocked != isLocked) {
            this.isLocked = isLocked;
        }
        return isDifferent;
    }

    // Copies display state from a temporary. id and uid are not copied.
    synchronized boolean update(Participant that) {
        return update(that.displayName,
                that.isDeafened, that.isMuted, that.isAdmin, that.isSendingVideo.get(), that.isTalking.get(), that.isLocked);
    }

    // Utilize this object for myself
    synchronized void updateMyself(Participant that) {
        // Like update(Participant), but it also takes the uid, since createMyself makes the local
        // participant without one.
        this.uid = that.uid;
        update(that.displayName,
                that.isDeafened, that.isMuted, that.isAdmin, that.isSendingVideo.get(), that.isTalking.get(), that.isLocked);
    }

    //--- Getters

    /**
     * @return Return the participant id you've got in the conference.
     */
    public int id() {
        return id;
    }

    public String uid() { return uid; }

    /**
     * @return Return the participant name.
     */
    public String displayName() {
        return displayName;
    }

    /**
     * @return Return the call this participant is in.
     */
    public Call call() {
        return call;
    }

    /**
     * Binds a consumer that renders the video of this participant.
     *
     * @param videoConsumer the consumer to bind, or null to only release the current one
     */
    public void videoConsumer(VideoConsumer videoConsumer) {
        // The order matters. The old consumer is stopped and unbound first, then the new one is
        // taken from any previous owner, bound, and started and fed the cached frame only if video
        // is on. Binding the same consumer again does nothing, and null only releases.
        if (log.d())
            log.d("videoConsumer(consumer=%s)", String.valueOf(videoConsumer));

        // Check Status
        if (!ensureNotTeardown())
            return;

        if (isMyself) {
            log.e("[Myself] can't use [VideoConsumer]");
            return;
        }

        // Ignore equals (including null)
        if (videoConsumerReference.get() == videoConsumer)
            return;

        // Old one
        teardownConsumer();

        // Nothing more to bind
        if (videoConsumer == null)
            return;

        // Tear down its previous owner
        Participant previous = videoConsumer.participant();
        // This call unbinds the consumer from its other participant, so one consumer is never
        // bound to two participants at once.
        if (previous != null)
            previous.videoConsumer(null);

        // And we are its new owner
        videoConsumer.onBind(call, this);
        // Binding is expected to make participant() return this participant; if it doesn't, only a
        // log line is written.
        if (videoConsumer.participant() != this)
            log.i("The consumer [%s] should save the participant [%s]", videoConsumer, this);

        // If the participant is not sending video yet, update() starts the consumer later
        if (isSendingVideo.get()) {
            videoConsumer.onStart();

            // Deliver the latest frame if any.
            Frame frame = call.frameFetcher.videoFrameCache.get(call.conference().activeSpeaker() == this ? Participant.UNKNOWN_ID : id);
            if (frame != null) {
                videoConsumer.onFrame(frame);
            }
        }

        // Stored last, after the consumer has been bound and possibly started.
        videoConsumerReference = new WeakReference<>(videoConsumer);
    }

    public VideoConsumer videoConsumer() {
        return videoConsumerReference.get();
    }

    public void releaseVideoConsumer() {
        log.d("releaseVideoConsumer()");
        teardownConsumer();
    }

    public boolean isAdmin() {
        return isAdmin;
    }

    public boolean isSendingVideo() {
        return isSendingVideo.get();
    }

    public boolean isTalking() {
        return isTalking.get();
    }

    // Sends DEAFEN or UNDEAFEN for this participant's id. A current state that already matches is
    // logged, and the command is sent either way.
    public void deafen(boolean deafen) {
        if (log.d())
            log.d("deafen(%b)", deafen);

        // Check Status
        if (!ensureNotTeardown())
            return;
        if (!Preconditions.checkRtccStatus(log, rtcc, Rtcc.Status.CONNECTED))
            return;
        if (!Preconditions.checkCallStatus(log, call, Call.Status.ACTIVE))
            return;
        if (!Preconditions.checkAdmin(log, call.conference()))
            return;

        if (isDeafened == deafen) {
            // @formatter:off
            if (deafen) log.i("Participant is already [deafened]");
            else        log.i("Participant is not [deafened]");
            // @formatter:on
        }

        // Take action
        if (deafen) {
            nativeInterface.control(Control.DEAFEN, id);
        } else {
            nativeInterface.control(Control.UNDEAFEN, id);
        }
    }

    public boolean isDeafened() {
        return isDeafened;
    }

    // Same checks and flow as deafen, using MUTE and UNMUTE.
    public void mute(boolean mute) {
        if (log.d())
            log.d("mute(%b)", mute);

        // Check Status
        if (!ensureNotTeardown())
            return;
        if (!Preconditions.checkRtccStatus(log, rtcc, Rtcc.Status.CONNECTED))
            return;
        if (!Preconditions.checkCallStatus(log, call, Call.Status.ACTIVE))
            return;
        if (!Preconditions.checkAdmin(log, call.conference()))
            return;

        if (isMuted == mute) {
            // @formatter:off
            if (mute) log.i("Participant is already [muted]");
            else      log.i("Participant is not [muted]");
            // @formatter:on
        }

        // Take action
        if (mute) {
            nativeInterface.control(Control.MUTE, id);
        } else {
            nativeInterface.control(Control.UNMUTE, id);
        }
    }

    public boolean isMuted() {
        return isMuted;
    }

    // Same flow, sending LOCK_SPEAKER or UNLOCK_SPEAKER rather than LOCK or UNLOCK.
    public void lock(boolean lock) {
        if (log.d())
            log.d("lock(%b)", lock);

        // Check Status
        if (!ensureNotTeardown())
            return;
        if (!Preconditions.checkRtccStatus(log, rtcc, Rtcc.Status.CONNECTED))
            return;
        if (!Preconditions.checkCallStatus(log, call, Call.Status.ACTIVE))
            return;
        if (!Preconditions.checkAdmin(log, call.conference()))
            return;

        if (isLocked == lock) {
            // @formatter:off
            if (lock) log.i("Participant is already [locked]");
            else      log.i("Participant is not [locked]");
            // @formatter:on
        }

        // Take action
        if (lock) {
            nativeInterface.control(Control.LOCK_SPEAKER, id);
        } else {
            nativeInterface.control(Control.UNLOCK_SPEAKER, id);
        }
    }

    public boolean isLocked() {
        return isLocked;
    }

    // Sends KICK with this participant's id after the same four checks. Nothing local changes
    // here.
    public void kick() {
        log.d("kick()");

        // Check Status
        if (!ensureNotTeardown())
            return;
        if (!Preconditions.checkRtccStatus(log, rtcc, Rtcc.Status.CONNECTED))
            return;
        if (!Preconditions.checkCallStatus(log, call, Call.Status.ACTIVE))
            return;
        if (!Preconditions.checkAdmin(log, call.conference()))
            return;

        // Take action
        nativeInterface.control(Control.KICK, id);
    }

    //--- Teardown

    /* Check status before any operation please */
    private boolean ensureNotTeardown() {
        // Every admin action and videoConsumer calls this first, so after teardown they only log
        // and return.
        if (isTeardown) {
            log.i("Participant must not be [teardown]");
            return false;
        }
        return true;
    }

    // After this, call and rtcc are null. The teardown flag, set first, makes later actions stop
    // before they would touch them.
    void teardown() {
        log.d("teardown(%d)", id);

        isTeardown = true;

        // Teardown VideoConsumer
        // Disable video rendering
        teardownConsumer();

        // Clean up
        call = null;
        rtcc = null;
    }

    /**
     * Disable Video Rendering
     */
    private void teardownConsumer() {
        // A started consumer is stopped before it is unbound. The weak reference is then cleared,
        // so videoConsumer() returns null.
        final VideoConsumer previous = videoConsumerReference.get();
        if (previous != null) {
            if (previous.isStarted())
                previous.onStop();
            previous.onUnbind();
            if (previous.participant() != null)
                log.i("The consumer [%s] should release its participant to avoid leak", previous);
            videoConsumerReference.clear();
        }
    }

    @Override
    public String toString() {
        return "Participant{" +
                ", id=" + id +
                ", uid='" + uid + '\'' +
                ", displayName='" + displayName + '\'' +
                ", isAdmin=" + isAdmin +
                ", isSendingVideo=" + isSendingVideo +
                ", isTalking=" + isTalking +
                ", isLocked=" + isLocked +
                ", isDeafened=" + isDeafened +
                ", isMuted=" + isMuted +
                '}';
    }

    //--- Native

    enum Control {
        /**
         * Each constant carries the int passed to the native control call as is.
         */
        HANDUP(36), HANDDOWN(37), MUTEALL(38), UNMUTEALL(39), LOCK(40), UNLOCK(41), MUTE(42),
        UNMUTE(43), DEAFEN(44), UNDEAFEN(45), KICK(46), DEAFENALL(51), UNDEAFENALL(52), LOCK_SPEAKER(53), UNLOCK_SPEAKER(54);

        private final int value;

        Control(int value) {
            this.value = value;
        }
    }

    interface Native {

        Native JNI = new Native() {

            @Override
            public void control(final Control ctrl, final int pid) {
                // Commands run on Call's JNI executor rather than the caller's thread, so control
                // returns before the command is sent.
                Call.Native.JNI.executor().execute(new Runnable() {
                    @Override
                    public void run() {

                        Jni.nSendParticipantControl(ctrl.value, pid);

                    }
                });
            }
        };

        void control(Control ctrl, int pid);
    }
}
