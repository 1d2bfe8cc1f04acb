package net.midanex.sdk.event.util;

/**
 * Wraps a posted event that no subscriber received.
 */
public final class DeadEvent<E> {
  /**
   * Kept as the raw posted object; may be null.
   */
  private final E event;


  /**
   * Create a new {@link net.midanex.sdk.event.util.DeadEvent} based on the provided
   * event.
   *
   * @param event the posted event
   */
  public DeadEvent(final E event) {
    this.event = event;
  }

  /**
   * Get the event.
   *
   * @return the posted event
   */
  public E event() {
    return this.event;
  }

  @Override
  public String toString() {
    return "DeadEvent{" +
           "event=" + this.event.getClass() +
           '}';
  }

}
