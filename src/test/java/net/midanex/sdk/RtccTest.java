package net.midanex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import net.midanex.sdk.event.Event;
import net.midanex.sdk.event.call.StatusEvent;
import net.midanex.sdk.event.meetingpoint.UpdateEvent;
import net.midanex.sdk.event.presence.PresenceRequestEvent;
import net.midanex.sdk.event.presence.RegistrationEvent;
import net.midanex.sdk.event.presence.RosterEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The call SDK as an app uses it, on the native engine stand-in (stubs/native): MDApplication has
 * run Rtcc.init; each test connects a user, watches the bus and leaves the SDK IDLE.
 */
@RunWith(RobolectricTestRunner.class)
public class RtccTest {

    /** Records what the bus delivers, in order. */
    public static class Listener {
        final List<Object> events = new ArrayList<>();

        @Event
        public void onStatus(Rtcc.Status status) {
            events.add(status);
        }

        @Event
        public void onError(Rtcc.Error error) {
            events.add(error);
        }

        @Event
        public void onRegistration(RegistrationEvent event) {
            events.add(event.status());
        }

        @Event
        public void onCall(StatusEvent event) {
            events.add(event.status());
        }

        @Event
        public void onMeetingPoint(net.midanex.sdk.event.meetingpoint.StatusEvent event) {
            events.add(event.status());
        }

        @Event
        public void onMeetingPointUpdate(UpdateEvent event) {
            events.add(event);
        }

        @Event
        public void onRoster(RosterEvent event) {
            events.add(event);
        }

        @Event
        public void onPresence(PresenceRequestEvent event) {
            events.add(event);
        }
    }

    private final Listener listener = new Listener();
    private Rtcc rtcc;

    @Before
    public void setUp() {
        rtcc = Rtcc.instance();
        toIdle();
        rtcc.bus().register(listener);
    }

    @After
    public void tearDown() {
        toIdle();
        rtcc.bus().unregister(listener);
    }

    /** The Rtcc singleton outlives each test: hang up and disconnect what an earlier one left. */
    private void toIdle() {
        Call call = rtcc.call().get();
        if (call != null) {
            call.hangup();
            await(() -> rtcc.call().get() == null);
        }
        rtcc.disconnect();
        await(() -> rtcc.status() == Rtcc.Status.IDLE);
    }

    @Test
    public void eachUserKindConnectsAndRegistersThenDisconnects() {
        List<User.Builder<?, ?>> builders = Arrays.asList(
                User.internal("app", "token"),
                User.sixDigits("app", "123456").suffix("tablet1"),
                User.external("app", "agent.1").suffix("guest"));
        for (User.Builder<?, ?> builder : builders) {
            listener.events.clear();
            User user = rtcc.connect(builder);

            await(() -> listener.events.contains(User.Status.REGISTERED));
            assertEquals(Rtcc.Status.CONNECTED, rtcc.status());
            assertSame(rtcc, user.rtcc());
            assertEquals(User.Status.REGISTERED, user.status());
            assertEquals(Arrays.asList(Rtcc.Status.CONNECTING, Rtcc.Status.CONNECTED, User.Status.REGISTERED),
                    listener.events);

            rtcc.disconnect();
            await(() -> listener.events.contains(Rtcc.Status.IDLE));
            assertNull(user.rtcc());
            assertEquals(Arrays.asList(Rtcc.Status.DISCONNECTING, Rtcc.Error.DISCONNECTED, Rtcc.Status.IDLE),
                    listener.events.subList(3, listener.events.size()));
        }
    }

    @Test
    public void badCredentialsReachTheBusAfterConnectReturns() {
        User user = rtcc.connect(User.internal("app", ""));

        await(() -> listener.events.contains(Rtcc.Status.IDLE));
        assertEquals(Arrays.asList(Rtcc.Status.CONNECTING, Rtcc.Status.DISCONNECTING, Rtcc.Error.BAD_CREDENTIALS,
                Rtcc.Status.IDLE), listener.events);
        assertNull(user.rtcc());
    }

    @Test
    public void callGoesActiveAndEndsLocallyOnHangup() {
        connect(User.internal("app", "token"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);

        rtcc.call().create("agent.1");
        Call call = rtcc.call().get();
        await(() -> listener.events.contains(Call.Status.ACTIVE));
        assertEquals(Arrays.asList(Call.Status.CREATING, Call.Status.PROCEEDING, Call.Status.ACTIVE),
                listener.events);
        assertEquals(Call.Type.CALL_OUTBOUND, call.type());
        assertEquals("agent.1", call.participant().displayName());

        // a call in progress keeps the user connected
        rtcc.disconnect();
        assertEquals(Rtcc.Status.CONNECTED, rtcc.status());

        call.hangup();
        await(() -> listener.events.contains(Call.Status.ENDED));
        assertEquals(Call.EndReason.LOCAL, call.endReason());
        assertNull(rtcc.call().get());
    }

    @Test
    public void audioFollowsTheLastOfQuickStartsAndStops() {
        connect(User.internal("app", "token"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        rtcc.call().create("agent.1");
        AudioModule audio = rtcc.call().get().audio();
        await(() -> audio.state() == AudioModule.State.STARTED);
        audio.onStop();
        await(() -> audio.state() == AudioModule.State.STOPPED);
        Handler audioThread = ReflectionHelpers.getField(audio, "audioHandler");

        // the audio thread is busy while the engine starts then stops the audio
        whileBusy(audioThread, () -> { audio.onStart(); audio.onStop(); });
        assertEquals(AudioModule.State.STOPPED, audio.state());

        whileBusy(audioThread, () -> { audio.onStart(); audio.onStop(); audio.onStart(); });
        assertEquals(AudioModule.State.STARTED, audio.state());
    }

    /** Makes the calls while the handler's thread is held, then waits until it has handled them. */
    private static void whileBusy(Handler handler, Runnable calls) {
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        handler.post(() -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        calls.run();
        release.countDown();
        handler.post(done::countDown);
        await(() -> done.getCount() == 0);
    }

    @Test
    public void meetingPointIsCreatedFetchedAndDeleted() {
        connect(User.internal("app", "token"));

        MeetingPoint created = rtcc.meetingPoint().create(MeetingPoint.Config.scheduled("Claim 12", "Branch 3", 1000, 2000));
        await(() -> listener.events.contains(MeetingPoint.Status.CREATED));
        assertSame(created, rtcc.meetingPoint().asHost(created.id()));

        // a new instance knows only the id: its details come from the engine
        rtcc.meetingPoint().remove(created.id());
        MeetingPoint fetched = rtcc.meetingPoint().asHost(created.id());
        fetched.details();
        await(() -> listener.events.size() == 2);
        assertSame(fetched, ((UpdateEvent) listener.events.get(1)).meetingPoint());
        assertEquals(Arrays.asList(MeetingPoint.Type.SCHEDULED, "Claim 12", "Branch 3", 1000, 2000),
                Arrays.asList(fetched.type(), fetched.title(), fetched.location(), fetched.startTime(), fetched.endTime()));

        fetched.delete();
        await(() -> listener.events.contains(MeetingPoint.Status.DELETED));
        assertEquals(MeetingPoint.Status.DELETED, fetched.status());
    }

    @Test
    public void presenceOneUserSetIsSeenByAnothersRequests() {
        connect(User.external("app", "agent.7"));
        assertTrue(rtcc.presence().set(3));
        toIdle();

        connect(User.internal("app", "watcher"));
        rtcc.roster().add("agent.7");
        rtcc.presence().requestAll();
        rtcc.presence().request("agent.7", "agent.8");
        await(() -> listener.events.size() == 3);
        RosterEvent roster = (RosterEvent) listener.events.get(0);
        assertEquals(Arrays.asList(1, 1), Arrays.asList(roster.delta(), roster.size()));
        PresenceRequestEvent ofRoster = (PresenceRequestEvent) listener.events.get(1);
        assertTrue(ofRoster.isRoster());
        assertEquals(Map.of("agent.7", 3), ofRoster.values());
        assertEquals(Map.of("agent.7", 3, "agent.8", 0), ((PresenceRequestEvent) listener.events.get(2)).values());
    }

    @Test
    public void refusesSecondConnectNullBuilderAndCallWithoutMicrophone() {
        assertThrows(NullPointerException.class, () -> rtcc.connect(null));
        assertEquals(Rtcc.Status.IDLE, rtcc.status());

        User user = connect(User.external("app", "agent.1"));
        assertThrows(IllegalStateException.class, () -> rtcc.connect(User.internal("app", "token")));
        assertSame(user, rtcc.user());

        // RECORD_AUDIO is a runtime permission the user has not granted
        assertThrows(IllegalStateException.class, () -> rtcc.call().create());
        assertNull(rtcc.call().get());
        assertEquals(Rtcc.Status.CONNECTED, rtcc.status());
    }

    private User connect(User.Builder<?, ?> builder) {
        User user = rtcc.connect(builder);
        await(() -> listener.events.contains(User.Status.REGISTERED));
        listener.events.clear();
        return user;
    }

    /** Delivers the bus's events on the main looper until the condition holds, for at most 5 s. */
    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
