/*
 * ACD variant that queues through the Rtcc ACD service using the mask and value given at
 * construction. A request rejected at execute interrupts the step. Queue and ready events only
 * refresh the service notification. While no call exists, losing the network or the registration
 * sets a retry flag, and the request is sent again once the client is both connected and
 * registered. Interrupt cancels the ACD request before the normal teardown.
 */
package com.lanmezo.universal.scenario.steps;

import android.util.Log;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.model.Session;
import com.lanmezo.universal.scenario.Scenario;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.User;
import net.midanex.sdk.event.Event;
import net.midanex.sdk.event.acd.AcdQueueEvent;
import net.midanex.sdk.event.acd.AcdReadyEvent;
import net.midanex.sdk.event.presence.RegistrationEvent;

public class AcdRtccCallStep extends AcdCallStep {

    private static final String TAG = "AcdRtccCallStep";
    private final long mask;
    private final long value;
    private boolean flagRetryAfterConnection;

    AcdRtccCallStep(Session session, long mask, long value) {
        super(session);
        this.mask = mask;
        this.value = value;
    }

    @Override
    protected void onBind(Scenario scenario) {
        super.onBind(scenario);
    }

    @Override
    protected void execute() {
        super.execute();
        // request returns false when it is not accepted; the mask and value are logged and the
        // step is interrupted.
        if(!rtcc.acd().request(mask, value)) {
            Universal.logger().e("AcdRtccCallStep request error: mask:"+mask+" value:"+value);
            interrupt();
        }
    }

    @Event
    public final void onAcdQueueEvent(final AcdQueueEvent event) {
        Log.d(TAG, "onAcdQueueEvent() called with: event = [" + event + "]");
        updateServiceNotification();
    }

    @Event
    public final void onAcdReadyEvent(final AcdReadyEvent event) {
        Log.d(TAG, "onAcdReadyEvent() called with: event = [" + event + "]");
        updateServiceNotification();
    }

    @Event
    @Override
    public void onRtccStatus(Rtcc.Status status) {
        super.onRtccStatus(status);
        // Once a call exists, connection changes are left to the call and never requeue.
        if (rtcc.call().get() != null) {
            return;
        }
        switch (status) {
            case CONNECTED:
                retryAfterConnection();
                break;
            case NETWORK_LOST:
                flagRetryAfterConnection = true;
                break;
        }
    }

    @Event
    @Override
    public void onRegistrationEvent(RegistrationEvent event) {
        super.onRegistrationEvent(event);
        if (rtcc.call().get() != null) {
            return;
        }
        switch (event.status()) {
            case REGISTERED:
                retryAfterConnection();
                break;
            case NOT_REGISTERED:
                flagRetryAfterConnection = true;
                break;
        }
    }

    /**
     * Status and registration events arrive separately, so both conditions are checked each time.
     * For example, if CONNECTED arrives while the user is not yet registered, this returns with
     * the flag kept, and the later REGISTERED event re-runs execute. That resets presence and
     * re-sends the ACD request, and the flag is then cleared so the request is sent once per loss.
     */
    private void retryAfterConnection() {
        final User user = rtcc.user();
        if (!flagRetryAfterConnection ||
                rtcc.status() != Rtcc.Status.CONNECTED ||
                user == null ||
                user.status() != User.Status.REGISTERED) {
            return;
        }
        execute();
        flagRetryAfterConnection = false;
    }

    @Override
    protected void interrupt() {
        rtcc.acd().cancel();
        super.interrupt();
    }
}
