/*
 * Callback contract for sending a lead. Success and Error both pair the ApiCallback holder with a
 * Lead, so an error handler can still read the lead through lead(). Each result is typed on a Lead
 * response wrapper.
 */
package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.ApiCallback;
import com.lanmezo.universal.api.JsonApi;

public interface SendLeadCallback {

    void onSendLeadSuccess(Success result);

    void onSendLeadError(Error result);

    /**
     * The Lead is stored exactly as passed and is exposed through lead().
     */
    class Success extends ApiCallback<JsonApi.Wrapper<Lead>> {
        final Lead lead;

        protected Success(ApiCallback.Holder<JsonApi.Wrapper<Lead>> holder, Lead lead) {
            super(holder);
            this.lead = lead;
        }

        public Lead lead() {
            return lead;
        }
    }

    class Error extends ApiCallback<JsonApi.Wrapper<Lead>> {
        final Lead lead;

        protected Error(ApiCallback.Holder<JsonApi.Wrapper<Lead>> holder, Lead lead) {
            super(holder);
            this.lead = lead;
        }

        public Lead lead() {
            return lead;
        }
    }
}
