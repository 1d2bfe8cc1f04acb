package net.midanex.sdk.event.meetingpoint;

import net.midanex.sdk.MeetingPoint;

/**
 * An event sent when the details of a {@link MeetingPoint} have been updated.
 */
public final class UpdateEvent extends MeetingPointEvent {

  /**
   * Create a new {@link UpdateEvent} for the provided {@link MeetingPoint}.
   *
   * @param meetingPoint the updated {@link MeetingPoint}
   */
  public UpdateEvent(final MeetingPoint meetingPoint) {
    // Carries no fields of its own. Readers take the updated details from the meeting point.
    super(meetingPoint);
  }


  @Override
  public String toString() {
    return "UpdateEvent{" +
           "id='" + meetingPoint().id() + '\'' +
           '}';
  }

}
