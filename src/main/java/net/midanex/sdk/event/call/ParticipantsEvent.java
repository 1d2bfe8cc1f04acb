package net.midanex.sdk.event.call;

import java.util.Arrays;

import net.midanex.sdk.Call;
import net.midanex.sdk.Participant;

/**
 * An event carrying the refreshed list of the other {@link Participant participants} of a
 * conference {@link Call}, in the order the engine lists them.
 */
public final class ParticipantsEvent extends CallEvent {
  /**
   * The array is kept as given, not copied. A change made by one holder is seen by every
   * subscriber.
   */
  private final Participant[] participants;


  /**
   * Create a new {@link ParticipantsEvent} for the provided {@link Call}.
   *
   * @param call         the {@link Call} this event is about
   * @param participants the participants, without myself
   */
  public ParticipantsEvent(final Call call, final Participant[] participants) {
    super(call);
    this.participants = participants;
  }

  public Participant[] participants() {
    return this.participants;
  }


  @Override
  public String toString() {
    // Dereferences call, so a null call throws here.
    return "ParticipantsEvent{" +
           "call=" + this.call.id() +
           ", participants=" + Arrays.toString(this.participants) +
           '}';
  }

}
