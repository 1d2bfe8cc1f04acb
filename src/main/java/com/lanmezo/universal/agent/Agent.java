/*
 * Holds the signed-in agent's profile and call settings, serialized by Moshi under the JSON names.
 * create seeds only the environment and token from a registration. update(Identity) then fills the
 * profile fields, and update(Included[]) fills provider settings from the first Provider found.
 * Both return this so they can be chained.
 */
package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.Environment;
import com.lanmezo.universal.api.JsonApi;
import com.lanmezo.universal.internal.helpers.CallUtils;
import com.squareup.moshi.Json;

import java.util.Date;

public class Agent {

  @Json(name = "env")
  private Environment env;

  @Json(name = "login")
  private String login;

  @Json(name = "name")
  private String name;

  @Json(name = "language")
  private String language;

  @Json(name = "email")
  private String email;

  @Json(name = "phone")
  private String phone;

  @Json(name = "fcmToken")
  private String fcmToken;

  @Json(name = "registration")
  private Date registrationDate;

  @Json(name = "connection")
  private Date lastConnectionDate;

  @Json(name = "requireConsent")
  private boolean requireConsent;

  @Json(name = "appId")
  private String appId;

  @Json(name = "hap")
  private String hap;

  @Json(name = "token")
  private String token;

  @Json(name = "chatTranscript")
  private boolean chatTranscript;

  @Json(name = "recording")
  private boolean recording;

  @Json(name = "deadPartyTimeout")
  private int deadPartyTimeout;

  /**
   * Only env and token are set here; every other field keeps its default (null, false or 0) until
   * an update call.
   */
  static Agent create(Registration registration, Environment env) {
    Agent agent = new Agent();
    agent.env = env;
    agent.token = registration.value();
    return agent;
  }

  /**
   * Null Boolean attributes become false via Boolean.TRUE.equals; e.g. requireConsent null gives
   * false. chatTranscript is not touched here; it comes from the provider.
   */
  Agent update(Identity identity) {
    Identity.Attributes attributes = identity.attributes;

    login = attributes.login;
    name = attributes.displayName;
    language = attributes.language;
    email = attributes.email;
    phone = attributes.phoneNumber;
    fcmToken = attributes.fcmToken;
    registrationDate = attributes.registeredAt;
    lastConnectionDate = attributes.connectedAt;
    requireConsent = Boolean.TRUE.equals(attributes.requireConsent);
    recording = Boolean.TRUE.equals(attributes.recording);

    return this;
  }

  /**
   * Applies only the first Provider in the array and stops scanning. A null array, or one with no
   * Provider, leaves appId, hap, chatTranscript and deadPartyTimeout unchanged.
   */
  Agent update(JsonApi.Included[] included) {
    if (included != null) {
      for (JsonApi.Included item : included) {
        if (item instanceof Provider) {
          update((Provider) item);
          break;
        }
      }
    }
    return this;
  }

  private void update(Provider provider) {
    appId = provider.attributes.appId;
    // hap is the provider's rtccEnv and hapPath joined into one path by CallUtils.joinPath.
    hap = CallUtils.joinPath(provider.attributes.rtccEnv, provider.attributes.hapPath);
    chatTranscript = provider.attributes.chatTranscript;
    deadPartyTimeout = provider.attributes.deadpartyTimeout;
  }

  public String login() {
    return login;
  }

  public String name() {
    return name;
  }

  public String language() {
    return language;
  }

  public String email() {
    return email;
  }

  public String phone() {
    return phone;
  }

  public String fcmToken() {
    return fcmToken;
  }

  public void fcmToken(String fcmToken) {
    this.fcmToken = fcmToken;
  }

  public Date registrationDate() {
    return registrationDate;
  }

  public Date lastConnectionDate() {
    return lastConnectionDate;
  }

  public boolean requireConsent() {
    return requireConsent;
  }

  void requireConsent(Boolean requireConsent) {
    this.requireConsent = Boolean.TRUE.equals(requireConsent);
  }

  public String appId() {
    return appId;
  }

  public Environment environment() {
    // Reports PROD whenever no environment was set, so callers never get null.
    return env == null ? Environment.PROD : env;
  }

  public String hap() {
    return hap;
  }

  public String token() {
    return token;
  }

  public boolean chatTranscript() {
    return chatTranscript;
  }

  public boolean recording() {
    return recording;
  }

  public int deadPartyTimeout() {
    return deadPartyTimeout;
  }
}
