/*
 * Places a direct call as the guest. It sends a request over the data channel to the callee,
 * carrying client info as JSON, and auto-accepts the incoming call when it rings. A decline
 * message received on the data channel interrupts the step.
 */
package com.lanmezo.universal.scenario.steps;

import android.text.TextUtils;
import android.util.Log;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.internal.model.Payloads;
import com.lanmezo.universal.model.Config;
import com.lanmezo.universal.model.Session;

import java.util.Arrays;

import net.midanex.sdk.event.Event;
import net.midanex.sdk.event.call.StatusEvent;
import net.midanex.sdk.event.datachannel.DataChannelOutOfBandEvent;

public
class DirectCallStep extends CallStep {

    /**
     * The callee is the config callee id when set, or else the config uid. The factory returns
     * null when both are empty, which the connection step treats as no next step.
     */
    public static DirectCallStep with(Session session) {
        final Config config = session.config;
        final String calleeId = config.calleeId();
        final String callee = !TextUtils.isEmpty(calleeId) ? calleeId : config.uid();
        if (TextUtils.isEmpty(callee)) return null;
        return new DirectCallStep(session, callee);
    }

    private static final String TAG = "DirectCallStep";
    private static final byte[] PREFIX_DIRECT_ACCEPT = "@DIRECT_ACCEPT@".getBytes();
    private static final byte[] PREFIX_DIRECT_DECLINE = "@DIRECT_DECLINE@".getBytes();
    private static final String PREFIX_DIRECT_REQUEST = "@DIRECT_REQUEST@";

    private final String uid;

    private
    DirectCallStep(Session session, String uid) {
        super(session);
        this.uid = uid;
    }

    @Override
    protected void execute() {
        Log.d(TAG, "execute() called");
        sendDataChannel(uid, PREFIX_DIRECT_REQUEST + new Payloads.ClientInfo(Universal.context(), session()).toJson());
    }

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
     * After the parent handling, the step is interrupted only when the payload equals the decline
     * bytes.
     */
    @Override
    protected void onDataChannelMessage(DataChannelOutOfBandEvent event) {
        super.onDataChannelMessage(event);
        final byte[] payload = event.payload();
        if (!Arrays.equals(payload, PREFIX_DIRECT_ACCEPT) && Arrays.equals(payload, PREFIX_DIRECT_DECLINE)) {
            Universal.logger().i("Remote user declined direct call");
            interrupt();
        }
    }

}
