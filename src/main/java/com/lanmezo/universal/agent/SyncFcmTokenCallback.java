/*
 * Callback contract for syncing the FCM token. Success returns the token string next to the
 * Identity response holder. Error has no payload of its own and can be built with or without a
 * holder.
 */
package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.ApiCallback;
import com.lanmezo.universal.api.JsonApi;

public interface SyncFcmTokenCallback {

    void onSyncFcmTokenSuccess(Success result);

    void onSyncFcmTokenError(Error result);

    class Success extends ApiCallback<JsonApi.Wrapper<Identity>> {

        /**
         * Stores the token as passed, not as it appears in the Identity response.
         */
        private final String fcmToken;

        protected Success(ApiCallback.Holder<JsonApi.Wrapper<Identity>> holder, String fcmToken) {
            super(holder);
            this.fcmToken = fcmToken;
        }

        public String fcmToken() {
            return fcmToken;
        }

    }

    class Error extends ApiCallback<JsonApi.Wrapper<Identity>> {

        protected Error() {
        }

        protected Error(ApiCallback.Holder<JsonApi.Wrapper<Identity>> holder) {
            super(holder);
        }
    }

}
