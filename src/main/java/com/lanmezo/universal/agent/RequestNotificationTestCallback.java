/*
 * Callback contract for requesting a test notification. Both results are typed on Void, so neither
 * carries a response body, and Error can also be built without a holder.
 */
package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.ApiCallback;

public interface RequestNotificationTestCallback {

    void onRequestNotificationTestSuccess(Success result);

    void onRequestNotificationTestError(Error result);

    /**
     * Success carries only the holder passed to ApiCallback.
     */
    class Success extends ApiCallback<Void> {

        protected Success(ApiCallback.Holder<Void> holder) {
            super(holder);
        }
    }

    class Error extends ApiCallback<Void> {

        protected Error() {
        }

        protected Error(ApiCallback.Holder<Void> holder) {
            super(holder);
        }
    }

}
