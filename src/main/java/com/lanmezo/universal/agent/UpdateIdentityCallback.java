package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.ApiCallback;
import com.lanmezo.universal.api.JsonApi;

/**
 * Callbacks for a partial identity update; Success hands back the raw identity document so the
 * caller extracts what it needs.
 */
interface UpdateIdentityCallback {

    void onUpdateIdentitySuccess(Success success);

    void onUpdateIdentityError(Error error);

    class Success extends ApiCallback<JsonApi.Wrapper<Identity>> {

        private final JsonApi.Wrapper<Identity> body;

        /**
         * body is the decoded identity document, returned by body() as given.
         */
        protected Success(ApiCallback.Holder<JsonApi.Wrapper<Identity>> holder, JsonApi.Wrapper<Identity> body) {
            super(holder);
            this.body = body;
        }

        /**
         * The included array of the document comes with it, if the server sent one.
         */
        public JsonApi.Wrapper<Identity> body() {
            return body;
        }
    }

    class Error extends ApiCallback<JsonApi.Wrapper<Identity>> {

        /**
         * Holder-less constructor for failures raised without a request.
         */
        protected Error() {
        }

        /**
         * Error tied to the holder of the failed request.
         */
        protected Error(ApiCallback.Holder<JsonApi.Wrapper<Identity>> holder) {
            super(holder);
        }
    }

}
