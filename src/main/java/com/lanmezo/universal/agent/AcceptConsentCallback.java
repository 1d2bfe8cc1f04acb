/*
 * Callback pair for accepting consent: Success carries the API result and the Consent it concerns,
 * and Error carries the API result or nothing.
 */
package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.ApiCallback;
import com.lanmezo.universal.api.JsonApi;

public interface AcceptConsentCallback {

  void onAcceptConsentSuccess(Success success);

  void onAcceptConsentError(Error error);

  class Success extends ApiCallback<JsonApi.Wrapper<Identity>> {

    final Consent consent;

    protected Success(ApiCallback.Holder<JsonApi.Wrapper<Identity>> holder, Consent consent) {
      super(holder);
      this.consent = consent;
    }

    public Consent consent() {
      return consent;
    }
  }

  class Error extends ApiCallback<JsonApi.Wrapper<Identity>> {

    /**
     * Builds an error without a response holder, for failures with no API response to wrap.
     */
    protected Error() {
    }

    protected Error(ApiCallback.Holder<JsonApi.Wrapper<Identity>> holder) {
      super(holder);
    }
  }
}
