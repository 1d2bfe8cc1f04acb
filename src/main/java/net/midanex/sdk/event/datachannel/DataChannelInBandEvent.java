package net.midanex.sdk.event.datachannel;

import net.midanex.sdk.DataChannelModule;

/**
 * An event carrying an in band data channel message received in the current call.
 */
public final class DataChannelInBandEvent extends DataChannelEvent {
  /**
   * Stored as given, not copied, so the sender and every reader share one array. It may be null.
   */
  private final byte[] payload;


  /**
   * Create a new {@link DataChannelInBandEvent} for the provided {@link DataChannelModule}.
   *
   * @param dataChannelModule the {@link DataChannelModule} that received the message
   * @param payload           the message
   */
  public DataChannelInBandEvent(final DataChannelModule dataChannelModule, final byte[] payload) {
    super(dataChannelModule);
    this.payload = payload;
  }

  /**
   * Get the message.
   *
   * @return the message bytes, not copied
   */
  public byte[] payload() {
    return this.payload;
  }


  @Override
  public String toString() {
    // Only the payload length is printed, so message content never reaches the logs.
    return "DataChannelInBandEvent{" +
           "payload=" + (this.payload == null ? "null" : this.payload.length + " bytes") +
           '}';
  }

}
