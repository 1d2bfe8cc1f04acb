package net.midanex.sdk;

import android.util.SparseArray;

import java.util.Locale;

import net.midanex.sdk.event.call.FloorEvent;
import net.midanex.sdk.event.call.ParticipantEvent;
import net.midanex.sdk.event.call.ParticipantsEvent;
import net.midanex.sdk.internal.Preconditions;
import net.midanex.sdk.util.Logger;

/**
 * <p> Module for the current {@link Call call} to a meeting point.</p>
 *
 * <p><br><strong>Changes in the conference state are posted on the bus:</strong></p>
 * <table><tr>
 *   <td><strong>{@link net.midanex.sdk.event.call.FloorEvent}</strong></td>
 *   <td>The floor changes, such that a new {@link #activeSpeaker() activeSpeaker} must
 *       be fetched.</td>
 * </tr>
 * <tr>
 *   <td><strong>{@link net.midanex.sdk.event.call.ParticipantsEvent}</strong></td>
 *   <td>The list of {@link #participants() participants} is refreshed.</td>
 * </tr>
 * <tr>
 *   <td><strong>{@link net.midanex.sdk.event.call.ParticipantEvent}</strong></td>
 *   <td>A single participant, or {@link #myself() myself}, has had a change in state.</td>
 * </tr></table>
 */
public class ConferenceModule {

  private static final Logger log = Logger.get(Logger.Internal.CONFERENCE);
  /**
   * The number attached to each constant is what the native layer receives, so it must not be
   * changed or reordered.
   */
  enum Control {
    HANDUP(36), HANDDOWN(37), MUTEALL(38), UNMUTEALL(39), LOCK(40), UNLOCK(41), MUTE(42), UNMUTE(43),
    DEAFEN(44), UNDEAFEN(45), DEAFENALL(51), UNDEAFENALL(52), KICK(46),
    LOCK_SPEAKER(53), UNLOCK_SPEAKER(54);

    private final int value;

    Control(int value) {
      this.value = value;
    }
  }

  final Native nativeInterface;
  final RecordingModule recordingModule;
  private final Rtcc rtcc;
  private final Call call;

  /**
   * Holds only other participants, keyed by id. Myself is kept separately and never stored here.
   */
  final SparseArray<Participant> participants = new SparseArray<>();
  /**
   * Kept ordered with the active speaker first. It is replaced as a whole array, never edited in
   * place.
   */
  private Participant[] participantsArray = new Participant[0];

  Participant activeSpeaker;
  Participant myself;
  private boolean isMuted;
  private boolean isDeafened;
  private boolean isPassiveStreamsOnly;
  
  private boolean isTeardown;

  ConferenceModule(Rtcc rtcc, Call call,
                   Native nativeInterface) {
    this.rtcc = rtcc;
    this.call = call;
    this.nativeInterface = nativeInterface;
    recordingModule = new RecordingModule(this.rtcc, this.call,
                                          RecordingModule.Native.JNI);
    // Myself is marked as host exactly when the call was created with the host call type.
    myself = Participant.createMyself(rtcc, call,
                                      call.type() == Call.Type.CONFERENCE_HOST);
  }

  // -- Exposed api --

  /**
   * Context of the module.
   */
  public Rtcc rtcc() {
    return rtcc;
  }

  /**
   * Get the participant that currently holds the floor.
   * Can be {@code null} if floor is not present yet.
   *
   * @return participant that currently holds the floor
   *
   * @see net.midanex.sdk.event.call.FloorEvent FloorEvent
   */
  public Participant activeSpeaker() {
    return activeSpeaker;
  }

  /**
   * Get the "myself" {@link Participant participant}. Can<strong> NOT</strong> be {@code null}.
   *
   * @return "myself" participant
   *
   * @see net.midanex.sdk.event.call.ParticipantEvent ParticipantEvent
   */
  public Participant myself() {
    return myself;
  }

  /**
   * Get a specific participant. Can be null if participant do not exist.
   *
   * @param id participant id
   *
   * @return a participant
   */
  public Participant participant(int id) {
    return participants.get(id);
  }

  /**
   * Get all <strong>other</strong> participants in the conference. <strong>Myself is not included</strong>.
   *
   * @return a collection of participants
   */
  public Participant[] participants() {
    return participantsArray;
  }

  /**
   * Whether the conference is muted. Conference is muted if all participants are muted.
   *
   * @return <em>true</em> = conference is muted; <em>false</em> = conference is not muted
   *
   * @see #mute(boolean)
   */
  public boolean isMuted() {
    return isMuted;
  }

  /**
   * Whether the conference is deafened. Conference is deafened if all participants are deafened.
   *
   * @return <em>true</em> = conference is deafened; <em>false</em> = conference is not deafened
   *
   * @see #deafen(boolean)
   */
  public boolean isDeafened() {
    return isDeafened;
  }

  /**
   * (Un)mute <strong>all participants</strong> in conference.
   *
   * <p> <strong>Valid:</strong> {@link Rtcc.Status#CONNECTED CONNECTED},
   * {@link Call.Status#ACTIVE CALL ACTIVE}</p>
   *
   * @param mute set to <em>false</em> to unmute, set to <em>true</em> to mute <strong>all participants</strong>
   */
  public void mute(boolean mute) {
    if(log.d()) 
      log.d("mute(%b)", mute);

    if(!ensureNotTeardown())
      return;

    if (!Preconditions.checkRtccStatus(log, rtcc, Rtcc.Status.CONNECTED))
      return;
    
    if(!Preconditions.checkCallStatus(log, call, Call.Status.ACTIVE)) 
      return;
    
    // Only admins may mute all. Non-admins are stopped here after the status checks.
    if (!Preconditions.checkAdmin(log, this))
      return;

    // A request that matches the current state is logged, but the control is still sent.
    if(isMuted == mute) {
      if(mute)
        log.i("Conference is already [muted]");
      else
        log.i("Conference is not [muted]");
    }

    if(mute) {
      nativeInterface.control(Control.MUTEALL);
    }
    else {
      nativeInterface.control(Control.UNMUTEALL);
    }
  }

  /**
   * (Un)deafen <strong>all participants</strong> in conference.
   *
   * <p> <strong>Valid:</strong> {@link Rtcc.Status#CONNECTED CONNECTED},
   * {@link Call.Status#ACTIVE CALL ACTIVE}</p>
   *
   * @param deafen set to <em>false</em> to undeafen, set to <em>true</em> to deafen <strong>all participants</strong>
   */
  public void deafen(boolean deafen) {
    if(log.d()) 
      log.d("deafen(%b)", deafen);

    if(!ensureNotTeardown())
      return;

    if (!Preconditions.checkRtccStatus(log, rtcc, Rtcc.Status.CONNECTED))
      return;

    if(!Preconditions.checkCallStatus(log, call, Call.Status.ACTIVE)) 
      return;
    
    if (!Preconditions.checkAdmin(log, this))
      return;

    if(isDeafened == deafen) {
      if(deafen)
        log.i("Conference is already [deafened]");
      else
        log.i("Conference is not [deafened]");
    }

    if(deafen) {
      nativeInterface.control(Control.DEAFENALL);
    }
    else {
      nativeInterface.control(Control.UNDEAFENALL);
    }
  }

  /**
   * Sets or unsets the passive streams only mode in the native layer.
   * 
   * <p> <strong>Valid:</strong> {@link Rtcc.Status#CONNECTED CONNECTED},
   * {@link Call.Status#ACTIVE CALL ACTIVE}</p>
   *
   * @param passiveStreamsOnly set to <em>true</em> to set the mode, set to
   *        <em>false</em> to unset it
   *
   * @see #isPassiveStreamsOnly() isPassiveStreamsOnly
   */
  public void passiveStreamsOnly(boolean passiveStreamsOnly) {
    if(log.d()) 
      log.d("passiveStreamsOnly(%b)", passiveStreamsOnly);

    if(!ensureNotTeardown())
      return;

    if (!Preconditions.checkRtccStatus(log, rtcc, Rtcc.Status.CONNECTED))
      return;
    
    if(!Preconditions.checkCallStatus(log, call, Call.Status.ACTIVE)) 
      return;
    
    // The flag is stored before the native call and is not rolled back if the native side fails.
    isPassiveStreamsOnly = passiveStreamsOnly;
    nativeInterface.passiveStreamsOnly(passiveStreamsOnly);
  }

  /**
   * Whether the passive streams only mode is set.
   *
   * @return <em>true</em> if the mode is set
   *
   * @see #passiveStreamsOnly(boolean) passiveStreamsOnly
   */
  public boolean isPassiveStreamsOnly() { return isPassiveStreamsOnly; }

  /**
   * Sets or unsets the mirror mode in the native layer.
   *
   * @param mirrorMode set to <em>true</em> to set the mode, set to
   *        <em>false</em> to unset it
   */
  public void setMirrorMode(boolean mirrorMode) {
    if(log.d()) 
      log.d("setMirrorMode(%b)", mirrorMode);

    // Unlike the other setters, this runs without teardown or status checks.
    nativeInterface.setMirrorMode(mirrorMode);
  }

  /**
   * Recording module for conference.
   */
  public RecordingModule recording() {
    return recordingModule;
  }
  
  private boolean ensureNotTeardown() {
    if(isTeardown) {
      log.i("ConferenceModule must not be [teardown]");
      return false;
    }
    
    return true;
  }
  
  /**
   * The flag is set first, so public calls made during or after teardown are refused.
   */
  void teardown() {
    isTeardown = true;
    
    recordingModule.teardown();
    
    for(int i=0; i<participants.size(); ++i) {
      Participant participant = participants.valueAt(i);
      participant.teardown();
    }
    
    participants.clear();
    
    if(activeSpeaker != null)
      activeSpeaker = null;
  }

  // -- Events from native --

  /**
   * Refresh list of participants.
   */
  synchronized void handleParticipants(int selfId, Participant participants[]) {
    // The own id is bound only once, on the first refresh that supplies it.
    if(myself.id == -1)
      myself.id = selfId;
    
    // A null or empty list leaves all earlier state unchanged and posts no event.
    if(participants == null || participants.length == 0)
      return;
    
    // Sized for the list minus myself. For example, 4 entries including myself give 3 slots.
    Participant filteredParticipants[] = new Participant[participants.length-1];
    int filteredParticipantsOffset = 0;
    
    // Mute and deafen start true because they must hold for everyone. Video starts false because
    // any one sender is enough. Myself counts toward mute and deafen but not toward video.
    boolean tmpIsMuted = true, tmpIsDeafened = true, tmpIsSendingVideo = false;

    for(Participant participant : participants) {
      Participant existing = this.participants.get(participant.id);
      
      if(existing == null) {
        // Myself never enters the map, so its entry always takes this path and is merged into the
        // existing myself object.
        if(participant.id == myself.id) {
          myself.updateMyself(participant);
          participant = myself;
          participant.keep = true;
  
          tmpIsMuted = tmpIsMuted && participant.isMuted;
          tmpIsDeafened= tmpIsDeafened && participant.isDeafened;
        } 
        else {
          participant.rtcc = this.rtcc;
          participant.call = this.call;
          participant.keep = true;
          
          // Add new participant
          this.participants.append(participant.id, participant);
          filteredParticipants[filteredParticipantsOffset++] = participant;
          
          tmpIsMuted = tmpIsMuted && participant.isMuted;
          tmpIsDeafened= tmpIsDeafened && participant.isDeafened;
          tmpIsSendingVideo= tmpIsSendingVideo | participant.isSendingVideo();
        }
      }
      else {
        existing.update(participant);
        existing.keep = true;

        filteredParticipants[filteredParticipantsOffset++] = existing;
        
        tmpIsMuted = tmpIsMuted && existing.isMuted;
        tmpIsDeafened = tmpIsDeafened && existing.isDeafened;
        tmpIsSendingVideo = tmpIsSendingVideo | existing.isSendingVideo();
      }
    }

    // Remove participants that are no longer listed
    for(int i=0; i<this.participants.size();) {
      Participant participant = this.participants.valueAt(i);

      if(!participant.keep) {
        log.d("Removing participant id:%d uid:%s", participant.id, participant.uid());
        participant.teardown();
        this.participants.remove(participant.id);
        // The cached frames of a departed participant are dropped together with the participant.
        call.frameFetcher.videoFrameCache.remove(participant.id);
      }
      else {
        participant.keep = false;
        ++i;
      }
    }

    this.participantsArray = filteredParticipants;
    // Until a floor event arrives, the first listed participant is treated as the active speaker.
    // An empty list leaves no active speaker.
    this.activeSpeaker = participantsArray.length == 0 ? null : participantsArray[0];
    this.isMuted = tmpIsMuted;
    this.isDeafened = tmpIsDeafened;

    rtcc.bus.post(new ParticipantsEvent(call, participantsArray));
    
    // Receiving follows whether any other participant sends video, and it is only updated when
    // that changes.
    if(call.videoModule.isReceiving() != tmpIsSendingVideo)
      call.videoModule.updateReceivingStatus(tmpIsSendingVideo);
  }

  /**
   * Refresh participant.
   */
  synchronized void handleParticipant(int id, boolean isDeafened, boolean isMuted,
                                      boolean isAdmin, boolean isSendingVideo,
                                      boolean isTalking, boolean isLocked) {
    // The id is looked up as myself first, then among the others. Unknown ids are ignored.
    Participant participant = myself.id() == id ? myself : participants.get(id);

    if(participant == null)
      return;

    // The display name is kept as it is. The rest of the block runs only when the update reports a
    // change.
    if(participant.update(participant.displayName, isDeafened, isMuted, isAdmin, isSendingVideo, isTalking, isLocked)) {
      // Seeded from myself, so the totals cover myself plus every other participant, matching the
      // full refresh.
      boolean tmpIsMuted = myself.isMuted;
      boolean tmpIsDeafened = myself.isDeafened;
      boolean tmpIsSendingVideo = false;

      for(int i=0; i<participants.size(); ++i) {
        Participant other = participants.valueAt(i);
        tmpIsMuted = tmpIsMuted && other.isMuted;
        tmpIsDeafened = tmpIsDeafened && other.isDeafened;
        tmpIsSendingVideo = tmpIsSendingVideo | other.isSendingVideo();
      }

      this.isMuted = tmpIsMuted;
      this.isDeafened = tmpIsDeafened;

      rtcc.bus.post(new ParticipantEvent(call, participant));
      
      if(call.videoModule.isReceiving() != tmpIsSendingVideo)
        call.videoModule.updateReceivingStatus(tmpIsSendingVideo);
    }
  }

  /**
   * Refresh active speaker.
   */
  synchronized void handleFloor(int[] ids) {
    if(ids == null || ids.length == 0) {
      log.e("Floor invalid");
      return;
    }

    // The floor must list every participant plus myself. For example, 3 others require 4 ids.
    if(participants.size()+1 != ids.length) {
      log.e(String.format(Locale.US, "Floor length {%d} mismatch with number of participants in conference {%d}",
                               ids.length, participants.size()+1));
      return;
    }

    final int myselfId = myself.id;
    Participant[] floorParticipants = new Participant[ids.length-1];
    int floorIdx = 0;

    for(int id : ids) {
      if(id == myselfId)
        continue;

      Participant participant = participants.get(id);
      
      if(participant == null) {
        log.e("Floor contains an unknown participant id:"+id);
        // An unknown id aborts the whole update, so the earlier order and active speaker stay in
        // place.
        return;
      }

      floorParticipants[floorIdx++] = participant;
    }

    this.participantsArray = floorParticipants;
    this.activeSpeaker = participantsArray.length == 0 ? null : participantsArray[0];

    rtcc.bus.post(new FloorEvent(call, participantsArray));
  }

  // -- Types --

  interface Native {

    Native JNI = new Native() {

      @Override
      public void control(final Control ctrl) {
        // Conference controls run on the call's native executor. The other two native methods are
        // called directly on the caller's thread.
        Call.Native.JNI.executor().execute(new Runnable() {
          @Override
          public void run() {
            Jni.nSendConfControl(ctrl.value);
          }
        });
      }

      @Override
      public void passiveStreamsOnly(boolean passiveStreamsOnly) {
        Jni.nPassiveStreamsOnly(passiveStreamsOnly);
      }

      @Override
      public void setMirrorMode(boolean mirrorMode) {
        Jni.nSetMirrorMode(mirrorMode);
      }

    };

    void control(Control ctrl);
    void passiveStreamsOnly(boolean passiveStreamsOnly);
    void setMirrorMode(boolean mirrorMode);
  }
}
