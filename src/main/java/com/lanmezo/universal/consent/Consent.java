/*
 * Holds the texts of a consent prompt (title, message, terms link and button labels) together with
 * its answer state, and is built through the nested Builder. Status starts PENDING; accept() or
 * refuse() record the answer and post a ConsentResultEvent carrying this object on the SDK bus, so
 * listeners can read the outcome from it. The two answer methods are synchronized on the instance,
 * while the getters read status without taking the lock.
 */
package com.lanmezo.universal.consent;

import com.lanmezo.universal.Universal;

import net.midanex.sdk.Rtcc;

public final class Consent {
    private final int id;
    private final String title;
    private final String message;
    private final String termsLabel;
    private final String termsUrl;
    private final String positiveButton;
    private final String negativeButton;

    /**
     * Only accept() and refuse() change this, and every new instance begins PENDING.
     */
    private Status status = Status.PENDING;

    /**
     * Private so that instances come only from Builder.build(); none of the text fields are
     * checked, so any of them may be null.
     */
    private Consent(int id, String title, String message, String termsLabel, String termsUrl, String positiveButton, String negativeButton) {
        this.id = id;
        this.title = title;
        this.message = message;

        this.termsLabel = termsLabel;
        this.termsUrl = termsUrl;

        this.positiveButton = positiveButton;
        this.negativeButton = negativeButton;
    }

    public int id() { return id; }

    public String title() { return title; }

    public String message() { return message; }

    public String termsLabel() { return termsLabel; }

    public String termsUrl() { return termsUrl; }

    public String positiveButton() { return positiveButton; }

    public String negativeButton() { return negativeButton; }

    public boolean isPending() { return status == Status.PENDING; }

    /**
     * A second answer is not rejected: a non-pending status only logs a warning, then the status
     * is overwritten with ACCEPTED and another result event is posted.
     */
    public synchronized void accept() {
        if (status != Status.PENDING) {
            Universal.logger().w("Consent already accepted or refused!");
        }
        status = Status.ACCEPTED;
        Rtcc.instance().bus().post(new ConsentResultEvent(this));
    }

    public boolean isAccepted() {
        return status == Status.ACCEPTED;
    }

    /**
     * Mirrors accept(): a repeat answer logs a warning but still sets REFUSED and posts a new
     * ConsentResultEvent, so listeners may see more than one result for the same id.
     */
    public synchronized void refuse() {
        if (status != Status.PENDING) {
            Universal.logger().w("Consent already accepted or refused!");
        }
        status = Status.REFUSED;
        Rtcc.instance().bus().post(new ConsentResultEvent(this));
    }

    public boolean isRefused() {
        return status == Status.REFUSED;
    }

    public Status status() {
        return status;
    }

    @Override
    public String toString() {
        return "Consent{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", message='" + message + '\'' +
                ", positiveButton='" + positiveButton + '\'' +
                ", negativeButton='" + negativeButton + '\'' +
                ", termsLabel='" + termsLabel + '\'' +
                ", termsUrl='" + termsUrl + '\'' +
                ", status=" + status +
                '}';
    }

    /**
     * Only the id is required; each setter is optional and returns this for chaining, and any
     * field left unset stays null.
     */
    public static final class Builder {
        private final int id;
        private String title;
        private String message;
        private String termsLabel;
        private String termsUrl;
        private String positiveButton;
        private String negativeButton;

        public Builder(int id) {
            this.id = id;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public Builder termsLabel(String termsLabel) {
            this.termsLabel = termsLabel;
            return this;
        }

        public Builder termsUrl(String termsUrl) {
            this.termsUrl = termsUrl;
            return this;
        }

        public Builder positiveButton(String positiveButton) {
            this.positiveButton = positiveButton;
            return this;
        }

        public Builder negativeButton(String negativeButton) {
            this.negativeButton = negativeButton;
            return this;
        }

        /**
         * Can be called more than once; each call yields a new PENDING Consent from the field
         * values at that moment.
         */
        public Consent build() {
            return new Consent(id, title, message, termsLabel, termsUrl, positiveButton, negativeButton);
        }
    }

    public enum Status { PENDING, ACCEPTED, REFUSED }
}
