package net.midanex.sdk.event.call;

import net.midanex.sdk.Call;
import net.midanex.sdk.VideoModule;

/**
 * An event carrying the {@link VideoModule.Profile video profile} the engine asks a {@link Call}
 * to send.
 */
public final class VideoProfileEvent extends CallEvent {
  /**
   * Requested by the engine for this call; the event only carries the profile.
   */
  private final VideoModule.Profile profile;


  /**
   * Create a new {@link VideoProfileEvent} for the provided {@link Call}.
   *
   * @param call    the {@link Call} this event is about
   * @param profile the requested video profile
   */
  public VideoProfileEvent(final Call call, final VideoModule.Profile profile) {
    super(call);
    this.profile = profile;
  }

  public VideoModule.Profile profile() {
    return this.profile;
  }


  @Override
  public String toString() {
    // Dereferences call, so the event needs a non-null call.
    return "VideoProfileEvent{" +
           "call=" + this.call.id() +
           ", profile=" + this.profile +
           '}';
  }

}
