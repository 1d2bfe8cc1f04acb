package com.lanmezo.universal.util;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.api.Environment;
import com.lanmezo.universal.model.Config;
import com.lanmezo.universal.model.Session;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.steps.AgentRegistrationStep;
import com.lanmezo.universal.scenario.steps.FetchReferenceStep;

/**
 * A link that starts the SDK, read from its query parameters (scheme, host and path are left to
 * the manifest filters):
 * <ul>
 * <li>{@code token}: an agent's temporary token, which registers the agent in the environment named
 * in the token;</li>
 * <li>{@code hash}: a guest's usecase reference, with optional {@code pin} (pin code call),
 * {@code invitation} (joins that conference as attendee), {@code callee} or {@code uid} (direct
 * call), {@code referrer} and {@code env} (prod, ppr or qualif).</li>
 * </ul>
 * Any other link is invalid and does nothing but log.
 */
public abstract class Deeplink {

    private static final String PARAM_TOKEN = "token";
    private static final String PARAM_HASH = "hash";
    private static final String PARAM_PIN = "pin";
    private static final String PARAM_INVITATION = "invitation";
    private static final String PARAM_CALLEE = "callee";
    private static final String PARAM_UID = "uid";
    private static final String PARAM_REFERRER = "referrer";
    private static final String PARAM_ENVIRONMENT = "env";

    public static Deeplink parse(Uri uri) {
        // An opaque URI such as mailto: has no query to read; getQueryParameter throws on it.
        if (uri == null || !uri.isHierarchical()) {
            return new Invalid(uri);
        }

        final String token = uri.getQueryParameter(PARAM_TOKEN);
        // A token wins over every other parameter, which are then ignored.
        if (!TextUtils.isEmpty(token)) {
            // The environment comes from the token, not from env.
            final Config config = new Config().environment(Environment.with(token));
            return new Step(uri, AgentRegistrationStep.with(token, config));
        }

        // Absent parameters are null.
        final Config config = new Config()
                .hash(uri.getQueryParameter(PARAM_HASH))
                .pin(uri.getQueryParameter(PARAM_PIN))
                .calleeId(uri.getQueryParameter(PARAM_CALLEE))
                .uid(uri.getQueryParameter(PARAM_UID))
                .referrer(uri.getQueryParameter(PARAM_REFERRER))
                .environment(Environment.with(uri.getQueryParameter(PARAM_ENVIRONMENT)));
        final String invitation = uri.getQueryParameter(PARAM_INVITATION);
        if (!TextUtils.isEmpty(invitation)) {
            // The invitation must parse as a decimal int. A non-number or overflow makes the whole
            // link invalid rather than being ignored.
            try {
                // An invitation always makes the session an attendee.
                config.invitation(Integer.valueOf(invitation)).role(Session.Role.ATTENDEE);
            } catch (NumberFormatException e) {
                return new Invalid(uri);
            }
        }
        // FetchReferenceStep gives no step without a hash.
        final com.lanmezo.universal.scenario.Step step = FetchReferenceStep.next(config);
        // Without a step, the link is invalid and only logs.
        return step != null ? new Step(uri, step) : new Invalid(uri);
    }

    protected final Uri uri;

    Deeplink(Uri uri) {
        this.uri = uri;
    }

    public abstract void execute(Context context);

    /**
     * A link that starts a scenario with its step.
     */
    public static class Step extends Deeplink {

        private final com.lanmezo.universal.scenario.Step step;

        Step(Uri uri, com.lanmezo.universal.scenario.Step step) {
            super(uri);
            this.step = step;
        }

        public com.lanmezo.universal.scenario.Step step() {
            return step;
        }

        @Override
        public void execute(Context context) {
            // A new scenario with this single step is handed to Universal to start.
            Universal.start(Scenario.with(step));
        }
    }

    static class Invalid extends Deeplink {

        Invalid(Uri uri) {
            super(uri);
        }

        @Override
        public void execute(Context context) {
            Universal.logger().e("Invalid deeplink [%s]", uri);
        }
    }
}
