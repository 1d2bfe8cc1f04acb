package net.midanex.sdk.event.acd;

import net.midanex.sdk.AcdModule;

/**
 * An event about an ACD {@link AcdModule.Request} that is ready.
 *
 * @see AcdModule.Request
 */
public final class AcdReadyEvent {
  /**
   * Only the request is stored; uid() reads from it on each call.
   */
  private final AcdModule.Request request;


  /**
   * Create a new {@link AcdReadyEvent} based on the provided {@link AcdModule.Request}.
   *
   * @param request the ACD request
   */
  public AcdReadyEvent(final AcdModule.Request request) {
    this.request = request;
  }

  /**
   * Get the {@link net.midanex.sdk.AcdModule.Request}.
   *
   * @return the ACD request
   */
  public AcdModule.Request request() {
    return this.request;
  }

  /**
   * Get the unique identifier of the associated {@link #request()}.
   *
   * @return the unique identifier of the associated request
   */
  public String uid() {
    // Throws NullPointerException if the event was built with a null request.
    return this.request.uid();
  }


  @Override
  public String toString() {
    return "AcdReadyEvent{" +
           "request=" + this.request +
           '}';
  }

}
