package net.midanex.sdk;

import net.midanex.sdk.event.acd.AcdQueueEvent;
import net.midanex.sdk.event.acd.AcdReadyEvent;
import net.midanex.sdk.internal.Preconditions;
import net.midanex.sdk.util.Logger;

/**
 * Handles automatic call distribution (ACD). Client calls {@link #request(long, long)} to request ACD service.
 * Queue position updates are posted on the bus as {@link net.midanex.sdk.event.acd.AcdQueueEvent}
 * and readiness as {@link net.midanex.sdk.event.acd.AcdReadyEvent}, both carrying the current
 * {@link Request} object, which can also be obtained with {@link #get()}.
 * Client may cancel the request by calling {@link #cancel()}.
 */
public class AcdModule {
    private static final Logger log = Logger.get(Logger.Internal.ACD);

    private final Rtcc rtcc;
    private final Native nativeInterface;

    /**
     * Null until a request is made or the native layer reports a queue event. clear() resets it to
     * null.
     */
    private Request request;

    AcdModule(Rtcc rtcc, Native nativeInterface) {
        this.rtcc = rtcc;
        this.nativeInterface = nativeInterface;
    }

    /**
     * @return The top-level RTCC instance.
     */
    public Rtcc rtcc() { return rtcc; }

    /**
     * @return  ACD {@link Request} object, or <b>null</b> if there is none.
     */
    public Request get() { return request; }

    /**
     * Enters a request to the ACD service, using a mask and value.
     * Clears any previous request.
     * @param mask Mask for a set of attributes attached to this request.
     * @param value Values corresponding to the mask.
     * @return  <code>false</code> if not connected or not registered, otherwise the result of the native request.
     */
    public boolean request(long mask, long value) {
        log.d("request(mask=%d, value=%d)", mask, value);
        if (!Preconditions.checkRtccStatus(log, rtcc, Rtcc.Status.CONNECTED))
            return false;
        if (!Preconditions.checkUserStatus(log, rtcc.user(), User.Status.REGISTERED))
            return false;

        // Marks the previous request as cancelled before replacing it, so holders of the old
        // object can see it is stale.
        clear();
        // A new object is created even if the native call returns false.
        request = new Request();
        return nativeInterface.request(mask, value);
    }

    /**
     * Cancels current ACD request and marks the current {@link Request} as cancelled.
     *
     * @return <code>false</code> if not connected or not registered, otherwise
     * the result of the native cancel.
     */
    public boolean cancel() {
        log.d("cancel()");
        if (!Preconditions.checkRtccStatus(log, rtcc, Rtcc.Status.CONNECTED))
            return false;
        if (!Preconditions.checkUserStatus(log, rtcc.user(), User.Status.REGISTERED))
            return false;

        // Only the flag is set here. The object stays current and is still returned by get().
        if (request != null)
            request.cancelled = true;
        return nativeInterface.cancel();
    }

    // Receive request on initial or updated queue position
    void handleQueue(int index, int length) {
        // Queue updates can arrive without a local request, so one is created to carry them.
        if (request == null)
            request = new Request();
        request.index = index;
        request.length = length;

        rtcc.bus().post(new AcdQueueEvent(request));
    }

    // Receive ready
    void handleReady(String uid) {
        // Ready can also arrive without a local request. The uid is set together with the ready
        // flag.
        if (request == null)
            request = new Request();
        request.ready = true;
        request.uid = uid;

        rtcc.bus().post(new AcdReadyEvent(request));
    }

    // Reset for next request
    void clear() {
        if (request != null) {
            request.cancelled = true;
            request = null;
        }
    }

    public interface Native {
        boolean request(long mask, long value);
        boolean cancel();
        /**
         * Default implementation that forwards to the JNI layer. Tests can supply their own Native
         * instead.
         */
        Native JNI = new Native() {
            @Override public boolean request(long mask, long value) {
                return Jni.nAcdRequest(mask, value);
            }

            @Override public boolean cancel() {
                return Jni.nAcdCancel();
            }
        };
    }

    /**
     * The ACD request object.
     */
    public static class Request {
        private int index;                  // Position in queue
        private int length;                 // Queue length
        private boolean cancelled;          // Whether request is cancelled
        private boolean ready;              // Whether request is ready
        private String uid;                 // Service point user id (set when ready)

        /**
         * @return The position in the queue.
         */
        public int index() {
            return index;
        }

        /**
         * @return The queue length.
         */
        public int length() {
            return length;
        }

        /**
         * @return Whether request is cancelled.
         */
        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * @return Whether request is ready.
         */
        public boolean isReady() {
            return ready;
        }

        /**
         * @return The service point user id when acd request is ready.
         */
        public String uid() {
            return uid;
        }

        @Override public String toString() {
            return "Request{" +
                    "index=" + index +
                    ", length=" + length +
                    ", cancelled=" + cancelled +
                    ", ready=" + ready +
                    ", uid='" + uid + '\'' +
                    '}';
        }
    }
}
