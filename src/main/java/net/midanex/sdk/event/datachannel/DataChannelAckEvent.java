package net.midanex.sdk.event.datachannel;

import net.midanex.sdk.DataChannelModule;

/**
 * An event carrying the acknowledgment another user sent for an out of band message.
 */
public final class DataChannelAckEvent extends DataChannelEvent {
  private final int id;
  /**
   * The documented range of 0 to 255 is not enforced here; any int is stored as given.
   */
  private final int flag;
  private final String uid;


  /**
   * Create a new {@link DataChannelAckEvent} for the provided {@link DataChannelModule}.
   *
   * @param dataChannelModule the {@link DataChannelModule} that received the acknowledgment
   * @param id                the identifier of the acknowledged message
   * @param flag              the response code of the acknowledgment, in range [0 - 255]
   * @param uid               the uid of the user who acknowledged
   */
  public DataChannelAckEvent(final DataChannelModule dataChannelModule, final int id,
                             final int flag, final String uid) {
    // Tied to the module, not to a call, since acknowledgments arrive outside any call.
    super(dataChannelModule);
    this.id = id;
    this.flag = flag;
    this.uid = uid;
  }

  public int id() {
    return this.id;
  }

  public int flag() {
    return this.flag;
  }

  public String uid() {
    return this.uid;
  }


  @Override
  public String toString() {
    // Unlike the call events there is no call to print, so only the acknowledgment fields appear.
    return "DataChannelAckEvent{" +
           "id=" + this.id +
           ", flag=" + this.flag +
           ", uid='" + this.uid + '\'' +
           '}';
  }

}
