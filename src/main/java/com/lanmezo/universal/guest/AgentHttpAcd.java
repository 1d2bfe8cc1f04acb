/*
 * Defines the Moshi-mapped bodies for the agent request calls in GuestApi, each nested under an
 * "agent_request" key. Request carries partner, uid, use case, product, reference and case to
 * requestAgent, with a fixed status and a device type derived from screen size. Result reads the
 * reply to that call, and its accessors tolerate a missing body object. Cancel sends a request id
 * back with the cancel status, and both status strings come from the shared constants below.
 */
package com.lanmezo.universal.guest;

import android.content.Context;
import android.content.res.Configuration;

import com.squareup.moshi.Json;

/**
 * Payloads exchanged with the HTTP ACD agent request API: requesting an agent,
 * reading the request result and cancelling a pending request.
 */
public final class AgentHttpAcd {

    /**
     * Sent in every Request; the same string parses to HttpAcdRequest.Status.ATTENDEE_REQUEST,
     * which isPending treats as still pending.
     */
    private static final String STATUS_REQUEST = "attendee_request";
    private static final String STATUS_CANCEL = "attendee_cancel";

    /**
     * ACD request payload
     */
    public static class Request {

        /**
         * Moshi nests the whole Data object under this key, so the JSON body is {"agent_request":
         * {...}}.
         */
        @Json(name = "agent_request")
        Data data;

        public Request(Context context, String partner, String uid, int usecaseId, int productId, String tag, String caseId) {
            data = new Data(context, partner, uid, usecaseId, productId, tag, caseId);
        }

        public static class Data {

            @Json(name = "status")
            String status = STATUS_REQUEST;

            @Json(name = "clientMode")
            String clientMode = "mobileApp";

            @Json(name = "device")
            String device;

            @Json(name = "os")
            String os = "android";

            @Json(name = "partner")
            String partner;

            @Json(name = "uid")
            String uid;

            @Json(name = "usecase")
            int usecaseId;

            @Json(name = "product")
            int productId;

            @Json(name = "reference")
            String reference;

            @Json(name = "case")
            String caseId;

            public Data(Context context, String partner, String uid, int usecaseId, int productId, String tag, String caseId) {
                this.partner = partner;
                this.uid = uid;
                this.usecaseId = usecaseId;
                this.productId = productId;
                // The caller's tag travels as the "reference" field; requestAgent passes
                // session.reference() here.
                this.reference = tag;
                this.caseId = caseId;

                Configuration conf = context.getResources().getConfiguration();
                // smallestScreenWidthDp does not change with rotation, so the device type is
                // stable; for example 600 dp gives "tablet" and 411 dp gives "mobile".
                boolean isTablet = conf.smallestScreenWidthDp >= 600;
                this.device = isTablet ? "tablet" : "mobile";
            }
        }


    }

    /**
     * ACD response payload
     */
    public static class Result {

        @Json(name = "agent_request")
        Data data;

        public Data data() {
            return data;
        }

        public String id() {
            // When the reply lacks "agent_request", id and status return null and estimatedTime
            // returns 0 instead of throwing.
            return data != null ? data.id : null;
        }

        public int estimatedTime() {
            return data != null ? data.estimatedTime : 0;
        }

        public String status() {
            return data != null ? data.status : null;
        }

        public static class Data {

            @Json(name = "id")
            public String id;


            @Json(name = "partner")
            public String partner;

            @Json(name = "status")
            public String status;

            /**
             * The server's waiting_time is exposed as estimatedTime.
             */
            @Json(name = "waiting_time")
            public int estimatedTime;

            @Json(name = "product")
            int productId;

            @Json(name = "uid")
            String uid;

            @Json(name = "reference")
            String reference;

            @Json(name = "case")
            String caseId;

        }
    }

    /**
     * Payload used to cancel a pending agent request
     */
    static class Cancel {

        @Json(name = "agent_request")
        private Data data;

        /**
         * The id goes in the body here, and cancelAgent also puts it in the URL path when no
         * partner URL is parsed.
         */
        Cancel(String id) {
            this.data = new Data(id);
        }

        public static class Data {

            @Json(name = "id")
            String id;

            @Json(name = "status")
            String status = STATUS_CANCEL;

            Data(String id) {
                this.id = id;
            }
        }
    }
}
