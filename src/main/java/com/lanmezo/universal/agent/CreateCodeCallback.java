/*
 * Receives the outcome of a code creation request. On success it gets the resulting Code; on error
 * it gets the CreateCode request that failed, built with or without the response holder.
 */
package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.ApiCallback;
import com.lanmezo.universal.api.JsonApi;

/**
 * Create code callback.
 *
 */
public interface CreateCodeCallback {

  void onCreateCodeSuccess(Success response);

  void onCreateCodeError(Error response);

  class Success extends ApiCallback<JsonApi.Wrapper<Pincode>> {

    final Code code;

    protected Success(Holder<JsonApi.Wrapper<Pincode>> holder, Code code) {
      super(holder);
      this.code = code;
    }

    public Code code() {
      return code;
    }
  }

  class Error extends ApiCallback<JsonApi.Wrapper<Pincode>> {

    final CreateCode code;

    /**
     * Builds an error without a response holder, keeping only the request that failed.
     */
    protected Error(CreateCode code) {
      this.code = code;
    }

    protected Error(Holder<JsonApi.Wrapper<Pincode>> holder, CreateCode code) {
      super(holder);
      this.code = code;
    }

    public CreateCode code() {
      return code;
    }
  }

}
