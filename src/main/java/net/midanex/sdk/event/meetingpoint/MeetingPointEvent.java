package net.midanex.sdk.event.meetingpoint;

import net.midanex.sdk.MeetingPoint;

/**
 * Base class for events about a {@link net.midanex.sdk.MeetingPoint}.
 */
public abstract class MeetingPointEvent {
  /**
   * May be null; toString() would then throw when reading the id.
   */
  private final MeetingPoint meetingPoint;


  /**
   * Create a new {@link net.midanex.sdk.event.meetingpoint.MeetingPointEvent} for the provided
   * {@link net.midanex.sdk.MeetingPoint}.
   *
   * @param meetingPoint the {@link net.midanex.sdk.MeetingPoint} this event is about
   */
  public MeetingPointEvent(final MeetingPoint meetingPoint) {
    this.meetingPoint = meetingPoint;
  }

  public MeetingPoint meetingPoint() {
    return this.meetingPoint;
  }


  @Override
  public String toString() {
    // Shows only the id to keep the output short.
    return "MeetingPointEvent{" +
           "id='" + this.meetingPoint.id() + '\'' +
           '}';
  }

}
