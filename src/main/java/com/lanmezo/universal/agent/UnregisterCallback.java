package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.ApiCallback;

/**
 * Callbacks for unregistering the agent. Success carries the outcome of the token deletion, which
 * may itself have failed, since the local agent is dropped either way.
 */
public interface UnregisterCallback {

    /**
     * Called even when the token deletion failed, because the local agent is gone in both cases.
     */
    void onUnregisterSuccess(Success result);

    void onUnregisterError(Error result);

    class Success extends ApiCallback<Void> {

        /**
         * The holder carries the outcome of the deletion request.
         */
        protected Success(ApiCallback.Holder<Void> holder) {
            super(holder);
        }
    }

    class Error extends ApiCallback<Void> {

        /**
         * Error with no holder: there was no agent to unregister.
         */
        protected Error() {
        }
    }

}
