/*
 * Builds the JSON:API resource for uploading a measured picture. The Builder compresses a bitmap
 * to JPEG at quality 90, Base64-encodes it, and gathers the case report id, optional coordinates
 * and measure positions into Attributes. build() leaves the id null, so the request carries only
 * the type and attributes. The same class also receives the server's reply through
 * JsonApi.Wrapper, and id() and type() satisfy JsonApi.Included.
 */
package com.lanmezo.universal.ar;

import android.graphics.Bitmap;
import android.util.Base64;

import com.lanmezo.universal.api.JsonApi;
import com.squareup.moshi.Json;

import java.io.ByteArrayOutputStream;

public class ArPictureUpload implements JsonApi.Included {

    /**
     * Fixed resource type; it matches the endpoint path declared in ArApi.
     */
    @Json(name = "type")
    final String type = "upload-pictures";

    @Json(name = "id")
    final String id;

    @Json(name = "attributes")
    final Attributes attributes;

    private ArPictureUpload(String id, Attributes attributes) {
        this.id = id;
        this.attributes = attributes;
    }

    @Override
    public String id() {
        return id;
    }

    @Override
    public String type() {
        return type;
    }

    static class Attributes {

        /**
         * Constant origin tag sent with every upload built here.
         */
        @Json(name = "origin")
        final String origin = "measure";

        @Json(name = "content")
        final String base64;

        @Json(name = "case-id")
        final String caseReportId;

        @Json(name = "latitude")
        final Double lat;

        @Json(name = "longitude")
        final Double lng;

        @Json(name = "measures")
        final ArPosition[] measures;

        Attributes(String base64, String caseReportId, Double lat, Double lng, ArPosition[] measures) {
            this.base64 = base64;
            this.caseReportId = caseReportId;
            this.lat = lat;
            this.lng = lng;
            this.measures = measures;
        }
    }

    public static class Builder {

        private final String base64;
        private final String caseReportId;

        private ArPosition[] measures;
        private Double lat;
        private Double lng;

        /**
         * Compression and encoding happen once, here, so build() can run repeatedly without
         * recompressing; a null bitmap throws a NullPointerException.
         */
        public Builder(String caseReportId, Bitmap bitmap) {
            this.caseReportId = caseReportId;

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
            // Base64.DEFAULT wraps its output into lines of 76 characters, which end up as escaped
            // newlines in the JSON string.
            base64 = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
        }

        public Builder measures(ArPosition[] measures) {
            this.measures = measures;
            return this;
        }

        public Builder latLng(Double lat, Double lng) {
            this.lat = lat;
            this.lng = lng;
            return this;
        }

        /**
         * Lat, lng and measures stay null unless their setters were called.
         */
        public ArPictureUpload build() {
            Attributes attributes = new Attributes(base64, caseReportId, lat, lng, measures);
            return new ArPictureUpload(null, attributes);
        }
    }
}
