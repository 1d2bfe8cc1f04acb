package net.midanex.sdk.event.meetingpoint;

import net.midanex.sdk.MeetingPoint;

/**
 * An event carrying the failure of an {@link Action action} on a {@link MeetingPoint}.
 */
public final class ErrorEvent extends MeetingPointEvent {
  private final Action action;
  private final String message;


  /**
   * Create a new {@link ErrorEvent} for the provided {@link MeetingPoint}.
   *
   * @param meetingPoint the {@link MeetingPoint} this event is about
   * @param action       the action that failed
   * @param message      the error message of the server
   */
  public ErrorEvent(final MeetingPoint meetingPoint, final Action action, final String message) {
    super(meetingPoint);
    this.action = action;
    this.message = message;
  }

  /**
   * The failed action as given to the constructor. Nothing here maps or checks it.
   */
  public Action action() {
    return this.action;
  }

  public String message() {
    return this.message;
  }


  @Override
  public String toString() {
    // Reads meetingPoint().id(), so printing needs the meeting point to be set.
    return "ErrorEvent{" +
           "id='" + meetingPoint().id() + '\'' +
           ", action=" + this.action +
           ", message='" + this.message + '\'' +
           '}';
  }

  /**
   * The actions that may fail.
   */
  public enum Action {
    /**
     * New constants added at the end keep the ordinal() of the existing ones unchanged.
     */
    CREATE,
    UPDATE,
    DELETE,
    DETAILS,
    HOST,
    ACCEPT,
    DENY,
    CANCEL,
    STOP,
    JOIN,
    INVITE,
    LOCK,
    UNKNOWN
  }

}
