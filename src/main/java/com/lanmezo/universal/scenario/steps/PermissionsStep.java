package com.lanmezo.universal.scenario.steps;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.model.Session;
import com.lanmezo.universal.permission.Permissions;
import com.lanmezo.universal.permission.PermissionsActivity;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.Step;

/**
 * Asks for the camera and microphone permissions the call needs, then hands over to the
 * connection; the step is skipped when they are already granted.
 */
public
class PermissionsStep extends Step
        implements Step.WithSession {

    static
    Step nextStep(Session session) {
        // With the permissions already granted, this step is never built, and the connection step
        // takes its place.
        if (Permissions.hasRequiredPermissions(Universal.context())) {
            return new ConnectionStep(session);
        }
        return new PermissionsStep(session);
    }

    private final Session session;

    private
    PermissionsStep(Session session) {
        this.session = session;
    }

    @Override
    public Session session() {
        return session;
    }

    @Override
    protected void onBind(Scenario scenario) {
        // no op
    }

    @Override
    protected void run() {
        // Checked again, as the permissions may have changed since the step was built.
        if (Permissions.hasRequiredPermissions(Universal.context())) {
            // The connection step is passed as follower, so it replaces the rest of the chain.
            success(new ConnectionStep(session));
            return;
        }
        // The answer comes back later from another activity, and the scenario may have been
        // interrupted meanwhile.
        PermissionsActivity.start(Universal.context(), new PermissionsActivity.PermissionsResultReceiver() {
            @Override
            protected void onPermissionsGranted() {
                // A late answer after the step has stopped is dropped, so it cannot move the
                // scenario on.
                if (!is(State.ACTIVE)) return;
                success(new ConnectionStep(session));
            }

            @Override
            protected void onPermissionsDenied(boolean neverAskAgain) {
                if (!is(State.ACTIVE)) return;
                // The service is released before failing, and the failure without followers ends
                // the scenario.
                unbindService();
                failure("Permissions denied");
            }
        }, Permissions.REQUIRED_PERMISSIONS);
    }

    @Override
    protected void onUnbind() {
        // no op
    }
}
