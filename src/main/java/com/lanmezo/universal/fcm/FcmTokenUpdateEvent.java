/*
 * Bus event carrying the new FCM token; after invalidation the token it carries can be null.
 */
package com.lanmezo.universal.fcm;

public class FcmTokenUpdateEvent {
  private final String token;

  FcmTokenUpdateEvent(String token) {
    this.token = token;
  }

  public String token() {
    return token;
  }
}
