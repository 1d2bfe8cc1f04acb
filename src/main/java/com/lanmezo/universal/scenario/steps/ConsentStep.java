/*
 * Asks the guest for consent before permissions, when the use case requires it. The static
 * nextStep either skips straight to the permissions step or creates this step. When it runs, this
 * step posts a consent request on the SDK bus. It then waits for a matching result event, reports
 * it and either fails on refusal or moves to permissions on acceptance.
 */
package com.lanmezo.universal.scenario.steps;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.consent.Consent;
import com.lanmezo.universal.consent.ConsentRequestEvent;
import com.lanmezo.universal.consent.ConsentResultEvent;
import com.lanmezo.universal.internal.report.CaseReportSender;
import com.lanmezo.universal.model.Session;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.Step;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.event.Event;

public
class ConsentStep extends Step
        implements Step.WithSession {

    /**
     * Hosts never get a consent step. Guests skip it when the guest use case has no consent or
     * when ignoreConsent is explicitly true; a null ignoreConsent counts as false.
     */
    static
    Step nextStep(Session session) {
        final Usecase usecase = session.usecase;
        if (session.config.role() == Session.Role.HOST) {
            return PermissionsStep.nextStep(session);
        }

        final Consent consent = usecase.guest().consent;
        final Boolean ignoreConsent = session.config.ignoreConsent();

        if (consent == null || ignoreConsent != null && ignoreConsent) {
            return PermissionsStep.nextStep(session);
        }

        return new ConsentStep(session, consent);
    }

    private final Session session;

    private final Consent consent;

    private
    ConsentStep(Session session, Consent consent) {
        this.session = session;
        this.consent = consent;
    }

    @Override
    protected void onBind(Scenario scenario) {
        Universal.register(this);
    }

    /**
     * The service is bound before the request is posted, so a refusal can unbind it.
     */
    @Override
    protected void run() {
        bindService();
        Rtcc.instance().bus().post(new ConsentRequestEvent(consent));
    }

    /**
     * The result is matched against the consent currently configured in the use case, not the one
     * captured at construction. Results with other ids are logged and ignored. Statuses other than
     * REFUSED and ACCEPTED leave the step waiting.
     */
    @Event
    public void onConsentResultEvent(ConsentResultEvent event) {
        final Usecase usecase = session.usecase;
        if (session.config.role() == Session.Role.HOST) throw new UnsupportedOperationException("Agent Consent Result");

        final Consent consent = usecase.guest().consent;

        final Consent consentResult = event.consent();

        if (consent == null || consent.id() != consentResult.id()) {
            Universal.logger().e("Consent not matching with current configuration");
            return;
        }

        CaseReportSender.reportConsent(session, consentResult);

        switch (consentResult.status()) {
            default:
                break;
            case REFUSED:
                unbindService();
                failure("Consent refused");
                break;
            case ACCEPTED:
                Universal.logger().i("Consent accepted");
                success(PermissionsStep.nextStep(session));
                break;
        }
    }

    @Override
    protected void onUnbind() {
        Universal.unregister(this);
    }

    @Override
    public Session session() {
        return session;
    }
}
