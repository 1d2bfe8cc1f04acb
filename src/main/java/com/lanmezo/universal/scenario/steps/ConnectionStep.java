/*
 * Connects the SDK user for a session and picks the call step that follows. After the service
 * binds, it builds a user builder (internal, external or six-digit) from the session role and call
 * distribution, and asks the SDK to connect. SDK status, registration and error events arrive on
 * the bus while the step is registered. Only when the SDK is CONNECTED and the user is REGISTERED
 * does it apply the dead-party timeout, report the user assignment and succeed with the next step.
 * Interrupting disconnects a live SDK first. Only once the SDK is IDLE does it unbind and fail.
 */
package com.lanmezo.universal.scenario.steps;

import android.content.Context;
import android.text.TextUtils;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.Agent;
import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.internal.report.CaseReportSender;
import com.lanmezo.universal.model.Session;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.ScenarioService;
import com.lanmezo.universal.scenario.Step;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.User;
import net.midanex.sdk.event.Event;
import net.midanex.sdk.event.presence.RegistrationEvent;
import net.midanex.sdk.util.Utils;

public
class ConnectionStep extends Step
        implements Step.WithSession {

    private final Session session;

    ConnectionStep(Session session) {
        this.session = session;
    }

    @Override
    public Session session() {
        return session;
    }

    @Override
    protected void onBind(Scenario scenario) {
        Universal.register(this);
    }

    /**
     * The connection itself starts in onServiceConnected, once bindService has bound the service.
     */
    @Override
    protected void run() {
        Universal.ar().checkArCoreAvailability();
        bindService();
    }

    /**
     * The step is interrupted when no network is expected, or when building or connecting the user
     * throws. This includes the NullPointerException raised for a missing call distribution. In
     * that case the builder in the log message may still be null.
     */
    @Override
    public void onServiceConnected(ScenarioService service) {
        super.onServiceConnected(service);
        if (!networkExpected()) {
            interrupt();
            return;
        }
        User.Builder<?, ?> builder = null;
        try {
            builder = createUser(session, Universal.context());
            Rtcc.instance().connect(builder);
        } catch (Exception e) {
            e.printStackTrace();
            Universal.logger().e("Unable to connect this user: " + builder);
            interrupt();
        }
    }

    /**
     * ATTENDEE is tested before the distribution, so an attendee always gets an external user.
     * Otherwise a HOST gets an internal user for DIRECT and CODE. Other roles get an external user
     * for DIRECT and a six-digit user for CODE. ACD always gives an external user. For example, a
     * GUEST with CODE gets a six-digit builder keyed by the config pin.
     */
    private static User.Builder<?, ?> createUser(Session session, Context context) {
        final Usecase.CallDistribution callDistribution = session.usecase.callDistribution();
        if (callDistribution == null) throw new NullPointerException("Call Distribution is null");
        final Session.Role role = session.config.role();

        if (role == Session.Role.ATTENDEE) { // test the role first
            return createExternalUser(session, context);
        }

        switch (callDistribution) {
            default:
                throw new AssertionError("Invalid configuration mode to create a user: " + callDistribution);
            case DIRECT:
                return role == Session.Role.HOST
                        ? createInternalUser(session, context)
                        : createExternalUser(session, context);
            case CODE:
                return role == Session.Role.HOST
                        ? createInternalUser(session, context)
                        : createSixDigitsUser(session, context);
            case ACD:
                return createExternalUser(session, context);
        }
    }

    /**
     * Authenticates with the session's token rather than its uid, and carries the uid as an extra
     * instead.
     */
    private static
    User.Internal.Builder createInternalUser(Session session, Context context) {

        final User.Internal.Builder builder = User.internal(session.appId(), session.rtccToken());
        builder.extras().putString("uid", session.uid());

        configureUserWithDefaultValues(builder, session, context);

        return builder;
    }

    private static
    User.External.Builder createExternalUser(Session session, Context context) {

        final User.External.Builder builder = User.external(session.appId(), session.uid());

        configureUserWithDefaultValues(builder, session, context);

        return builder;
    }

    private static
    User.SixDigits.Builder createSixDigitsUser(Session session, Context context) {

        final User.SixDigits.Builder builder = User.sixDigits(session.appId(), session.config.pin());

        configureUserWithDefaultValues(builder, session, context);

        return builder;
    }

    /**
     * An empty suffix is replaced by a generated one and written back into the config, so later
     * reads of config.suffix() see the same value. Only external and six-digit builders receive
     * the suffix. Internal builders get just the hap and display name.
     */
    private static
    <U extends User.Builder<?, ?>>
    U configureUserWithDefaultValues(U builder, Session session, Context context) {

        builder.hap(session.hap());
        builder.displayName(createDisplayName(session, context));
        if (TextUtils.isEmpty(session.config.suffix())) {
            session.config.suffix(Utils.safeSuffix(null));
        }

        final String suffix = session.config.suffix();

        if (builder instanceof User.External.Builder) {
            ((User.External.Builder) builder).suffix(suffix);
        } else if (builder instanceof User.SixDigits.Builder) {
            ((User.SixDigits.Builder) builder).suffix(suffix);
        }

        return builder;
    }

    /**
     * Uses this order: the agent name for a HOST with a current agent, then a non-empty session
     * reference, then an empty name for CODE distribution, and otherwise the device name. A HOST
     * with no agent falls through to the later choices.
     */
    private static
    String createDisplayName(Session session, Context context) {

        if (session.config.role() == Session.Role.HOST) {
            final Agent agent = Universal.agent().get();
            if (agent != null) {
                return agent.name();
            }
        }

        final String reference = session.reference();
        if (!TextUtils.isEmpty(reference)) {
            return reference;
        }

        final Usecase usecase = session.usecase;
        if (usecase.callDistribution() == Usecase.CallDistribution.CODE) {
            return "";
        }
        return com.lanmezo.universal.util.Utils.deviceName(context);
    }

    /**
     * CONNECTED is one of two triggers for onUserConnected, because connection and registration
     * can be reported in either order.
     */
    @Event
    public void onRtccStatus(Rtcc.Status status) {
        switch (status) {
            default:
                break;
            case CONNECTED:
                onUserConnected();
                break;
        }
    }

    /**
     * Every error except DISCONNECTED is shown to the user. For DISCONNECTED, NETWORK_ERROR and
     * BAD_CREDENTIALS, a non-idle SDK is disconnected, which is expected to produce further
     * events. Once it is idle, interrupt takes its IDLE branch and fails the step.
     */
    @Event
    public void onRtccError(Rtcc.Error error) {
        if (error != Rtcc.Error.DISCONNECTED) {
            toastConnectionError(error);
        }
        switch (error) {
            default:
                break;

            case DISCONNECTED:
            case NETWORK_ERROR:
            case BAD_CREDENTIALS:
                if (Rtcc.instance().status() != Rtcc.Status.IDLE) {
                    Rtcc.instance().disconnect();
                } else {
                    interrupt();
                }
                break;
        }
    }

    @Event
    public void onRegistrationEvent(RegistrationEvent event) {
        if (event.status() == User.Status.REGISTERED) {
            onUserConnected();
        }
    }

    /**
     * Synchronized because the status and registration handlers can both call it. It proceeds only
     * when both the connected and registered states already hold, so whichever event arrives
     * second does the work. The ACTIVE check skips calls once the step has left the active state.
     */
    private
    synchronized void onUserConnected() {
        if (!is(Step.State.ACTIVE)) return;

        final Rtcc rtcc = Rtcc.instance();
        final User user = rtcc.user();

        if (rtcc.status() != Rtcc.Status.CONNECTED || user == null || user.status() != User.Status.REGISTERED) {
            Universal.logger().d("Wait for full CONNECTED/REGISTERED rtcc: %s user: %s", rtcc.status(), user != null ? user.status() : null);
            return;
        }

        rtcc.utils().setDeadPartyTimeout(session.config.deadPartyTimeout());

        CaseReportSender.reportUserAssigned(session, user);

        final Step step = nextStep();
        if (step == null) {
            interrupt();
            return;
        }

        success(step);
    }

    /**
     * GUEST maps DIRECT, CODE and ACD to their own call steps, and any other value yields null.
     * HOST supports only CODE and throws for every other distribution. ATTENDEE ignores the
     * distribution. A null result, including a null returned by a step's with() factory, makes
     * onUserConnected interrupt the step.
     */
    private
    Step nextStep() {
        final Session.Role role = session.config.role();
        final Usecase.CallDistribution callDistribution = session.usecase.callDistribution();

        if (callDistribution == null) return null;

        switch (role) {
            case GUEST:
                switch (callDistribution) {
                    case DIRECT:
                        return DirectCallStep.with(session);
                    case CODE:
                        return GuestPincodeCallStep.with(session);
                    case ACD:
                        return AcdCallStep.with(session);
                }
                break;
            case HOST:
                switch (callDistribution) {
                    case CODE:
                        return HostPincodeCallStep.with(session);
                    default:
                        throw new UnsupportedOperationException(callDistribution + " ~ " + session.config.role());
                }
            case ATTENDEE:
                return AttendeeCallStep.with(session);
        }
        return null;
    }

    @Override
    public void onServiceDisconnected() {
        super.onServiceDisconnected();
    }

    /**
     * CONNECTED, CONNECTING, NETWORK_LOST and DISCONNECTING only request a disconnect; the step is
     * failed later, once an error event finds the SDK idle. Other statuses leave the step as it
     * is.
     */
    @Override
    protected void interrupt() {
        final Rtcc rtcc = Rtcc.instance();
        switch (rtcc.status()) {
            default:
                break;
            case IDLE:
                unbindService();
                failure();
                break;

            case CONNECTED:
            case CONNECTING:
            case NETWORK_LOST:
            case DISCONNECTING:
                rtcc.disconnect();
                break;
        }
    }

    @Override
    protected void onUnbind() {
        Universal.unregister(this);
    }
}
