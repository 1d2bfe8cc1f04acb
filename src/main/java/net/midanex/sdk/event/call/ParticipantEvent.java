package net.midanex.sdk.event.call;

import net.midanex.sdk.Call;
import net.midanex.sdk.Participant;

/**
 * An event carrying a {@link Participant} of a conference {@link Call} whose state has changed;
 * it may be myself.
 */
public final class ParticipantEvent extends CallEvent {
  /**
   * May be myself, unlike FloorEvent and ParticipantsEvent, which leave myself out.
   */
  private final Participant participant;


  /**
   * Create a new {@link ParticipantEvent} for the provided {@link Call}.
   *
   * @param call        the {@link Call} this event is about
   * @param participant the participant whose state has changed
   */
  public ParticipantEvent(final Call call, final Participant participant) {
    super(call);
    this.participant = participant;
  }

  public Participant participant() {
    return this.participant;
  }


  @Override
  public String toString() {
    // Prints the participant's own toString and dereferences call, so a null call throws.
    return "ParticipantEvent{" +
           "call=" + this.call.id() +
           ", participant=" + this.participant +
           '}';
  }

}
