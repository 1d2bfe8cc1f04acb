package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.ApiCallback;
import com.lanmezo.universal.api.JsonApi;

/**
 * Fetch code callback.
 *
 */
public interface FetchCodeCallback {

  /**
   * Callback called in case of success.
   *
   * @param response the response
   */
  void onFetchCodeSuccess(Success response);

  /**
   * Callback called in case of failure.
   *
   * @param response the response
   */
  void onFetchCodeError(Error response);

  /**
   * Success response.
   */
  class Success extends ApiCallback<JsonApi.Wrapper<Pincode>> {

    /**
     * The Code built from the fetched Pincode.
     */
    final Code code;

    protected Success(Holder<JsonApi.Wrapper<Pincode>> holder, Code code) {
      super(holder);
      this.code = code;
    }

    public Code code() {
      return code;
    }
  }

  /**
   * Error response.
   */
  class Error extends ApiCallback<JsonApi.Wrapper<Pincode>> {

    /**
     * Holder-less form for failures that produced no response.
     */
    protected Error() {
    }

    protected Error(Holder<JsonApi.Wrapper<Pincode>> holder) {
      super(holder);
    }
  }

}
