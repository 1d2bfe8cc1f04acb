package net.midanex.sdk.event.meetingpoint;

import net.midanex.sdk.MeetingPoint;

/**
 * An event carrying the new {@link MeetingPoint.Status status} of a {@link MeetingPoint}.
 */
public final class StatusEvent extends MeetingPointEvent {
  /**
   * The status this event carries, stored here, so it can differ from what meetingPoint().status()
   * returns later.
   */
  private final MeetingPoint.Status status;


  /**
   * Create a new {@link StatusEvent} for the provided {@link MeetingPoint}.
   *
   * @param meetingPoint the {@link MeetingPoint} this event is about
   * @param status       the status the meeting point has reached
   */
  public StatusEvent(final MeetingPoint meetingPoint, final MeetingPoint.Status status) {
    super(meetingPoint);
    this.status = status;
  }

  public MeetingPoint.Status status() {
    return this.status;
  }


  @Override
  public String toString() {
    return "StatusEvent{" +
           "id='" + meetingPoint().id() + '\'' +
           ", status=" + this.status +
           '}';
  }

}
