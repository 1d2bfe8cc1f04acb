/*
 * Callback contract for agent registration. Success delivers the registered Agent next to the
 * Identity response holder, while Error uses the raw ApiCallback and Holder types, so its holder
 * has no typed body.
 */
package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.ApiCallback;
import com.lanmezo.universal.api.JsonApi;

public interface RegisterCallback {

    void onRegisterSuccess(Success result);

    void onRegisterError(Error result);

    class Success extends ApiCallback<JsonApi.Wrapper<Identity>> {

        final Agent agent;

        protected Success(ApiCallback.Holder<JsonApi.Wrapper<Identity>> holder, Agent agent) {
            super(holder);
            this.agent = agent;
        }

        public Agent agent() {
            return agent;
        }
    }

    class Error extends ApiCallback {

        protected Error(ApiCallback.Holder holder) {
            super(holder);
        }
    }
}
