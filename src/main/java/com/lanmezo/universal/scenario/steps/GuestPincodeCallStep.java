/*
 * Places a guest call through a meeting point pin code. On execute it announces itself on the data
 * channel and notifies the agent through the guest API. It dials the pin when the agent answers
 * with CALL. A meeting point ACCEPT request also starts the call. Errors from the agent
 * notification or the meeting point interrupt the step.
 */
package com.lanmezo.universal.scenario.steps;

import android.text.TextUtils;
import android.util.Log;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.guest.Calls;
import com.lanmezo.universal.guest.UniversalGuest;
import com.lanmezo.universal.internal.model.Payloads;
import com.lanmezo.universal.model.Session;
import com.lanmezo.universal.scenario.Step;

import net.midanex.sdk.event.Event;
import net.midanex.sdk.event.call.StatusEvent;
import net.midanex.sdk.event.meetingpoint.ErrorEvent;
import net.midanex.sdk.event.meetingpoint.RequestEvent;

public
class GuestPincodeCallStep
        extends CallStep {

    /**
     * Returns null when the config has no pin, so no step is created.
     */
    public static
    GuestPincodeCallStep with(Session session) {
        final String pincode = session.config.pin();
        if (TextUtils.isEmpty(pincode)) return null;
        return new GuestPincodeCallStep(session, pincode);
    }

    private static final String TAG = "GuestPincodeCallStep";

    private final String pincode;

    private
    GuestPincodeCallStep(Session session, String pincode) {
        super(session);
        this.pincode = pincode;
    }

    /**
     * The data channel message goes to the config callee id when set, or otherwise to the literal
     * "recipient". The agent notification callback ignores actions other than CALL, and both
     * callbacks do nothing once the step is no longer ACTIVE.
     */
    @Override
    protected void execute() {
        Log.d(TAG, "execute() called");
        final String calleeId = session().config.calleeId();
        final String recipient = TextUtils.isEmpty(calleeId) ? "recipient" : calleeId;
        final String data = "SIPOK@@" + new Payloads.ClientInfo(Universal.context(), session()).toJson();
        sendDataChannel(recipient, data);

        Universal.guest().notifyAgent(session(), new UniversalGuest.NotifyAgentCallback() {
            @Override
            public void onNotifyAgentSuccess(Calls.Action action) {
                if (!is(Step.State.ACTIVE)) return;

                switch (action) {
                    case CALL:
                        call(pincode);
                        break;
                }
            }

            @Override
            public void onNotifyAgentError() {
                if (!is(Step.State.ACTIVE)) return;

                interrupt();
            }
        });
    }

    /**
     * The parent handler runs first. The only local reaction is accepting the call on RINGING.
     */
    @Override
    @Event
    public void onCallStatusEvent(StatusEvent event) {
        super.onCallStatusEvent(event);
        switch (event.status()) {
            case ACTIVE:
                // no op
                break;
            case ENDED:
                // no op
                break;
            case RINGING:
                accept(event.call());
                break;
        }
    }

    /**
     * Only errors for meeting points where this user is an attendee are handled. Each one is
     * logged and interrupts the step.
     */
    @Event
    public void onMeetingPointErrorEvent(ErrorEvent event) {
        if (!event.meetingPoint().isAttendee()) return;
        Universal.logger().e(event.message());
        interrupt();
    }

    /**
     * For attendee meeting points, an ACCEPT request calls that meeting point. Other request types
     * are only logged.
     */
    @Event
    public void onMeetingPointRequestEvent(RequestEvent event) {
        if (!event.meetingPoint().isAttendee()) return;

        Universal.logger().d(event.toString());

        switch (event.type()) {
            case ACCEPT:
                call(event.meetingPoint());
                break;
        }
    }
}
