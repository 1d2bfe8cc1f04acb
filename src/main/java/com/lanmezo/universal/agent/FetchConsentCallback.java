/*
 * Reports the result of fetching a consent. The response holder is typed as an Identity wrapper,
 * and success also exposes the Consent passed in by the caller.
 */
package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.ApiCallback;
import com.lanmezo.universal.api.JsonApi;

/**
 * Fetch consent callback.
 *
 */
public interface FetchConsentCallback {

  void onFetchConsentSuccess(Success response);

  void onFetchConsentError(Error response);

  class Success extends ApiCallback<JsonApi.Wrapper<Identity>> {

    final Consent consent;

    protected Success(Holder<JsonApi.Wrapper<Identity>> holder, Consent consent) {
      super(holder);
      this.consent = consent;
    }

    public Consent consent() {
      return consent;
    }
  }

  class Error extends ApiCallback<JsonApi.Wrapper<Identity>> {

    /**
     * Builds an error without a response holder, for cases where no response can be attached.
     */
    protected Error() {
    }

    protected Error(Holder<JsonApi.Wrapper<Identity>> holder) {
      super(holder);
    }
  }

}
