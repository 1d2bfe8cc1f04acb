/*
 * Builds the JSON bodies sent to the case-report endpoints. A CaseReport wraps one Data object,
 * which Moshi writes under the "case-report" key; Data holds a fixed state plus optional fields
 * for the call, usecase, reference, pin code and the host, guest and attendee parties. Each static
 * factory picks a state and fills only the fields that event needs. The setters change the same
 * instance and return it, so calls can be chained. setConsent and setLocation only touch parties
 * that already exist, so a factory or setHost, setGuest or setInvitation must create the party
 * first.
 */
package com.lanmezo.universal.internal.report;

import android.location.Location;

import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.model.Session;
import com.squareup.moshi.Json;

import net.midanex.sdk.Call;
import net.midanex.sdk.User;

class CaseReport {
    /**
     * Final and created once by the constructor, so every report has exactly one Data whose state
     * cannot change.
     */
    @Json(name = "case-report")
    final Data data;

    /**
     * Only the state is set; every other Data field stays null until a factory or setter fills it.
     */
    CaseReport(final Data.State state) {
        data = new Data(state);
    }

    /**
     * Replaces any existing host with an empty Party, discarding its sid, consent or locations, so
     * call this before setConsent or setLocation.
     */
    CaseReport setHost() {
        data.host = new Data.Party();
        return this;
    }

    CaseReport setGuest() {
        data.guest = new Data.Party();
        return this;
    }

    /**
     * Creates a fresh Attendee, replacing any existing one, and stores the invitation inside it,
     * not in the top-level invitation field.
     */
    CaseReport setInvitation(final Integer invitation) {
        data.attendee = new Data.Party.Attendee();
        data.attendee.invitation = invitation;
        return this;
    }

    /**
     * The host gets a one-element actions array holding the single key/value pair; the guest and
     * attendee variants below work the same way.
     */
    static CaseReport createHostAction(final String key, final String value) {
        final CaseReport report = new CaseReport(Data.State.ACTION);
        report.data.host = attachAction(new Data.Party(), key, value);
        return report;
    }

    static CaseReport createGuestAction(final String key, final String value) {
        final CaseReport report = new CaseReport(Data.State.ACTION);
        report.data.guest = attachAction(new Data.Party(), key, value);
        return report;
    }

    /**
     * The int invitation is boxed into the Integer field after attachAction has returned the
     * Attendee.
     */
    static CaseReport createAttendeeAction(final String key, final String value, final int invitation) {
        final CaseReport report = new CaseReport(Data.State.ACTION);
        report.data.attendee = attachAction(new Data.Party.Attendee(), key, value);
        report.data.attendee.invitation = invitation;
        return report;
    }

    /**
     * The generic return type keeps the caller's subtype, so an Attendee comes back as an Attendee
     * and its invitation can be set without a cast. Any earlier actions on the party are replaced.
     */
    private static <U extends Data.Party> U attachAction(final U party, final String key, final String value) {
        party.action = new Data.Party.KeyValue[] { new Data.Party.KeyValue(key, value) };
        return party;
    }

    static CaseReport createAgentReferenceFetched() {
        return new CaseReport(Data.State.AGENT_REFERENCE_FETCHED);
    }

    private static CaseReport createGuestReferenceFetched() {
        return new CaseReport(Data.State.GUEST_REFERENCE_FETCHED);
    }

    /**
     * Dereferences session.usecase and session.config, so both must be non-null. Unlike the
     * detailed variant, it adds a pin code from the config and no product, language or location
     * ids.
     */
    static CaseReport createGuestReference(final Session session) {
        final CaseReport report = createGuestReferenceFetched();
        report.data.usecase = session.usecase.idInt();
        report.data.reference = session.reference();
        report.data.pincode = new Data.Pincode(session.config.pin());
        report.data.guest = new Data.Party();
        report.data.guest.url = session.config.referrer();
        return report;
    }

    /**
     * Product, language and location are each null when the usecase lacks that member; there is no
     * pin code here.
     */
    static CaseReport createGuestReferenceDetailed(final Session session) {
        final CaseReport report = createGuestReferenceFetched();
        final Usecase usecase = session.usecase;
        report.data.usecase = usecase.idInt();
        report.data.product = usecase.product != null ? usecase.product.id : null;
        report.data.language = usecase.language != null ? usecase.language.id : null;
        report.data.location = usecase.location != null ? usecase.location.id : null;
        report.data.reference = session.reference();
        report.data.guest = new Data.Party();
        report.data.guest.url = session.config.referrer();
        return report;
    }

    /**
     * Returns exactly what createGuestReferenceDetailed builds.
     */
    static CaseReport createGuestReferenceWithDetails(final Session session) {
        return createGuestReferenceDetailed(session);
    }

    /**
     * Uses the same guest-reference state, but the invitation is written both at the top level and
     * inside the attendee, which also carries the referrer URL.
     */
    static CaseReport createAttendeeReference(final Session session) {
        final CaseReport report = createGuestReferenceFetched();
        report.data.invitation = session.config.invitation();
        report.data.attendee = new Data.Party.Attendee();
        report.data.attendee.url = session.config.referrer();
        report.data.attendee.invitation = session.config.invitation();
        return report;
    }

    static CaseReport createGuestReadyNotification() {
        return new CaseReport(Data.State.GUEST_READY_NOTIFICATION);
    }

    /**
     * Only the host's sid is filled; consent or location can be chained on afterwards because the
     * host now exists.
     */
    static CaseReport createHostConnected(final User user) {
        final CaseReport report = new CaseReport(Data.State.HOST_CONNECTED);
        report.data.host = new Data.Party();
        report.data.host.sid = user.sid();
        return report;
    }

    static CaseReport createGuestConnected(final User user) {
        final CaseReport report = new CaseReport(Data.State.GUEST_CONNECTED);
        report.data.guest = new Data.Party();
        report.data.guest.sid = user.sid();
        return report;
    }

    /**
     * The attendee carries both the connecting user's sid and the session's invitation.
     */
    static CaseReport createAttendeeConnected(final Session session, final User user) {
        final CaseReport report = new CaseReport(Data.State.ATTENDEE_CONNECTED);
        report.data.attendee = new Data.Party.Attendee();
        report.data.attendee.sid = user.sid();
        report.data.attendee.invitation = session.config.invitation();
        return report;
    }

    static CaseReport createAgentCallAccepted() {
        return new CaseReport(Data.State.AGENT_CALL_ACCEPTED);
    }

    static CaseReport createAgentCallDeclined() {
        return new CaseReport(Data.State.AGENT_CALL_DECLINED);
    }

    /**
     * The call field holds the SIP id of the call.
     */
    static CaseReport createCallStarted(final Call call) {
        final CaseReport report = new CaseReport(Data.State.CALL_STARTED);
        report.data.call = call.sipId();
        return report;
    }

    static CaseReport createAttendeeJoined(final Session session, final Call call) {
        final CaseReport report = new CaseReport(Data.State.ATTENDEE_JOINED);
        report.data.call = call.sipId();
        report.data.attendee = new Data.Party.Attendee();
        report.data.attendee.invitation = session.config.invitation();
        return report;
    }

    static CaseReport createCallTerminated(final Call.EndReason reason) {
        final CaseReport report = new CaseReport(Data.State.CALL_TERMINATED);
        // Switching on a null enum would throw NullPointerException, so null is first replaced by
        // UNEXPECTED. For example, LOCAL gives LOCAL, DEAD_PARTY gives DEAD_PARTY, and null or any
        // other reason gives REMOTE.
        switch (reason == null ? Call.EndReason.UNEXPECTED : reason) {
            case LOCAL:
                report.data.reason = Data.Reason.LOCAL;
                break;
            case DEAD_PARTY:
                report.data.reason = Data.Reason.DEAD_PARTY;
                break;
            default:
                report.data.reason = Data.Reason.REMOTE;
                break;
        }
        return report;
    }

    static CaseReport createCallTerminatedWithoutDeadParty(final Call.EndReason reason) {
        final CaseReport report = new CaseReport(Data.State.CALL_TERMINATED);
        // Same mapping as createCallTerminated, except that DEAD_PARTY also becomes REMOTE: only
        // LOCAL keeps its own value.
        switch (reason == null ? Call.EndReason.UNEXPECTED : reason) {
            case LOCAL:
                report.data.reason = Data.Reason.LOCAL;
                break;
            default:
                report.data.reason = Data.Reason.REMOTE;
                break;
        }
        return report;
    }


    static CaseReport createAttendeeLeft(final Session session) {
        final CaseReport report = new CaseReport(Data.State.ATTENDEE_LEFT);
        report.data.attendee = new Data.Party.Attendee();
        report.data.attendee.invitation = session.config.invitation();
        return report;
    }

    /**
     * The text is stored as given, with no length or null check.
     */
    static CaseReport createChatMessageSent(final String content) {
        final CaseReport report = new CaseReport(Data.State.CHAT_MESSAGE_SENT);
        report.data.message = content;
        return report;
    }

    static class Data {
        @Json(name = "call")
        String call;

        @Json(name = "chat-message")
        String message;

        @Json(name = "id")
        String id;

        @Json(name = "invitation")
        Integer invitation;

        @Json(name = "usecase")
        Integer usecase;

        @Json(name = "product")
        Integer product;

        @Json(name = "language")
        Integer language;

        @Json(name = "location")
        Integer location;

        @Json(name = "reference")
        String reference;

        @Json(name = "pincode")
        Pincode pincode;

        @Json(name = "host")
        Party host;

        @Json(name = "guest")
        Party guest;

        @Json(name = "attendee")
        Party.Attendee attendee;

        /**
         * Final, so the event type is fixed when the report is built.
         */
        @Json(name = "state")
        final State state;

        @Json(name = "reason")
        Reason reason;

        @Json(name = "consent")
        Integer consent;

        @Json(name = "display_consent")
        Boolean showConsent;

        Data(final State state) {
            this.state = state;
        }

        enum State {
            @Json(name = "pincode-created")
            PINCODE_CREATED,
            @Json(name = "pincode-resent")
            PINCODE_RESENT,
            @Json(name = "pincode-deleted")
            PINCODE_DELETED,
            @Json(name = "agent-mobileapp")
            AGENT_REFERENCE_FETCHED,
            @Json(name = "guest-mobileapp")
            GUEST_REFERENCE_FETCHED,
            @Json(name = "received-notification")
            GUEST_READY_NOTIFICATION,
            @Json(name = "host-connected")
            HOST_CONNECTED,
            @Json(name = "guest-connected")
            GUEST_CONNECTED,
            @Json(name = "attendee-connected")
            ATTENDEE_CONNECTED,
            @Json(name = "call-accepted")
            AGENT_CALL_ACCEPTED,
            @Json(name = "call-declined")
            AGENT_CALL_DECLINED,
            @Json(name = "call-started")
            CALL_STARTED,
            @Json(name = "attendee-joined")
            ATTENDEE_JOINED,
            @Json(name = "action-pushed")
            ACTION,
            @Json(name = "call-terminated")
            CALL_TERMINATED,
            @Json(name = "attendee-left")
            ATTENDEE_LEFT,
            @Json(name = "chat-message-sent")
            CHAT_MESSAGE_SENT,
            @Json(name = "consent-accepted")
            CONSENT_ACCEPTED,
            @Json(name = "consent-denied")
            CONSENT_DENIED,
            @Json(name = "gps-sent")
            USER_LOCATION;

            /**
             * Builds a report with only the state set. This suits states that have no factory
             * here, such as USER_LOCATION, with parties added through the setters.
             */
            public CaseReport toReport() {
                return new CaseReport(this);
            }
        }

        enum Reason {
            @Json(name = "localHangup")
            LOCAL,
            @Json(name = "remoteHangup")
            REMOTE,

            @Json(name = "guest-network-issue")
            DEAD_PARTY,

            @Json(name = "canceled")
            CANCELED
        }

        /**
         * Holds the fields shared by host, guest and attendee; Attendee adds only the invitation.
         */
        static class Party {

            @Json(name = "sid")
            String sid;

            @Json(name = "url")
            String url;

            @Json(name = "consent")
            Integer consent;

            @Json(name = "gps")
            GpsPoint[] locations;

            @Json(name = "actions")
            KeyValue[] action;

            static class Attendee extends Party {
                @Json(name = "invitation")
                Integer invitation;
            }

            static class KeyValue {
                @Json(name = "name")
                String key;
                @Json(name = "value")
                String value;

                KeyValue(final String key, final String value) {
                    this.key = key;
                    this.value = value;
                }
            }

            /**
             * Accuracy is stored as a whole number, while the coordinates keep full double
             * precision.
             */
            static class GpsPoint {

                @Json(name = "latitude")
                double latitude;

                @Json(name = "longitude")
                double longitude;

                @Json(name = "accuracy")
                int accuracy;

                public GpsPoint(final double latitude, final double longitude, final float accuracy) {
                    this.latitude = latitude;
                    this.longitude = longitude;
                    // Math.round on a float rounds half up to an int, so 4.5f becomes 5 and 4.4f
                    // becomes 4.
                    this.accuracy = Math.round(accuracy);
                }
            }
        }

        static class Pincode {
            @Json(name = "value")
            String value;

            @Json(name = "notification")
            Notification notification;

            Pincode(final String value) {
                this.value = value;
            }

            static class Notification {

                @Json(name = "media")
                Media media;

                @Json(name = "contact")
                String contact;

                enum Media {
                    @Json(name = "sms")
                    SMS,
                    @Json(name = "email")
                    EMAIL,
                    @Json(name = "url")
                    URL,
                    @Json(name = "code")
                    CODE
                }
            }
        }
    }

    /**
     * Sets the consent on every party that is present. With no party present nothing changes, and
     * the top-level consent field is never touched. For example, after createGuestConnected only
     * the guest receives it.
     */
    public CaseReport setConsent(final int consent) {
        if (this.data.host != null) {
            this.data.host.consent = consent;
        }

        if (this.data.guest != null) {
            this.data.guest.consent = consent;
        }

        if (this.data.attendee != null) {
            this.data.attendee.consent = consent;
        }

        return this;
    }

    public CaseReport setLocation(final Location location) {

        // location is dereferenced, so it must not be null. A single array instance is shared by
        // every party present, so all of them report the same point.
        final Data.Party.GpsPoint[] locations = new Data.Party.GpsPoint[]{new Data.Party.GpsPoint(
                location.getLatitude(),
                location.getLongitude(),
                location.getAccuracy()
        )};

        // The null checks keep absent parties absent instead of creating one just to hold the
        // location.
        if (this.data.host != null) {
            this.data.host.locations = locations;
        }

        if (this.data.guest != null) {
            this.data.guest.locations = locations;
        }

        if (this.data.attendee != null) {
            this.data.attendee.locations = locations;
        }

        return this;
    }
}
