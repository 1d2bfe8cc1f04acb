/*
 * Callback contract for an agent refresh whose response is an Identity wrapper. Success carries
 * the agent, the usecase list, the consent and the code alongside the ApiCallback holder; Error
 * can be built with or without a holder.
 */
package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.ApiCallback;
import com.lanmezo.universal.api.JsonApi;

import java.util.List;

public interface RefreshCallback {

    void onRefreshSuccess(Success result);

    void onRefreshError(Error result);

    class Success extends ApiCallback<JsonApi.Wrapper<Identity>> {

        private final Agent agent;
        private final List<Usecase> usecases;
        private final Consent consent;
        private final Code code;

        /**
         * Values are stored exactly as passed; nothing here checks them for null or copies the
         * list.
         */
        protected Success(ApiCallback.Holder<JsonApi.Wrapper<Identity>> holder, Agent agent, List<Usecase> usecases, Consent consent, Code code) {
            super(holder);
            this.agent = agent;
            this.usecases = usecases;
            this.consent = consent;
            this.code = code;
        }

        public Agent agent() {
            return agent;
        }

        public List<Usecase> usecases() {
            return usecases;
        }

        public Consent consent() {
            return consent;
        }
        public Code code() {
            return code;
        }

    }

    class Error extends ApiCallback<JsonApi.Wrapper<Identity>> {

        /**
         * Builds an error without calling super(holder), so it carries no response holder.
         */
        protected Error() {
        }

        protected Error(ApiCallback.Holder<JsonApi.Wrapper<Identity>> holder) {
            super(holder);
        }
    }
}
