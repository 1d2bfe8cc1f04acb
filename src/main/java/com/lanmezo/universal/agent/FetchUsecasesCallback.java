/*
 * Reports the result of fetching usecases. The response holder is typed as an Identity wrapper
 * rather than a usecase list, and success carries the separately supplied List<Usecase>.
 */
package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.ApiCallback;
import com.lanmezo.universal.api.JsonApi;

import java.util.List;

/**
 * Fetch usecases callback.
 *
 */
public interface FetchUsecasesCallback {

  void onFetchUsecasesSuccess(Success response);

  void onFetchUsecasesError(Error response);

  class Success extends ApiCallback<JsonApi.Wrapper<Identity>> {

    final List<Usecase> usecases;

    protected Success(Holder<JsonApi.Wrapper<Identity>> holder, List<Usecase> usecases) {
      super(holder);
      this.usecases = usecases;
    }

    public List<Usecase> usecases() {
      return usecases;
    }
  }

  class Error extends ApiCallback<JsonApi.Wrapper<Identity>> {

    /**
     * Builds an error without a response holder, for cases where no response can be attached to
     * the failure.
     */
    protected Error() {
    }

    protected Error(Holder<JsonApi.Wrapper<Identity>> holder) {
      super(holder);
    }
  }

}
