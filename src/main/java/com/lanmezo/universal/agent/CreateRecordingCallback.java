/*
 * Receives the result of creating a recording. Success delivers the Recording passed in by the
 * caller, and an error may or may not wrap the response holder.
 */
package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.ApiCallback;
import com.lanmezo.universal.api.JsonApi;

/**
 * Create recording callback.
 *
 */
public interface CreateRecordingCallback {

  void onCreateRecordingSuccess(Success response);

  void onCreateRecordingError(Error response);

  class Success extends ApiCallback<JsonApi.Wrapper<Recording>> {

    final Recording recording;

    protected Success(Holder<JsonApi.Wrapper<Recording>> holder, Recording recording) {
      super(holder);
      this.recording = recording;
    }

    public Recording recording() {
      return recording;
    }
  }

  class Error extends ApiCallback<JsonApi.Wrapper<Recording>> {

    /**
     * Uses the parent's no-argument constructor, so no response holder is attached.
     */
    protected Error() {
    }

    protected Error(Holder<JsonApi.Wrapper<Recording>> holder) {
      super(holder);
    }
  }

}
