/*
 * Resolves a session from the config hash, then continues with the consent flow. Once the service
 * is bound it fetches the reference. It then optionally starts a case report and, when the config
 * carries an invitation, fetches that invitation before moving on. Each asynchronous callback
 * checks that the step is still ACTIVE, and any failure unbinds the service and fails the step.
 * The pending fetch request is kept so interrupt can cancel it.
 */
package com.lanmezo.universal.scenario.steps;

import android.text.TextUtils;
import android.util.Log;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.guest.Invitation;
import com.lanmezo.universal.guest.UniversalGuest;
import com.lanmezo.universal.internal.report.CaseReportSender;
import com.lanmezo.universal.model.Config;
import com.lanmezo.universal.model.Session;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.ScenarioService;
import com.lanmezo.universal.scenario.Step;

import retrofit2.Call;

public
class FetchReferenceStep extends Step
        implements UniversalGuest.FetchReferenceCallback {

    /**
     * Returns null and logs when the config has no hash, so no step is created.
     */
    public static Step next(Config config) {
        if (TextUtils.isEmpty(config.hash())) {
            Universal.logger().e("[hash] must not be null");
            return null;
        }
        return new FetchReferenceStep(config);
    }

    /**
     * Builds a fresh config holding only the use case hash; the hash is not checked here.
     */
    public static Step with(Usecase usecase) {
        Config config = new Config().hash(usecase.hash());
        return new FetchReferenceStep(config);
    }

    private static final String TAG = "FetchReferenceStep";
    private final Config config;
    /**
     * The fetch request still in flight. Each fetch callback clears it before anything else, so
     * interrupt only cancels a request that has not finished.
     */
    private Call<String> fetchReference;

    private
    FetchReferenceStep(Config config) {
        this.config = config;
    }

    @Override
    protected void onBind(Scenario scenario) {
        Universal.register(this);
    }

    @Override
    protected void run() {
        if (!networkExpected()) {
            failure();
            return;
        }
        bindService();
    }

    @Override
    public void onServiceConnected(ScenarioService service) {
        super.onServiceConnected(service);
        Log.d(TAG, "onServiceConnected() called with: service = [" + service + "]");
        fetchReference = Universal.guest().fetchReference(config, this);
    }

    /**
     * When startSessionReport returns true, the flow waits for its callback. Success stores the
     * case report id and continues, and an error fails the step. When it returns false, the flow
     * continues immediately without a report id.
     */
    @Override
    public void onFetchReferenceSuccess(final Session session) {
        fetchReference = null;
        if (!is(Step.State.ACTIVE)) return;

        if (!CaseReportSender.startSessionReport(session, new CaseReportSender.CaseReportCallback() {
            @Override
            public void onCaseReportSuccess(String id) {
                if (!is(Step.State.ACTIVE)) return;
                Log.d(TAG, "onCaseReportSuccess() called with: id = [" + id + "]");
                session.config.caseReportId(id);
                onReferenceFetched(session);
            }

            @Override
            public void onCaseReportError() {
                if (!is(Step.State.ACTIVE)) return;
                Log.e(TAG, "onCaseReportError: ");
                unbindService();
                failure();
            }
        })) {
            onReferenceFetched(session);
        }
    }

    @Override
    public void onFetchReferenceFailure() {
        fetchReference = null;
        if (!is(Step.State.ACTIVE)) return;

        unbindService();
        failure();
    }

    /**
     * An invitation overwrites the config's mpi, uid, suffix and case report id from the fetched
     * invitation. A session report is then started without a callback, and the flow does not wait
     * for it.
     */
    private
    void onReferenceFetched(final Session session) {
        if (session.config.invitation() != null) {
            Universal.guest().fetchInvitation(session, new UniversalGuest.InvitationCallback() {
                @Override
                public void onInvitationSuccess(Invitation invitation) {
                    if (!is(Step.State.ACTIVE)) return;
                    session.config.mpi(invitation.mpi());
                    session.config.uid(invitation.uid());
                    session.config.suffix(invitation.suffix());
                    session.config.caseReportId(invitation.caseReportId());
                    CaseReportSender.startSessionReport(session, null);
                    onReferenceReady(session);
                }

                @Override
                public void onInvitationFailure() {
                    if (!is(Step.State.ACTIVE)) return;
                    unbindService();
                    failure();
                }
            });
        } else {
            onReferenceReady(session);
        }
    }

    private
    void onReferenceReady(Session session) {
        success(ConsentStep.nextStep(session));
    }

    /**
     * Cancels an unfinished reference fetch before the parent interrupt runs.
     */
    @Override
    protected void interrupt() {
        if (fetchReference != null && !fetchReference.isCanceled()) {
            fetchReference.cancel();
        }
        super.interrupt();
    }

    @Override
    protected void onUnbind() {
        Universal.unregister(this);
    }

    @Override
    public String toString() {
        return "FetchReferenceStep{" +
                "hash='" + config.hash() + '\'' +
                '}';
    }
}
