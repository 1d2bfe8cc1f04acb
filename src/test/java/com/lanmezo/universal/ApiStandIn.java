package com.lanmezo.universal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lanmezo.stub.UniversalApiServer;
import com.lanmezo.universal.agent.Agent;
import com.lanmezo.universal.agent.Code;
import com.lanmezo.universal.agent.RegisterCallback;
import com.lanmezo.universal.agent.Registration;
import com.lanmezo.universal.agent.RegistrationEvent;
import com.lanmezo.universal.agent.RequestTemporaryTokenCallback;
import com.lanmezo.universal.agent.TemporaryToken;
import com.lanmezo.universal.agent.UnregistrationEvent;
import com.lanmezo.universal.consent.ConsentRequestEvent;
import com.lanmezo.universal.fcm.FcmListenerService;
import com.lanmezo.universal.guest.HttpAcdRequest;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.Step;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.event.Event;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The API stand-in for one test, and what the app does around the SDK: the setting apiBaseUrl
 * pointing at it, the user granting camera and microphone, the bus events the app would listen
 * to, and the FCM pushes the server sends delivered to the service the manifest declares.
 */
public class ApiStandIn extends ExternalResource {

    /**
     * The login the tests use for the agent: the temporary token, the registration and the pushes
     * all use it, and pushes and uploads are checked against it.
     */
    public static final String AGENT = "agent@insurer.example";

    /**
     * Started anew by each test in before() and stopped in after().
     */
    public UniversalApiServer server;
    /** Everything posted on the bus of the types listened to below, in order. */
    public final List<Object> events = new ArrayList<>();

    /**
     * An inner class, so its handlers add to this rule's list. Step and scenario events are kept
     * as text and the others as the event objects, so steps() can pick the text out by type.
     */
    public class Listener {
        @Event public void on(Scenario.StatusEvent e) { events.add("scenario " + e.status()); }
        @Event public void on(Step.StateEvent e) { events.add(e.step().getClass().getSimpleName() + " " + e.state()); }
        @Event public void on(ConsentRequestEvent e) { events.add(e); }
        @Event public void on(RegistrationEvent e) { events.add(e); }
        @Event public void on(UnregistrationEvent e) { events.add(e); }
        @Event public void on(Code e) { events.add(e); }
        @Event public void on(TemporaryToken e) { events.add(e); }
        @Event public void on(HttpAcdRequest e) { events.add(e); }
    }

    @Override
    protected void before() {
        // An IOException from starting the server is rethrown unchecked, so the test fails before
        // its body runs.
        try {
            server = new UniversalApiServer().start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The server's address is known only once it has started, so this comes after the start
        // and before anything that reaches the SDK.
        Universal.settings().apiBaseUrl().set(server.baseUrl());
        final Application app = RuntimeEnvironment.getApplication();
        // Camera and microphone are granted for every test, so no call hits their permission
        // request. Storage is not granted here: the tests that need it grant or refuse it
        // themselves.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        UniversalHost.bindScenarioService();
        // The listener is registered once per test, and the list belongs to this rule instance, so
        // each test starts with no events.
        Universal.register(new Listener());
    }

    @Override
    protected void after() {
        // Leaves the call SDK idle for the next test, as a user ending the app's call would.
        try {
            Universal.stop();
            // Both conditions are needed: a scenario still active makes the next test's
            // Universal.start be refused.
            UniversalHost.idleUntil(() -> Rtcc.instance().status() == Rtcc.Status.IDLE && Universal.scenario().get() == null);
        } finally {
            // In finally, so the server stops even when the wait above fails.
            server.stop();
        }
    }

    /** The events of one type, in order. */
    @SuppressWarnings("unchecked")
    public <T> List<T> events(Class<T> type) {
        // The filter uses isInstance, so passing a supertype returns several kinds of event, still
        // in the order they were posted.
        final List<T> list = new ArrayList<>();
        for (Object e : events) {
            if (type.isInstance(e)) list.add((T) e);
        }
        return list;
    }

    /** The step and scenario events as text, e.g. "ConsentStep ACTIVE". */
    public List<String> steps() {
        // Only the step and scenario events are stored as Strings, so this returns exactly those.
        return events(String.class);
    }

    /** What an SDK callback (any of its interfaces) was called with: its Success or Error. */
    public static class Result {
        /**
         * Only one argument is kept: a later call overwrites an earlier one.
         */
        private final AtomicReference<Object> value = new AtomicReference<>();

        public <T> T of(Class<T> type) {
            // Every callback method must take at least one argument, because args is null for a
            // method with none.
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
                if (method.getDeclaringClass() == Object.class) {
                    // equals compares proxies by identity. Any other Object method, such as
                    // hashCode or toString, runs on this Result.
                    return method.getName().equals("equals") ? proxy == args[0] : method.invoke(this, args);
                }
                // A null argument leaves await() waiting until it gives up.
                value.set(args[0]);
                return null;
            }));
        }

        /** Waits for the callback and returns its argument. */
        public Object await() {
            // idleUntil gives up by throwing an AssertionError, which awaitTrail relies on.
            UniversalHost.idleUntil(() -> value.get() != null);
            return value.get();
        }
    }

    /**
     * Waits until the case report's trail holds these states, in any order: the SDK sends its
     * reports without waiting for one another, so they may reach the server in another order.
     */
    public void awaitTrail(String id, String... states) {
        // The states are copied so that sorting does not reorder the caller's varargs array.
        final List<String> expected = new ArrayList<>(Arrays.asList(states));
        Collections.sort(expected);
        try {
            UniversalHost.idleUntil(() -> sorted(server.caseReportStates(id)).equals(expected));
        } catch (AssertionError e) {
            assertEquals(expected, sorted(server.caseReportStates(id)));
            throw e;
        }
    }

    /**
     * Sorts the given list in place and returns it, so the list passed in must be modifiable.
     */
    private static List<String> sorted(List<String> list) {
        Collections.sort(list);
        return list;
    }

    /** Registers the agent with the code the server sent it, as the app's login screen would. */
    public Agent registerAgent() {
        // A token already held is kept, so a second call in the same test does not deliver another
        // one.
        if (Universal.fcm().token() == null) {
            // FCM hands the app its token through the service the manifest declares
            Robolectric.buildService(FcmListenerService.class).create().get().onNewToken("fcm-token-1");
        }
        // This callback's result is not awaited. The code is only known once the server holds it.
        Universal.agent().requestTemporaryToken(TemporaryToken.with(AGENT), new Result().of(RequestTemporaryTokenCallback.class));
        UniversalHost.idleUntil(() -> server.temporaryTokenCode(AGENT) != null);
        final Result registered = new Result();
        // The code is read back from the server, which keeps the code it sent to the agent.
        Universal.agent().register(new Registration.Builder(RuntimeEnvironment.getApplication())
                .temporaryToken(server.temporaryTokenCode(AGENT)).build(), registered.of(RegisterCallback.class));
        // A failed registration fails the test here, and the message shows the Error class.
        assertEquals(RegisterCallback.Success.class, registered.await().getClass());
        return Universal.agent().get();
    }

    /** Presses the notification's action as the user would. */
    public static void press(Notification notification, int action) {
        try {
            // action indexes notification.actions. An index out of range throws, and a cancelled
            // intent fails the test.
            notification.actions[action].actionIntent.send();
        } catch (PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
    }

    /** The server tells the registered agent that the guest with its pin code is ready: the agent's notification. */
    public Notification guestReadyNotification() {
        // The agent is registered first, so the push has a registered login to go to.
        registerAgent();
        final Map<String, Object> message = new HashMap<>();
        message.put("pincode", "246810");
        // The tests later find usecase 10 and case report "pin-246810" in the saved picture's
        // metadata.
        message.put("usecase", 10);
        message.put("guest-uid", "guest7");
        message.put("rtcc-token", "rtcc-7");
        message.put("case-report-id", "pin-246810");
        // The server only records the push; delivering it to the app is deliverLastPush's job.
        server.push(AGENT, "guest-ready", message);
        deliverLastPush();
        UniversalHost.idleUntil(() -> !notifications().isEmpty());
        // This takes the first notification the app shows, so no other notification may have been
        // shown earlier in the test.
        return notifications().get(0);
    }

    /**
     * Delivers a data message to the named service, which the manifest must declare for FCM's
     * MESSAGING_EVENT; the service is created as the system would.
     */
    public static void deliver(Class<? extends FirebaseMessagingService> service, Map<String, String> data) {
        final Application app = RuntimeEnvironment.getApplication();
        final List<String> declared = new ArrayList<>();
        for (ResolveInfo info : app.getPackageManager().queryIntentServices(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0)) {
            declared.add(info.serviceInfo.name);
        }
        // A service the manifest does not declare fails here, with the declared names in the
        // message, instead of the push being silently lost.
        assertTrue(declared.toString(), declared.contains(service.getName()));
        // The message id comes from nanoTime, so each delivery has its own id.
        Robolectric.buildService(service).create().get().onMessageReceived(new RemoteMessage.Builder("000000000000@fcm.googleapis.com")
                .setMessageId(String.valueOf(System.nanoTime())).setData(data).build());
    }

    /** The notifications the app shows, newest last, but the ongoing one of ScenarioService. */
    public static List<Notification> notifications() {
        final NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        final List<Notification> shown = new ArrayList<>();
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            // Leaves out the ongoing notification of ScenarioService.
            if ((n.flags & Notification.FLAG_ONGOING_EVENT) == 0) shown.add(n);
        }
        return shown;
    }

    /** Delivers the last push the server sent to the SDK's FCM service. */
    @SuppressWarnings("unchecked")
    public void deliverLastPush() {
        final List<Map<String, Object>> pushes = server.pushes();
        // Throws when nothing has been pushed. The double cast checks nothing, so the data values
        // must already be strings, as FCM data is.
        deliver(FcmListenerService.class, (Map<String, String>) (Map<String, ?>) pushes.get(pushes.size() - 1).get("data"));
    }
}
