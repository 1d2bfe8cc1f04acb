/*
 * Call step for ACD queue flows: it sets presence online and then waits to be routed to a meeting
 * point. Out-of-band data-channel messages drive it. An ACD info request is acknowledged and
 * answered with client info, and a call request carries a meeting point id that is joined as
 * attendee. Meeting point INVITE or ACCEPT requests start the call, and an incoming call that is
 * RINGING is accepted. The factory picks the HTTP variant when the usecase names a partner, and
 * the Rtcc ACD variant otherwise.
 */
package com.lanmezo.universal.scenario.steps;

import android.text.TextUtils;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.internal.model.DataChannelAction;
import com.lanmezo.universal.internal.model.Payloads;
import com.lanmezo.universal.internal.usecase.PresenceStatus;
import com.lanmezo.universal.model.Session;

import net.midanex.sdk.event.Event;
import net.midanex.sdk.event.call.StatusEvent;
import net.midanex.sdk.event.datachannel.DataChannelOutOfBandEvent;
import net.midanex.sdk.event.meetingpoint.ErrorEvent;
import net.midanex.sdk.event.meetingpoint.RequestEvent;

import org.json.JSONObject;

abstract public class AcdCallStep extends CallStep {

    private static final String TAG = "AcdCallStep";

    private static final String PREFIX_ACD_INFO = "@ACD@INFO";
    private static final String PREFIX_CALL_REQUEST = "@CALL_REQUEST@";

    static AcdCallStep with(Session session) {
        final String partner = session.usecase.partner();
        // A null or empty partner selects the Rtcc variant, which uses the ACD mask and value from
        // the session config.
        return !TextUtils.isEmpty(partner) ? new AcdHttpCallStep(session, partner) :
                new AcdRtccCallStep(session, session.config.acdMask(), session.config.acdValue());
    }

    AcdCallStep(Session session) {
        super(session);
    }

    @Override
    protected void execute() {
        // Subclasses call this first and then add their own request, so presence is online before
        // queueing.
        rtcc.presence().set(PresenceStatus.ONLINE.ordinal());
    }

    @Override
    protected void onDataChannelMessage(DataChannelOutOfBandEvent event) {
        byte[] payload = event.payload();
        if (payload == null) {
            return;
        }

        // The payload is decoded with the platform default charset. Only the two prefixes are
        // routed here, and any other message is ignored.
        String msg = new String(payload);

        if (msg.startsWith(PREFIX_ACD_INFO)) {
            handleAcdInfo(event);
        } else if (msg.startsWith(PREFIX_CALL_REQUEST)) {
            handleCallRequest(msg);
        }
    }

    private void handleAcdInfo(DataChannelOutOfBandEvent event) {
        // ack message
        event.ack(event.id());

        // get sender uid
        final String uid = event.uid();
        // The ack is sent before this check, so a message without a sender uid is still
        // acknowledged but gets no reply.
        if (TextUtils.isEmpty(uid)) {
            return;
        }

        // send ClientInfo in response
        final String clientInfo = PREFIX_ACD_INFO + (new Payloads.ClientInfo(Universal.context(), session())).toJson();
        // The reply reuses the ACD info prefix, followed by the client info JSON, and is sent only
        // to the uid that asked.
        rtcc.dataChannel().send(clientInfo.getBytes(), /* default timeout */ 0, uid);
    }

    private void handleCallRequest(String message) {

        try {
            // The JSON starts right after the prefix. Malformed JSON or a missing "mpi" key
            // throws, and the step is interrupted.
            JSONObject json = new JSONObject(message.substring(PREFIX_CALL_REQUEST.length()));
            final String mpid = json.getString("mpi");
            // Join meeting point, it will trigger the following events
            rtcc.meetingPoint().asAttendee(mpid).join();
        } catch (Exception e) {
            Universal.logger().e(e);
            interrupt();
        }

    }

    @Event
    public void onMeetingPointErrorEvent(final ErrorEvent event) {
        Universal.logger().e(event.message());
        interrupt();
    }

    @Event
    public void onMeetingPointRequestEvent(final RequestEvent event) {
        switch (event.type()) {
            // INVITE deliberately has no break. The invite is accepted only when a uid is present,
            // but the call is started either way.
            case INVITE:
                // Accept the invite, then fall through to start the call
                final String uid = event.uid();
                if (uid != null) {
                    event.meetingPoint().accept(uid);
                }
            case ACCEPT:
                call(event.meetingPoint());
                break;
            default:
                break;
        }
    }

    @Override
    @Event
    public final void onCallStatusEvent(final StatusEvent event) {
        super.onCallStatusEvent(event);
        switch (event.status()) {
            case RINGING:
                // Accept incoming call
                accept(event.call());
                break;
            default:
                // nothing to do here
                break;
        }
    }

    /**
     * AcdCallStep doesn't handle other DataChannel actions.
     *
     * @param action {@link DataChannelAction}
     */
    @SuppressWarnings("EmptyMethod")
    @Override
    protected final void onDataChannelAction(DataChannelAction action) {
    }
}
