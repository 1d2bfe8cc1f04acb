/*
 * Callback contract for stopping a recording. Both results carry a Recording and are typed on a
 * Recording response wrapper. Error can be built with the recording alone, without a holder.
 */
package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.ApiCallback;
import com.lanmezo.universal.api.JsonApi;

public interface StopRecordingCallback {

    void onStopRecordingSuccess(Success result);

    void onStopRecordingError(Error result);

    class Error extends ApiCallback<JsonApi.Wrapper<Recording>> {

        final Recording recording;

        /**
         * Holder-less error: it calls no super constructor, so only the recording is available to
         * the handler.
         */
        protected Error(Recording recording) {
            this.recording = recording;
        }

        protected Error(ApiCallback.Holder<JsonApi.Wrapper<Recording>> holder, Recording recording) {
            super(holder);
            this.recording = recording;
        }

        public Recording recording() {
            return recording;
        }
    }

    class Success extends ApiCallback<JsonApi.Wrapper<Recording>> {

        final Recording recording;

        /**
         * Success always requires the response holder as well as the recording.
         */
        protected Success(ApiCallback.Holder<JsonApi.Wrapper<Recording>> holder, Recording recording) {
            super(holder);
            this.recording = recording;
        }

        public Recording recording() {
            return recording;
        }
    }
}
