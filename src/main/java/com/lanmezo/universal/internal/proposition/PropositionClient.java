/*
 * Builds Retrofit calls for the session's environment, starts them asynchronously and maps each
 * outcome onto a three-way callback. accept and cancel send the same PATCH with fixed JSON bodies
 * that differ only in the state. sign encodes a bitmap as PNG and uploads it as multipart. Each
 * method returns the enqueued call so the caller can cancel it.
 */
package com.lanmezo.universal.internal.proposition;

import android.graphics.Bitmap;
import android.os.SystemClock;

import com.lanmezo.universal.api.Apis;
import com.lanmezo.universal.api.Environment;
import com.lanmezo.universal.api.Headers;
import com.lanmezo.universal.model.Session;

import java.io.ByteArrayOutputStream;

import net.midanex.sdk.util.Logger;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

// Sends accept, cancel and signature requests for a proposition.
class PropositionClient {

    private static final Logger logger = Logger.get("PropositionClient");

    /**
     * Holds no state; every operation is a static method.
     */
    PropositionClient() {
    }

    /**
     * Called afresh for each request, so every call goes to the environment of the session passed
     * in.
     */
    public static PropositionApi getApi(Environment environment) {
        return Apis.get(PropositionApi.class, environment);
    }

    /**
     * onSuccess follows a 2xx reply, onRejected any other HTTP status the server returned, and
     * onFailure a transport error or exception where no response arrived.
     */
    interface AcceptCallback {
        void onSuccess();
        void onRejected();
        void onFailure();
    }

    interface CancelCallback {
        void onSuccess();
        void onRejected();
        void onFailure();
    }

    interface SignCallback {
        void onSuccess();
        void onRejected();
        void onFailure();
    }

    private static RequestBody acceptBody() {
        return RequestBody.create(MediaType.get("application/json"),
                "{\"proposition\":{\"state\":\"accepted\"}}");
    }

    /**
     * The result arrives only through the callback; cancelling the returned call stops the
     * request. The session supplies both the environment and the hash for the token reference.
     */
    static Call<?> accept(final Session session, final String id, final AcceptCallback callback) {
        logger.d("accept()");
        final Call<Void> call = getApi(session.environment()).updateProposition(
                Headers.Authorization.TokenReference.with(session.config.hash()),
                id,
                acceptBody()
        );
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // isSuccessful covers codes 200 to 299, so a 404, for example, is logged with its
                // code and message and reported as rejected rather than as a failure.
                if (!response.isSuccessful()) {
                    logger.e("accept.onResponse() " + response.code() + " " + response.message());
                    callback.onRejected();
                    return;
                }
                logger.d("accept.onResponse()");
                callback.onSuccess();
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                logger.e("accept.onFailure()", t);
                callback.onFailure();
            }
        });
        return call;
    }

    private static RequestBody cancelBody() {
        return RequestBody.create(MediaType.get("application/json"),
                "{\"proposition\":{\"state\":\"canceled\"}}");
    }


    /**
     * Matches accept apart from the body and log tags, so changes to response handling must be
     * made in both.
     */
    static Call<?> cancel(final Session session, final String id, final CancelCallback callback) {
        logger.d("cancel()");
        final Call<Void> call = getApi(session.environment()).updateProposition(
                Headers.Authorization.TokenReference.with(session.config.hash()),
                id,
                cancelBody()
        );
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (!response.isSuccessful()) {
                    logger.e("cancel.onResponse() " + response.code() + " " + response.message());
                    callback.onRejected();
                    return;
                }
                logger.d("cancel.onResponse()");
                callback.onSuccess();
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                logger.e("cancel.onFailure()", t);
                callback.onFailure();
            }
        });
        return call;
    }

    static Call<?> sign(final Session session, final String id, final Bitmap bitmap, final SignCallback callback) {
        logger.d("sign()");


        // Timing starts before compression, so the logged duration covers PNG encoding and copying
        // the bytes, both done on the calling thread before the request is queued.
        final long started = SystemClock.elapsedRealtime();

        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 does not change the output; the image is
        // held in memory twice, in the stream and in the copied array.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        final RequestBody requestBody = RequestBody.create(MediaType.get("image/png"), baos.toByteArray());
        logger.d("toByteArray in " + (SystemClock.elapsedRealtime() - started) + "ms");

        // The part goes under the form field signature with file name signature.png, carrying the
        // bytes as image/png.
        final Call<Void> call =  getApi(session.environment()).uploadSignature(
                Headers.Authorization.TokenReference.with(session.config.hash()),
                id,
                MultipartBody.Part.createFormData("signature", "signature.png", requestBody));
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // Same mapping as accept: any non-2xx status becomes onRejected.
                if (!response.isSuccessful()) {
                    logger.e("sign.onResponse() " + response.code() + " " + response.message());
                    callback.onRejected();
                    return;
                }
                logger.d("sign.onResponse()");
                callback.onSuccess();
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                logger.e("sign.onFailure()", t);
                callback.onFailure();
            }
        });
        return call;
    }

}
