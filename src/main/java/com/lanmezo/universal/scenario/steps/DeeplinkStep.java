/*
 * Parses a URI into a deeplink and either continues with the step it names or runs its action and
 * completes.
 */
package com.lanmezo.universal.scenario.steps;

import android.net.Uri;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.Step;
import com.lanmezo.universal.util.Deeplink;

public
class DeeplinkStep extends Step {
    private final Uri uri;

    public DeeplinkStep(Uri uri) {
        this.uri = uri;
    }

    @Override
    protected void onBind(Scenario scenario) {
        // no op
    }

    /**
     * A step deeplink becomes the next step directly and is not executed. Any other deeplink runs
     * its action with the application context, and the step succeeds with no next step.
     */
    @Override
    protected void run() {
        final Deeplink deeplink = Deeplink.parse(uri);
        if (deeplink instanceof Deeplink.Step) {
            success(((Deeplink.Step) deeplink).step());
            return;
        }

        deeplink.execute(Universal.context());

        success();
    }

    @Override
    protected void onUnbind() {
        // no op
    }

    @Override
    public String toString() {
        return "DeeplinkStep{" +
                "state=\'" + state() + '\'' +
                ", uri=\'" + uri + '\'' +
                '}';
    }
}
