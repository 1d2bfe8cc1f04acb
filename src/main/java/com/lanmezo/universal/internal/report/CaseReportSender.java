/*
 * Sends case-report events for a video call session to a remote reporting service through
 * Retrofit. The events are guest-ready notices, session start, user assignment, call status,
 * button presses, chat messages, consent and location. Most public entry points first read the
 * session's case report id and stop when it is empty, then branch on the session role. Host
 * requests go to updateUserCaseReport with a bearer token from the current agent; guest and
 * attendee requests go to updateExternalCaseReport with a token-reference header built from the
 * session config hash. Every request is enqueued asynchronously. Only session start passes a
 * result back, through CaseReportCallback, and writes server values into the session config.
 */
package com.lanmezo.universal.internal.report;

import android.location.Location;
import android.text.TextUtils;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.Agent;
import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.api.Apis;
import com.lanmezo.universal.api.EmptyCallback;
import com.lanmezo.universal.api.Environment;
import com.lanmezo.universal.api.Headers;
import com.lanmezo.universal.consent.Consent;
import com.lanmezo.universal.fcm.messages.GuestReady;
import com.lanmezo.universal.internal.messaging.Message;
import com.lanmezo.universal.internal.model.RemoteState;
import com.lanmezo.universal.internal.ui.OverlayScreenshareProducer;
import com.lanmezo.universal.internal.view.CallButton;
import com.lanmezo.universal.internal.view.MyVideoProducerCameraView;
import com.lanmezo.universal.internal.view.MyVideoProducerPlayerView;
import com.lanmezo.universal.internal.view.VideoPreviewSource;
import com.lanmezo.universal.model.Session;

import net.midanex.sdk.RecordingModule;
import net.midanex.sdk.User;
import net.midanex.sdk.VideoModule;
import net.midanex.sdk.VideoProducer;
import net.midanex.sdk.event.call.StatusEvent;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Has no fields and keeps no state between calls; every method is static and builds its request
 * from the arguments and the current agent.
 */
public class CaseReportSender {

    /**
     * Looks up the API service again on every send. Host paths pass the agent's environment and
     * guest or attendee paths pass the session's, so the two can reach different backends.
     */
    private static CaseReportApi getReportService(Environment environment) {
        return Apis.get(CaseReportApi.class, environment);
    }

    // ---------------------------------------------------------------------------------------------
    //
    //      Guest Ready
    //
    // ---------------------------------------------------------------------------------------------

    public static void sendGuestReady(final Agent agent, GuestReady guestReady) {
        // Updates the case named by the push message's case report id with a guest-ready
        // notification. The agent argument is used as given, with no lookup of the current agent.
        getReportService(agent.environment())
                .updateUserCaseReport(
                        Headers.Authorization.Bearer.with(agent.token()),
                        guestReady.caseReportId(),
                        CaseReport.createGuestReadyNotification()
                )
                .enqueue(new EmptyCallback<Void>());
    }

    /**
     * Marks the guest-ready case as accepted by the agent, through the shared helper below.
     */
    public static void sendGuestReadyConnected(final Agent agent, GuestReady guestReady) {
        sendGuestReadyReport(agent, guestReady, CaseReport.createAgentCallAccepted());
    }

    /**
     * Marks the guest-ready case as declined by the agent; it takes the same request path as the
     * accepted case.
     */
    public static void sendGuestReadyDeclined(final Agent agent, GuestReady guestReady) {
        sendGuestReadyReport(agent, guestReady, CaseReport.createAgentCallDeclined());
    }

    /**
     * Shared by the accepted and declined variants: bearer auth with the agent's token, and the
     * case id taken from the push message. The response is discarded.
     */
    private static void sendGuestReadyReport(final Agent agent, GuestReady guestReady, CaseReport report) {
        getReportService(agent.environment())
                .updateUserCaseReport(
                        Headers.Authorization.Bearer.with(agent.token()),
                        guestReady.caseReportId(),
                        report
                )
                .enqueue(new EmptyCallback<Void>());
    }

    // ---------------------------------------------------------------------------------------------
    //
    //      Session Start
    //
    // ---------------------------------------------------------------------------------------------

    public static boolean startSessionReport(final Session session, final CaseReportCallback callback) {
        // The return value tells the caller whether the callback will be used. Only GUEST returns
        // true, because a new case is created and the callback fires once the server answers. HOST
        // and ATTENDEE update an existing case, never touch the callback and return false.
        switch (session.config.role()) {
            case HOST: // agent starting a call, add call reference to existing case
                sendHostStartReport(session);
                return false;
            case GUEST:
                // ACD is checked first, then CODE, and any other distribution falls through to the
                // detailed-with-details builder. The three builders send different amounts of
                // session data, but all three create a case and use the callback.
                if (isAcdCall(session)) {
                    sendCaseReport(session, CaseReport.createGuestReferenceDetailed(session), callback);
                    return true;
                } else if (isCodeCall(session) ) {
                    sendCaseReport(session, CaseReport.createGuestReference(session), callback);
                    return true;
                }
                // guest starts making a video call, a case is created
                sendCaseReport(session, CaseReport.createGuestReferenceWithDetails(session), callback);
                return true;
            case ATTENDEE:
                sendAttendeeReport(session);
                return false;
        }
        // Reached only for a role value that none of the cases above matches; no request is sent
        // and the callback is never called.
        return false;
    }

    /**
     * Reads the currently signed-in agent from Universal. When none is present, nothing is sent.
     * The session's case report id is used without the empty check that the other entry points
     * make.
     */
    private static void sendHostStartReport(final Session session) {
        final Agent agent = Universal.agent().get();
        if (agent == null) {
            return; // something went wrong host is not authenticated
        }

        getReportService(agent.environment())
                .updateUserCaseReport(
                        Headers.Authorization.Bearer.with(agent.token()),
                        session.caseReportId(),
                        CaseReport.createAgentReferenceFetched()
                )
                .enqueue(new EmptyCallback<Void>());
    }

    /**
     * Creates a new case through createExternalCaseReport, authorized by the config hash. With a
     * null callback, the response is dropped by an EmptyCallback; otherwise the anonymous callback
     * below copies server values into the session config.
     */
    private static void sendCaseReport(final Session session, CaseReport caseReport, final CaseReportCallback callback) {
        getReportService(session.environment())
                .createExternalCaseReport(Headers.Authorization.TokenReference.with(session.config.hash()),
                        caseReport
                )
                .enqueue(callback != null ? new Callback<CaseReport>() {
                    @Override
                    public void onResponse(Call<CaseReport> call, Response<CaseReport> response) {
                        // Any non-2xx HTTP status counts as an error; the body is not read, so the
                        // session config stays unchanged.
                        if (!response.isSuccessful()) {
                            callback.onCaseReportError();
                            return;
                        }
                        // If a 2xx response has no body, neither callback method fires, so the
                        // caller gets no signal at all in that case.
                        final CaseReport caseReport = response.body();
                        if (caseReport != null) {
                            // showConsent has three states. Consent is ignored only when the
                            // server explicitly sends false; for example, false gives
                            // ignoreConsent(true), while true or a missing value gives
                            // ignoreConsent(false).
                            final Boolean showConsent = caseReport.data.showConsent;
                            session.config.ignoreConsent(showConsent != null && !showConsent);
                            // The server's reference replaces the configured one only when it is
                            // present; a null reference keeps whatever the config already held.
                            if (caseReport.data.reference != null) {
                                session.config.reference(caseReport.data.reference);
                            }
                            // Runs after the config updates above, so code reacting to success
                            // already sees the new consent flag and reference.
                            callback.onCaseReportSuccess(caseReport.data.id);
                        }
                    }

                    @Override
                    public void onFailure(Call<CaseReport> call, Throwable t) {
                        // Transport or conversion failures are logged before the caller is told,
                        // so the cause is kept even though the callback carries no details.
                        Universal.logger().e(t);
                        callback.onCaseReportError();
                    }
                } : new EmptyCallback<CaseReport>());
    }

    /**
     * Attendees only update an existing case and never create one. Without a case id there is
     * nothing to attach the attendee reference to, so nothing is sent.
     */
    private static void sendAttendeeReport(final Session session) {
        final String caseReportId = session.caseReportId();
        if (TextUtils.isEmpty(caseReportId)) {
            return; // invalid reference for a group call
        }
        getReportService(session.environment())
                .updateExternalCaseReport(
                        Headers.Authorization.TokenReference.with(session.config.hash()),
                        caseReportId,
                        CaseReport.createAttendeeReference(session)
                )
                .enqueue(new EmptyCallback<Void>());
    }

    /**
     * True when the usecase distributes calls by ACD; this chooses the detailed guest reference
     * builder.
     */
    private static boolean isAcdCall(Session session) {
        return session.usecase.callDistribution() == Usecase.CallDistribution.ACD;
    }

    /**
     * True when the usecase distributes calls by code; this chooses the plain guest reference
     * builder.
     */
    private static boolean isCodeCall(Session session) {
        return session.usecase.callDistribution() == Usecase.CallDistribution.CODE;
    }

    // ---------------------------------------------------------------------------------------------
    //
    //      User assigned
    //
    // ---------------------------------------------------------------------------------------------

    public static void reportUserAssigned(Session session, User user) {
        // Reports that a platform user was assigned to the session. It needs an existing case id
        // and then routes the report by role.
        final String caseReportId = session.caseReportId();
        if (TextUtils.isEmpty(caseReportId)) {
            return; // invalid reference
        }
        // Each role uses its own report builder and authorization; a role matching no case sends
        // nothing.
        switch (session.config.role()) {
            case HOST:
                sendHostUserReport(user, caseReportId);
                break;
            case GUEST:
                sendGuestUserReport(session, user, caseReportId);
                break;
            case ATTENDEE:
                sendAttendeeUserReport(session, user, caseReportId);
                break;
        }
    }

    /**
     * Host path: bearer auth with the current agent's token. With no agent signed in, the report
     * is dropped.
     */
    private static void sendHostUserReport(User user, String caseReportId) {
        final Agent agent = Universal.agent().get();
        if (agent == null) {
            return; // something went wrong host is not authenticated
        }
        getReportService(agent.environment())
                .updateUserCaseReport(
                        Headers.Authorization.Bearer.with(agent.token()),
                        caseReportId,
                        CaseReport.createHostConnected(user)
                )
                .enqueue(new EmptyCallback<Void>());
    }

    /**
     * Guest path: token-reference auth from the config hash, with a guest-connected report for the
     * user.
     */
    private static void sendGuestUserReport(Session session, User user, String caseReportId) {
        getReportService(session.environment())
                .updateExternalCaseReport(
                        Headers.Authorization.TokenReference.with(session.config.hash()),
                        caseReportId,
                        CaseReport.createGuestConnected(user)
                )
                .enqueue(new EmptyCallback<Void>());
    }

    /**
     * Attendee path: the same auth as the guest, but the builder also receives the session so
     * attendee details can be added.
     */
    private static void sendAttendeeUserReport(Session session, User user, String caseReportId) {
        getReportService(session.environment())
                .updateExternalCaseReport(
                        Headers.Authorization.TokenReference.with(session.config.hash()),
                        caseReportId,
                        CaseReport.createAttendeeConnected(session, user)
                )
                .enqueue(new EmptyCallback<Void>());
    }

    // ---------------------------------------------------------------------------------------------
    //
    //      Call status
    //
    // ---------------------------------------------------------------------------------------------

    public static void reportCallStatus(final StatusEvent event, final Session session) {
        // Only ACTIVE and ENDED statuses produce a request; every other status, and any session
        // without a case id, is ignored.
        final String caseReportId = session.caseReportId();
        if (TextUtils.isEmpty(caseReportId)) {
            return; // invalid reference
        }
        switch (event.status()) {
            case ACTIVE:
                dispatchCallReport(session, event.call(), caseReportId);
                break;
            case ENDED:
                reportCallEnded(session, event.call(), caseReportId);
                break;
        }
    }

    /**
     * Host and guest both send createCallStarted(call) and differ only in endpoint and auth. The
     * attendee sends an attendee-joined report built from the session and the call.
     */
    private static void dispatchCallReport(Session session, net.midanex.sdk.Call call, String caseReportId) {
        switch (session.config.role()) {
            case HOST:
                sendHostCallReport(call, caseReportId);
                break;
            case GUEST:
                sendGuestCallReport(session, call, caseReportId);
                break;
            case ATTENDEE:
                sendAttendeeCallReport(session, call, caseReportId);
                break;
        }
    }

    /**
     * Host call-started report; needs a signed-in agent and is dropped otherwise.
     */
    private static void sendHostCallReport(net.midanex.sdk.Call call, String caseReportId) {
        final Agent agent = Universal.agent().get();
        if (agent == null) {
            return; // something went wrong host is not authenticated
        }
        getReportService(agent.environment())
                .updateUserCaseReport(
                        Headers.Authorization.Bearer.with(agent.token()),
                        caseReportId,
                        CaseReport.createCallStarted(call)
                )
                .enqueue(new EmptyCallback<Void>());
    }

    /**
     * Guest call-started report; uses the session's environment and hash instead of an agent.
     */
    private static void sendGuestCallReport(Session session, net.midanex.sdk.Call call, String caseReportId) {
        getReportService(session.environment())
                .updateExternalCaseReport(
                        Headers.Authorization.TokenReference.with(session.config.hash()),
                        caseReportId,
                        CaseReport.createCallStarted(call)
                )
                .enqueue(new EmptyCallback<Void>());
    }

    /**
     * Attendee join report; the session is passed to the builder alongside the call.
     */
    private static void sendAttendeeCallReport(Session session, net.midanex.sdk.Call call, String caseReportId) {
        getReportService(session.environment())
                .updateExternalCaseReport(
                        Headers.Authorization.TokenReference.with(session.config.hash()),
                        caseReportId,
                        CaseReport.createAttendeeJoined(session, call)
                )
                .enqueue(new EmptyCallback<Void>());
    }

    /**
     * The end report differs per role. The host sends the call's end reason as a plain
     * termination, the guest uses the without-dead-party variant, and the attendee sends a left
     * report built from the session with no call data.
     */
    private static void reportCallEnded(Session session, net.midanex.sdk.Call call, String caseReportId) {
        switch (session.config.role()) {
            case HOST:
                sendHostCallEndReport(call, caseReportId);
                break;
            case GUEST:
                sendGuestCallEndReport(session, call, caseReportId);
                break;
            case ATTENDEE:
                sendAttendeeCallEndReport(session, caseReportId);
                break;
        }
    }

    /**
     * Host termination carries call.endReason(); needs a signed-in agent.
     */
    private static void sendHostCallEndReport(net.midanex.sdk.Call call, String caseReportId) {
        final Agent agent = Universal.agent().get();
        if (agent == null) {
            return; // something went wrong host is not authenticated
        }
        getReportService(agent.environment())
                .updateUserCaseReport(
                        Headers.Authorization.Bearer.with(agent.token()),
                        caseReportId,
                        CaseReport.createCallTerminated(call.endReason())
                )
                .enqueue(new EmptyCallback<Void>());
    }

    /**
     * Guest termination also carries the end reason, through its own builder and the external
     * endpoint.
     */
    private static void sendGuestCallEndReport(Session session, net.midanex.sdk.Call call, String caseReportId) {
        getReportService(session.environment())
                .updateExternalCaseReport(
                        Headers.Authorization.TokenReference.with(session.config.hash()),
                        caseReportId,
                        CaseReport.createCallTerminatedWithoutDeadParty(call.endReason())
                )
                .enqueue(new EmptyCallback<Void>());
    }

    /**
     * The attendee leave report takes only the session; the call is not needed here.
     */
    private static void sendAttendeeCallEndReport(Session session, String caseReportId) {
        getReportService(session.environment())
                .updateExternalCaseReport(
                        Headers.Authorization.TokenReference.with(session.config.hash()),
                        caseReportId,
                        CaseReport.createAttendeeLeft(session)
                )
                .enqueue(new EmptyCallback<Void>());
    }

    // ---------------------------------------------------------------------------------------------
    //
    //      Call Buttons
    //
    // ---------------------------------------------------------------------------------------------

    public static void reportCallButton(final Session session, final CallButton button, final boolean remote, final net.midanex.sdk.Call call, RemoteState remoteState) {
        // Turns a button press into an action string and a status string, read from the call or
        // remote state at the moment of the report. The remote flag picks the remote variant of
        // the action and reads remoteState instead of local state. An empty or null action means
        // nothing is sent.
        final String caseReportId = session.caseReportId();
        if (TextUtils.isEmpty(caseReportId)) {
            return; // invalid reference
        }
        final String action;
        final String status;
        // Read before the switch for every button, so call must be non-null even for buttons that
        // never use video. remoteState is read only when remote is true.
        final VideoModule videoModule = call.video();
        final VideoProducer videoProducer = videoModule.producer();
        switch (button) {
            // Example: a local press with the recorder muted gives action "micro" and status "on";
            // with the recorder unmuted the status is "off".
            case MICRO: {
                action = remote ? "remote-sound" : "micro";
                final boolean mute = remote ? remoteState.isMuted() : call.audio().isRecorderMuted();
                status = mute ?  "on" : "off";
                break;
            }
            // Example: a local press while the camera is sending gives action "pause" and status
            // "off"; when not sending the status is "on".
            case VIDEO: {
                action = remote ? "remote-video" : "pause";
                final boolean sending = remote ? remoteState.isCameraEnabled() : videoModule.isSending();
                status = sending ? "off" : "on";
                break;
            }
            // Any camera source other than FRONT gives "front" and FRONT gives "rear". Locally, a
            // producer that is not a camera view leaves the status null while the action is still
            // sent.
            case VIDEO_SOURCE: {
                action = "toggle-camera";
                if (remote) {
                    final VideoModule.CameraSource cameraSource = remoteState.getCameraSource();
                    status = cameraSource != VideoModule.CameraSource.FRONT
                            ? "front"
                            : "rear";
                } else {
                    if (videoProducer instanceof MyVideoProducerCameraView) {
                        final VideoModule.CameraSource cameraSource = ((MyVideoProducerCameraView) videoProducer).getSource();
                        status = cameraSource != VideoModule.CameraSource.FRONT
                                ? "front"
                                : "rear";
                    } else {
                        status = null;
                    }
                }
            }
            break;
            case AUDIO_SOURCE: {
                action = "toggle-speaker";
                status = null;
                break;
            }
            // Locally the camera counts as paused only when video is sending, the producer is a
            // VideoPreviewSource and it reports paused; any other combination gives "on". The
            // local action is "pause", the same string as the VIDEO button.
            case VIDEO_PAUSE_RESUME: {
                action = remote ? "remote-pause" : "pause";
                final boolean paused = remote
                        ? remoteState.isCameraPaused()
                        : videoModule.isSending() && videoProducer instanceof VideoPreviewSource && ((VideoPreviewSource) videoProducer).isPaused();
                status = paused ? "off" : "on";
                break;
            }
            // Sharing counts as active on the remote side when a screenshare is received or the
            // remote player is on, and locally when a screenshare is sent or the producer is a
            // player view. Active gives "off"; otherwise the status is "selecting".
            case SHARE_MEDIA: {
                action = remote ? "remote-picker" : "picker";
                final boolean active = remote
                        ? call.screenshare().isReceiving() || remoteState.isPlayerEnabled()
                        : call.screenshare().isSending() || videoProducer instanceof MyVideoProducerPlayerView;
                status = active ? "off" : "selecting";
                break;
            }
            // Local flash counts as on only while video is sending through a camera view with
            // flash enabled; a sending non-camera producer reads as off and gives "on".
            case FLASH: {
                action = remote ? "remote-light" : "light";
                final boolean flash = remote
                        ? remoteState.isFlashEnabled()
                        : videoModule.isSending() && videoProducer instanceof MyVideoProducerCameraView && ((MyVideoProducerCameraView) videoProducer).isFlashEnabled();
                status = flash ? "off" : "on";
                break;
            }
            // Erase carries no status; only the local or remote action name is sent.
            case ERASE: {
                action = remote ? "remote-erase" : "erase";
                status = null;
                break;
            }
            // Ignores the remote flag: stopping a share is always reported as local-share with
            // status "off".
            case SHARE_STOP: {
                action = "local-share";
                status = "off";
                break;
            }
            // Gives "play" when recording is paused or not started yet, and "pause" only while it
            // is started and running. Both locals are final, so assigning status before action has
            // no effect.
            case RECORDING_PAUSE_RESUME: {
                final RecordingModule recordingModule = call.conference().recording();
                status = recordingModule.isPaused() ||  !recordingModule.isStarted() ? "play" : "pause";
                action = "local-record";
                break;
            }
            // This case and the three after it define only a remote action. A local press leaves
            // the action null, and the empty check at the end then skips the request.
            case SHARE_PHOTO: {
                action = remote ? "remote-photo" : null;
                status = remote ? "on" : null;
                break;
            }
            case SHARE_PICTURE: {
                action = remote ? "remote-gallery-picture" : null;
                status = remote ? "on" : null;
                break;
            }
            case GEOLOCATION: {
                action = remote ? "mobile-geoloc" : null;
                status = null;
                break;
            }
            case SAVE_MEDIA: {
                action = remote ? "remote-save" : null;
                status = null;
                break;
            }
            // Snapshot always reports status "on", whatever the remote flag.
            case SNAPSHOT: {
                action = remote ? "remote-snapshot" : "snapshot";
                status = "on";
                break;
            }
            // A remote screencast counts only when a screenshare is received and remoteState also
            // marks it as a screencast. Locally it counts when the screenshare producer is an
            // overlay producer. Casting gives "off", otherwise "on".
            case SCREENCAST: {
                action = remote ? "remote-screencast" : "screencast";
                final boolean casted = remote
                        ? call.screenshare().isReceiving() && remoteState.isScreencasting()
                        : call.screenshare().producer() instanceof OverlayScreenshareProducer;
                status = casted ? "off" : "on";
                break;
            }
            // Hangup has no status; the action alone is reported.
            case HANGUP: {
                action = "hangup";
                status = null;
                break;
            }
            // Any button not listed above returns without reporting.
            default:
                return;
        }
        // Skips both null and empty actions, which covers the remote-only buttons pressed locally.
        if (!TextUtils.isEmpty(action)) {
            dispatchButtonReport(session, action, status, caseReportId);
        }
    }

    /**
     * Routes the action and status pair by role; a role matching no case sends nothing.
     */
    private static void dispatchButtonReport(Session session, String action, String status, String caseReportId) {
        switch (session.config.role()) {
            case HOST:
                sendHostButtonReport(action, status, caseReportId);
                break;
            case GUEST:
                sendGuestButtonReport(session, action, status, caseReportId);
                break;
            case ATTENDEE:
                sendAttendeeButtonReport(session, action, status, caseReportId);
                break;
        }
    }

    /**
     * Host action report with bearer auth; dropped when no agent is signed in.
     */
    private static void sendHostButtonReport(String action, String status, String caseReportId) {
        final Agent agent = Universal.agent().get();
        if (agent == null) {
            return; // something went wrong host is not authenticated
        }
        getReportService(agent.environment())
                .updateUserCaseReport(
                        Headers.Authorization.Bearer.with(agent.token()),
                        caseReportId,
                        CaseReport.createHostAction(action, status)
                )
                .enqueue(new EmptyCallback<Void>());
    }

    /**
     * Guest action report, authorized by the config hash.
     */
    private static void sendGuestButtonReport(Session session, String action, String status, String caseReportId) {
        getReportService(session.environment())
                .updateExternalCaseReport(
                        Headers.Authorization.TokenReference.with(session.config.hash()),
                        caseReportId,
                        CaseReport.createGuestAction(action, status)
                )
                .enqueue(new EmptyCallback<Void>());
    }

    private static void sendAttendeeButtonReport(Session session, String action, String status, String caseReportId) {
        // A missing invitation is sent as 0, so the attendee action builder always receives a
        // number.
        final Integer invitation = session.config.invitation();
        getReportService(session.environment())
                .updateExternalCaseReport(
                        Headers.Authorization.TokenReference.with(session.config.hash()),
                        caseReportId,
                        CaseReport.createAttendeeAction(action, status, invitation != null ? invitation : 0)
                )
                .enqueue(new EmptyCallback<Void>());
    }

    // ---------------------------------------------------------------------------------------------
    //
    //      Chat Messages
    //
    // ---------------------------------------------------------------------------------------------

    public static void reportChatMessage(final Session session, Message.Outgoing outgoing) {
        // Reports a sent chat message against the session's existing case id.
        final String caseReportId = session.caseReportId();
        if (TextUtils.isEmpty(caseReportId)) {
            return; // invalid reference
        }
        // The message text is included only when the session allows chat content; otherwise null
        // is passed, so the event is reported without its text.
        final CaseReport caseReport = CaseReport.createChatMessageSent(session.reportChatContent() ? outgoing.getContent() : null);
        // HOST uses bearer auth; every other role, attendee included, goes through the external
        // endpoint with the config hash.
        if (session.config.role() == Session.Role.HOST) {
            final Agent agent = Universal.agent().get();
            if (agent == null) {
                return; // something went wrong host is not authenticated
            }
            getReportService(agent.environment())
                    .updateUserCaseReport(
                            Headers.Authorization.Bearer.with(agent.token()),
                            caseReportId,
                            caseReport
                    )
                    .enqueue(new EmptyCallback<Void>());
        } else {
            getReportService(session.environment())
                    .updateExternalCaseReport(
                            Headers.Authorization.TokenReference.with(session.config.hash()),
                            caseReportId,
                            caseReport
                    )
                    .enqueue(new EmptyCallback<Void>());
        }
    }

    // ---------------------------------------------------------------------------------------------
    //
    //      Consent
    //
    // ---------------------------------------------------------------------------------------------

    public static void reportConsent(final Session session, final Consent consent) {
        // A pending consent is not reported; only a final answer is sent.
        final String caseReportId = session.caseReportId();
        if (TextUtils.isEmpty(caseReportId) || consent.isPending()) {
            return; // invalid reference or pending consent
        }

        final CaseReport caseReport;
        // Once pending is ruled out, any consent that is not accepted is reported as denied.
        if (consent.isAccepted()) {
            caseReport = CaseReport.Data.State.CONSENT_ACCEPTED.toReport();
        } else {
            caseReport = CaseReport.Data.State.CONSENT_DENIED.toReport();
        }

        // The guest report is marked as coming from the guest. The attendee report carries the
        // invitation as it stands, without the 0 used for attendee button reports. A host gets no
        // consent report.
        if (session.config.role() == Session.Role.GUEST) {
            caseReport.setGuest();
        } else if (session.config.role() == Session.Role.ATTENDEE) {
            caseReport.setInvitation(session.config.invitation());
        } else {
            // invalid usecase for host
            return;
        }

        // The report sent is the value returned by setConsent, after the consent id has been added
        // to the report built above.
        getReportService(session.environment())
                .updateExternalCaseReport(
                        Headers.Authorization.TokenReference.with(session.config.hash()),
                        caseReportId,
                        caseReport.setConsent(consent.id())
                )
                .enqueue(new EmptyCallback<Void>());
    }


    // ---------------------------------------------------------------------------------------------
    //
    //      Geolocation
    //
    // ---------------------------------------------------------------------------------------------

    public static void reportLocation(final Session session, final Location location) {
        // Reports the device location against the session's existing case id.
        final String caseReportId = session.caseReportId();
        if (TextUtils.isEmpty(caseReportId)) {
            return; // invalid reference
        }

        // Built once and then marked per role before sending; a role matching none of the three
        // branches sends nothing.
        final CaseReport caseReport = CaseReport.Data.State.USER_LOCATION.toReport();

        // The host report is marked as host and sent with bearer auth; it is dropped when no agent
        // is signed in.
        if (session.config.role() == Session.Role.HOST) {
            final Agent agent = Universal.agent().get();
            if (agent == null) {
                return; // something went wrong host is not authenticated
            }
            getReportService(agent.environment())
                    .updateUserCaseReport(
                            Headers.Authorization.Bearer.with(agent.token()),
                            caseReportId,
                            caseReport.setHost().setLocation(location)
                    )
                    .enqueue(new EmptyCallback<Void>());
        } else if (session.config.role() == Session.Role.GUEST) {
            // The guest marker is set before the location is added, and both go out through the
            // external endpoint.
            caseReport.setGuest();
            getReportService(session.environment())
                    .updateExternalCaseReport(
                            Headers.Authorization.TokenReference.with(session.config.hash()),
                            caseReportId,
                            caseReport.setLocation(location)
                    )
                    .enqueue(new EmptyCallback<Void>());
        } else if (session.config.role() == Session.Role.ATTENDEE) {
            // The attendee report carries the invitation as it stands, which may be null, then the
            // location.
            caseReport.setInvitation(session.config.invitation());
            getReportService(session.environment())
                    .updateExternalCaseReport(
                            Headers.Authorization.TokenReference.with(session.config.hash()),
                            caseReportId,
                            caseReport.setLocation(location)
                    )
                    .enqueue(new EmptyCallback<Void>());
        }
    }

    // Callback

    public interface CaseReportCallback {

        /**
         * Receives the id from the data of the newly created case, after the session config has
         * taken the server's consent flag and reference.
         */
        void onCaseReportSuccess(String id);

        /**
         * Called for a non-2xx response or a transport failure; it is not called when a 2xx
         * response has no body.
         */
        void onCaseReportError();
    }
}
