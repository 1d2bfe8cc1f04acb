/*
 * Builds the "authorization-tokens" body for registering a device. Builder sets the app id from
 * the google_app_id string resource and the FCM token from Universal.fcm(); both can be
 * overridden, and a temporary token can be added. build() copies these three values into
 * Attributes, which also records the device model and the Android SDK level. value() returns the
 * resource id, which bodies built through Builder leave null.
 */
package com.lanmezo.universal.agent;

import android.content.Context;
import android.os.Build;

import com.lanmezo.universal.R;
import com.lanmezo.universal.Universal;
import com.squareup.moshi.Json;

public class Registration {

    @Json(name = "id") String id;
    @Json(name = "type") final String type = "authorization-tokens";
    @Json(name = "attributes") final Attributes attributes;

    private Registration(Builder builder) {
        // Only attributes is set here, so id stays null in the serialized request.
        this.attributes = new Attributes(builder.temporaryToken, builder.fcmToken, builder.googleAppId);
    }

    private Registration(String id, Attributes attributes) {
        this.id = id;
        this.attributes = attributes;
    }

    public String value() {
        return id;
    }

    public static class Builder {

        private String temporaryToken;
        private String fcmToken;
        private String googleAppId;

        public Builder(Context context) {
            googleAppId = context.getString(R.string.google_app_id);
            // Read once when the Builder is created, so a token that becomes available later has
            // to be passed through fcmToken().
            fcmToken = Universal.fcm().token();
        }

        public Builder fcmToken(String fcmToken) {
            this.fcmToken = fcmToken;
            return this;
        }

        public Builder googleAppId(String googleAppId) {
            this.googleAppId = googleAppId;
            return this;
        }

        public Builder temporaryToken(String temporaryToken) {
            this.temporaryToken = temporaryToken;
            return this;
        }

        public Registration build() {
            return new Registration(this);
        }
    }

    static class Attributes {
        @Json(name = "temporary-token") final String temporaryToken;
        @Json(name = "fcm-token") final String fcmToken;
        /**
         * The app id is serialized under the JSON name "reference".
         */
        @Json(name = "reference") final String googleAppId;

        /**
         * Set from Build when Attributes is constructed; String.valueOf turns a null MODEL into
         * the text "null" rather than leaving the field out.
         */
        @Json(name = "device") final String model = String.valueOf(Build.MODEL);
        @Json(name = "os-version") final String os = String.valueOf(Build.VERSION.SDK_INT);


        Attributes(String temporaryToken, String fcmToken, String googleAppId) {
            this.temporaryToken = temporaryToken;
            this.fcmToken = fcmToken;
            this.googleAppId = googleAppId;
        }
    }
}
