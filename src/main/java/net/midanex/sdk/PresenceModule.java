package net.midanex.sdk;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.midanex.sdk.event.presence.PresenceRequestEvent;
import net.midanex.sdk.event.presence.PresenceUpdateEvent;
import net.midanex.sdk.event.presence.RosterEvent;
import net.midanex.sdk.internal.ExceptionFactory;
import net.midanex.sdk.internal.platform.DeviceUtils;
import net.midanex.sdk.internal.Preconditions;
import net.midanex.sdk.util.Logger;
import net.midanex.sdk.util.Utils;

/**
 * Sets and requests presence statuses.
 */
public class PresenceModule {

    private static final Logger log = Logger.get(Logger.Internal.PRESENCE);

    private final Rtcc rtcc;
    private final Native nativePresenceModule;

    private final Map<String, Integer> pendingBulk = new HashMap<>();
    private final Map<String, Integer> pendingRoster = new HashMap<>();

    interface Native {
        Native JNI = new Native() {
            @Override
            public boolean set(int userStatus) {
                return Jni.nPresenceSet(userStatus);
            }

            @Override
            public boolean request(String[] uids) {
                return Jni.nPresenceGet(uids);
            }

            @Override
            public boolean requestAll() {
                return Jni.nPresenceGetRoster();
            }
        };

        boolean set(int userStatus);
        boolean request(String[] uids);
        boolean requestAll();
    }

    PresenceModule(Rtcc rtcc, Native nativePresenceModule) {
        this.rtcc = rtcc;
        this.nativePresenceModule = nativePresenceModule;
    }

    public Rtcc rtcc() {
        return rtcc;
    }

    /**
     * Collects presence replies that arrive as a sequence. A positive total means one entry of a
     * batch of that size; bulk and roster batches are kept in separate maps so they can interleave
     * without mixing.
     */
    synchronized void handlePresence(int index, int status, int total, String uid, boolean isRoster) {
        if (total > 0) {
            // Multiple requests
            Map<String, Integer> pending = isRoster ? pendingRoster : pendingBulk;
            pending.put(uid, status);
            // The batch is posted when the entry with index total - 1 arrives, so indices are
            // taken as zero based and arriving in order. For example, with total 3 the event is
            // posted on index 2. A repeated uid in one batch overwrites the earlier status.
            if (index == total - 1) {
                // The pending map itself is handed to the event and then cleared on the next line.
                // A listener that keeps the map after posting sees it empty unless the bus copies
                // it first.
                rtcc.bus.post(new PresenceRequestEvent(pending, isRoster));
                pending.clear();
            }
        }
        else {
            // Single update
            rtcc.bus.post(new PresenceUpdateEvent(uid, status));
        }
    }

    synchronized void handleRoster(int delta, int size) {
        rtcc.bus.post(new RosterEvent(delta, size));
    }

    /**
     * Presence status for an authenticated user.
     *
     * @param status New user presence status, in range [0 - 255].
     * @return Presence status was successfully set.
     */
    public boolean set(int status) {
        if (log.d()) {
            log.d("set(%d)", status);
        }
        // Statuses are limited to one unsigned byte, so 0 and 255 pass and 256 or -1 throw before
        // any connection check.
        if (status > 255 || status < 0) {
            throw ExceptionFactory.illegalArgument(String.format(Locale.US, "[value] must be in range [0 - 255] but is [%d]", status));
        }
        // Argument errors throw, but an unconnected or unregistered state only returns false, so
        // callers must check the result.
        if (Preconditions.checkRtccStatus(log, rtcc, Rtcc.Status.CONNECTED) && Preconditions.checkUserStatus(log, rtcc.user(), User.Status.REGISTERED)) {
            return nativePresenceModule.set(status);
        }
        return false;
    }

    /**
     * Request the current presence of one (single UID) or multiple (multiple UIDs) peers.
     *
     * @param uids Array of UIDs to request presence state for.
     * @return Presence status request was successful.
     */
    public boolean request(String... uids) {
        if (log.d()) {
            log.d("request(%s)", Arrays.toString(uids));
        }
        // Null or empty input is reported as a null pointer error, while input with no valid uid
        // is an illegal argument error.
        if (Utils.isVarargsNullOrEmpty(uids)) {
            throw ExceptionFactory.nullPointer("[uids] must not be null nor empty");
        }
        // Only the uids that pass filtering reach native code. Invalid entries are dropped rather
        // than rejected when at least one uid is valid.
        final String[] filteredUids = DeviceUtils.filterValidUids(uids, log);
        if (filteredUids == null || filteredUids.length == 0) {
            throw ExceptionFactory.illegalArgument("[uids] must contain at least one valid uid");
        }
        if (Preconditions.checkRtccStatus(log, rtcc, Rtcc.Status.CONNECTED) && Preconditions.checkUserStatus(log, rtcc.user(), User.Status.REGISTERED)) {
            return nativePresenceModule.request(filteredUids);
        }
        return false;
    }

    /**
     * Request for all peers in the roster to send their PRESENCE updates.
     *
     * This will generate either a {@link PresenceRequestEvent} or a {@link PresenceUpdateEvent}
     *
     * @return Request was successful
     */
    public boolean requestAll() {
        log.d("requestAll()");
        if (Preconditions.checkRtccStatus(log, rtcc, Rtcc.Status.CONNECTED) && Preconditions.checkUserStatus(log, rtcc.user(), User.Status.REGISTERED)) {
            return nativePresenceModule.requestAll();
        }
        return false;
    }
}
