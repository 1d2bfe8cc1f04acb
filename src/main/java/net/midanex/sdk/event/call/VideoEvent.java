package net.midanex.sdk.event.call;

import net.midanex.sdk.Call;

/**
 * An event carrying the video states of a {@link Call}: whether it sends and whether it receives
 * video.
 */
public final class VideoEvent extends CallEvent {
  /**
   * Both directions are captured together at construction, as a snapshot of the call's video
   * state.
   */
  private final boolean isSending;
  private final boolean isReceiving;


  /**
   * Create a new {@link VideoEvent} for the provided {@link Call}.
   *
   * @param call        the {@link Call} this event is about
   * @param isSending   whether the call sends video
   * @param isReceiving whether the call receives video
   */
  public VideoEvent(final Call call, final boolean isSending, final boolean isReceiving) {
    super(call);
    this.isSending = isSending;
    this.isReceiving = isReceiving;
  }

  public boolean isSending() {
    return this.isSending;
  }

  public boolean isReceiving() {
    return this.isReceiving;
  }


  @Override
  public String toString() {
    // Prints the call by id only. Dereferences call, so a null call throws.
    return "VideoEvent{" +
           "call=" + this.call.id() +
           ", isSending=" + this.isSending +
           ", isReceiving=" + this.isReceiving +
           '}';
  }

}
