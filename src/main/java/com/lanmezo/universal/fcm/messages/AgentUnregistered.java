/*
 * FCM payload naming an authorization token that has been unregistered; relatesTo matches it
 * against an Agent by that token.
 */
package com.lanmezo.universal.fcm.messages;

import android.text.TextUtils;

import com.lanmezo.universal.agent.Agent;
import com.squareup.moshi.Json;

public class AgentUnregistered {
  public static final String KEY = "agent-unregistered";

  @Json(name = "authorization-token")
  private String token;

  public String token() {
    return token;
  }

  /**
   * False for a null agent or a missing token; otherwise true only when the token equals
   * agent.token().
   */
  public boolean relatesTo(Agent agent) {
    if (agent == null) {
      return false;
    }
    return token != null && TextUtils.equals(token, agent.token());
  }
}
