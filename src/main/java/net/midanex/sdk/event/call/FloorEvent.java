package net.midanex.sdk.event.call;

import java.util.Arrays;

import net.midanex.sdk.Call;
import net.midanex.sdk.Participant;

/**
 * An event sent when the floor of a conference {@link Call} changes, carrying the other
 * {@link Participant participants} in speaking order, the active speaker first.
 */
public final class FloorEvent extends CallEvent {
  /**
   * The array is kept as given, not copied. A change made by one holder is seen through
   * participants() by every subscriber.
   */
  private final Participant[] participants;


  /**
   * Create a new {@link FloorEvent} for the provided {@link Call}.
   *
   * @param call         the {@link Call} this event is about
   * @param participants the participants in speaking order, without myself
   */
  public FloorEvent(final Call call, final Participant[] participants) {
    super(call);
    this.participants = participants;
  }

  public Participant[] participants() {
    return this.participants;
  }


  @Override
  public String toString() {
    // Dereferences call, so a null call throws here.
    return "FloorEvent{" +
           "call=" + this.call.id() +
           ", participants=" + Arrays.toString(this.participants) +
           '}';
  }

}
