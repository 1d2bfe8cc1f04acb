package com.lanmezo.universal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.Context;

import com.lanmezo.universal.agent.Agent;
import com.lanmezo.universal.agent.CreateRecordingCallback;
import com.lanmezo.universal.agent.Recording;
import com.lanmezo.universal.agent.StartRecordingCallback;
import com.lanmezo.universal.agent.StopRecordingCallback;
import com.lanmezo.universal.fcm.FcmListenerService;
import com.lanmezo.universal.model.Session;
import com.lanmezo.universal.scenario.steps.HostPincodeCallStep;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import mn.mongoldaatgal.www.mongoldaatgal.MyFirebaseMessagingService;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.User;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The FCM messages through the services the manifest declares for them: the SDK's pushes (ping,
 * test, guest-ready with its accept and deny actions, agent-unregistered, pincode-created, -resent
 * and -destroyed) and the app's own payment message.
 */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    /**
     * Plays the API server and call engine; its server records pushes, requests and recordings.
     */
    @Rule
    public final ApiStandIn api = new ApiStandIn();

    /**
     * A one-entry data map, the form the SDK's pushes take: the push kind as key and its JSON as
     * value.
     */
    private static Map<String, String> data(String key, String json) {
        return Collections.singletonMap(key, json);
    }

    /**
     * True only while an engine call exists with the given status; a null call counts as false.
     */
    private static boolean callIs(Call.Status status) {
        final Call call = Rtcc.instance().call().get();
        return call != null && call.status() == status;
    }

    @Test
    public void guestReadyAcceptedCallsTheGuest() {
        // A guest-ready push for pin 246810, delivered and shown; the tests use action 0 to deny
        // and action 1 to accept.
        final Notification notification = api.guestReadyNotification();
        assertEquals(2, notification.actions.length);

        // Accepting starts the host's pin-code call step, which calls the guest.
        ApiStandIn.press(notification, 1);
        UniversalHost.idleUntil(() -> callIs(Call.Status.ACTIVE));

        assertTrue(Universal.scenario().step() instanceof HostPincodeCallStep);
        // The call is keyed by guest7, and the engine user is an internal one holding the agent's
        // token rtcc-7.
        assertEquals("guest7", Rtcc.instance().call().get().key());
        assertEquals("rtcc-7", ((User.Internal) Rtcc.instance().user()).token());
        // The accepted notification is removed once the call starts.
        assertTrue(ApiStandIn.notifications().isEmpty());
        api.awaitTrail("pin-246810", "received-notification", "call-accepted", "host-connected", "call-started");
    }

    @Test
    public void guestReadyDeniedIsReportedAndOneForAnotherCodeIgnored() {
        final Notification notification = api.guestReadyNotification();
        // A second guest-ready push, for another pin code, is delivered too; the emptiness check
        // after the deny shows it left no notification.
        api.server.push(ApiStandIn.AGENT, "guest-ready", Collections.singletonMap("pincode", "135790"));
        api.deliverLastPush();

        // Denying reports call-declined on the pin's case report and starts no scenario.
        ApiStandIn.press(notification, 0);
        api.awaitTrail("pin-246810", "received-notification", "call-declined");

        assertTrue(ApiStandIn.notifications().isEmpty());
        assertNull(Universal.scenario().get());
    }

    @Test
    public void agentRecordsItsCall() {
        // Recording needs an active host call, which the accepted guest-ready push provides.
        ApiStandIn.press(api.guestReadyNotification(), 1);
        UniversalHost.idleUntil(() -> callIs(Call.Status.ACTIVE));

        // Each Result adapts a callback interface, and await returns the value the callback got;
        // its Success or Error subtype tells the outcome.
        final ApiStandIn.Result created = new ApiStandIn.Result();
        Universal.agent().createRecording(Session.get(), created.of(CreateRecordingCallback.class));
        final Recording recording = ((CreateRecordingCallback.Success) created.await()).recording();
        final ApiStandIn.Result started = new ApiStandIn.Result();
        Universal.agent().startRecording(recording, started.of(StartRecordingCallback.class));
        assertTrue(started.await() instanceof StartRecordingCallback.Success);
        final ApiStandIn.Result stopped = new ApiStandIn.Result();
        Universal.agent().stopRecording(recording, stopped.of(StopRecordingCallback.class));
        assertTrue(stopped.await() instanceof StopRecordingCallback.Success);

        final Map<String, Object> held = api.server.recordings().get(0);
        assertEquals(Arrays.asList("requested", "started", "completed"), held.get("statuses"));
        // The recording is tied to the pin's case report, usecase 10, the reference CLAIM-42 and
        // the engine's realtime id.
        assertEquals("pin-246810", held.get("case-report"));
        assertEquals("10", held.get("usecase"));
        assertEquals("CLAIM-42", held.get("reference"));
        assertEquals("rtcc-stand-in", held.get("realtime"));
        // a completed recording does not start again
        final ApiStandIn.Result again = new ApiStandIn.Result();
        Universal.agent().startRecording(recording, again.of(StartRecordingCallback.class));
        assertTrue(again.await() instanceof StartRecordingCallback.Error);
    }

    @Test
    public void pingIsShownWithoutAgentAndTestOnlyWithOne() {
        // Delivered before ping; with no agent registered the test push shows nothing, so ping's
        // notification is the only one.
        ApiStandIn.deliver(FcmListenerService.class, data("test", "{\"title\":\"T\",\"content\":\"C\"}"));
        ApiStandIn.deliver(FcmListenerService.class, data("ping", "{\"text\":\"Hello\"}"));
        UniversalHost.idleUntil(() -> !ApiStandIn.notifications().isEmpty());

        assertEquals(1, ApiStandIn.notifications().size());
        // The ping notification has a fixed title and the text from its JSON.
        assertEquals("\uD83D\uDD25 Firebase Cloud Messaging", ApiStandIn.notifications().get(0).extras.getString("android.title"));
        assertEquals("Hello", ApiStandIn.notifications().get(0).extras.getString("android.text"));
    }

    @Test
    public void pincodePushesUpdateTheAgentsCode() {
        // The pin-code pushes act on the registered agent's current code, 246810.
        api.registerAgent();

        // The resent push marks the current code as resent.
        ApiStandIn.deliver(FcmListenerService.class, data("pincode-resent", "{\"id\":\"246810\"}"));
        UniversalHost.idleUntil(() -> Universal.agent().code().isResent());
        // A destroyed push for another id leaves the code; the one for its own id clears it.
        ApiStandIn.deliver(FcmListenerService.class, data("pincode-destroyed", "{\"id\":\"111111\"}"));
        ApiStandIn.deliver(FcmListenerService.class, data("pincode-destroyed", "{\"id\":\"246810\"}"));
        UniversalHost.idleUntil(() -> Universal.agent().code() == null);
        // The created push brings the code back, fetched again with its reference.
        ApiStandIn.deliver(FcmListenerService.class, data("pincode-created", "{\"id\":\"246810\"}"));
        UniversalHost.idleUntil(() -> Universal.agent().code() != null);

        assertEquals("CLAIM-42", Universal.agent().code().reference());
        // The last two requests recorded are both the lookup of this pin code with its usecase and
        // case report included.
        assertEquals(Arrays.asList("GET v2/pincodes/246810?include=usecase,case-report",
                "GET v2/pincodes/246810?include=usecase,case-report"),
                api.server.requests().subList(api.server.requests().size() - 2, api.server.requests().size()));
    }

    @Test
    public void agentUnregisteredPushWipesTheAgentItNames() {
        final Agent agent = api.registerAgent();

        // A token that is not the agent's leaves the agent registered.
        ApiStandIn.deliver(FcmListenerService.class, data("agent-unregistered", "{\"authorization-token\":\"another\"}"));
        shadowIdle();
        assertEquals(agent, Universal.agent().get());
        // The agent's own token unregisters it, and the agent is cleared.
        ApiStandIn.deliver(FcmListenerService.class, data("agent-unregistered", "{\"authorization-token\":\"" + agent.token() + "\"}"));
        UniversalHost.idleUntil(() -> Universal.agent().get() == null);
    }

    @Test
    public void appsPaymentMessageShowsItsNotification() {
        // The app's payment message uses plain keys, not one SDK push key; the text checked below
        // uses contract_no and product.
        final Map<String, String> payment = new HashMap<>();
        payment.put("contract_no", "DC-1001");
        payment.put("qpay_invoice_id", "INV-7");
        payment.put("tran_date", "2019-07-11");
        payment.put("tran_status", "paid");
        payment.put("product", "driver insurance");

        // the app is in the background, as when the payment is made in the bank's app
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.emptyList());

        // Delivered to the app's own messaging service, not the SDK's.
        ApiStandIn.deliver(MyFirebaseMessagingService.class, payment);

        // The expected text embeds the contract number DC-1001 and the product from the payload.
        assertEquals("Таны DC-1001-дугаартай driver insurance амжилттай бүртгэгдлээ таньд баярлалаа.",
                ApiStandIn.notifications().get(0).extras.getString("android.text"));
    }

    /**
     * Runs UniversalHost.idleUntil with a condition that already holds; it is used after a push
     * that should change nothing, before asserting that.
     */
    private static void shadowIdle() {
        UniversalHost.idleUntil(() -> true);
    }
}
