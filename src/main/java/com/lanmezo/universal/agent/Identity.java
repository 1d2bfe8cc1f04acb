/*
 * Models the device identity resource exchanged as JSON:API. The builder fills the outgoing
 * attributes from an app resource, the OS API level and a messaging token, while decoding fills
 * the attributes and relationships sent back. acceptConsent builds a separate body that sets only
 * the accepted consent id. IdentityExtractor later reads the relationships to resolve the linked
 * consent, code and usecases.
 */
package com.lanmezo.universal.agent;

import android.content.Context;
import android.os.Build;

import com.lanmezo.universal.R;
import com.lanmezo.universal.api.JsonApi;
import com.squareup.moshi.Json;

import java.util.Date;

/**
 * Core identity class wrapping the data required to identify a device.
 *
 */
public class Identity {

  @Json(name = "id")
  String id;

  /**
   * Defaults to identities on every instance, including ones built locally, so serialized bodies
   * always carry the resource type.
   */
  @Json(name = "type")
  String type = "identities";

  @Json(name = "attributes")
  Attributes attributes;

  @Json(name = "relationships")
  Relationships relationships;

  /**
   * Leaves attributes and relationships null; acceptConsent starts from it, and a reflective
   * decoder can use it too.
   */
  private Identity() {
  }

  private Identity(final Builder builder) {
    attributes = new Attributes();
    // The OS version is the API level as text; for example, an SDK_INT of 30 is sent as "30".
    attributes.osVersion = String.valueOf(Build.VERSION.SDK_INT);
    attributes.fcmToken = builder.fcmToken;
    attributes.googleAppId = builder.googleAppId;
  }

  /**
   * @return an identity carrying only the acceptance of the given consent
   */
  public static Identity acceptConsent(final Consent consent) {
    // Only acceptConsent is set, so the id and every other attribute stay null; a null consent
    // throws a NullPointerException when its id is read.
    final Identity inst = new Identity();
    inst.attributes = new Attributes();
    inst.attributes.acceptConsent = consent.id;
    return inst;
  }

  /**
   * Identity builder.
   */

  public static class Builder {

    private String googleAppId;
    private String fcmToken;

    public Builder(Context ctx) {
      // Defaults the app id to the google_app_id string resource; googleAppId() can replace it
      // before build().
      this.googleAppId = ctx.getString(R.string.google_app_id);
    }

    /**
     * @param fcmToken the Firebase Messaging token
     * @return this builder for further chaining
     */
    public Builder fcmToken(String fcmToken) {
      this.fcmToken = fcmToken;
      return this;
    }

    /**
     * @param googleAppId the Google App Id
     * @return this builder for further chaining
     */
    public Builder googleAppId(String googleAppId) {
      this.googleAppId = googleAppId;
      return this;
    }

    /**
     * @return the constructed identity
     */
    public Identity build() {
      // Reads the builder fields when called, so setter calls made after build() do not change an
      // identity already built.
      return new Identity(this);
    }

  }

  static class Attributes {

    @Json(name = "displayname")
    String displayName;

    @Json(name = "email-address")
    String email;

    @Json(name = "phone-number")
    String phoneNumber;

    @Json(name = "login")
    String login;

    @Json(name = "device")
    String device;

    @Json(name = "os-version")
    String osVersion;

    /**
     * The app id is sent under the JSON key reference, not under a name that matches the field.
     */
    @Json(name = "reference")
    String googleAppId;

    @Json(name = "fcm-token")
    String fcmToken;

    @Json(name = "connected-at")
    Date connectedAt;

    @Json(name = "registered-at")
    Date registeredAt;

    /**
     * Boxed so that a key missing from the payload stays null, which is kept apart from an
     * explicit false.
     */
    @Json(name = "require-consent")
    Boolean requireConsent;

    @Json(name = "test")
    Boolean isTest;

    @Json(name = "type")
    String type;

    @Json(name = "language")
    String language;

    @Json(name = "accept-consent")
    String acceptConsent;

    @Json(name = "recording")
    Boolean recording;
  }

  /**
   * Each relationship is a wrapper around a linkage; usecases wraps an array, and every other
   * entry wraps a single linkage.
   */
  static class Relationships {

    @Json(name = "pincode")
    JsonApi.Wrapper<JsonApi.Linkage> pincode;

    @Json(name = "consent")
    JsonApi.Wrapper<JsonApi.Linkage> consent;

    @Json(name = "usecases")
    JsonApi.Wrapper<JsonApi.Linkage[]> usecases;

    @Json(name = "guest-product")
    JsonApi.Wrapper<JsonApi.Linkage> guestProduct;

    @Json(name = "guest-language")
    JsonApi.Wrapper<JsonApi.Linkage> guestLanguage;

    @Json(name = "guest-location")
    JsonApi.Wrapper<JsonApi.Linkage> guestLocation;
  }

}
