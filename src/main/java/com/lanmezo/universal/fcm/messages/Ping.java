/*
 * FCM ping payload with an optional title and text, both read from JSON.
 */
package com.lanmezo.universal.fcm.messages;

import com.squareup.moshi.Json;

public class Ping {
    public static final String KEY = "ping";

    @Json(name = "title")
    private String title;
    @Json(name = "text")
    private String text;

    /**
     * When no title was sent, this returns a fixed default instead of null.
     */
    public String title() {
        return title == null ? "\uD83D\uDD25 Firebase Cloud Messaging" : title;
    }

    public String text() {
        return text;
    }

}
