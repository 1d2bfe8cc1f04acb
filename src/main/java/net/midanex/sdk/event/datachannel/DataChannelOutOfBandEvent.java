package net.midanex.sdk.event.datachannel;

import net.midanex.sdk.DataChannelModule;

/**
 * An event carrying an out of band data channel message sent by another user.
 */
public final class DataChannelOutOfBandEvent extends DataChannelEvent {
  /**
   * The sender's identifier, sent back by ack() so the sender can match the acknowledgment to this
   * message.
   */
  private final int id;
  private final String uid;
  private final byte[] payload;


  /**
   * Create a new {@link DataChannelOutOfBandEvent} for the provided
   * {@link DataChannelModule}.
   *
   * @param dataChannelModule the {@link DataChannelModule} that received the message
   * @param id                the identifier the sender gave the message
   * @param uid               the uid of the sender
   * @param payload           the message
   */
  public DataChannelOutOfBandEvent(final DataChannelModule dataChannelModule, final int id,
                                   final String uid, final byte[] payload) {
    super(dataChannelModule);
    this.id = id;
    this.uid = uid;
    this.payload = payload;
  }

  /**
   * Get the identifier of the message, to be returned in an acknowledgment.
   *
   * @return the identifier the sender gave the message
   */
  public int id() {
    return this.id;
  }

  /**
   * Get the uid of the sender.
   *
   * @return the uid of the sender
   */
  public String uid() {
    return this.uid;
  }

  /**
   * Get the message.
   *
   * @return the message bytes, not copied
   */
  public byte[] payload() {
    return this.payload;
  }

  /**
   * Acknowledge this message to its sender.
   *
   * @param response a custom response code in range [0 - 255]
   *
   * @return true if the acknowledgment was queued for send
   *
   * @see DataChannelModule#ack(String, int, int)
   */
  public boolean ack(final int response) {
    // Uses this event's uid and id, so the acknowledgment goes to this message's sender. The
    // response range is not checked here.
    return dataChannel().ack(this.uid, this.id, response);
  }


  @Override
  public String toString() {
    // The uid is printed, but the payload only by its length, so message content stays out of
    // logs.
    return "DataChannelOutOfBandEvent{" +
           "id=" + this.id +
           ", uid='" + this.uid + '\'' +
           ", payload=" + (this.payload == null ? "null" : this.payload.length + " bytes") +
           '}';
  }

}
