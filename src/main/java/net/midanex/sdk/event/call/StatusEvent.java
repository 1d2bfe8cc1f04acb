package net.midanex.sdk.event.call;

import net.midanex.sdk.Call;

/**
 * An event carrying the new {@link Call.Status status} of a {@link Call}.
 */
public final class StatusEvent extends CallEvent {
  /**
   * Fixed at construction; each status change comes as a new event.
   */
  private final Call.Status status;


  /**
   * Create a new {@link StatusEvent} for the provided {@link Call}.
   *
   * @param call   the {@link Call} this event is about
   * @param status the new status of the call
   */
  public StatusEvent(final Call call, final Call.Status status) {
    super(call);
    this.status = status;
  }

  /**
   * Get the new status of the call.
   *
   * @return the {@link Call.Status} the call has reached
   */
  public Call.Status status() {
    return this.status;
  }


  @Override
  public String toString() {
    // Dereferences call, so a null call throws here.
    return "StatusEvent{" +
           "call=" + this.call.id() +
           ", status=" + this.status +
           '}';
  }

}
