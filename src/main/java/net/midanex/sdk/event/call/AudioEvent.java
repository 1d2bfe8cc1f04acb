package net.midanex.sdk.event.call;

import net.midanex.sdk.Call;

/**
 * An event carrying the mute states of the recorder (microphone) and the player (speaker) of a
 * {@link Call}.
 */
public final class AudioEvent extends CallEvent {
  /**
   * Both states are captured at construction. The event is a snapshot and does not follow later
   * mute changes.
   */
  private final boolean isRecorderMuted;
  private final boolean isPlayerMuted;


  /**
   * Create a new {@link AudioEvent} for the provided {@link Call}.
   *
   * @param call            the {@link Call} this event is about
   * @param isRecorderMuted whether the recorder is muted
   * @param isPlayerMuted   whether the player is muted
   */
  public AudioEvent(final Call call, final boolean isRecorderMuted, final boolean isPlayerMuted) {
    super(call);
    this.isRecorderMuted = isRecorderMuted;
    this.isPlayerMuted = isPlayerMuted;
  }

  public boolean isRecorderMuted() {
    return this.isRecorderMuted;
  }

  public boolean isPlayerMuted() {
    return this.isPlayerMuted;
  }


  @Override
  public String toString() {
    // Only the call id is printed. toString dereferences call, so it throws if the event was built
    // with a null call.
    return "AudioEvent{" +
           "call=" + this.call.id() +
           ", isRecorderMuted=" + this.isRecorderMuted +
           ", isPlayerMuted=" + this.isPlayerMuted +
           '}';
  }

}
