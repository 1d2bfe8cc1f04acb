/*
 * Callback contract for requesting a temporary token. Success and Error both carry a
 * TemporaryToken next to the response holder, so an error handler can still read the token. Each
 * result is typed on a TemporaryToken response wrapper.
 */
package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.ApiCallback;
import com.lanmezo.universal.api.JsonApi;

public interface RequestTemporaryTokenCallback {

    void onRequestTemporaryTokenSuccess(Success result);

    void onRequestTemporaryTokenError(Error result);

    class Error extends ApiCallback<JsonApi.Wrapper<TemporaryToken>> {

        final TemporaryToken temporaryToken;

        /**
         * Both constructor arguments are required here, because this Error has no holder-less
         * form.
         */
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
         * Package-private, unlike the protected constructors in this interface, so subclasses
         * outside this package cannot call it.
         */
        Success(ApiCallback.Holder<JsonApi.Wrapper<TemporaryToken>> holder, TemporaryToken temporaryToken) {
            super(holder);
            this.temporaryToken = temporaryToken;
        }

        public TemporaryToken temporaryToken() {
            return temporaryToken;
        }
    }
}
