/*
 * Moshi model for a JSON:API "providers" resource whose attributes hold a name, webapp id, rtcc
 * env, hap path, a dead-party timeout and three chat or transcript flags; id() and type() expose
 * its identity for JsonApi.Included.
 */
package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.JsonApi;
import com.squareup.moshi.Json;

public class Provider implements JsonApi.Included {

    public static final String TYPE = "providers";

    @Json(name = "id") String id;
    @Json(name = "type") String type = TYPE;
    @Json(name = "attributes") Attributes attributes;

    @Override
    public String id() {
        return id;
    }

    @Override
    public String type() {
        return type;
    }

    static class Attributes {
        @Json(name = "name") String name;
        @Json(name = "webapp-id") String appId;
        @Json(name = "rtcc-env") String rtccEnv;
        @Json(name = "hap-path") String hapPath;
        /**
         * Primitive fields default to 0 and false when no value is assigned to them.
         */
        @Json(name = "deadparty-timeout") int deadpartyTimeout;
        @Json(name = "chat") boolean chat;
        @Json(name = "chat-transcript") boolean chatTranscript;
        @Json(name = "ocr-transcript") boolean ocrTranscript;
    }
}
