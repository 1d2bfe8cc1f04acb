/*
 * Maps a languages resource from JSON:API included data. It decodes a number and a code, and
 * IdentityExtractor puts the code into a usecase hash.
 */
package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.JsonApi;
import com.squareup.moshi.Json;

public class Language implements JsonApi.Included {

  public static final String TYPE = "languages";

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

    @Json(name = "number")
    int number;

    @Json(name = "code")
    String code;
  }

}
