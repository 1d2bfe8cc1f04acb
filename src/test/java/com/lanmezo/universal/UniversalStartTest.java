/*
 * Checks Universal from the outside: the state it is in once the application has started, one
 * scenario run against an API that refuses connections, and two start calls that must be dropped.
 * The run test binds ScenarioService by hand and points the API base URL at a closed port. It then
 * reads the result from three sides: the events a registered Listener collects, the lines logged
 * under the app's tag, and the service's foreground notification and unbinding.
 */
package com.lanmezo.universal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;

import com.lanmezo.universal.internal.ui.CallOverlay;
import com.lanmezo.universal.model.Config;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.ScenarioService;
import com.lanmezo.universal.scenario.Step;
import com.lanmezo.universal.scenario.steps.FetchReferenceStep;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.midanex.sdk.event.Event;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The SDK as MDApplication starts it: Universal.init at the app's start, a scenario started through
 * Universal.start, and the arguments Universal.start refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class UniversalStartTest {

    /** Records the scenario and step events the bus delivers, as MDApplication listens to them. */
    public static class Listener {
        /**
         * Filled in delivery order; the tests compare it with a whole list, so an extra or
         * reordered event fails them.
         */
        final List<String> events = new ArrayList<>();

        @Event
        public void onScenarioStatusEvent(Scenario.StatusEvent event) {
            events.add("scenario " + event.status());
        }

        @Event
        public void onStepStateEvent(Step.StateEvent event) {
            // Step events are keyed by the step's simple class name and its state, giving entries
            // such as "FetchReferenceStep ACTIVE".
            events.add(event.step().getClass().getSimpleName() + " " + event.state());
        }
    }

    @Test
    public void appStartsWithTheSdkInitialised() {
        // Nothing here calls init: the assertions hold only because the application's own start
        // initialised Universal before the test body runs.
        final Application app = RuntimeEnvironment.getApplication();

        assertNotNull(Universal.instance());
        assertSame(app, Universal.context());
        for (Object part : new Object[]{Universal.settings(), Universal.fcm(), Universal.agent(), Universal.guest(),
                Universal.media(), Universal.scenario(), Universal.ar()}) {
            assertNotNull(part);
        }
        assertEquals(Scenario.Status.IDLE, Universal.scenario().status());
        // Reads the platform's private list of lifecycle callbacks. Exactly one whose enclosing
        // class is CallOverlay means the overlay registered once; a second registration would make
        // the count 2.
        final List<?> callbacks = ReflectionHelpers.getField(app, "mActivityLifecycleCallbacks");
        assertEquals(1, callbacks.stream().filter(c -> c.getClass().getEnclosingClass() == CallOverlay.class).count());
    }

    /** The first step runs and fails as the API is out of reach; the scenario ends with it. */
    @Test
    public void startedScenarioRunsItsFirstStepAndPostsItsStatus() throws Exception {
        final ScenarioService service = UniversalHost.bindScenarioService();
        // The API answers nothing on this port: the reference fetch fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            Universal.settings().apiBaseUrl().set("http://127.0.0.1:" + closed.getLocalPort() + "/api/");
        }
        final Listener listener = new Listener();
        Universal.register(listener);

        Universal.start(new Config().hash("h4sh"));

        // These hold right after start returns, so start itself makes the scenario and its first
        // step active. Only the failure comes later, which is why idleUntil waits for get() to
        // turn null.
        assertTrue(Universal.scenario().is(Scenario.Status.ACTIVE));
        assertTrue(Universal.scenario().step() instanceof FetchReferenceStep);
        assertTrue(Universal.scenario().step().is(Step.State.ACTIVE));
        UniversalHost.idleUntil(() -> Universal.scenario().get() == null);
        assertEquals(Arrays.asList("scenario ACTIVE", "FetchReferenceStep ACTIVE", "FetchReferenceStep FAILURE",
                "scenario ENDED"), listener.events);
        // MDApplication heard them (it logs each one)
        final List<String> logged = new ArrayList<>();
        ShadowLog.getLogsForTag("SSSSSSSS").forEach(item -> logged.add(item.msg));
        assertEquals(Arrays.asList("IDLEeee", "active", "failure", "Ended"), logged);
        // the service kept the process in the foreground for the step and was released with the scenario
        assertEquals(service.getString(R.string.universal_scenario_notification_connecting),
                shadowOf(service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
        // Exactly one connection unbound: the scenario's binding to the service was let go when
        // the scenario ended.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void startRefusesANullConfigAndAConfigWithoutHash() {
        final Listener listener = new Listener();
        Universal.register(listener);

        Universal.start((Config) null);
        Universal.start(new Config());

        assertNull(Universal.scenario().get());
        assertTrue(listener.events.isEmpty());
        final List<String> logged = new ArrayList<>();
        ShadowLog.getLogsForTag("UNIVERSAL").forEach(item -> logged.add(item.msg));
        // containsAll rather than equality, since other lines may be logged under the same tag.
        // The config without a hash is refused with the step message, so a missing hash yields no
        // step.
        assertTrue(logged.toString(), logged.containsAll(Arrays.asList("[config] must not be null", "[step] must not be null")));
    }
}
