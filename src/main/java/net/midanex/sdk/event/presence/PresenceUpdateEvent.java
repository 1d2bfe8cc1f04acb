package net.midanex.sdk.event.presence;

/**
 * An event carrying the new presence value of the user identified by {@link #uid()}.
 */
public final class PresenceUpdateEvent {
  /**
   * Not checked; a null uid is kept and printed as "null".
   */
  private final String uid;
  private final int value;


  /**
   * Create a new {@link net.midanex.sdk.event.presence.PresenceUpdateEvent} representing the
   * user identified by {@link #uid()} and its presence {@link #value()}.
   *
   * @param uid   the uid of the user whose presence has changed
   * @param value the new presence value of the user
   */
  public PresenceUpdateEvent(final String uid, final int value) {
    this.uid = uid;
    // The presence value is kept as a raw int with no range check.
    this.value = value;
  }

  /**
   * Get the uid identifier.
   *
   * @return the uid identifier
   */
  public String uid() {
    return this.uid;
  }

  /**
   * Get the new presence value.
   *
   * @return the new presence value
   */
  public int value() {
    return this.value;
  }


  @Override
  public String toString() {
    return "PresenceUpdateEvent{" +
           "uid='" + this.uid + '\'' +
           ", value=" + this.value +
           '}';
  }

}
