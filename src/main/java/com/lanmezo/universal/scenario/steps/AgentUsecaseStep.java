/*
 * Host-side step started by a GuestReady push: it fetches the usecase the guest chose and hands
 * off to consent. with() builds a step only when the message matches the agent's current code,
 * setting the config to the HOST role. run needs network and a registered agent, and then binds
 * the scenario service. The fetch starts once the service is connected. Success ends the step with
 * the consent flow for a new Session, and an error releases the service and interrupts.
 */
package com.lanmezo.universal.scenario.steps;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.Code;
import com.lanmezo.universal.agent.FetchUsecaseCallback;
import com.lanmezo.universal.fcm.messages.GuestReady;
import com.lanmezo.universal.model.Config;
import com.lanmezo.universal.model.Session;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.ScenarioService;
import com.lanmezo.universal.scenario.Step;

/**
 * Fetch usecase Info using the id from a GuestReady message.
 */
public class AgentUsecaseStep extends Step implements FetchUsecaseCallback {

    final Config config;
    private final String usecaseId;

    public static AgentUsecaseStep with(GuestReady message) {
        final Code currentCode = Universal.agent().code();
        // Returns null when there is no current code or the message is for another code, so
        // callers must check for null.
        if (currentCode != null && message.correspondsTo(currentCode)) {
            return new AgentUsecaseStep(new Config().role(Session.Role.HOST).code(currentCode).guestReady(message), String.valueOf(message.usecaseId()));
        }
        return null;
    }

    private AgentUsecaseStep(Config config, String usecaseId) {
        this.config = config;
        this.usecaseId = usecaseId;
    }

    @Override
    protected void onBind(Scenario scenario) {

    }

    @Override
    protected void run() {
        if (!networkExpected()) {
            // networkExpected has already shown the toast, so only the failure is left to do.
            failure();
            return;
        }
        if (Universal.agent().get() == null) {
            // User is not registered anymore
            failure();
        } else {
            // When the service is already bound, onServiceConnected runs at once and the fetch
            // starts inside this call.
            bindService();
        }
    }

    @Override
    public void onServiceConnected(ScenarioService scenarioService) {
        super.onServiceConnected(scenarioService);
        Universal.agent().fetchUsecase(usecaseId, this);
    }

    @Override
    protected void onUnbind() {

    }

    @Override
    public void onFetchUsecaseSuccess(final Success success) {
        success(ConsentStep.nextStep(new Session(config, success.usecase())));
    }

    @Override
    public void onFetchUsecaseError(Error error) {
        // The service is released first, so the default interrupt finds nothing bound and only
        // finishes the step as a failure.
        unbindService();
        interrupt();
    }
}
