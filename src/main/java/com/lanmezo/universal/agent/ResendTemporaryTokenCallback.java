/*
 * Callback contract for resending a temporary token. Both results carry a TemporaryToken and are
 * typed on a TemporaryToken response wrapper. Error has two forms: one with the response holder
 * and one with the token alone.
 */
package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.ApiCallback;
import com.lanmezo.universal.api.JsonApi;

public interface ResendTemporaryTokenCallback {

    void onResendTemporaryTokenSuccess(Success result);

    void onResendTemporaryTokenError(Error result);

    class Error extends ApiCallback<JsonApi.Wrapper<TemporaryToken>> {

        final TemporaryToken temporaryToken;

        /**
         * Builds an error from the token alone, without calling super(holder), so it carries no
         * response holder.
         */
        protected Error(TemporaryToken temporaryToken) {
            this.temporaryToken = temporaryToken;
        }

        protected Error(ApiCallback.Holder<JsonApi.Wrapper<TemporaryToken>> holder, TemporaryToken temporaryToken) {
            super(holder);
            this.temporaryToken = temporaryToken;
        }

        public TemporaryToken temporaryToken() {
            return temporaryToken;
        }
    }

    class Success extends ApiCallback<JsonApi.Wrapper<TemporaryToken>> {

        final TemporaryToken temporaryToken;

        /**
         * Unlike Error, Success always takes a holder together with the token.
         */
        protected Success(ApiCallback.Holder<JsonApi.Wrapper<TemporaryToken>> holder, TemporaryToken temporaryToken) {
            super(holder);
            this.temporaryToken = temporaryToken;
        }

        public TemporaryToken temporaryToken() {
            return temporaryToken;
        }
    }

}
