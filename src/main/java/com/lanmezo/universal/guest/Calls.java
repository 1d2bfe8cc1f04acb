package com.lanmezo.universal.guest;

import com.lanmezo.universal.model.Session;
import com.squareup.moshi.Json;

/**
 * Payload used by the guest user to notify the backend that it is ready to receive a call.
 */
public class Calls {

    /**
     * Available state values
     */
    public enum State {
        /**
         * The only state the client ever sends, used by Calls.ready.
         */
        @Json(name = "connected")
        CONNECTED
    }

    /**
     * Available next-action values
     */
    public enum Action {
        /**
         * Values the server may return in "next-action"; an unknown value cannot map to this enum.
         */
        @Json(name = "wait")
        WAIT,

        @Json(name = "call")
        CALL
    }


    @Json(name = "id")
    String id;

    @Json(name = "type")
    final String type;

    @Json(name = "attributes")
    final Attributes attributes;

    /**
     * The JSON:API resource type is fixed to "calls"; id stays unset on requests and is filled
     * only when read back from the server.
     */
    private Calls(Attributes attributes) {
        type = "calls";
        this.attributes = attributes;
    }

    /**
     * Returns a ready request payload
     * @param session session to transmit to the backend
     * @return the ready request payload
     */
    static Calls ready(Session session) {
        // Reads pin and suffix from the session config; session and its config must be non-null.
        Attributes attributes = new Attributes();
        attributes.state = State.CONNECTED;
        attributes.pincode = session.config.pin();
        attributes.suffix = session.config.suffix();
        return new Calls(attributes);
    }

    /**
     * Action to do next, defined by the server
     * @return next action
     */
    Action nextAction() {
        // Null when the server omitted "next-action"; UniversalGuest treats that as an error.
        return attributes.nextAction;
    }

    /**
     * Calls attributes
     */
    static class Attributes {

        @Json(name = "state")
        State state;

        @Json(name = "pincode")
        String pincode;

        @Json(name = "suffix")
        String suffix;

        @Json(name = "uid")
        String uid;

        /**
         * The wire name uses a hyphen, so the Java field name cannot be used directly.
         */
        @Json(name = "next-action")
        Action nextAction;
    }
}
