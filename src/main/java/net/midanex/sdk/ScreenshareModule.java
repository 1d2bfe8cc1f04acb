/*
 * Tracks whether the local side is sending or receiving a screenshare on one Call, and ties that
 * state to an optional producer, consumer and pointer receiver held through weak references.
 * updateSendingStatus and updateReceivingStatus change a flag only on a real transition, notify
 * the bound producer or consumer, start or stop the frame fetcher for receiving, and post a
 * ScreenshareEvent carrying both flags. start, stop and sendPointer only send requests to native
 * code after teardown, connection and call-state checks; the flags change later through the update
 * methods. Binding a producer or consumer while a share is running starts it at once, and teardown
 * unbinds both and turns the guarded methods into no-ops.
 */
package net.midanex.sdk;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import net.midanex.sdk.event.call.ScreenshareEvent;
import net.midanex.sdk.internal.Preconditions;
import net.midanex.sdk.util.Logger;

/**
 * Screenshare module :
 * <ul><li>Manages all states associated with share/receive stream from peers.</li></ul>
 */
public class ScreenshareModule {

    private static final Logger log = Logger.get(Logger.Internal.SCREEN_SHARE);

    /**
     * Screenshare resolution
     */
    public enum Profile {
        /**
         * high holds the larger dimension and low the smaller, so HD_720 is 1280 by 720.
         */
        QVGA(320, 240),
        VGA(640, 480),
        HD_720(1280, 720),
        HD_1080(1920, 1080);

        public final int high;
        public final int low;

        Profile(int high, int low) {
            this.high = high;
            this.low = low;
        }

        /**
         * Wraps around: HD_1080 has ordinal 3, and (3 + 1) % 4 = 0 gives QVGA.
         */
        public Profile next() {
            final Profile[] profiles = values();
            return profiles[(ordinal() + 1) % profiles.length];
        }

        public Profile previous() {
            final Profile[] profiles = values();
            // Adding the length first keeps the operand non-negative, since Java's % keeps the
            // dividend's sign: QVGA gives (4 + 0 - 1) % 4 = 3, which is HD_1080.
            return profiles[(profiles.length + ordinal() - 1) % profiles.length];
        }
    }

    public interface PointerReceiver {
        void onPointer(float x, float y, int flag);
    }

    interface Native {
        Native JNI = new Native() {
            @Override
            public void sendPointer(float x, float y, int flag) {
                // The native send is handed to the executor returned by Call.Native.JNI.executor()
                // instead of being called here, so that executor decides when it runs.
                Call.Native.JNI.executor().execute(new Runnable() {
                    @Override
                    public void run() {
                        Jni.nSendSharePointer(x, y, flag);
                    }
                });
            }
        };

        void sendPointer(float x, float y, int flag);
    }

    private final Rtcc rtcc;
    private final Call call;
    private final Native nativeInterface;
    private final FrameFetcher frameFetcher;

    // Status
    private final AtomicBoolean isSending = new AtomicBoolean(false);
    private final AtomicBoolean isReceiving = new AtomicBoolean(false);

    /**
     * Weak references keep the module from holding listeners alive; once one is collected, get()
     * returns null, which every reader of these fields checks for.
     */
    private WeakReference<ScreenshareProducer> producerReference = new WeakReference<>(null);
    private WeakReference<ScreenshareConsumer> consumerReference = new WeakReference<>(null);

    private WeakReference<PointerReceiver> pointerReceiverReference = new WeakReference<>(null);

    private boolean isTeardown;

    ScreenshareModule(Rtcc rtcc, Call call, Native nativeInterface, FrameFetcher frameFetcher) {
        this.rtcc = rtcc;
        this.call = call;
        this.nativeInterface = nativeInterface;
        this.frameFetcher = frameFetcher;
    }

    public Rtcc rtcc() {
        return rtcc;
    }

    synchronized void updateSendingStatus(boolean newValue) {
        if (isTeardown) {
            return;
        }
        // compareAndSet(!newValue, newValue) succeeds only when the flag really flips, so a
        // repeated true or false returns here and the producer callbacks and event fire once per
        // transition.
        if (!isSending.compareAndSet(!newValue, newValue)) {
            return;
        }
        final ScreenshareProducer producer = producerReference.get();
        if (producer != null) {
            if (newValue) {
                producer.onStart();
            }
            else {
                producer.onStop();
            }
        }
        // Trigger event
        rtcc.bus.post(new ScreenshareEvent(call, isSending.get(), isReceiving.get()));
    }

    synchronized void updateReceivingStatus(boolean newValue) {
        if (isTeardown) {
            return;
        }
        // Same single-transition rule as for sending, so the frame fetcher is never started or
        // stopped twice in a row.
        if (!isReceiving.compareAndSet(!newValue, newValue)) {
            return;
        }
        // The frame fetcher follows the receiving flag whether or not a consumer is bound.
        if (newValue) {
            frameFetcher.startShare();
        }
        else {
            frameFetcher.stopShare();
        }
        final ScreenshareConsumer consumer = consumerReference.get();
        if (consumer != null) {
            if (newValue) {
                consumer.onStart();
            }
            else {
                consumer.onStop();
                // The cached screenshare frames are discarded here, after the bound consumer has
                // been told to stop.
                call.frameFetcher.screenshareFrameCache.teardown();
            }
        }
        // Trigger event
        rtcc.bus.post(new ScreenshareEvent(call, isSending.get(), isReceiving.get()));
    }

    /**
     * Request to start the screenshare of the {@link Call}.
     */
    public void start() {
        log.d("start()");
        if (!ensureNotTeardown()) {
            return;
        }
        if (!Preconditions.checkRtccStatus(log, rtcc, Rtcc.Status.CONNECTED)) {
            return;
        }
        if (!Preconditions.checkCallStatus(log, call, Call.Status.ACTIVE)) {
            return;
        }
        // These checks only log; the STARTSHARE request is sent anyway, and isSending changes only
        // when updateSendingStatus is called.
        if (isReceiving.get()) {
            log.i("Call must not be [receiving] screenshare");
        }
        if (isSending.get()) {
            log.i("Call is already [sending] screenshare");
        }
        call.nativeInterface.control(Call.Control.STARTSHARE, call.id);
    }

    /**
     * Request to stop the screenshare of the {@link Call}.
     */
    public void stop() {
        log.d("stop()");
        if (!ensureNotTeardown()) {
            return;
        }
        if (!Preconditions.checkRtccStatus(log, rtcc, Rtcc.Status.CONNECTED)) {
            return;
        }
        if (!Preconditions.checkCallStatus(log, call, Call.Status.ACTIVE)) {
            return;
        }
        // Only logs; STOPSHARE is still sent, and the flag is cleared later by
        // updateSendingStatus.
        if (!isSending.get()) {
            log.i("Call must be [sending] screenshare");
        }
        call.nativeInterface.control(Call.Control.STOPSHARE, call.id);
    }

    /**
     * Indicate whether or not the local user is currently receiving a remote stream.
     *
     * @return Receiving in progress or not
     */
    public boolean isReceiving() {
        return isReceiving.get();
    }

    /**
     * Indicate whether or not the local user is currently sending a stream.
     *
     * @return Sending in progress or not
     */
    public boolean isSending() {
        return isSending.get();
    }

    /**
     * Set the producer for the call, or <code>null</code>
     * to release the screenshare producer.
     *
     * @param screenshareProducer The producer
     */
    public void producer(ScreenshareProducer screenshareProducer) {
        if (log.d()) {
            log.d("producer(%s)", String.valueOf(screenshareProducer));
        }
        if (!ensureNotTeardown()) {
            return;
        }
        // Passing the producer already bound does nothing, so it is not unbound and rebound;
        // passing null when none is bound also returns here, because get() then returns null.
        if (producerReference.get() == screenshareProducer) {
            // Same producer, abort
            return;
        }
        // Teardown existing
        teardownProducer();

        // A null argument leaves the old producer unbound and none in its place.
        if (screenshareProducer == null) {
            return;
        }
        // Bind
        screenshareProducer.onBind(call, call.screenshareSink);

        // A producer bound mid-share missed the onStart from updateSendingStatus, so it is started
        // here before being stored.
        if (isSending.get()) {
            // Already in progress
            screenshareProducer.onStart();
        }
        // Save
        producerReference = new WeakReference<>(screenshareProducer);
    }

    /**
     * Get the producer if set.
     *
     * @return The producer
     */
    public ScreenshareProducer producer() {
        return producerReference.get();
    }

    /**
     * Call this method to unbind a screenshare {@link ScreenshareProducer}.
     *
     * @see ScreenshareProducer#onStop()
     */
    public void releaseProducer() {
        log.d("releaseProducer()");
        teardownProducer();
    }

    /**
     * Set the consumer for the call, or null to release the screenshare consumer
     *
     * @param screenshareConsumer The consumer
     */
    public void consumer(ScreenshareConsumer screenshareConsumer) {
        if (log.d()) {
            log.d("consumer(%s)", String.valueOf(screenshareConsumer));
        }
        if (!ensureNotTeardown()) {
            return;
        }
        if (consumerReference.get() == screenshareConsumer) {
            // Same consumer, abort
            return;
        }
        // Teardown existing
        teardownConsumer();

        if (screenshareConsumer == null) {
            return;
        }
        // Bind
        screenshareConsumer.onBind(call);

        // A consumer bound mid-share is started at once and given the last cached frame, so it has
        // an image before the next frame arrives.
        if (isReceiving.get()) {
            // Already in progress
            screenshareConsumer.onStart();

            final Frame frame = call.frameFetcher.screenshareFrameCache.lastFrame();
            if (frame != null) {
                screenshareConsumer.onFrame(frame);
            }
        }
        // Save
        consumerReference = new WeakReference<>(screenshareConsumer);
    }

    /**
     * Call this method to get the screenshare consumer.
     *
     * @return The screenshare consumer
     */
    public ScreenshareConsumer consumer() {
        return consumerReference.get();
    }

    /**
     * Call this method to unbind a screenshare consumer
     */
    public void releaseConsumer() {
        log.d("releaseConsumer()");
        teardownConsumer();
    }

    public void pointerReceiver(PointerReceiver pointerReceiver) {
        log.d("pointerReceiver(%s)", String.valueOf(pointerReceiver));
        // Unlike producer and consumer, this setter has no teardown check and no bind or unbind
        // callbacks; it only replaces the reference, and null is accepted.
        pointerReceiverReference = new WeakReference<>(pointerReceiver);
    }

    public PointerReceiver pointerReceiver() {
        return pointerReceiverReference.get();
    }

    public void releasePointerReceiver() {
        log.d("releasePointerReceiver()");
        // Clearing empties the current weak reference in place, so pointerReceiver() returns null
        // afterwards.
        pointerReceiverReference.clear();
    }

    void handlePointer(float x, float y, int flag) {
        // Incoming pointers are dropped after teardown or when no receiver is set.
        if (isTeardown) {
            return;
        }
        // Forward to receiver if present
        final PointerReceiver pointerReceiver = pointerReceiverReference.get();
        if (pointerReceiver != null) {
            pointerReceiver.onPointer(x, y, flag);
        }
    }

    public void sendPointer(float x, float y, int flag) {
        if (log.d()) {
            log.d("sendPointer(x=%f, y=%f, flag=%d)", x, y, flag);
        }
        if (!ensureNotTeardown()) {
            return;
        }
        if (!Preconditions.checkRtccStatus(log, rtcc, Rtcc.Status.CONNECTED)) {
            return;
        }
        if (!Preconditions.checkCallStatus(log, call, Call.Status.ACTIVE)) {
            return;
        }
        // -1 is allowed on each axis besides the range 0 to 1: x = -1 or 0.5 passes, while 1.5 or
        // -0.5 is logged and dropped instead of thrown.
        if (x != -1 && (x > 1 || x < 0)) {
            log.e("[x] must be in the range [-1 | 0 -> 1] but was " + x);
            return;
        }
        if (y != -1 && (y > 1 || y < 0)) {
            log.e("[y] must be in the range [-1 | 0 -> 1] but was " + y);
            return;
        }
        // flag must lie from 0 to 15, so 16 or -1 is logged and dropped.
        if (flag > 15 || flag < 0) {
            log.e("[flag] must be in the range [0 -> 15] but was " + flag);
            return;
        }
        nativeInterface.sendPointer(x, y, flag);
    }

    private boolean ensureNotTeardown() {
        if (isTeardown) {
            log.i("ScreenshareModule must not be [teardown]");
            return false;
        }
        return true;
    }

    void teardown() {
        // The flag is set before unbinding, so the guarded methods and update methods return early
        // from this point on.
        isTeardown = true;

        teardownConsumer();
        teardownProducer();
    }

    private void teardownConsumer() {
        final ScreenshareConsumer existing = consumerReference.get();
        if (existing != null) {
            // onStop is called only if the consumer reports itself started, while onUnbind is
            // always called before the reference is cleared.
            if (existing.isStarted()) {
                existing.onStop();
            }
            existing.onUnbind();
            consumerReference.clear();
        }
    }

    private void teardownProducer() {
        final ScreenshareProducer existing = producerReference.get();
        if (existing != null) {
            // Same order as for the consumer: stop only if started, then always unbind, then
            // clear.
            if (existing.isStarted()) {
                existing.onStop();
            }
            existing.onUnbind();
            producerReference.clear();
        }
    }
}
