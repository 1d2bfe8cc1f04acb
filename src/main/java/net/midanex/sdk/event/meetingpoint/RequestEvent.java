package net.midanex.sdk.event.meetingpoint;

import net.midanex.sdk.MeetingPoint;

/**
 * An event carrying a request made about a {@link MeetingPoint} by another user: an invitation
 * from the host, or an attendee's join request and the host's answers to it.
 */
public final class RequestEvent extends MeetingPointEvent {
  /**
   * Tells how to read uid. For INVITE, ACCEPT and DENY it is the host. For JOIN it is the
   * attendee.
   */
  private final Type type;
  private final String uid;
  private final String displayName;


  /**
   * Create a new {@link RequestEvent} for the provided {@link MeetingPoint}.
   *
   * @param meetingPoint the {@link MeetingPoint} this event is about
   * @param type         the kind of request
   * @param uid          the uid of the user who made it
   * @param displayName  the display name of that user
   */
  public RequestEvent(final MeetingPoint meetingPoint, final Type type, final String uid,
                      final String displayName) {
    super(meetingPoint);
    this.type = type;
    // Stored as given, not checked, so either uid or displayName may be null.
    this.uid = uid;
    this.displayName = displayName;
  }

  public Type type() {
    return this.type;
  }

  public String uid() {
    return this.uid;
  }

  public String displayName() {
    return this.displayName;
  }


  @Override
  public String toString() {
    // Prints uid and display name in full, unlike the data channel events, which print no payload
    // content.
    return "RequestEvent{" +
           "id='" + meetingPoint().id() + '\'' +
           ", type=" + this.type +
           ", uid='" + this.uid + '\'' +
           ", displayName='" + this.displayName + '\'' +
           '}';
  }

  /**
   * The kinds of requests.
   */
  public enum Type {
    /** The host invites the user to join. */
    INVITE,
    /** The host accepted a join request. */
    ACCEPT,
    /** The host denied a join request. */
    DENY,
    /** An invitation or a join request was cancelled. */
    CANCEL,
    /** An attendee asks to join. */
    JOIN
  }

}
