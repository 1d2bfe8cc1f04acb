/*
 * ACD variant that asks a partner over HTTP for an agent instead of using the Rtcc queue. After
 * the base execute sets presence, it requests an agent through the guest API. A response arrives
 * either as the request callback or as an "@INCOMING_REQUEST@" data-channel message. Each response
 * becomes the current HttpAcdRequest: a pending one is posted on the bus, and any other status
 * interrupts the step. Interrupt cancels the outstanding request with the partner before the
 * normal call-step teardown.
 */
package com.lanmezo.universal.scenario.steps;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.guest.AgentHttpAcd;
import com.lanmezo.universal.guest.HttpAcdRequest;
import com.lanmezo.universal.guest.UniversalGuest;
import com.lanmezo.universal.model.Moshi;
import com.lanmezo.universal.model.Session;
import com.lanmezo.universal.scenario.Scenario;

import net.midanex.sdk.event.datachannel.DataChannelOutOfBandEvent;

public class AcdHttpCallStep extends AcdCallStep implements UniversalGuest.CancelAgentCallback, UniversalGuest.RequestAgentCallback {

    private static final String PREFIX_INCOMING_REQUEST = "@INCOMING_REQUEST@";

    private final String partner;
    private HttpAcdRequest httpAcdRequest;

    AcdHttpCallStep(Session session, String partner) {
        super(session);
        this.partner = partner;
    }

    public HttpAcdRequest agentRequest() {
        return httpAcdRequest;
    }

    @Override
    protected void onBind(Scenario scenario) {
        super.onBind(scenario);
    }

    @Override
    protected void execute() {
        super.execute();
        Universal.guest().requestAgent(session(), partner, this);
    }


    @Override
    public void onRequestAgentSuccess(AgentHttpAcd.Result.Data data) {
        handleHttpAgentRequestResponse(data);
    }

    @Override
    public void onRequestAgentError() {
        Universal.logger().e("onRequestAgentError");
        interrupt();
    }

    @Override
    protected void onDataChannelMessage(DataChannelOutOfBandEvent event) {
        // The parent first routes the ACD info and call request prefixes, and this method only
        // adds the incoming request prefix. A body that fails to parse and yields null is ignored.
        super.onDataChannelMessage(event);
        byte[] payload = event.payload();
        if (payload == null) {
            return;
        }

        String msg = new String(payload);
        if (msg.startsWith(PREFIX_INCOMING_REQUEST)) {
            AgentHttpAcd.Result.Data data = Moshi.fromJson(AgentHttpAcd.Result.Data.class, msg.substring(PREFIX_INCOMING_REQUEST.length()));
            if (data != null) {
                handleHttpAgentRequestResponse(data);
            }
        }

    }

    private void handleHttpAgentRequestResponse(AgentHttpAcd.Result.Data data) {
        // Each response replaces the stored request, so agentRequest() always reflects the latest
        // status.
        httpAcdRequest = new HttpAcdRequest(data.id, data.partner, data.estimatedTime, data.status);
        // The field is set before this check, so the interrupt below also sends a cancel for the
        // non-pending request.
        if (!httpAcdRequest.isPending()) {
            interrupt();
            return;
        }
        rtcc.bus().post(httpAcdRequest);
    }

    @Override
    protected void interrupt() {
        if (httpAcdRequest != null) {
            Universal.guest().cancelAgent(session(), httpAcdRequest, this);
            // Clearing the field means a repeated interrupt does not send a second cancel.
            httpAcdRequest = null;
        }
        super.interrupt();
    }


    ////// - UniversalGuest.CancelAgentCallback
    @Override
    public void onCancelAgentSuccess() {
    }

    @Override
    public void onCancelAgentError() {
    }
}
