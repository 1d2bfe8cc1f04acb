package net.midanex.sdk.event.acd;

import net.midanex.sdk.AcdModule;

/**
 * An event about an ACD {@link AcdModule.Request} and its place in the ACD queue.
 *
 * @see AcdModule.Request
 */
public final class AcdQueueEvent {
  /**
   * Holds the request itself, so index and length are read from it each time rather than captured
   * when the event was made.
   */
  private final AcdModule.Request request;


  /**
   * Create a new {@link net.midanex.sdk.event.acd.AcdQueueEvent} based on the provided
   * {@link net.midanex.sdk.AcdModule.Request}.
   *
   * @param request the {@link net.midanex.sdk.AcdModule.Request} for which the queue
   *                state has changed
   *
   * @see net.midanex.sdk.AcdModule.Request
   */
  public AcdQueueEvent(final AcdModule.Request request) {
    this.request = request;
  }

  /**
   * Get the {@link net.midanex.sdk.AcdModule.Request}.
   *
   * @return the {@link net.midanex.sdk.AcdModule.Request} for which the queue state
   * has changed
   *
   * @see net.midanex.sdk.AcdModule.Request
   */
  public AcdModule.Request request() {
    return this.request;
  }

  /**
   * Get the index of the associated {@link #request()}, relative to other requests.
   *
   * @return the index of the associated request
   *
   * @see #request()
   */
  public int index() {
    // Delegates to the request, so this reflects the request's current position, not its position
    // when the event was posted.
    return this.request.index();
  }

  /**
   * Get the length of the ACD queue.
   *
   * @return the length of the ACD queue
   */
  public int length() {
    // Also read live from the request; a null request makes this and index() throw.
    return this.request.length();
  }


  @Override
  public String toString() {
    return "AcdQueueEvent{" +
           "request=" + this.request +
           '}';
  }

}
