package net.midanex.sdk.event.presence;

/**
 * An event dispatched when the current user's roster has changed.
 */
public final class RosterEvent {
  /**
   * Stored as given; nothing ties delta to size, so the two may disagree.
   */
  private final int delta;
  private final int size;


  /**
   * Create a new {@link net.midanex.sdk.event.presence.RosterEvent} based on the provided delta and new
   * size.
   *
   * @param delta the change in size of the roster
   * @param size  the new size of the roster
   *
   * @see #delta()
   * @see #size()
   */
  public RosterEvent(final int delta, final int size) {
    this.delta = delta;
    // A zero delta is accepted and means neither growth nor shrinkage.
    this.size = size;
  }

  /**
   * Get the size of the roster.
   *
   * @return the size of the roster
   */
  public int size() {
    return this.size;
  }

  /**
   * Get a delta that indicates if the roster has grown or been diminished.
   * <ul>
   * <li>{@code delta > 0} indicates that the roster has grown in size</li>
   * <li>{@code delta < 0} indicates that the roster has diminished in size</li>
   * </ul>
   *
   * @return a delta value indicating if the roster has grown or diminished
   */
  public int delta() {
    return this.delta;
  }


  @Override
  public String toString() {
    return "RosterEvent{" +
           "delta=" + this.delta +
           ", size=" + this.size +
           '}';
  }

}
