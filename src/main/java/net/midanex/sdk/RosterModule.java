/*
 * Adds, removes or clears peers in the registered user's roster by checking input in Java and then
 * handing the call to a Native implementation, whose JNI constant forwards each call to the
 * matching Jni method. add and remove throw on a null or empty argument, or when no uid survives
 * filtering, before any state check runs. All three methods then return false unless the Rtcc is
 * CONNECTED and the user REGISTERED; otherwise they return what the native call reports. The
 * module keeps no roster data of its own.
 */
package net.midanex.sdk;

import java.util.Arrays;

import net.midanex.sdk.internal.ExceptionFactory;
import net.midanex.sdk.internal.platform.DeviceUtils;
import net.midanex.sdk.internal.Preconditions;
import net.midanex.sdk.util.Logger;
import net.midanex.sdk.util.Utils;

/**
 * Rtcc internal roster module.<br><br>
 * The roster is the address book of the registered user.
 */
public class RosterModule {

    private static final Logger log = Logger.get(Logger.Internal.ROSTER);

    private final Rtcc rtcc;
    private final Native nativeRosterModule;

    /**
     * The constructor accepts any implementation of this interface, so a stub can stand in for
     * JNI.
     */
    public interface Native {
        Native JNI = new Native() {
            @Override
            public boolean add(String[] uids) {
                return Jni.nRosterAdd(uids);
            }

            @Override
            public boolean remove(String[] uids) {
                return Jni.nRosterRemove(uids);
            }

            @Override
            public boolean clear() {
                return Jni.nRosterClear();
            }
        };

        boolean add(String[] uids);
        boolean remove(String[] uids);
        boolean clear();
    }

    RosterModule(Rtcc rtcc, Native nativeRosterModule) {
        this.rtcc = rtcc;
        this.nativeRosterModule = nativeRosterModule;
    }

    public Rtcc rtcc() {
        return rtcc;
    }

    /**
     * Add peer(s) to user's roster.
     *
     * @param uids UIDs of the peers
     * @return Request was successful
     */
    public boolean add(String... uids) {
        if (log.d()) {
            log.d("add(uids=%s)", Arrays.toString(uids));
        }
        // Argument errors throw instead of returning false, so a caller's mistake shows up even
        // while disconnected; only connection and user-state problems give false.
        if (Utils.isVarargsNullOrEmpty(uids)) {
            throw ExceptionFactory.nullPointer("[uids] must not be null nor empty");
        }
        // Only the filtered array reaches native code; with two uids of which one is rejected,
        // just the valid one is sent.
        final String[] filteredUids = DeviceUtils.filterValidUids(uids, log);
        if (filteredUids == null || filteredUids.length == 0) {
            throw ExceptionFactory.illegalArgument("[uids] must contain at least one valid uid");
        }
        // The connection is checked first, so the user check only runs on a connected client.
        if (!Preconditions.checkRtccStatus(log, rtcc, Rtcc.Status.CONNECTED)) {
            return false;
        }
        if (!Preconditions.checkUserStatus(log, rtcc.user(), User.Status.REGISTERED)) {
            return false;
        }
        return nativeRosterModule.add(filteredUids);
    }

    /**
     * Remove peer(s) from the user's roster.
     *
     * @param uids UIDs of the peers
     * @return Request was successful
     */
    public boolean remove(String... uids) {
        if (log.d()) {
            log.d("remove(uids=%s)", Arrays.toString(uids));
        }
        if (Utils.isVarargsNullOrEmpty(uids)) {
            throw ExceptionFactory.nullPointer("[uids] must not be null nor empty");
        }
        final String[] filteredUids = DeviceUtils.filterValidUids(uids, log);
        if (filteredUids == null || filteredUids.length == 0) {
            throw ExceptionFactory.illegalArgument("[uids] must contain at least one valid uid");
        }
        if (!Preconditions.checkRtccStatus(log, rtcc, Rtcc.Status.CONNECTED)) {
            return false;
        }
        if (!Preconditions.checkUserStatus(log, rtcc.user(), User.Status.REGISTERED)) {
            return false;
        }
        return nativeRosterModule.remove(filteredUids);
    }

    /**
     * Remove ALL peer(s) from user's roster.
     *
     * @return Success
     */
    public boolean clear() {
        // clear takes no uids, so the two state checks are all it has to pass.
        log.d("clear()");
        if (!Preconditions.checkRtccStatus(log, rtcc, Rtcc.Status.CONNECTED)) {
            return false;
        }
        if (!Preconditions.checkUserStatus(log, rtcc.user(), User.Status.REGISTERED)) {
            return false;
        }
        return nativeRosterModule.clear();
    }
}
