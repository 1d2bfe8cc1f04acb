package net.midanex.sdk.event.call;

import net.midanex.sdk.Call;

/**
 * An event carrying the recording state of a conference {@link Call}.
 */
public final class RecordingEvent extends CallEvent {
  /**
   * A single flag, so paused and stopped cannot be told apart from this event.
   */
  private final boolean isRecording;


  /**
   * Create a new {@link RecordingEvent} for the provided {@link Call}.
   *
   * @param call        the {@link Call} this event is about
   * @param isRecording whether the call is being recorded (false when paused or stopped)
   */
  public RecordingEvent(final Call call, final boolean isRecording) {
    super(call);
    this.isRecording = isRecording;
  }

  public boolean isRecording() {
    return this.isRecording;
  }


  @Override
  public String toString() {
    // Dereferences call, so the event needs a non-null call.
    return "RecordingEvent{" +
           "call=" + this.call.id() +
           ", isRecording=" + this.isRecording +
           '}';
  }

}
