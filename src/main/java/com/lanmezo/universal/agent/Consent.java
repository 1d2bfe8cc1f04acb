/*
 * Holds a consent text decoded from a JSON:API included resource of type agent-consents and
 * exposes its attributes through read-only accessors. Moshi maps the hyphenated JSON keys onto the
 * nested Attributes fields, and each text accessor reads one of them, so those accessors throw a
 * NullPointerException when attributes is null.
 */
package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.JsonApi;
import com.squareup.moshi.Json;

import java.util.Date;

/**
 * Agent consent.
 *
 */
public class Consent implements JsonApi.Included {

  /**
   * Resource type string; the constructor stores it in type, and type() returns it whatever the
   * decoded type field holds.
   */
  public static final String TYPE = "agent-consents";

  @Json(name = "type")
  final String type;

  @Json(name = "id")
  final String id;

  @Json(name = "attributes")
  final Attributes attributes;

  /**
   * Builds a consent with the fixed TYPE around the given id and attributes.
   */
  public Consent(final String id, Attributes attributes) {
    this.type = TYPE;
    this.id = id;
    this.attributes = attributes;
  }

  @Override
  public String id() {
    return id;
  }

  public String language() {
    return attributes.language;
  }

  public String title() {
    return attributes.title;
  }

  public String description() {
    return attributes.description;
  }

  /**
   * The decline label is exposed as the negative button text, and acceptLabel as the positive one.
   */
  public String negativeButton() {
    return attributes.declineLabel;
  }

  public String positiveButton() {
    return attributes.acceptLabel;
  }

  public String linkLabel() {
    return attributes.linkLabel;
  }

  /**
   * The link URL and the version both come from the EULA fields of the attributes.
   */
  public String linkUrl() {
    return attributes.eulaLink;
  }

  public String copyright() {
    return attributes.copyright;
  }

  public String version() {
    return attributes.eulaVersion;
  }

  @Override
  public String type() {
    return TYPE;
  }

  /**
   * Decoded attribute block; createdAt and updatedAt are read by no accessor in this class.
   */
  static class Attributes {

    @Json(name = "accept-label")
    String acceptLabel;

    @Json(name = "copyright")
    String copyright;

    @Json(name = "created-at")
    Date createdAt;

    @Json(name = "decline-label")
    String declineLabel;

    @Json(name = "description")
    String description;

    @Json(name = "eula-link")
    String eulaLink;

    @Json(name = "eula-version")
    String eulaVersion;

    @Json(name = "language")
    String language;

    @Json(name = "link-label")
    String linkLabel;

    @Json(name = "title")
    String title;

    @Json(name = "updated-at")
    Date updatedAt;
  }

}
