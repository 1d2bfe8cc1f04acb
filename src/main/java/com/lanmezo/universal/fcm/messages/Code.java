package com.lanmezo.universal.fcm.messages;

import com.squareup.moshi.Json;

/**
 * Data carried under the "pincode-created", "pincode-resent" and "pincode-destroyed" keys; each
 * names the pincode by its public id, the pincode value itself.
 */
public abstract class Code {

  @Json(name = "id")
  private String id;

  /**
   * Null when the message carries no "id" key.
   */
  public String id() {
    return id;
  }

  /**
   * The three subclasses differ only by type, so a handler can tell which key the data came from.
   */
  public static class Created extends Code {
  }

  public static class Resent extends Code {
  }

  public static class Destroyed extends Code {
  }
}
