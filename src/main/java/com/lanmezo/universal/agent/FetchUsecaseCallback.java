/*
 * Reports the result of fetching a single usecase, whose response is a Usecase wrapper. Success
 * also exposes the Usecase passed in, and an error may carry the response holder.
 */
package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.ApiCallback;
import com.lanmezo.universal.api.JsonApi;

/**
 * Fetch usecase callback.
 *
 */
public interface FetchUsecaseCallback {

  void onFetchUsecaseSuccess(Success response);

  void onFetchUsecaseError(Error response);

  class Success extends ApiCallback<JsonApi.Wrapper<Usecase>> {

    final Usecase usecase;

    protected Success(Holder<JsonApi.Wrapper<Usecase>> holder, Usecase usecase) {
      super(holder);
      this.usecase = usecase;
    }

    public Usecase usecase() {
      return usecase;
    }
  }

  class Error extends ApiCallback<JsonApi.Wrapper<Usecase>> {

    /**
     * Builds an error without a response holder, for cases where no response can be attached.
     */
    protected Error() {
    }

    protected Error(Holder<JsonApi.Wrapper<Usecase>> holder) {
      super(holder);
    }
  }

}
