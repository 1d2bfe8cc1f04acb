/*
 * FCM test payload; its JSON field "content" is read into text, and both getters return null when
 * a field is absent.
 */
package com.lanmezo.universal.fcm.messages;

import com.squareup.moshi.Json;

public class Test {
    public static final String KEY = "test";
    @Json(name = "title")
    private String title;
    @Json(name = "content")
    private String text;

    public String title() {
        return this.title;
    }

    public String text() {
        return this.text;
    }
}
