package com.lanmezo.universal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.lanmezo.universal.consent.ConsentRequestEvent;
import com.lanmezo.universal.guest.HttpAcdRequest;
import com.lanmezo.universal.internal.ui.CallActivity;
import com.lanmezo.universal.internal.usecase.PresenceStatus;
import com.lanmezo.universal.model.Session;
import com.lanmezo.universal.scenario.steps.AcdRtccCallStep;
import com.lanmezo.universal.scenario.steps.AttendeeCallStep;
import com.lanmezo.universal.scenario.steps.ConsentStep;
import com.lanmezo.universal.model.Config;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.steps.DirectCallStep;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.User;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The guest's jobs from their public entries (Universal.start with a Config or a link, a link the phone opens),
 * against the API stand-in and the call engine stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class GuestJobsTest {

    /**
     * Stands in for the API server and the call engine around each test; its server field holds
     * what the SDK sent, and events(type) returns the caught events of that type.
     */
    @Rule
    public final ApiStandIn api = new ApiStandIn();

    /**
     * True only while an engine call exists and has the given status; a null call, before one is
     * placed or after it ends, counts as false, so polling goes on.
     */
    private static boolean callIs(Call.Status status) {
        final Call call = Rtcc.instance().call().get();
        return call != null && call.status() == status;
    }

    @Test
    public void referenceAskedConsentAcceptedThenDirectRequestBringsTheAgentsCall() {
        // The reference selects the direct scenario, calleeId names the agent, and uid becomes the
        // guest's external user id, which is checked below.
        Universal.start(new Config().hash("ref-direct").calleeId("agent@insurer.example").uid("guest-1"));
        // The scenario waits at its consent step until a ConsentRequestEvent is answered, so the
        // test waits for that event first.
        UniversalHost.idleUntil(() -> !api.events(ConsentRequestEvent.class).isEmpty());

        // Accepting lets the scenario go on to the direct call step.
        api.events(ConsentRequestEvent.class).get(0).consent().accept();
        UniversalHost.idleUntil(() -> Universal.scenario().step() instanceof DirectCallStep);

        final String id = api.server.caseReportIds().get(api.server.caseReportIds().size() - 1);
        assertEquals("guest-1", ((net.midanex.sdk.User.External) Rtcc.instance().user()).uid());
        // the agent answers the direct request by calling the guest in, and the step accepts
        UniversalHost.idleUntil(() -> callIs(Call.Status.ACTIVE));
        // CALL_INBOUND shows that the agent placed the call and the guest's step accepted it; the
        // guest did not dial out.
        assertEquals(Call.Type.CALL_INBOUND, Rtcc.instance().call().get().type());

        // Stopping ends both the call and the scenario, so the trail then closes with
        // call-terminated after the states recorded while connecting.
        Universal.stop();
        UniversalHost.idleUntil(() -> Universal.scenario().get() == null);
        assertEquals(Rtcc.Status.IDLE, Rtcc.instance().status());
        api.awaitTrail(id, "guest-mobileapp", "consent-accepted", "guest-connected", "call-started", "call-terminated");
    }

    @Test
    public void refusedConsentEndsTheScenarioWithoutConnecting() {
        Universal.start(new Config().hash("ref-direct").calleeId("agent@insurer.example").uid("guest-1"));
        UniversalHost.idleUntil(() -> !api.events(ConsentRequestEvent.class).isEmpty());

        // Refusing fails the consent step, which ends the scenario without connecting the engine
        // or reaching a call step.
        api.events(ConsentRequestEvent.class).get(0).consent().refuse();
        UniversalHost.idleUntil(() -> Universal.scenario().get() == null);

        // api.steps() records step and scenario states in order; containsAll only checks that both
        // of these happened.
        assertTrue(api.steps().containsAll(Arrays.asList("ConsentStep FAILURE", "scenario ENDED")));
        final String id = api.server.caseReportIds().get(api.server.caseReportIds().size() - 1);
        // The case report is still created, and consent-denied is its only state after
        // guest-mobileapp.
        api.awaitTrail(id, "guest-mobileapp", "consent-denied");
        assertEquals(Rtcc.Status.IDLE, Rtcc.instance().status());
    }

    @Test
    public void pinCodeLinkJoinsTheAgentsCallAndTellsTheServerTheGuestIsReady() {
        // A link with a pin code, opened as the phone would open it, starts the pin-code scenario;
        // the guest still gives consent first.
        UniversalHost.openLink("https://insurer.example/video?hash=ref-code&pin=246810");
        UniversalHost.idleUntil(() -> !api.events(ConsentRequestEvent.class).isEmpty());
        api.events(ConsentRequestEvent.class).get(0).consent().accept();
        UniversalHost.idleUntil(() -> callIs(Call.Status.ACTIVE));

        final Map<String, Object> call = api.server.calls().get(0);
        assertEquals("246810", call.get("pincode"));
        assertEquals("call", call.get("next-action"));
        // the case report took the reference the agent gave the pin code, and names the guest
        final String id = (String) api.server.pincodes().get("246810").get("case-report");
        // The pin's reference CLAIM-42 becomes the guest's display name, and the pin is the key of
        // the call.
        assertEquals("CLAIM-42", Rtcc.instance().user().displayName());
        assertEquals("246810", Rtcc.instance().call().get().key());
        api.awaitTrail(id, "guest-mobileapp", "consent-accepted", "guest-connected", "call-started");
        // the agent is told through FCM that the guest is ready
        final Map<?, ?> push = api.server.pushes().get(0);
        // The first push goes to the agent's login, and its guest-ready data is a JSON string that
        // must carry this case report id.
        assertEquals(ApiStandIn.AGENT, push.get("login"));
        assertTrue(((Map<?, ?>) push.get("data")).get("guest-ready").toString().contains("\"case-report-id\":\"" + id + "\""));
        // The call step also started CallActivity once the call went active.
        assertEquals(CallActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        Universal.stop();
        UniversalHost.idleUntil(() -> Universal.scenario().get() == null);
        api.awaitTrail(id, "guest-mobileapp", "consent-accepted", "guest-connected", "call-started", "call-terminated");
    }

    @Test
    public void rtccQueueGivesTheGuestTheFirstFreeAgentsCall() {
        // The ACD reference queues the guest with the engine, which hands over the call of the
        // first free agent.
        Universal.start(new Config().hash("ref-acd"));
        UniversalHost.idleUntil(() -> callIs(Call.Status.ACTIVE));

        assertTrue(Universal.scenario().step() instanceof AcdRtccCallStep);
        // ACD guests connect as the fixed external uid acd_external, since this Config sets no
        // uid.
        assertEquals("acd_external", ((User.External) Rtcc.instance().user()).uid());
        // product 2, location 3, language 1 of the reference select the queue
        final Config config = ((AcdRtccCallStep) Universal.scenario().step()).session().config;
        // Mask and value share the 1<<15 and 1<<6 bits and the ONLINE presence ordinal; the mask's
        // 30 covers bits 1 to 4, where the value holds location 3 shifted left by one, that is 6.
        assertEquals((1L << 15) + 30 + (1L << 6) + PresenceStatus.ONLINE.ordinal(), config.acdMask());
        assertEquals((1L << 15) + (3 << 1) + (1L << 6) + PresenceStatus.ONLINE.ordinal(), config.acdValue());
        final String id = api.server.caseReportIds().get(api.server.caseReportIds().size() - 1);
        api.awaitTrail(id, "guest-mobileapp", "guest-connected", "call-started");
        // The first entry of the report's trail carries product 2 from the reference.
        assertEquals(Long.valueOf(2), api.server.caseReport(id).get(0).get("product"));
    }

    @Test
    public void partnerQueueRequestIsPostedThenCancelledWhenTheGuestStops() {
        // Started from a Uri, not a Config; the partner reference queues the guest through an HTTP
        // agent request instead of the engine's ACD.
        Universal.start(Uri.parse("https://insurer.example/video?hash=ref-partner"));
        UniversalHost.idleUntil(() -> !api.events(HttpAcdRequest.class).isEmpty());

        final HttpAcdRequest request = api.events(HttpAcdRequest.class).get(0);
        assertEquals(HttpAcdRequest.Status.WAITING_TIME, request.status());
        assertEquals(60, request.estimatedTime());
        final Map<String, Object> queued = api.server.agentRequests().get(0);
        assertEquals("partner-1", queued.get("partner"));
        // The queued uid is the external user's suffix with _acd_external_ in front of it.
        assertEquals("_acd_external_" + ((User.External) Rtcc.instance().user()).suffix(), queued.get("uid"));

        Universal.stop();
        // Stopping cancels the pending request, which shows as the attendee_cancel status on the
        // same record.
        UniversalHost.idleUntil(() -> "attendee_cancel".equals(api.server.agentRequests().get(0).get("status")));
    }

    @Test
    public void invitationLinkJoinsTheConferenceAsAttendee() {
        // An invitation link joins a conference; the test waits for both the attendee step and the
        // engine's connection.
        UniversalHost.openLink("https://insurer.example/video?hash=ref-conference&invitation=7");
        UniversalHost.idleUntil(() -> Universal.scenario().step() instanceof AttendeeCallStep
                && Rtcc.instance().status() == Rtcc.Status.CONNECTED);

        final Config config = ((AttendeeCallStep) Universal.scenario().step()).session().config;
        assertEquals(Session.Role.ATTENDEE, config.role());
        // The conference's mpi comes from the reference, and invitation 7 gives the user suffix
        // attendee7.
        assertEquals("mp-70", config.mpi());
        assertEquals("attendee7", ((User.External) Rtcc.instance().user()).suffix());
        // Joining as attendee switches on the scenario-wide flag that ignores and filters in-band
        // data-channel messages.
        assertTrue(Scenario.ignoreAndFilterInbandDatachannel);
        // the conference's host accepts the join, and the attendee's call goes active
        UniversalHost.idleUntil(() -> callIs(Call.Status.ACTIVE));
        assertEquals(Call.Type.CONFERENCE_ATTENDEE, Rtcc.instance().call().get().type());

        Universal.stop();
        UniversalHost.idleUntil(() -> Universal.scenario().get() == null);
        assertEquals(Rtcc.Status.IDLE, Rtcc.instance().status());
        // the invitation's case report is the one the attendee reports to
        api.awaitTrail("conf-70", "guest-mobileapp", "attendee-connected", "attendee-joined", "attendee-left");
        // The second entry of the conf-70 trail records the attendee's invitation number as a
        // long.
        assertEquals(7L, ((Map<?, ?>) api.server.caseReport("conf-70").get(1).get("attendee")).get("invitation"));
    }

    @Test
    public void unknownReferenceOrExpiredInvitationFailsTheFirstStep() {
        // Ids taken before both starts and compared after them, which shows that neither failure
        // created a case report.
        final List<String> caseReports = api.server.caseReportIds();
        Universal.start(new Config().hash("no-such-reference"));
        UniversalHost.idleUntil(() -> Universal.scenario().get() == null);
        Universal.start(Uri.parse("https://insurer.example/video?hash=ref-conference&invitation=8"));
        UniversalHost.idleUntil(() -> Universal.scenario().get() == null);

        // The exact list shows that each start fails at the reference fetch and then ends, with no
        // step after it.
        assertEquals(Arrays.asList("scenario ACTIVE", "FetchReferenceStep ACTIVE", "FetchReferenceStep FAILURE", "scenario ENDED",
                "scenario ACTIVE", "FetchReferenceStep ACTIVE", "FetchReferenceStep FAILURE", "scenario ENDED"), api.steps());
        assertEquals(caseReports, api.server.caseReportIds());
        assertEquals(Rtcc.Status.IDLE, Rtcc.instance().status());
    }

    @Test
    public void secondScenarioIsRefusedWhileOneIsActive() {
        Universal.start(new Config().hash("ref-direct").uid("guest-1"));
        UniversalHost.idleUntil(() -> !api.events(ConsentRequestEvent.class).isEmpty());
        final Scenario first = Universal.scenario().get();

        // A second start while the first scenario waits for consent; idling the main looper lets
        // any queued start work run before the checks.
        Universal.start(new Config().hash("ref-acd"));
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(first, Universal.scenario().get());
        assertTrue(Universal.scenario().step() instanceof ConsentStep);
        // Only the first scenario fetched its reference, so the second start sent no request.
        assertEquals(1, api.server.requests().stream().filter(r -> r.startsWith("GET v1.7/attendee/references/")).count());
    }
}
