package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.Transient;
import com.squareup.moshi.Json;

/**
 * JSON:API "temporary-tokens" resource: the one-time code the server sends to an agent's login
 * (email address or phone number), later exchanged for an authorization token at registration.
 * The id is assigned by the server; a resend sends only the id and an "action" of "resend", like
 * Pincode.resend.
 */
public class TemporaryToken {

  public static final String TYPE = "temporary-tokens";

  @Json(name = "id") final String id;
  /**
   * Fixed to TYPE on every instance, so each serialized token carries its resource type.
   */
  @Json(name = "type") final String type = TYPE;
  @Json(name = "attributes") final Attributes attributes;

  /**
   * Set once the token has been resent; a token can be resent only once.
   */
  @Transient boolean isResent;

  /**
   * A new token has no id, since the server assigns it. Only the login is filled in.
   */
  public static TemporaryToken with(String login) {
    return new TemporaryToken(null, new Attributes(login, null));
  }

  /**
   * Keeps only the id of the given token. The login is dropped and the action is set to "resend".
   */
  static TemporaryToken resend(TemporaryToken temporaryToken) {
    return new TemporaryToken(temporaryToken.id, new Attributes(null, "resend"));
  }

  private TemporaryToken(String id, Attributes attributes) {
    this.id = id;
    this.attributes = attributes;
  }

  public String id() {
    return id;
  }

  static class Attributes {
    @Json(name = "login") final String login;
    @Json(name = "action") final String action;

    Attributes(String login, String action) {
      this.login = login;
      this.action = action;
    }
  }
}
