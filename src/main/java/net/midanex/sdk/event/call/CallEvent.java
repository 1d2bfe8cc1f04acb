package net.midanex.sdk.event.call;

import net.midanex.sdk.Call;

/**
 * Base class for events about a {@link net.midanex.sdk.Call}.
 */
public abstract class CallEvent {
  /**
   * Protected so subclasses can read the call directly; may be null, since the constructor does
   * not check it.
   */
  protected final Call call;


  /**
   * Create a new {@link CallEvent} for the provided {@link net.midanex.sdk.Call}.
   *
   * @param call the {@link net.midanex.sdk.Call} this event is about
   */
  public CallEvent(final Call call) {
    this.call = call;
  }

  public Call call() {
    return this.call;
  }


  @Override
  public String toString() {
    // Prints only the call id, and throws if call is null.
    return "CallEvent{" +
           "call=" + this.call.id() +
           '}';
  }

}
