package com.lanmezo.universal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lanmezo.universal.internal.ui.CallActivity;
import com.lanmezo.universal.model.Config;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The remote party of a call of the engine stand-in: its data-channel messages reach the Rtcc
 * object through the engine's callbacks, and what the app sends it in-band is read back from the
 * stand-in.
 */
public final class RemoteParty {

    /** The in-band messages sent since the last call, one a line (kept by the engine stand-in). */
    private static native String takeSent();

    /**
     * Kept across calls because each takeSent() empties what the engine holds, so lines already
     * drained live only here; await's failure message prints this list.
     */
    private final List<String> received = new ArrayList<>();

    public RemoteParty() {
        // Drains what earlier tests left behind, so received() starts empty for this party.
        takeSent();
    }

    /** A guest's call from the reference, as CallScreenTest brings it up, with its call screen. */
    public static ActivityController<CallActivity> guestCall(String hash) {
        Universal.start(new Config().hash(hash));
        return callScreen();
    }

    /** The call screen of the call that becomes active, set up from the intent the call step starts. */
    public static ActivityController<CallActivity> callScreen() {
        UniversalHost.idleUntil(() -> {
            final Call call = Rtcc.instance().call().get();
            return call != null && call.status() == Call.Status.ACTIVE;
        });
        final Intent[] started = new Intent[1];
        // The array lets the lambda both fetch and keep the intent. getNextStartedActivity pops
        // it, so a second call would miss it.
        UniversalHost.idleUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(CallActivity.class.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(CallActivity.class, started[0]).setup();
    }

    /** Delivers an in-band message as the engine does, then runs the main looper. */
    public void inBand(String payload) {
        // getBytes uses the platform's default charset.
        engine("jni_dataChannelInBandCB", new Class<?>[]{byte[].class}, payload.getBytes());
    }

    /** Delivers an out-of-band message with its request id from a user. */
    public void outOfBand(int id, String from, String payload) {
        engine("jni_dataChannelCB", new Class<?>[]{int.class, String.class, byte[].class}, id, from, payload.getBytes());
    }

    private static void engine(String name, Class<?>[] types, Object... args) {
        try {
            final Method callback = Rtcc.class.getDeclaredMethod(name, types);
            callback.setAccessible(true);
            // Calls the engine's private callback on the live Rtcc instance, so the message takes
            // the same path as one from the network.
            callback.invoke(Rtcc.instance(), args);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // A condition that is already true idles the main looper once, so work the callback posted
        // runs before this returns.
        UniversalHost.idleUntil(() -> true);
    }

    /** Everything received from the app so far, in order. */
    public List<String> received() {
        final String sent = takeSent();
        // Skipped when empty, because "".split("\n") gives one empty string that would be recorded
        // as a message.
        if (!sent.isEmpty()) received.addAll(Arrays.asList(sent.split("\n")));
        return received;
    }

    /** Waits for a received message starting with the prefix and returns it. */
    public String await(String prefix) {
        final String[] found = new String[1];
        try {
            UniversalHost.idleUntil(() -> {
                for (String m : received()) {
                    if (m.startsWith(prefix)) {
                        found[0] = m;
                        return true;
                    }
                }
                return false;
            });
        } catch (AssertionError e) {
            throw new AssertionError(prefix + " not received in " + received);
        }
        return found[0];
    }
}
