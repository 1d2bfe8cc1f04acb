package com.lanmezo.universal.guest;

/**
 * This class is bound in the agent HTTP interface
 */
public class HttpAcdRequest {

    private final String id;
    private final String partner;
    private final int estimatedTime;
    private final String rawStatus;
    private final Status status;


    public HttpAcdRequest(String id, String partner, int estimatedTime, String status) {
        this.id = id;
        this.partner = partner;
        this.estimatedTime = estimatedTime;
        this.rawStatus = status;
        // Parsed once at construction; an unrecognised or null status becomes UNKNOWN while
        // rawStatus keeps the original text.
        this.status = Status.parse(status);
    }


    /**
     * @return the id of the request known by the partner
     */
    public String id() {
        return id;
    }

    /**
     * @return the partner involved in the request
     */
    public String partner() {
        return partner;
    }

    /**
     * @return the estimated time for the availability of the operator
     */
    public int estimatedTime() {
        return estimatedTime;
    }

    /**
     * @return the status for this request
     */
    public Status status() {
        return this.status;
    }

    /**
     * @return the raw status string for this request
     */
    public String rawStatus() {
        return rawStatus;
    }

    /**
     * @return true if this request is still pending
     */
    public boolean isPending() {
        // UNKNOWN counts as pending, so a new server status keeps the client waiting rather than
        // ending the request.
        switch (this.status) {
            case ATTENDEE_REQUEST:
            case WAITING_TIME:
            case UNKNOWN:
                return true;
            default:
                return false;
        }
    }

    @Override
    public String toString() {
        return "HttpAcdRequest{" +
                "id='" + id + '\'' +
                ", estimatedTime=" + estimatedTime +
                ", rawStatus='" + rawStatus + '\'' +
                ", status=" + status +
                '}';
    }

    /**
     * All the available statuses for Http ACD requests
     */
    public enum Status {
        /**
         * The empty value means an empty status string also parses to UNKNOWN, the same as a null
         * or unknown one.
         */
        UNKNOWN(""),
        ATTENDEE_REQUEST("attendee_request"),
        SERVICE_CLOSED("service_closed"),
        SERVICE_UNAVAILABLE("service_unavailable"),
        AGENT_UNAVAILABLE("agent_unavailable"),
        WAITING_TIME("waiting_time");

        private final String value;

        Status(String value) {
            this.value = value;
        }

        public static Status parse(String value) {
            Status[] values = values();
            for (Status status: values) {
                // Comparison is case-sensitive; calling equals on the constant keeps a null
                // argument from throwing.
                if (status.value.equals(value)) {
                    return status;
                }
            }
            return UNKNOWN;
        }
    }
}
