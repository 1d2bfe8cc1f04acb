package net.midanex.sdk.event.presence;

import net.midanex.sdk.User;

/**
 * An event carrying the new registration {@link User.Status status} of the current user and the
 * length of its roster.
 *
 * @see User.Status
 */
public final class RegistrationEvent {
  /**
   * Not checked for null; a null status prints as "null" in toString().
   */
  private final User.Status status;
  /**
   * Named roster but holds a count; rosterLength() exposes it.
   */
  private final int roster;


  /**
   * Create a new {@link net.midanex.sdk.event.presence.RegistrationEvent} based on the provided
   * {@link net.midanex.sdk.User.Status} and roster length.
   *
   * @param status      the new {@link net.midanex.sdk.User.Status} of the current user
   * @param rosterCount the length of the roster
   */
  public RegistrationEvent(final User.Status status, final int rosterCount) {
    this.status = status;
    // No check that the count is non-negative.
    this.roster = rosterCount;
  }

  /**
   * Get the new {@link net.midanex.sdk.User.Status} of the current user.
   *
   * @return the new {@link net.midanex.sdk.User.Status} of the current user
   */
  public User.Status status() {
    return this.status;
  }

  /**
   * Get the size of the user's roster.
   *
   * @return the size of the roster
   */
  public int rosterLength() {
    return this.roster;
  }


  @Override
  public String toString() {
    return "RegistrationEvent{" +
           "status=" + this.status +
           ", rosterLength=" + this.roster +
           '}';
  }

}
