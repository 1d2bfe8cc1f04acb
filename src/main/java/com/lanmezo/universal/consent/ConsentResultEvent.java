/*
 * Bus event posted by Consent.accept() and refuse(); its constructor is package-private.
 */
package com.lanmezo.universal.consent;

public class ConsentResultEvent {
    private final Consent consent;

    ConsentResultEvent(Consent consent) {
        this.consent = consent;
    }

    public Consent consent() {
        return consent;
    }
}
