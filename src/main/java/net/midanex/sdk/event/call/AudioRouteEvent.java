package net.midanex.sdk.event.call;

import net.midanex.sdk.AudioModule;
import net.midanex.sdk.Call;

/**
 * An event carrying the new {@link AudioModule.AudioRoute audio route} of a {@link Call}.
 */
public final class AudioRouteEvent extends CallEvent {
  /**
   * Fixed at construction; a later route change comes as a new event.
   */
  private final AudioModule.AudioRoute route;


  /**
   * Create a new {@link AudioRouteEvent} for the provided {@link Call}.
   *
   * @param call  the {@link Call} this event is about
   * @param route the new audio route
   */
  public AudioRouteEvent(final Call call, final AudioModule.AudioRoute route) {
    super(call);
    this.route = route;
  }

  public AudioModule.AudioRoute route() {
    return this.route;
  }


  @Override
  public String toString() {
    // Dereferences call, so the event needs a non-null call.
    return "AudioRouteEvent{" +
           "call=" + this.call.id() +
           ", route=" + this.route +
           '}';
  }

}
