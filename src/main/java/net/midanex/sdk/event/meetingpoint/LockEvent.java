package net.midanex.sdk.event.meetingpoint;

import net.midanex.sdk.MeetingPoint;

/**
 * An event carrying the new {@link MeetingPoint.Lock lock} state of a {@link MeetingPoint}.
 */
public final class LockEvent extends MeetingPointEvent {
  /**
   * The state this event carries, stored here rather than read back from the meeting point.
   */
  private final MeetingPoint.Lock lock;


  /**
   * Create a new {@link LockEvent} for the provided {@link MeetingPoint}.
   *
   * @param meetingPoint the {@link MeetingPoint} this event is about
   * @param lock         the new lock state
   */
  public LockEvent(final MeetingPoint meetingPoint, final MeetingPoint.Lock lock) {
    super(meetingPoint);
    this.lock = lock;
  }

  public MeetingPoint.Lock lock() {
    return this.lock;
  }


  @Override
  public String toString() {
    // Prints the meeting point id, so printing needs the meeting point.
    return "LockEvent{" +
           "id='" + meetingPoint().id() + '\'' +
           ", lock=" + this.lock +
           '}';
  }

}
