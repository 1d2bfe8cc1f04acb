/*
 * Reports the outcome of deleting a code. Both results carry the Code concerned, and an error may
 * be built with or without the response holder. The holder's type is Void, so no response body is
 * decoded.
 */
package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.ApiCallback;

/**
 * Delete code callback.
 *
 */
public interface DeleteCodeCallback {

  void onDeleteCodeSuccess(Success response);

  void onDeleteCodeError(Error response);

  /**
   * Success result.
   */
  class Success extends ApiCallback<Void> {

    final Code code;

    protected Success(Holder<Void> holder, Code code) {
      super(holder);
      this.code = code;
    }

    public Code code() {
      return code;
    }
  }

  /**
   * Error result.
   */
  class Error extends ApiCallback<Void> {

    final Code code;

    protected Error(Code code) {
      super();
      this.code = code;
    }

    protected Error(Holder<Void> holder, Code code) {
      super(holder);
      this.code = code;
    }

    public Code code() {
      return code;
    }
  }

}
