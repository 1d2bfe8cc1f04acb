/*
 * Keeps track of the meeting points of one Rtcc session and turns native callbacks into events on
 * rtcc.bus. A new meeting point starts in create, which holds it as the single pending one until a
 * config callback with param 1 supplies its id and moves it into the map keyed by id. asHost and
 * asAttendee fetch or add entries by id. handleError, handleConfig and handleControl find their
 * target by id or fall back to the pending one, change its status and post ErrorEvent,
 * StatusEvent, UpdateEvent, RequestEvent or LockEvent. teardown empties both the map and the
 * pending slot.
 */
package net.midanex.sdk;

import java.util.HashMap;

import net.midanex.sdk.event.meetingpoint.ErrorEvent;
import net.midanex.sdk.event.meetingpoint.LockEvent;
import net.midanex.sdk.event.meetingpoint.RequestEvent;
import net.midanex.sdk.event.meetingpoint.StatusEvent;
import net.midanex.sdk.event.meetingpoint.UpdateEvent;
import net.midanex.sdk.internal.CodeNames;
import net.midanex.sdk.internal.ExceptionFactory;
import net.midanex.sdk.internal.Preconditions;
import net.midanex.sdk.util.Input;
import net.midanex.sdk.util.Logger;

@SuppressWarnings("SameReturnValue")
public class MeetingPointModule {

    private static final Logger log = Logger.get(Logger.Internal.MEETING_POINT);

    private final Rtcc rtcc;
    private final Native nativeInterface;

    // key(meetingPointId), value(MeetingPoint)
    protected final HashMap<String, MeetingPoint> meetingPoints = new HashMap<>();
    /**
     * Holds the meeting point that is still waiting for its id from the native side, so it can't
     * be in the id-keyed map yet. While it is set, create refuses to start another. It is cleared
     * by the first config callback that carries url data, by an error for an unknown id, by remove
     * or by teardown.
     */
    protected MeetingPoint pendingMeetingPoint;

    MeetingPointModule(Rtcc rtcc, Native nativeInterface) {
        this.rtcc = rtcc;
        this.nativeInterface = nativeInterface;
    }

    public Rtcc rtcc() {
        return rtcc;
    }

    /**
     * Throws on a null config. It returns null, without any native call, when Rtcc isn't CONNECTED
     * or a creation is already pending. The returned object is not in meetingPoints yet and has no
     * id until the native side answers.
     */
    public MeetingPoint create(MeetingPoint.Config config) {
        if (log.d())
            log.d("create(%s)", String.valueOf(config));

        if (config == null)
            throw ExceptionFactory.nullPointer("[config] must not be null");

        if (!Preconditions.checkRtccStatus(log, rtcc, Rtcc.Status.CONNECTED))
            return null;
        if (pendingMeetingPoint != null) {
            log.e("A MeetingPoint is [pending]");
            return null;
        }

        // The pending slot is set before the native call, so a callback that arrives right after
        // $create can already find it.
        final MeetingPoint meetingPoint = pendingMeetingPoint = new MeetingPoint(rtcc, MeetingPoint.Native.JNI, config);
        $create(config);

        return meetingPoint;
    }

    /**
     * Do the real operation.
     *
     * @param config Config
     * @see #create(MeetingPoint.Config)
     */
    protected void $create(MeetingPoint.Config config) {
        // The config subtype picks the type code passed to native: 0 for permanent, 1 for
        // scheduled, 2 for ad hoc. Only scheduled passes real start and end times; the others pass
        // 0 for both. Any other subtype sends nothing.
        if (config instanceof MeetingPoint.Config.Permanent) {
            nativeInterface.create(0, config.title, config.location, 0, 0);
        } else if (config instanceof MeetingPoint.Config.Scheduled) {
            nativeInterface.create(1, config.title, config.location, ((MeetingPoint.Config.Scheduled) config).startTime, ((MeetingPoint.Config.Scheduled) config).endTime);
        } else if (config instanceof MeetingPoint.Config.Adhoc) {
            nativeInterface.create(2, config.title, config.location, 0, 0);
        }
    }

    /**
     * Validates the id: null throws a null-pointer error and a format mismatch throws an
     * illegal-argument error. It then returns the shared object for that id with the attendee
     * role.
     */
    public MeetingPoint asAttendee(String mpid) {
        if (log.d())
            log.d("asAttendee(%s)", mpid);

        //---
        // Arguments checking
        if (mpid == null)
            throw ExceptionFactory.nullPointer("[mpid] must not be null");
        if (!Input.MPID.isValid(mpid))
            throw ExceptionFactory.illegalArgument(String.format("[mpid] must be [%s] but is [%s]", Input.MPID, mpid));
        //-

        // Get (or new) it and save to the collection
        return get(mpid, false);
    }

    /**
     * Same as asAttendee but sets the host role. Calling both for one id returns the same object,
     * which keeps the role of the last call.
     */
    public MeetingPoint asHost(String mpid) {
        if (log.d())
            log.d("asHost(%s)", mpid);

        //---
        // Arguments checking
        if (mpid == null)
            throw ExceptionFactory.nullPointer("[mpid] must not be null");
        if (!Input.MPID.isValid(mpid))
            throw ExceptionFactory.illegalArgument(String.format("[mpid] must be [%s] but is [%s]", Input.MPID, mpid));
        //-

        // Get (or new) it and save to the collection
        return get(mpid, true);
    }

    /**
     * Synchronized so the lookup and the insert can't interleave with the synchronized callbacks
     * and make two objects for one id. Example: asHost("x") then asAttendee("x") returns one
     * object whose isHost ends false.
     */
    private synchronized MeetingPoint get(String mpid, boolean isHost) {
        MeetingPoint meetingPoint = meetingPoints.get(mpid);
        if (meetingPoint == null) {
            meetingPoint = new MeetingPoint(rtcc, MeetingPoint.Native.JNI, mpid, isHost);
            meetingPoints.put(mpid, meetingPoint);
        } else {
            // Update the role of the existing one
            meetingPoint.isHost = isHost;
        }
        return meetingPoint;
    }

    /**
     * Drops the id from the map. If the id matches the pending meeting point, the pending slot is
     * cleared too, so create can run again. Unknown ids change nothing.
     */
    public void remove(String mpid) {
        if (log.d())
            log.d("remove(%s)", mpid);

        //---
        // Arguments checking
        if (mpid == null)
            throw ExceptionFactory.nullPointer("[mpid] must not be null");
        if (!Input.MPID.isValid(mpid))
            throw ExceptionFactory.illegalArgument(String.format("[mpid] must be [%s] but is [%s]", Input.MPID, mpid));
        //-

        meetingPoints.remove(mpid);
        if (pendingMeetingPoint != null && mpid.equals(pendingMeetingPoint.id()))
            pendingMeetingPoint = null;
    }

    //--- Callbacks

    synchronized void handleError(int cmd, int action, String mpid, String message) {
        // Errors are routed by id. A missing entry is treated as a failure of the pending
        // creation, because that object has no id in the map yet.
        MeetingPoint meetingPoint = meetingPoints.get(mpid);
        if (meetingPoint == null) {
            // An unknown mpid is reported as an error of the pending creation
            if (pendingMeetingPoint != null) {
                rtcc.bus.post(new ErrorEvent(pendingMeetingPoint, ErrorEvent.Action.CREATE, message));
                pendingMeetingPoint = null; // Enable to create a new one
            } else {
                log.e("Error: but unknown MeetingPoint mpid=%s cmd=%x action=%x message=%s", mpid, cmd, action, message);
            }
            return;
        }
        // The cmd and action pair picks the action named in the event.
        rtcc.bus.post(new ErrorEvent(meetingPoint, findCorrespondingError(cmd, action), message));
    }

    /**
     * Two cmd values are recognized, each with its own action table. Any other cmd gives UNKNOWN
     * whatever the action.
     */
    private static ErrorEvent.Action findCorrespondingError(int cmd, int action) {
        // @formatter:off
        switch (cmd) {
        case 12288: return findCorrespondingErrorForMeetingPoint(action);
        case 12304: return findCorrespondingErrorForParticipant(action);
        default:    return ErrorEvent.Action.UNKNOWN;
        }
        // @formatter:on
    }

    /**
     * Maps actions 1, 2, 4 and 5. Action 3 and any other value give UNKNOWN.
     */
    private static ErrorEvent.Action findCorrespondingErrorForMeetingPoint(int action) {
        // @formatter:off
        switch (action) {
        case 1:  return ErrorEvent.Action.CREATE;
        case 2:  return ErrorEvent.Action.UPDATE;
        case 4:  return ErrorEvent.Action.DELETE;
        case 5:  return ErrorEvent.Action.DETAILS;
        default: return ErrorEvent.Action.UNKNOWN;
        }
        // @formatter:on
    }

    /**
     * Actions 8, 9 and 10 all map to LOCK; these are the same three params that handleControl
     * turns into lock updates.
     */
    private static ErrorEvent.Action findCorrespondingErrorForParticipant(int action) {
        // @formatter:off
        switch (action) {
        case 1:   return ErrorEvent.Action.HOST;
        case 2:   return ErrorEvent.Action.ACCEPT;
        case 3:   return ErrorEvent.Action.DENY;
        case 4:   return ErrorEvent.Action.CANCEL;
        case 5:   return ErrorEvent.Action.STOP;
        case 6:   return ErrorEvent.Action.JOIN;
        case 7:   return ErrorEvent.Action.INVITE;
        case 8:   // Fall through
        case 9:   // Fall through
        case 10:  return ErrorEvent.Action.LOCK;
        default:  return ErrorEvent.Action.UNKNOWN;
        }
        // @formatter:on
    }

    /**
     * The data type decides the lookup key, since DataUrl and DataDetails both carry the mpid. Any
     * other data finds no meeting point, except for param 1, which always targets the pending one.
     * The meeting point's status then decides which params are accepted. Example: param 4 on a
     * CREATING meeting point matches no case there and only logs.
     */
    synchronized void handleConfig(int param, Object data) {
        //noinspection ConstantConditions
        if (data == null)
            return;

        // At most one of these two is non-null, since both are instanceof tests on the same
        // object.
        final MeetingPoint.DataUrl urlData = (data instanceof MeetingPoint.DataUrl) ? (MeetingPoint.DataUrl) data : null;
        final MeetingPoint.DataDetails detailsData = (data instanceof MeetingPoint.DataDetails) ? (MeetingPoint.DataDetails) data : null;

        MeetingPoint meetingPoint;
        // Param 1 answers create before any id is known, so it can only target the pending object.
        if (param == 1) {
            meetingPoint = pendingMeetingPoint;
        } else {
            // Look it up in the existing MeetingPoints
            if (urlData != null) {
                meetingPoint = meetingPoints.get(urlData.mpid);
            } else if (detailsData != null) {
                meetingPoint = meetingPoints.get(detailsData.mpid);
            } else {
                meetingPoint = null;
            }
        }
        if (meetingPoint == null) {
            log.e("MeetingPoint is [null]");
            return;
        }

        // Branch cases; unhandled combinations fall through to the log below
        switch (meetingPoint.status()) {
            case CREATING:
                switch (param) {

                    // Param 1 registers the pending object under its new id and requests details.
                    // CREATED is set only when a param 5 callback arrives while the status is
                    // still CREATING.
                    case 1:
                        if (urlData == null) {
                            log.e("Missing [data] to create MeetingPoint");
                            return;
                        }
                        // Turn it to a real one
                        pendingMeetingPoint = null;
                        // The slot is cleared before the map insert. Later callbacks then find the
                        // object by id, and create may start a new one.
                        meetingPoints.put(urlData.mpid, meetingPoint);

                        meetingPoint.handle(urlData);
                        meetingPoint.details();
                        return;

                    case 3:
                        meetingPoint.handle(urlData);
                        return;

                    // Details received while creating complete the creation: the status moves to
                    // CREATED and a StatusEvent is posted.
                    case 5:
                        meetingPoint.handle(detailsData);
                        meetingPoint.updateStatus(MeetingPoint.Status.CREATED);
                        rtcc.bus.post(new StatusEvent(meetingPoint, MeetingPoint.Status.CREATED));
                        return;

                    default:
                        break;
                }
                break;

            // CREATED, HOSTED and STOPPED accept the same params. Param 2 reloads url data and
            // requests details, 3 updates url data, 4 marks DELETED, and 5 refreshes details and
            // posts an UpdateEvent.
            case CREATED:
                // Go through
            case HOSTED:
                // Go through
            case STOPPED:
                switch (param) {

                    case 2:
                        meetingPoint.handle(urlData);
                        meetingPoint.details();
                        return;

                    case 3:
                        meetingPoint.handle(urlData);
                        return;

                    case 4:
                        meetingPoint.updateStatus(MeetingPoint.Status.DELETED);
                        rtcc.bus.post(new StatusEvent(meetingPoint, MeetingPoint.Status.DELETED));
                        return;

                    case 5:
                        meetingPoint.handle(detailsData);
                        rtcc.bus.post(new UpdateEvent(meetingPoint));
                        return;

                    default:
                        break;
                }
                break;

            default:
                break;
        }
        // Reached by every status and param pair not returned from above, including any status not
        // listed, such as DELETED.
        log.i("Invalid [param] [%s] in status [%s]", CodeNames.ResourceEventNames.nameOf(param), meetingPoint.status());
    }

    /**
     * Only DataControl payloads are handled; other data types are ignored without a log. An
     * unknown mpid is accepted for params 2, 3, 4, 6 and 7 and creates a new meeting point from
     * the control data. Any other param logs and stops.
     */
    synchronized void handleControl(int param, Object data) {
        if (data == null)
            return;
        if (data instanceof MeetingPoint.DataControl) {

            MeetingPoint.DataControl controlData = (MeetingPoint.DataControl) data;
            MeetingPoint meetingPoint = meetingPoints.get(controlData.mpid);

            if (meetingPoint == null) {
                // For these params, an outbound call still in CREATING status for a SixDigits user
                // is ended before the meeting point is added.
                if (param == 2 || param == 3 || param == 4 || param == 6) {
                    // An incoming MeetingPoint replaces an outbound six-digits call being created
                    Call call = rtcc.call().get();
                    User user = rtcc.user();
                    if (call != null && call.status() == Call.Status.CREATING && call.type() == Call.Type.CALL_OUTBOUND && user != null && user instanceof User.SixDigits) {
                        log.i("Incoming MeetingPoint detected! It will replace the current sixdigits call");
                        call.end();
                    }
                } else if (param != 7) {
                    log.e("MeetingPoint is [null]");
                    return;
                }
                // The new object takes its id from controlData and is stored under that id, so
                // later callbacks find it.
                meetingPoint = new MeetingPoint(rtcc, MeetingPoint.Native.JNI, controlData);
                meetingPoints.put(meetingPoint.id(), meetingPoint);
            }

            // @formatter:off
            switch (param) {
            // Param 1 marks the meeting point HOSTED.
            case 1:
                meetingPoint.updateStatus(MeetingPoint.Status.HOSTED);
                rtcc.bus.post(new StatusEvent(meetingPoint, MeetingPoint.Status.HOSTED));
                break;
            case 7:
                rtcc.bus.post(new RequestEvent(meetingPoint, RequestEvent.Type.INVITE, controlData.uid, controlData.displayname));
                break;
            case 2:
                rtcc.bus.post(new RequestEvent(meetingPoint, RequestEvent.Type.ACCEPT, controlData.uid, controlData.displayname));
                break;
            case 3:
                rtcc.bus.post(new RequestEvent(meetingPoint, RequestEvent.Type.DENY, controlData.uid, controlData.displayname));
                break;
            case 4:
                rtcc.bus.post(new RequestEvent(meetingPoint, RequestEvent.Type.CANCEL, controlData.uid, controlData.displayname));
                break;
            case 6:
                rtcc.bus.post(new RequestEvent(meetingPoint, RequestEvent.Type.JOIN, controlData.uid, controlData.displayname));
                break;
            case 8:
                // Go through
            case 9:
                // Go through
            case 10:
                // Params 8, 9 and 10 go unchanged to updateLock, and the event carries the lock
                // state read back from the meeting point.
                meetingPoint.updateLock(param);
                rtcc.bus.post(new LockEvent(meetingPoint, meetingPoint.lock()));
                break;
            // Param 5 posts STOPPED but only moves a HOSTED meeting point back to CREATED; this
            // branch never sets STOPPED as the status.
            case 5:
                if (meetingPoint.status() == MeetingPoint.Status.HOSTED) {
                    meetingPoint.updateStatus(MeetingPoint.Status.CREATED);
                }
                rtcc.bus.post(new StatusEvent(meetingPoint, MeetingPoint.Status.STOPPED));
                break;
            default:
                log.i("Invalid [param] [%s] in status [%s]", CodeNames.MeetingPointStatusNames.nameOf(param), meetingPoint.status());
            }
            // @formatter:on
        }
    }

    //---"Actions"

    void teardown() {
        // Forgets every known meeting point and any pending creation. Objects already handed out
        // are not changed.
        meetingPoints.clear();
        pendingMeetingPoint = null;
    }

    /**
     * Returns the meeting point awaiting its id, or null.
     */
    public MeetingPoint pending() {
        return pendingMeetingPoint;
    }

    //--- Native

    interface Native {

        /**
         * Forwards creation to Jni.nCreateMeetingPoint with the arguments unchanged.
         */
        Native JNI = new Native() {

            @Override
            public void create(int type, String title, String location, int startTime, int endTime) {
                Jni.nCreateMeetingPoint(type, title, location, startTime, endTime);
            }
        };

        void create(int type, String title, String location, int startTime, int endTime);
    }
}
