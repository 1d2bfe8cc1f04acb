package net.midanex.sdk.event.call;

import net.midanex.sdk.Call;

/**
 * An event carrying the SIP id the server gave to a {@link Call}.
 */
public final class SipEvent extends CallEvent {
  /**
   * Stored as given; nothing checks it against Call.sipId().
   */
  private final String sipId;


  /**
   * Create a new {@link SipEvent} for the provided {@link Call}.
   *
   * @param call  the {@link Call} this event is about
   * @param sipId the SIP id of the call
   */
  public SipEvent(final Call call, final String sipId) {
    super(call);
    this.sipId = sipId;
  }

  /**
   * Get the SIP id of the call.
   *
   * @return the SIP id, also given by {@link Call#sipId()}
   */
  public String sipId() {
    return this.sipId;
  }


  @Override
  public String toString() {
    // Dereferences call, so the event needs a non-null call.
    return "SipEvent{" +
           "call=" + this.call.id() +
           ", sipId='" + this.sipId + '\'' +
           '}';
  }

}
