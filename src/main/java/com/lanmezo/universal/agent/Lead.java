/*
 * Represents a prospect lead serialized as a JSON:API resource. The builder collects contact and
 * company details, and build() copies them into an immutable Attributes block, with the fixed type
 * prospects and no id. Region constants are written as lowercase codes through their Json names.
 */
package com.lanmezo.universal.agent;

import com.squareup.moshi.Json;

/**
 * Qualification lead.
 *
 */
public class Lead {

  @Json(name = "type")
  final String type;

  @Json(name = "id")
  final String id;

  @Json(name = "attributes")
  final Attributes attributes;

  /**
   * This is the only constructor, so every lead gets the type prospects and a null id, and id()
   * returns null.
   */
  private Lead(Builder builder) {
    this.type = "prospects";
    this.id = null;
    this.attributes = new Attributes(builder);
  }

  public String id() {
    return id;
  }

  public String firstName() {
    return attributes.firstName;
  }

  public String lastName() {
    return attributes.lastName;
  }

  public String emailAddress() {
    return attributes.emailAddress;
  }

  public String companyName() {
    return attributes.companyName;
  }

  public Region companyRegion() {
    return attributes.companyRegion;
  }

  /**
   * Every setter is optional; any field left unset stays null in the built lead.
   */
  public static class Builder {

    private String firstName;

    private String lastName;

    private String emailAddress;

    private String companyName;

    private Region companyRegion;

    public Builder firstName(String firstName) {
      this.firstName = firstName;
      return this;
    }

    public Builder lastName(String lastName) {
      this.lastName = lastName;
      return this;
    }

    public Builder emailAddress(String emailAddress) {
      this.emailAddress = emailAddress;
      return this;
    }

    public Builder companyName(String companyName) {
      this.companyName = companyName;
      return this;
    }

    public Builder companyRegion(Region companyRegion) {
      this.companyRegion = companyRegion;
      return this;
    }

    /**
     * Copies the current values into a new lead, so later setter calls do not change a lead
     * already built.
     */
    public Lead build() {
      return new Lead(this);
    }
  }

  static class Attributes {

    @Json(name = "first-name")
    final String firstName;

    @Json(name = "last-name")
    final String lastName;

    @Json(name = "email-address")
    final String emailAddress;

    @Json(name = "company-name")
    final String companyName;

    @Json(name = "company-region")
    final Region companyRegion;

    /**
     * Copies each field once when the lead is built; the builder itself is not kept.
     */
    Attributes(Builder builder) {
      this.firstName = builder.firstName;
      this.lastName = builder.lastName;
      this.emailAddress = builder.emailAddress;
      this.companyName = builder.companyName;
      this.companyRegion = builder.companyRegion;
    }
  }

  /**
   * Allowed region for Lead company.
   */
  public enum Region {
    /**
     * The serialized names differ from the constant names; for example, AMERICAS is written as
     * amer.
     */
    @Json(name = "apac")
    APAC,
    @Json(name = "emea")
    EMEA,
    @Json(name = "amer")
    AMERICAS
  }
}
