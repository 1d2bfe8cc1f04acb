/*
 * Builds JSON:API "recordings" bodies and reads a recording's state. create takes the session
 * reference and the real-time platform name from the Rtcc SDK stats, and links the new recording
 * by id to a usecase, a product and a case report. started and completed copy only the id of an
 * earlier Recording and send a status change with no relationships. isStarted reads the status
 * back from any Recording that has attributes.
 */
package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.JsonApi;
import com.lanmezo.universal.model.Session;
import com.squareup.moshi.Json;

import net.midanex.sdk.Rtcc;

public class Recording {

    @Json(name = "id") final String id;
    @Json(name = "type") final String type;

    @Json(name = "attributes") final Attributes attributes;
    @Json(name = "relationships") private final Relationships relationships;

    /**
     * agentReport becomes the "case-report" linkage. Rtcc.instance() is called first, so the SDK
     * instance must be reachable before a recording can be built.
     */
    static Recording create(Session session, String agentReport, String usecase, String product) {
        final String realtimePlatform = Rtcc.instance().stats().realTimePlatformName();
        final String reference = session.reference();
        final Attributes attributes = new Attributes(reference, realtimePlatform, null);
        final Relationships relationships = new Relationships(usecase, product, agentReport);
        return new Recording(null, attributes, relationships);
    }

    /**
     * Only recording.id() is copied, so the argument must already have an id; otherwise the body
     * is sent with a null id.
     */
    static Recording started(Recording recording) {
        return new Recording(recording.id(), new Attributes(null, null, Attributes.Status.STARTED), null);
    }

    static Recording completed(Recording recording) {
        return new Recording(recording.id(), new Attributes(null, null, Attributes.Status.COMPLETED), null);
    }


    private Recording(String id, Attributes attributes, Relationships relationships) {
        this.id = id;
        this.type = "recordings";
        this.attributes = attributes;
        this.relationships = relationships;
    }

    public String id() {
        return id;
    }

    /**
     * Null-safe: a Recording with no attributes, or with a null status, counts as not started, and
     * REQUESTED and COMPLETED also return false.
     */
    public boolean isStarted() {
        return (attributes != null? attributes.status : null) == Attributes.Status.STARTED;
    }

    static class Attributes {
        @Json(name = "reference") final String reference;
        @Json(name = "realtime") final String realtime;
        @Json(name = "status") final Status status;

        Attributes(String reference, String realtime, Status status) {
            this.reference = reference;
            this.realtime = realtime;
            this.status = status;
        }

        enum Status {
            @Json(name = "started") STARTED,
            @Json(name = "requested") REQUESTED,
            @Json(name = "completed") COMPLETED
        }
    }

    static class Relationships {
        @Json(name = "usecase") final JsonApi.Wrapper<JsonApi.Linkage> usecase;
        @Json(name = "product") final JsonApi.Wrapper<JsonApi.Linkage> product;
        @Json(name = "case-report") final JsonApi.Wrapper<JsonApi.Linkage> caseReport;

        /**
         * Each id is paired with a fixed JSON:API type, so callers pass bare ids; the product type
         * comes from Product.TYPE and so stays "products".
         */
        Relationships(String usecase, String product, String caseReport) {
            this.usecase = JsonApi.wrap(JsonApi.Linkage.of(usecase, "usecases"));
            this.product = JsonApi.wrap(JsonApi.Linkage.of(product, Product.TYPE));
            this.caseReport = JsonApi.wrap(JsonApi.Linkage.of(caseReport, "case-reports"));
        }
    }
}
