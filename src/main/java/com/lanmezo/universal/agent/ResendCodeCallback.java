/*
 * Callback contract for resending a pincode. Both results are typed on a Pincode response wrapper
 * and carry a Code, which handlers read through code(). Error can be created with the code alone,
 * without a holder.
 */
package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.ApiCallback;
import com.lanmezo.universal.api.JsonApi;

public interface ResendCodeCallback {

    void onResendCodeSuccess(Success result);

    void onResendCodeError(Error result);

    class Error extends ApiCallback<JsonApi.Wrapper<Pincode>> {

        final Code code;

        /**
         * Holder-less error: it calls no super constructor, so only the code is available to the
         * handler.
         */
        protected Error(Code code) {
            this.code = code;
        }

        protected Error(ApiCallback.Holder<JsonApi.Wrapper<Pincode>> holder, Code code) {
            super(holder);
            this.code = code;
        }

        public Code code() {
            return code;
        }
    }

    class Success extends ApiCallback<JsonApi.Wrapper<Pincode>> {

        final Code code;

        protected Success(ApiCallback.Holder<JsonApi.Wrapper<Pincode>> holder, Code code) {
            super(holder);
            this.code = code;
        }

        public Code code() {
            return code;
        }
    }

}
