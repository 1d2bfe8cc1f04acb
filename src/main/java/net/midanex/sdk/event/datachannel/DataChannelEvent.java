package net.midanex.sdk.event.datachannel;

import net.midanex.sdk.DataChannelModule;

/**
 * Base class for events about a {@link net.midanex.sdk.DataChannelModule}.
 */
public abstract class DataChannelEvent {
  /**
   * Not checked for null; subclasses pass through whatever module they receive.
   */
  private final DataChannelModule dataChannelModule;


  /**
   * Create a new {@link net.midanex.sdk.event.datachannel.DataChannelEvent} for the provided
   * {@link net.midanex.sdk.DataChannelModule}.
   *
   * @param dataChannelModule the {@link net.midanex.sdk.DataChannelModule} this event is about
   */
  public DataChannelEvent(final DataChannelModule dataChannelModule) {
    this.dataChannelModule = dataChannelModule;
  }

  public DataChannelModule dataChannel() {
    return this.dataChannelModule;
  }


  @Override
  public String toString() {
    // Prints no fields, so every subclass without its own override logs the same text.
    return "DataChannelEvent{" +
           '}';
  }

}
