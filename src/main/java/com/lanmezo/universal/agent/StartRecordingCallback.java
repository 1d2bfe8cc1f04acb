package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.ApiCallback;
import com.lanmezo.universal.api.JsonApi;

/**
 * Callback contract for starting a recording. Both results carry a Recording and are typed on a
 * Recording response wrapper. Error can be built with the recording alone, without a holder.
 */
public interface StartRecordingCallback {

    void onStartRecordingSuccess(Success result);

    void onStartRecordingError(Error result);

    class Error extends ApiCallback<JsonApi.Wrapper<Recording>> {

        final Recording recording;

        /**
         * Holder-less error: it calls no super constructor, so only the recording is available,
         * for example for checking isStarted().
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
