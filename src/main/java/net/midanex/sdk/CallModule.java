package net.midanex.sdk;

import net.midanex.sdk.internal.ExceptionFactory;
import net.midanex.sdk.internal.Preconditions;
import net.midanex.sdk.util.Input;
import net.midanex.sdk.util.Logger;

/**
 * <p> Creates {@link Call calls}: to other users, to meeting points and in mirroring mode.</p>
 *
 * <p> Calls to meeting points are made as {@link Call.Type#CONFERENCE_HOST CONFERENCE_HOST}
 * or {@link Call.Type#CONFERENCE_ATTENDEE CONFERENCE_ATTENDEE}.</p>
 */
public class CallModule {

  private static final Logger log = Logger.get(Logger.Internal.CALL);

  final Native nativeInterface;
  Call call;
  private final Rtcc rtcc;

  CallModule(Rtcc rtcc, Native nativeInterface) {
    this.rtcc = rtcc;
    this.nativeInterface = nativeInterface;
  }

  /**
   * Context of the module.
   */
  public Rtcc rtcc() {
    return rtcc;
  }

  // -- Create call to other users --

  /**
   * <p> Calls the parent of the current user using default parameters: the pin of a
   * {@link User.SixDigits} user or the uid of a {@link User.External} user.</p>
   *
   * <p> Call {@link #create(Call.Parameters)} to pass custom parameters.</p>
   *
   * <p> Requires {@link Rtcc.Status#CONNECTED CONNECTED} status and no existing call.</p>
   */
  public void create() {
    _create(new Call.Parameters());
  }

  /**
   * <p> Calls the parent of the current user using custom parameters: the pin of a
   * {@link User.SixDigits} user or the uid of a {@link User.External} user.</p>
   *
   * <p> Requires {@link Rtcc.Status#CONNECTED CONNECTED} status and no existing call.</p>
   *
   * @param parameters parameters for the call
   */
  public void create(Call.Parameters parameters) {
    _create(parameters);
  }

  /**
   * Argument nulls throw, but every later check only logs and returns. The checks run in a fixed
   * order: user, user type, status, then no existing call.
   */
  private void _create(Call.Parameters parameters) {
    log.d("create(parameters=%s)", parameters);

    if (parameters == null) throw ExceptionFactory.nullPointer("[parameters] must not be null");

    User user = rtcc.user();
    // With no user there is nothing to derive a target from, so the request is dropped without a
    // log.
    if(user == null)
      return;

    if (!Preconditions.checkUserType(log, user,
                       User.SixDigits.class,
                       User.External.class))
      return;

    if (!Preconditions.checkRtccStatus(log, rtcc, Rtcc.Status.CONNECTED))
      return;

    if (!Preconditions.checkNoCall(log, rtcc))
      return;

    if(user instanceof User.SixDigits) {
      String pin = ((User.SixDigits) user).pin();
      // The call is stored before the native request is made, so native events for it find a call
      // to attach to.
      call = new Call(rtcc, this, Call.Native.JNI, pin,
                      Call.Type.CALL_OUTBOUND, parameters);
      nativeInterface.callSixDigits(pin);
    }
    else if(user instanceof User.External) {
      String uid = ((User.External) user).uid();
      call = new Call(rtcc, this, Call.Native.JNI, uid,
                      Call.Type.CALL_OUTBOUND, parameters);
      nativeInterface.call(uid);
    }
  }

  /**
   * <p> Calls a user id using default parameters.</p>
   *
   * <p> Call {@link #create(String, Call.Parameters)} to pass custom parameters.</p>
   *
   * <p> {@link User.SixDigits} users may only call their pin,
   * {@link User.External} users may only call their parent.</p>
   *
   * <p> Requires {@link Rtcc.Status#CONNECTED CONNECTED} status and no existing call.</p>
   *
   * @param uid uid to call, must be {@link Input#UID valid}
   */
  public void create(String uid) {
    _create(uid, new Call.Parameters());
  }

  /**
   * <p> Calls a user id using custom parameters.</p>
   *
   * <p> {@link User.SixDigits} users may only call their pin,
   * {@link User.External} users may only call their parent.</p>
   *
   * <p> Requires {@link Rtcc.Status#CONNECTED CONNECTED} status and no existing call.</p>
   *
   * @param uid uid to call, must be {@link Input#UID valid}
   * @param parameters parameters for the call
   */
  public void create(String uid, Call.Parameters parameters) {
    _create(uid, parameters);
  }

  private void _create(String uid, Call.Parameters parameters) {
    log.d("create(uid=%s, parameters=%s)", uid, parameters);

    // Null arguments throw, while an invalid uid is only logged and the request ignored.
    if (uid == null) throw ExceptionFactory.nullPointer("[uid] must not be null");
    if (parameters == null) throw ExceptionFactory.nullPointer("[parameters] must not be null");

    if (!Input.UID.isValid(uid)) {
      log.e("[uid] must be [%s] but is [%s]",
                 Input.UID, uid);
      return;
    }

    User user = rtcc.user();
    if(user == null)
      return;

    if(!Preconditions.checkRtccStatus(log, rtcc, Rtcc.Status.CONNECTED)) {
      return;
    }

    if(!Preconditions.checkNoCall(log, rtcc)) {
      return;
    }

    // Only internal users may call an arbitrary uid. Other user types are restricted to their pin
    // or parent below.
    if(user instanceof User.Internal) {
      call = new Call(rtcc, this, Call.Native.JNI, uid, Call.Type.CALL_OUTBOUND, parameters);

      // Only the values 0 and 1 reach the native layer. Any other value is logged and no native
      // request is made.
      int uidType = parameters.uidType();
      switch(uidType) {
        // internal uid
        case 0: {
          nativeInterface.call(uid);
          break;
        }

        // external uid
        case 1: {
          nativeInterface.callExternal(uid);
          break;
        }

        default: {
          log.e("Unknown [uidType] defined in parameters [%d]", uidType);
          break;
        }
      }
    }
    else if(user instanceof User.SixDigits) {
      String pin = ((User.SixDigits) user).pin();

      // The comparison is exact and case-sensitive, so the uid must match the pin character for
      // character.
      if(!uid.equals(pin)) {
        log.e("[SixDigits] user only allowed to call its pin [%s]", pin);
        return;
      }

      call = new Call(rtcc, this, Call.Native.JNI, pin,
                      Call.Type.CALL_OUTBOUND, parameters);
      nativeInterface.callSixDigits(pin);
    }
    else if(user instanceof User.External) {
      String parentUid = ((User.External) user).uid();

      if(!uid.equals(parentUid)) {
        log.e("[External] user only allowed to call its parent [%s]", parentUid);
        return;
      }

      call = new Call(rtcc, this, Call.Native.JNI, uid, Call.Type.CALL_OUTBOUND, parameters);
      nativeInterface.call(uid);
    }
    else {
      // Reached for any user type other than the three handled above. No call is created.
      log.e("Invalid user type [%s]", user.getClass().toString());
      return;
    }
  }

  /**
   * <p> Calls a meeting point using default parameters.</p>
   *
   * <p> Call {@link #create(MeetingPoint, Call.Parameters)} to pass custom parameters.</p>
   *
   * <p> Hosts will have call type {@link Call.Type#CONFERENCE_HOST CONFERENCE_HOST}, all
   * other users will have call type {@link Call.Type#CONFERENCE_ATTENDEE CONFERENCE_ATTENDEE}.</p>
   *
   * <p> Requires {@link Rtcc.Status#CONNECTED CONNECTED} status, a meeting point that is
   * {@link MeetingPoint.Status#CREATED CREATED} or {@link MeetingPoint.Status#HOSTED HOSTED}
   * and no existing call.</p>
   *
   * @param mp meeting point
   */
  public void create(MeetingPoint mp) {
    _create(mp, new Call.Parameters());
  }

  /**
   * <p> Calls a meeting point using custom parameters.</p>
   *
   * <p> Hosts will have call type {@link Call.Type#CONFERENCE_HOST CONFERENCE_HOST}, all
   * other users will have call type {@link Call.Type#CONFERENCE_ATTENDEE CONFERENCE_ATTENDEE}.</p>
   *
   * <p> Requires {@link Rtcc.Status#CONNECTED CONNECTED} status, a meeting point that is
   * {@link MeetingPoint.Status#CREATED CREATED} or {@link MeetingPoint.Status#HOSTED HOSTED}
   * and no existing call.</p>
   *
   * @param mp meeting point
   * @param parameters parameters for the call
   */
  public void create(MeetingPoint mp, Call.Parameters parameters) {
    _create(mp, parameters);
  }

  private void _create(MeetingPoint mp, Call.Parameters parameters) {
    log.d("create(mp=%s, parameters=%s)", mp, parameters);

    // The id is read from the meeting point, so both the meeting point and its id must be non-null
    // before any status check.
    if (mp == null) throw ExceptionFactory.nullPointer("[mp] must not be null");

    String mpid = mp.id();
    if (mpid == null) throw ExceptionFactory.nullPointer("[mpid] must not be null");

    if (parameters == null) throw ExceptionFactory.nullPointer("[parameters] must not be null");

    if (!Preconditions.checkRtccStatus(log, rtcc, Rtcc.Status.CONNECTED))
      return;

    if (!Preconditions.checkMeetingPointStatusAny2(log, mp,
                                     MeetingPoint.Status.CREATED,
                                     MeetingPoint.Status.HOSTED))
      return;

    if (!Preconditions.checkNoCall(log, rtcc))
      return;

    // The host flag of the meeting point alone decides between the host and attendee call types.
    if (mp.isHost()) {
      if (log.d()) log.d("call(mpid=%s, parameters=%s) as host", mpid, parameters);
      // The call is stored before the native request, so a failed request still leaves a call
      // whose status reflects the failure.
      call = new Call(rtcc, this, Call.Native.JNI, mpid,
                      Call.Type.CONFERENCE_HOST, parameters);
      // native call creation failed
      if (!nativeInterface.callHost(mpid))
        call.updateStatus(28993);
    } else {
      if (log.d()) log.d("call(mpid=%s, parameters=%s) as attendee", mpid, parameters);
      call = new Call(rtcc, this, Call.Native.JNI, mpid,
                      Call.Type.CONFERENCE_ATTENDEE, parameters);
      // native call creation failed
      if (!nativeInterface.callAttendee(mpid))
        call.updateStatus(28993);
    }
  }

  // -- Mirroring mode --

  /**
   * <p> Creates a mirroring call of type {@link Call.Type#CONFERENCE_HOST CONFERENCE_HOST}
   * using default parameters.</p>
   *
   * <p> Call {@link #mirroring(Call.Parameters)} to pass custom parameters.</p>
   *
   * <p> Requires {@link Rtcc.Status#CONNECTED CONNECTED} status and no existing call.</p>
   */
  public void mirroring() {
    _mirroring(new Call.Parameters());
  }

  /**
   * Does the same as {@link #mirroring()} with the addition of parameters
   * for the call.
   *
   * @param parameters parameters for the call
   */
  public void mirroring(Call.Parameters parameters) {
    _mirroring(parameters);
  }

  private void _mirroring(Call.Parameters parameters) {
    log.d("mirroring(parameters=%s)", parameters);

    if (parameters == null)
      throw ExceptionFactory.nullPointer("[parameters] must not be null");

    User user = rtcc.user();
    if(user == null)
      return;

    if(!Preconditions.checkRtccStatus(log, rtcc, Rtcc.Status.CONNECTED))
      return;

    if(!Preconditions.checkNoCall(log, rtcc))
      return;

    // A mirroring call has no peer, so the fixed text "mirroring" stands in as its target. It
    // always uses the host call type.
    call = new Call(rtcc, this, Call.Native.JNI, "mirroring",
                    Call.Type.CONFERENCE_HOST, parameters);
    nativeInterface.callMirroring();
  }

  // -- Exposed api --

  /**
   * The current call.
   *
   * Can be null if there is no call.
   */
  public Call get() {
    return call;
  }

  void reset() {
    call = null;
  }
  // -- Events from native --

  /*
   * Handle calls related events.
   */
  void handle(int type, int cid, int statusOrKind, String string) {
    // Works on a local copy, so the checks and the switch below all see the same call even if the
    // field changes meanwhile.
    Call call = this.call;

    if (call != null) {
      // An id of -1 means the call is not yet bound to a native id. The first event received binds
      // it.
      if (call.id == -1) {
        call.id = cid;
      }

      else if (call.id != cid) {
        log.e("Wrong call id, expected [%d] but has [%d]", cid, call.id);
        return;
      }
    }

    // Events other than the incoming-call type are dropped when no call exists, because they have
    // nothing to update.
    if (call == null) {
      // only an incoming call may create a new call
      if (type == 24832)
        this.call = call = new Call(rtcc, this, Call.Native.JNI, cid, string);
      else {
        log.w("A [call] must exist");
        return;
      }
    }

    switch (type) {
      // status changed
      case 28928: {
        // recording statuses are handled by the recording module
        if (statusOrKind == 29088
            || statusOrKind == 29089
            || statusOrKind == 29104) {
          call.conferenceModule.recordingModule.handle(statusOrKind);
        }
        else
          call.updateStatus(statusOrKind);
        break;
      }

      // incoming call
      case 24832: {
        call.created(cid, statusOrKind, string);
        break;
      }

      // SIP id
      case 29440: {
        call.updateSipId(string);
        break;
      }

      // Other event types are ignored.
      default:
    }
  }

  void handleVideoStartStop(int event, int kind) {
    if(!Preconditions.checkCallPresent(log, call))
      return;

    // 37424 = start, 37440 = stop
    if(event == 37424 || event == 37440) {
      // Any event other than the two listed is ignored, so reaching here means either start or
      // stop.
      boolean start = event == 37424;

      // Kinds other than the three handled are ignored.
      switch (kind) {
        // sending
        case 37377: {
          call.videoModule.updateSendingStatus(start);
          break;
        }
        // receiving
        case 37378: {
          call.videoModule.updateReceivingStatus(start);
          break;
        }
        // both directions
        case 37379: {
          call.videoModule.updateStatus(start);
          break;
        }
      }
    }
  }

  void handleVideoProfile(int profile) {
    if(!Preconditions.checkCallPresent(log, call))
      return;

    call.videoModule.updateProfile(profile);
  }

  void handleShareStartStop(int event, int kind) {
    if(!Preconditions.checkCallPresent(log, call))
      return;

    // 37635 = start, 37636 = stop
    if(event == 37635 || event == 37636) {
      boolean start = event == 37635;

      switch (kind) {
        // sending
        case 37377: {
          call.screenshareModule.updateSendingStatus(start);
          break;
        }
        // receiving
        case 37378: {
          call.screenshareModule.updateReceivingStatus(start);
          break;
        }
        // both directions
        case 37379: {
          // Both directions are updated from the same start flag, with receiving updated first.
          call.screenshareModule.updateReceivingStatus(start);
          call.screenshareModule.updateSendingStatus(start);
          break;
        }
      }
    }
  }

  void handleAudio(boolean started) {
    if(!Preconditions.checkCallPresent(log, call))
      return;

    if(started)
      call.audioModule.onStart();
    else
      call.audioModule.onStop();
  }

  void handleAudioFrequency(int frequency) {
    if(!Preconditions.checkCallPresent(log, call))
      return;

    call.audioModule.setFrequency(frequency);
  }

  void handleAudioFrameLength(int frameLength) {
    if(!Preconditions.checkCallPresent(log, call))
      return;

    call.audioModule.setFrameLength(frameLength);
  }

  void handlePointer(float x, float y, int flag) {
    if(!Preconditions.checkCallPresent(log, call))
      return;

    call.screenshareModule.handlePointer(x, y, flag);
  }

  // -- Types --

  interface Native {

    /**
     * Each method forwards straight to the native layer and returns its result, true when the
     * native side accepted the request.
     */
    Native JNI = new Native() {

      @Override
      public boolean call(String uid) {
        return Jni.nCreateCall(uid);
      }

      @Override
      public boolean callExternal(String uid) {
        return Jni.nCreateCallExternal(uid);
      }

      @Override
      public boolean callSixDigits(String pin) {
        return Jni.nCreateCallSixDigits(pin);
      }

      @Override
      public boolean callHost(String mpid) {
        return Jni.nCreateCallHost(mpid);
      }

      @Override
      public boolean callAttendee(String mpid) {
        return Jni.nCreateCallAttendee(mpid);
      }

      @Override
      public boolean callMirroring() {
        return Jni.nCreateCallMirroring();
      }
    };

    boolean call(String uid);
    boolean callExternal(String uid);
    boolean callSixDigits(String pin);
    boolean callHost(String mpid);
    boolean callAttendee(String mpid);
    boolean callMirroring();
  }
}
