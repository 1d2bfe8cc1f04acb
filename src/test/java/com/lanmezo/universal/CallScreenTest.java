package com.lanmezo.universal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.lanmezo.universal.internal.ui.CallActivity;
import com.lanmezo.universal.internal.view.CallButton;
import com.lanmezo.universal.internal.view.CallButtonBar;
import com.lanmezo.universal.internal.view.CallButtonImageView;
import com.lanmezo.universal.model.Config;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The call screen as a guest reaches it: a scenario started from a reference queues in the call
 * engine's ACD (the engine stand-in assigns an agent, whose call rings and is accepted), and the
 * call step opens CallActivity once the call is active.
 */
@RunWith(RobolectricTestRunner.class)
public class CallScreenTest {

    @Rule
    public final ApiStandIn api = new ApiStandIn();

    @Test
    public void callScreenOpensWithItsButtonBarWhenTheCallBecomesActive() {
        final Application app = RuntimeEnvironment.getApplication();

        Universal.start(new Config().hash("ref-acd"));
        // CallActivity is started only once the engine's call is active.
        UniversalHost.idleUntil(() -> {
            final Call call = Rtcc.instance().call().get();
            return call != null && call.status() == Call.Status.ACTIVE;
        });

        // the call step starts the call screen from a bus event on the main looper
        final Intent[] started = new Intent[1];
        // The array carries the intent out of the lambda. getNextStartedActivity consumes what it
        // returns, so this waits for the one start that follows.
        UniversalHost.idleUntil(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        final Intent intent = started[0];
        assertEquals(CallActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric only records the start, so the activity is built from that intent here.
        final CallActivity activity = Robolectric.buildActivity(CallActivity.class, intent).setup().get();
        assertFalse(activity.isFinishing());
        // the guest's bar, its buttons in their positions' order
        final CallButtonBar local = activity.findViewById(R.id.universal_call_local_bar);
        final List<CallButton> buttons = new ArrayList<>();
        for (int i = 0; i < local.getChildCount(); i++) {
            assertTrue(local.getChildAt(i).isShown());
            buttons.add(((CallButtonImageView) local.getChildAt(i)).getType());
        }
        // For this reference the guest's bar holds exactly these two buttons, in this order.
        assertEquals(Arrays.asList(CallButton.HANGUP, CallButton.MICRO), buttons);
        // the remote bar is the host's
        assertEquals(View.GONE, activity.findViewById(R.id.universal_call_bar_remote).getVisibility());
    }

    @Test
    public void networkLostOnALaterCallStartsItsOwnCountdown() throws Exception {
        // The method is private, so it is reached by reflection to post engine events as the
        // native side would.
        final Method event = Rtcc.class.getDeclaredMethod("jni_eventCB", int.class, int.class, String.class);
        event.setAccessible(true);
        // the first call's screen loses the network, goes to the background and is destroyed
        final ActivityController<CallActivity> first = RemoteParty.guestCall("ref-acd");
        event.invoke(Rtcc.instance(), 0x1100, 0x1110, "");
        UniversalHost.idleUntil(() -> true);
        first.pause().stop().destroy();
        Universal.stop();
        UniversalHost.idleUntil(() -> Rtcc.instance().status() == Rtcc.Status.IDLE && Universal.scenario().get() == null);
        // The clock moves 31 seconds before the second call, so a countdown carried over from the
        // first call would have that time already spent.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));

        RemoteParty.guestCall("ref-acd");
        // The same event as the first call received.
        event.invoke(Rtcc.instance(), 0x1100, 0x1110, "");
        UniversalHost.idleUntil(() -> true);

        // its countdown starts afresh: the dialog stays and the call is not hung up
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
