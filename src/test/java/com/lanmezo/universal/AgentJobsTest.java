/*
 * Drives the agent side of the SDK through Universal.agent(), in the order an app's agent screens
 * would call it, against the in-process API server that the ApiStandIn rule starts fresh for each
 * test. Each SDK call receives a callback proxy made by ApiStandIn.Result, and the test blocks on
 * await() until the SDK has called it with its Success or Error. Work that finishes later, such as
 * bus events, FCM token syncing or notifications, is waited for with UniversalHost.idleUntil. The
 * tests then check three things: what the callback carried, what the server recorded (messages,
 * pincodes, identities, requests, revoked tokens), and what the SDK kept locally or in shared
 * preferences.
 */
package com.lanmezo.universal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import com.lanmezo.universal.agent.AcceptConsentCallback;
import com.lanmezo.universal.agent.Agent;
import com.lanmezo.universal.agent.Code;
import com.lanmezo.universal.agent.Consent;
import com.lanmezo.universal.agent.CreateCode;
import com.lanmezo.universal.agent.CreateCodeCallback;
import com.lanmezo.universal.agent.DeleteCodeCallback;
import com.lanmezo.universal.agent.FetchCodeCallback;
import com.lanmezo.universal.agent.FetchConsentCallback;
import com.lanmezo.universal.agent.FetchUsecaseCallback;
import com.lanmezo.universal.agent.FetchUsecasesCallback;
import com.lanmezo.universal.agent.Lead;
import com.lanmezo.universal.agent.RefreshCallback;
import com.lanmezo.universal.agent.RegisterCallback;
import com.lanmezo.universal.agent.Registration;
import com.lanmezo.universal.agent.RegistrationEvent;
import com.lanmezo.universal.agent.RequestNotificationTestCallback;
import com.lanmezo.universal.agent.RequestTemporaryTokenCallback;
import com.lanmezo.universal.agent.ResendCodeCallback;
import com.lanmezo.universal.agent.ResendTemporaryTokenCallback;
import com.lanmezo.universal.agent.SendLeadCallback;
import com.lanmezo.universal.agent.TemporaryToken;
import com.lanmezo.universal.agent.UnregisterCallback;
import com.lanmezo.universal.agent.UnregistrationEvent;
import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.api.Apis;
import com.lanmezo.universal.fcm.FcmListenerService;

import java.util.Arrays;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The agent's jobs through Universal.agent(), as the app's agent screens call them, against the API
 * stand-in: what the SDK answers, posts and stores, and what the server holds.
 */
@RunWith(RobolectricTestRunner.class)
public class AgentJobsTest {

    /**
     * Before each test the rule starts a new server, points the apiBaseUrl setting at it, grants
     * camera and microphone, binds the scenario service and registers a bus listener that records
     * events in order. After each test it stops the SDK and the server, so server state never
     * carries over between tests.
     */
    @Rule
    public final ApiStandIn api = new ApiStandIn();

    @Test
    public void temporaryTokenIsSentToTheAgentAndResentOnce() {
        final ApiStandIn.Result requested = new ApiStandIn.Result();
        // Whichever callback method the SDK invokes, the proxy stores its first argument. If the
        // SDK answers with Error, the cast on the next line fails with a ClassCastException
        // instead of an assertion message.
        Universal.agent().requestTemporaryToken(TemporaryToken.with(ApiStandIn.AGENT), requested.of(RequestTemporaryTokenCallback.class));
        final TemporaryToken token = ((RequestTemporaryTokenCallback.Success) requested.await()).temporaryToken();
        // The TemporaryToken event is recorded by the rule's listener, which can happen later than
        // the callback, so the test idles for it before resending.
        UniversalHost.idleUntil(() -> !api.events(TemporaryToken.class).isEmpty());

        final ApiStandIn.Result resent = new ApiStandIn.Result();
        Universal.agent().resendTemporaryToken(token, resent.of(ResendTemporaryTokenCallback.class));
        assertTrue(resent.await() instanceof ResendTemporaryTokenCallback.Success);
        final ApiStandIn.Result again = new ApiStandIn.Result();
        // The second resend of the same token is refused, so at most one resend is allowed.
        Universal.agent().resendTemporaryToken(token, again.of(ResendTemporaryTokenCallback.class));
        assertTrue(again.await() instanceof ResendTemporaryTokenCallback.Error);

        // The server keeps each issued token as a map; the first entry is the one this test
        // requested.
        final Map<String, Object> issued = api.server.temporaryTokens().get(0);
        assertEquals(token.id(), issued.get("id"));
        // The sent count is stored as a Long, hence 2L: the first send plus the one accepted
        // resend. The refused resend does not increment it.
        assertEquals(2L, issued.get("sent"));
        // One message from the request and one from the accepted resend; the second one goes to
        // the agent and ends with the token's code.
        assertEquals(2, api.server.messages().size());
        assertEquals(ApiStandIn.AGENT, api.server.messages().get(1).get("to"));
        assertTrue(api.server.messages().get(1).get("text").toString().endsWith((String) issued.get("code")));
        // an unknown login gets no token
        final ApiStandIn.Result unknown = new ApiStandIn.Result();
        Universal.agent().requestTemporaryToken(TemporaryToken.with("nobody@insurer.example"), unknown.of(RequestTemporaryTokenCallback.class));
        assertTrue(unknown.await() instanceof RequestTemporaryTokenCallback.Error);
    }

    /**
     * Registration goes through the full flow in registerAgent: set an FCM token if there is none,
     * request a temporary token, wait for the server's code, register with it, and assert Success.
     */
    @Test
    public void registrationStoresTheAgentWithItsUsecasesConsentAndCode() {
        final Agent agent = api.registerAgent();

        assertEquals(ApiStandIn.AGENT, agent.login());
        assertEquals("Bat Agent", agent.name());
        assertEquals("stand-in-webapp", agent.appId());
        // The server maps the token the SDK holds back to the agent's login, so the SDK stored the
        // server-issued token.
        assertEquals(ApiStandIn.AGENT, api.server.agentOfToken(agent.token()));
        // the token FCM gave the app reaches the server, which pushes to it
        assertEquals("fcm-token-1", agent.fcmToken());
        assertEquals("fcm-token-1", api.server.identity(ApiStandIn.AGENT).get("fcm-token"));
        assertTrue(agent.requireConsent());
        // The usecases arrive with registration and are kept in the order the server sends them,
        // 10 then 11.
        assertEquals(Arrays.asList("10", "11"), Arrays.asList(Universal.agent().usecases().get(0).id(), Universal.agent().usecases().get(1).id()));
        // the queue usecase of the agent's guest product, language and location
        assertEquals("ref-acd,en,3", Universal.agent().usecase("11").hash());
        assertEquals("Agent terms", Universal.agent().consent().title());
        // The registration answer already carries a current code. 246810 is also the pin that
        // guestReadyNotification uses in its push.
        assertEquals("246810", Universal.agent().code().value());
        assertEquals(1, api.events(RegistrationEvent.class).size());
        // The token is searched for as a substring of the whole preferences map, so this only
        // proves it is persisted somewhere in that file.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("universal_agent_2", Context.MODE_PRIVATE)
                .getAll().toString().contains(agent.token()));
        // a code used once does not register twice
        final ApiStandIn.Result again = new ApiStandIn.Result();
        // Reuses the temporary token code the first registration already consumed.
        Universal.agent().register(new Registration.Builder(RuntimeEnvironment.getApplication())
                .temporaryToken((String) api.server.temporaryTokens().get(0).get("code")).build(), again.of(RegisterCallback.class));
        assertTrue(again.await() instanceof RegisterCallback.Error);
        // The refused registration leaves the stored agent as it was.
        assertEquals(agent, Universal.agent().get());
    }

    @Test
    public void refreshBringsTheUsecasesAndOneUsecaseIsFetchedById() {
        api.registerAgent();

        final ApiStandIn.Result usecases = new ApiStandIn.Result();
        Universal.agent().fetchUsecases(usecases.of(FetchUsecasesCallback.class));
        assertEquals(2, ((FetchUsecasesCallback.Success) usecases.await()).usecases().size());
        final ApiStandIn.Result one = new ApiStandIn.Result();
        Universal.agent().fetchUsecase("10", one.of(FetchUsecaseCallback.class));
        final Usecase usecase = ((FetchUsecaseCallback.Success) one.await()).usecase();
        assertEquals("Claim by pin code", usecase.name());
        assertEquals(Usecase.CallDistribution.CODE, usecase.callDistribution());
        final ApiStandIn.Result none = new ApiStandIn.Result();
        Universal.agent().fetchUsecase("99", none.of(FetchUsecaseCallback.class));
        assertTrue(none.await() instanceof FetchUsecaseCallback.Error);
        // The server logs each request as method plus path, so this proves the single usecase came
        // from a GET by id.
        assertTrue(api.server.requests().contains("GET v2/usecases/10"));
    }

    @Test
    public void usecaseWithMultipartyGivenAsABooleanIsRead() throws Exception {
        // Parsed with the SDK's own Moshi adapter, with no server involved. The boolean multiparty
        // comes before call-distribution inside attributes, so the assertion below shows the
        // reader got past that field.
        final Usecase usecase = Apis.moshi().adapter(Usecase.class).fromJson("{\"id\": \"12\", \"type\": \"usecases\","
                + " \"attributes\": {\"name\": \"Direct\", \"multiparty\": false, \"call-distribution\": \"code\"}}");

        // the value after it is read too
        assertEquals(Usecase.CallDistribution.CODE, usecase.callDistribution());
    }

    @Test
    public void agentConsentIsFetchedThenAccepted() {
        api.registerAgent();

        final ApiStandIn.Result fetched = new ApiStandIn.Result();
        Universal.agent().fetchConsent(fetched.of(FetchConsentCallback.class));
        final Consent consent = ((FetchConsentCallback.Success) fetched.await()).consent();
        assertEquals("Accept", consent.positiveButton());
        final ApiStandIn.Result accepted = new ApiStandIn.Result();
        Universal.agent().acceptConsent(consent, accepted.of(AcceptConsentCallback.class));

        assertTrue(accepted.await() instanceof AcceptConsentCallback.Success);
        assertFalse(Universal.agent().get().requireConsent());
        // The server keeps the flag as a Boolean, so it is compared with boxed false.
        assertEquals(false, api.server.identity(ApiStandIn.AGENT).get("require-consent"));
    }

    @Test
    public void codeIsCreatedFetchedResentAndDeleted() {
        api.registerAgent();
        // Usecase 10 distributes calls by code, as the previous test shows.
        final Usecase usecase = Universal.agent().usecase("10");

        final ApiStandIn.Result created = new ApiStandIn.Result();
        Universal.agent().createCode(CreateCode.sms(usecase, "88001133").countryCode("MN").reference("CLAIM-77").build(),
                created.of(CreateCodeCallback.class));
        final Code code = ((CreateCodeCallback.Success) created.await()).code();
        // Creating a code also makes it the agent's current code.
        assertEquals(code, Universal.agent().code());
        UniversalHost.idleUntil(() -> api.events(Code.class).contains(code));
        // The server indexes pincodes by their value.
        final Map<String, Object> held = api.server.pincodes().get(code.value());
        assertEquals("CLAIM-77", held.get("reference"));
        // The code's URL joins the usecase's hash with the pin, e.g. ?hash=ref-code&pin=246810.
        assertTrue(code.url().endsWith("?hash=ref-code&pin=" + code.value()));
        final ApiStandIn.Result fetched = new ApiStandIn.Result();
        Universal.agent().fetchCode(code.value(), fetched.of(FetchCodeCallback.class));
        assertEquals("88001133", ((FetchCodeCallback.Success) fetched.await()).code().recipient());
        final ApiStandIn.Result resent = new ApiStandIn.Result();
        Universal.agent().resendCode(code, resent.of(ResendCodeCallback.class));
        assertTrue(((ResendCodeCallback.Success) resent.await()).code().isResent());
        // Creation counts as the first send, and the resend brings it to 2.
        assertEquals(2L, api.server.pincodes().get(code.value()).get("sent"));
        final ApiStandIn.Result deleted = new ApiStandIn.Result();
        Universal.agent().deleteCode(Universal.agent().code(), deleted.of(DeleteCodeCallback.class));
        assertTrue(((DeleteCodeCallback.Success) deleted.await()).code().isDeleted());

        assertNull(Universal.agent().code());
        assertEquals(true, api.server.pincodes().get(code.value()).get("deleted"));
        // the queue usecase gives no code, and nothing is asked of the server
        final ApiStandIn.Result refused = new ApiStandIn.Result();
        // Usecase 11 is the queue usecase, so no code can be created for it.
        Universal.agent().createCode(CreateCode.url(Universal.agent().usecase("11")).build(), refused.of(CreateCodeCallback.class));
        assertTrue(refused.await() instanceof CreateCodeCallback.Error);
        // Only the first createCode reached the server; the SDK refused this one locally.
        assertEquals(1, api.server.requests().stream().filter(r -> r.equals("POST v2/pincodes")).count());
    }

    @Test
    public void unregisterRevokesTheTokenAndWipesTheAgent() {
        final Agent agent = api.registerAgent();

        final ApiStandIn.Result unregistered = new ApiStandIn.Result();
        Universal.agent().unregister(unregistered.of(UnregisterCallback.class));

        assertTrue(unregistered.await() instanceof UnregisterCallback.Success);
        // Exactly one token is revoked, and it is the agent's.
        assertEquals(Arrays.asList(agent.token()), api.server.revokedTokens());
        assertNull(Universal.agent().get());
        assertNull(Universal.agent().code());
        assertNull(Universal.fcm().token());
        UniversalHost.idleUntil(() -> !api.events(UnregistrationEvent.class).isEmpty());
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("universal_agent_2", Context.MODE_PRIVATE)
                .getAll().toString().contains(agent.token()));
    }

    @Test
    public void revokedTokenMakesTheNextCallFailAndWipesTheAgent() {
        final Agent agent = api.registerAgent();
        // The token is revoked on the server only, so the SDK still believes it is registered.
        api.server.revoke(agent.token());

        final ApiStandIn.Result refreshed = new ApiStandIn.Result();
        Universal.agent().refresh(refreshed.of(RefreshCallback.class));

        assertTrue(refreshed.await() instanceof RefreshCallback.Error);
        assertNull(Universal.agent().get());
        // The SDK wipes the agent when it sees the revoked token, and posts exactly one
        // UnregistrationEvent.
        UniversalHost.idleUntil(() -> api.events(UnregistrationEvent.class).size() == 1);
    }

    /**
     * No agent is registered here, so sending a lead needs none.
     */
    @Test
    public void salesLeadIsSentWithoutAnAgentAndRefusedWithoutEmail() {
        final ApiStandIn.Result sent = new ApiStandIn.Result();
        Universal.agent().sendLead(new Lead.Builder().firstName("Bold").lastName("Bat").emailAddress("bold@company.example")
                .companyName("Company").companyRegion(Lead.Region.APAC).build(), sent.of(SendLeadCallback.class));
        assertEquals("bold@company.example", ((SendLeadCallback.Success) sent.await()).lead().emailAddress());
        final ApiStandIn.Result refused = new ApiStandIn.Result();
        Universal.agent().sendLead(new Lead.Builder().firstName("Bold").lastName("Bat").companyName("Company").build(),
                refused.of(SendLeadCallback.class));

        assertTrue(refused.await() instanceof SendLeadCallback.Error);
        // Only the lead with an e-mail reached the server.
        assertEquals(1, api.server.prospects().size());
        // The region enum is sent in lower case under attributes.company-region.
        assertEquals("apac", ((Map<?, ?>) api.server.prospects().get(0).get("attributes")).get("company-region"));
    }

    @Test
    public void notificationTestIsPushedBackToTheAgent() {
        api.registerAgent();

        final ApiStandIn.Result requested = new ApiStandIn.Result();
        Universal.agent().requestNotificationTest(requested.of(RequestNotificationTestCallback.class));
        assertTrue(requested.await() instanceof RequestNotificationTestCallback.Success);
        // First checks that the manifest declares FcmListenerService for MESSAGING_EVENT, then
        // hands it the data of the server's last push. notifications() skips ongoing
        // notifications, such as the scenario service's.
        api.deliverLastPush();
        UniversalHost.idleUntil(() -> !ApiStandIn.notifications().isEmpty());

        // android.title and android.text are the extras where the platform keeps a notification's
        // title and text.
        assertEquals("Notification test", ApiStandIn.notifications().get(0).extras.getString("android.title"));
        assertEquals("Notifications reach Bat Agent", ApiStandIn.notifications().get(0).extras.getString("android.text"));
    }

    @Test
    public void newFcmTokenIsSyncedToTheAgentsIdentity() {
        api.registerAgent();
        // FCM hands the app the token Play services issued for this instance
        final Task<InstanceIdResult> issued = FirebaseInstanceId.getInstance().getInstanceId();
        UniversalHost.idleUntil(issued::isComplete);
        final String token = issued.getResult().getToken();
        Robolectric.buildService(FcmListenerService.class).create().get().onNewToken(token);

        // The sync to the server is asynchronous, so the test waits for the agent's stored token
        // to change.
        UniversalHost.idleUntil(() -> token.equals(Universal.agent().get().fcmToken()));
        assertEquals(token, api.server.identity(ApiStandIn.AGENT).get("fcm-token"));
        // Once the server holds the new token, the SDK no longer marks it for syncing.
        assertFalse(Universal.agent().shouldSyncFcmToken());
    }

    @Test
    public void signUpLinkRegistersTheAgentWithItsInstanceToken() {
        Universal.agent().requestTemporaryToken(TemporaryToken.with(ApiStandIn.AGENT), new ApiStandIn.Result().of(RequestTemporaryTokenCallback.class));
        UniversalHost.idleUntil(() -> api.server.temporaryTokenCode(ApiStandIn.AGENT) != null);

        // the e-mail's link: "Sign up: <link> or ..."
        UniversalHost.openLink(api.server.messages().get(0).get("text").toString().split(" ")[2]);

        UniversalHost.idleUntil(() -> Universal.agent().get() != null);
        final String token = Universal.agent().get().fcmToken();
        // The token is passed as the failure message, so a failing run shows which token was
        // registered.
        assertTrue(token, token.contains(":APA91"));
        assertEquals(token, api.server.identity(ApiStandIn.AGENT).get("fcm-token"));
    }
}
