package com.lanmezo.universal.scenario.steps;

import android.text.TextUtils;
import android.util.Log;

import com.lanmezo.universal.fcm.messages.GuestReady;
import com.lanmezo.universal.model.Session;

import net.midanex.sdk.event.Event;
import net.midanex.sdk.event.call.StatusEvent;

/**
 * Agent side of a pin code call: once connected, the agent calls the guest named by the
 * guest-ready message that started the scenario. A guest that calls first is answered.
 */
public
class HostPincodeCallStep
        extends CallStep {

    /**
     * Returns null without a guest-ready message naming the guest.
     */
    static
    HostPincodeCallStep with(Session session) {
        final GuestReady guestReady = session.config.guestReady();
        // A null step is skipped when added to a Scenario, so the chain goes on without this call.
        if (guestReady == null || TextUtils.isEmpty(guestReady.guestUid())) return null;
        return new HostPincodeCallStep(session, guestReady.guestUid());
    }

    private static final String TAG = "HostPincodeCallStep";

    private final String guestUid;

    private
    HostPincodeCallStep(Session session, String guestUid) {
        super(session);
        this.guestUid = guestUid;
    }

    @Override
    protected void execute() {
        Log.d(TAG, "execute() called");
        // A call already under way, such as one from the guest, is not doubled.
        if (rtcc.call().get() != null) return;
        call(guestUid);
    }

    @Override
    @Event
    public void onCallStatusEvent(StatusEvent event) {
        // CallStep handles the status first; this only adds accepting.
        super.onCallStatusEvent(event);
        switch (event.status()) {
            case RINGING:
                // Every RINGING status is accepted without asking, whichever side started it.
                accept(event.call());
                break;
        }
    }
}
