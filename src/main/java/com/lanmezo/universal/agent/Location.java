/*
 * Maps a locations resource from JSON:API included data with a single name attribute;
 * IdentityExtractor appends its id, not its name, to a usecase hash.
 */
package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.JsonApi;
import com.squareup.moshi.Json;

public class Location implements JsonApi.Included {

  public static final String TYPE = "locations";

  /**
   * The initializer gives TYPE when the payload has no type key.
   */
  @Json(name = "type")
  String type = TYPE;

  @Json(name = "id")
  String id;

  @Json(name = "attributes")
  Attributes attributes;

  @Override
  public String id() {
    return id;
  }

  @Override
  public String type() {
    return type;
  }

  static class Attributes {

    @Json(name = "name")
    String name;
  }

}
