/*
 * Sends an Upload.Request with the current agent's token and reports the outcome through
 * UploadCallback. Three outcomes are kept apart: success for a 2xx reply, error for no agent or a
 * non-2xx reply, and failure when Retrofit's onFailure fires. UploaderCallback passes these to
 * UploaderService and holds the service weakly. It deletes the local media only on success.
 */
package com.lanmezo.universal.media;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.Agent;
import com.lanmezo.universal.api.Apis;
import com.lanmezo.universal.api.Environment;
import com.lanmezo.universal.api.Headers;
import okhttp3.logging.HttpLoggingInterceptor;

import java.lang.ref.WeakReference;

import net.midanex.sdk.util.Logger;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class UploaderClient {

    private static final Logger log = Logger.get("UploaderClient");

    private static UploaderApi get(Environment environment) {
        // The API instance comes from Apis for the agent's environment, so uploads go to the
        // server the agent belongs to.
        return Apis.get(UploaderApi.class, environment);
    }

    interface UploadCallback {
        void onMediaUploadSuccess();
        /**
         * Error means the server answered with a non-2xx status or no agent exists.
         */
        void onMediaUploadError();
        /**
         * Failure means Retrofit's onFailure fired and no usable response arrived.
         */
        void onMediaUploadFailure();
    }

    static class UploaderCallback implements UploadCallback {

        private final WeakReference<UploaderService> service;
        private final Media media;
        private final Metadata metadata;

        UploaderCallback(UploaderService service, Media media, Metadata metadata) {
            this.service = new WeakReference<>(service);
            this.media = media;
            this.metadata = metadata;
        }

        @Override
        public void onMediaUploadSuccess() {
            // Files are deleted before the service is told, and even when the service is gone, so
            // a successful upload is never sent again.
            media.delete();
            UploaderService service = this.service.get();
            if (service != null) {
                service.onUploadSuccess(media, metadata);
            }
        }

        @Override
        public void onMediaUploadError() {
            Universal.logger().e("Error to upload: " + media);
            UploaderService service = this.service.get();
            if (service != null) {
                service.onUploadError(media, metadata);
            }
        }

        @Override
        public void onMediaUploadFailure() {
            Universal.logger().e("Failed to upload: " + media);
            UploaderService service = this.service.get();
            if (service != null) {
                service.onUploadFailure(media, metadata);
            }
        }

    }

    /**
     * Returns at once; the request runs through Retrofit's enqueue, and the callback runs when it
     * ends.
     */
    static void upload(Upload.Request request, final UploadCallback callback) {
        log.d("upload()");
        HttpLoggingInterceptor interceptor = Apis.loggingInterceptor();
        // The request is logged only when the HTTP log level is BODY; its toString leaves out the
        // image data.
        if (interceptor.getLevel() == HttpLoggingInterceptor.Level.BODY) {
            Universal.logger().i(String.valueOf(request));
        }
        final Agent agent = Universal.agent().get();
        // Without an agent there is no token or environment, so this reports an error and sends
        // nothing.
        if (agent == null) {
            callback.onMediaUploadError();
            return;
        }
        get(agent.environment()).upload(Headers.Authorization.Bearer.with(agent.token()), request).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // isSuccessful is true only for 2xx codes; any other code goes to
                // onMediaUploadError, and the media stays on disk.
                if (response.isSuccessful()) {
                    log.d("onResponse()");
                    callback.onMediaUploadSuccess();
                    return;
                }
                log.e("onResponse() " + response.code() + " " + response.message());
                callback.onMediaUploadError();
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                log.e("onFailure()", t);
                callback.onMediaUploadFailure();
            }
        });
    }

}
