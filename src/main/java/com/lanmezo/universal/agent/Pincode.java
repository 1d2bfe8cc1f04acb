/*
 * Builds JSON:API "pincodes" bodies that Moshi serializes. The email, sms and url factories all go
 * through create, which fills Attributes with the delivery media, recipient, country code and
 * reference, and links the pincode to a usecase; these new pincodes have a null id. resend instead
 * builds a body that has only an existing id and the action "resend", with no relationships. id()
 * and type() provide the identity that JsonApi.Included asks for.
 */
package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.JsonApi;
import com.squareup.moshi.Json;

public class Pincode implements JsonApi.Included {

    public static final String TYPE = "pincodes";

    @Json(name = "id") final String id;
    @Json(name = "type") final String type;

    @Json(name = "attributes") final Attributes attributes;
    @Json(name = "relationships") Relationships relationships;

    static Pincode email(Usecase usecase, String reference, String email) {
        return create(Media.EMAIL, usecase, email, null, reference);
    }

    static Pincode sms(Usecase usecase, String reference, String msisdn, String countryCode) {
        return create(Media.SMS, usecase, msisdn, countryCode, reference);
    }

    static Pincode url(Usecase usecase, String reference) {
        return create(Media.URL, usecase, null, null, reference);
    }

    /**
     * Shared by the email, sms and url factories, which always pass null for mpi and url. The
     * usecase is re-linked through a fresh Usecase built from usecase.id(), so a null usecase
     * argument throws NullPointerException before the null check in Relationships is reached.
     */
    private static Pincode create(Media media, Usecase usecase, String recipient, String countryCode, String reference) {
        final Attributes attributes = new Attributes(media, recipient, countryCode, null, reference, null);
        final Relationships relationships = new Relationships(new Usecase(usecase.id()));
        return new Pincode(null, attributes, relationships);
    }

    /**
     * Attributes(String) leaves every field except action null, and relationships stays null, so
     * the body names the pincode only by its id.
     */
    static Pincode resend(String id) {
        return new Pincode(id, new Attributes("resend"), null);
    }

    /**
     * type is always set from TYPE, so every body built here serializes with "pincodes" whatever
     * id or attributes it carries.
     */
    private Pincode(String id, Attributes attributes, Relationships relationships) {
        this.id = id;
        this.type = TYPE;
        this.attributes = attributes;
        this.relationships = relationships;
    }

    @Override
    public String id() {
        return id;
    }

    @Override
    public String type() {
        return TYPE;
    }

    public static class Relationships {
        @Json(name = "usecase") public JsonApi.Wrapper<JsonApi.Linkage> usecase;
        @Json(name = "case-report") public JsonApi.Wrapper<JsonApi.Linkage> caseReport;
        Relationships(Usecase usecase) {
            // A null usecase leaves the linkage null instead of wrapping an empty Linkage. The
            // constructor does not assign caseReport.
            this.usecase = usecase != null? JsonApi.wrap(JsonApi.Linkage.of(usecase)) : null;
        }
    }

    public static class Attributes {
        @Json(name = "media") final Media media;
        @Json(name = "recipient") final String recipient;
        @Json(name = "country-code") final String countryCode;
        @Json(name = "reference") final String reference;
        @Json(name = "guest-url") final String url;
        @Json(name = "action") final String action;
        @Json(name = "mpi") final String mpi;


        /**
         * The parameter order puts mpi before reference and url, unlike the field order, so
         * positional callers must match it; action is forced to null for creation bodies.
         */
        public Attributes(Media media, String recipient, String countryCode, String mpi, String reference, String url) {
            this.media = media;
            this.recipient = recipient;
            this.countryCode = countryCode;
            this.reference = reference;
            this.url = url;
            this.mpi = mpi;
            this.action = null;
        }

        /**
         * Action-only form used by resend: all delivery fields are null and only action is set.
         */
        public Attributes(String action) {
            this.media = null;
            this.recipient = null;
            this.countryCode = null;
            this.reference = null;
            this.url = null;
            this.mpi = null;
            this.action = action;
        }
    }

    enum Media {
        @Json(name = "sms") SMS,
        @Json(name = "email") EMAIL,
        @Json(name = "url") URL
    }


}
