/*
 * Moshi model for a JSON:API "products" resource that carries a hash value, a name, a number and a
 * usecase linkage; id() and type() expose its identity for JsonApi.Included.
 */
package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.JsonApi;
import com.squareup.moshi.Json;

public class Product implements JsonApi.Included {

    public static final String TYPE = "products";

    @Json(name = "id") String id;
    /**
     * Starts as TYPE, but the field is not final, and type() returns the field rather than the
     * constant.
     */
    @Json(name = "type") String type = TYPE;
    @Json(name = "attributes") Attributes attributes;
    @Json(name = "relationships") Relationships relationships;

    @Override
    public String id() {
        return id;
    }

    @Override
    public String type() {
        return type;
    }

    static class Attributes {
        @Json(name = "hash-value") String hashValue;
        @Json(name = "name") String name;
        @Json(name = "number") int number;
    }

    public static class Relationships {
        @Json(name = "usecase") public JsonApi.Wrapper<JsonApi.Linkage> usecase;
    }
}
