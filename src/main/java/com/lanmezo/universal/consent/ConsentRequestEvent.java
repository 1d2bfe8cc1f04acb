/*
 * Bus event wrapping a Consent as the subject of a consent request.
 */
package com.lanmezo.universal.consent;

public class ConsentRequestEvent {
    private final Consent consent;

    public ConsentRequestEvent(Consent consent) {
        this.consent = consent;
    }

    public Consent consent() {
        return consent;
    }
}
