/*
 * Crops a captured picture to the session usecase's OCR frame, re-encodes it as JPEG and uploads
 * it asynchronously. The upload carries a JSON part naming the agent and a random picture id.
 * Returns the enqueued call, or null when the usecase lacks an OCR ratio or safe area, and reports
 * the outcome through UploadCallback.
 */
package com.lanmezo.universal.ocr;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.api.Apis;
import com.lanmezo.universal.api.Environment;
import com.lanmezo.universal.api.Headers;
import com.lanmezo.universal.model.Session;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

import net.midanex.sdk.VideoModule;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OcrClient {
  private static OcrApi api(Environment env) {
    return Apis.get(OcrApi.class, env);
  }

  /**
   * @param session on-going session.
   * @param pictureNV21 original encoded picture, not cropped.
   * @param cameraSource used to crop
   * @param agentId agent ID to be set as metadata
   */
  public static Call<?> upload(Session session, byte[] pictureNV21, VideoModule.CameraSource cameraSource, int agentId, UploadCallback callback) {
    Bitmap pictureBitmap = BitmapFactory.decodeByteArray(pictureNV21, 0, pictureNV21.length);

    Usecase usecase = session.usecase;
    final Float ratio = usecase.ocrRatio();
    final Float coef = usecase.ocrSafeArea();

    // If either setting is missing, nothing is uploaded and no callback fires; the caller only
    // sees the null return.
    if (ratio == null || coef == null) {
      return null;
    }

    // Halved because extractBitmap insets every side by this fraction: a safe area of 0.2 on a
    // 1000 px wide cutout removes 100 px per side, leaving 800 px.
    pictureBitmap = OcrUtils.extractBitmap(cameraSource, pictureBitmap, ratio, coef / 2);

    ByteArrayOutputStream pictureOutputStream = new ByteArrayOutputStream();
    pictureBitmap.compress(Bitmap.CompressFormat.JPEG, 90, pictureOutputStream);

    // The same random id is the multipart picture part's name, the base of its file name and the
    // payload's picture attribute.
    String pictureId = UUID.randomUUID().toString();
    String payloadStr = "{"
        + "\"attributes\":{"
        + "\"agent\":\"" + agentId + "\","
        + "\"picture\":\"" + pictureId + "\""
        + "},"
        + "\"type\":\"ocr\""
        + "}";

    MultipartBody.Part payloadPart = MultipartBody.Part.createFormData("data", null, RequestBody.create(MediaType.get("application/json"), payloadStr));
    MultipartBody.Part pictureToUploadPart = MultipartBody.Part.createFormData(
        pictureId,
        pictureId + ".jpg",
        RequestBody.create(MediaType.get("image/jpeg"),
            pictureOutputStream.toByteArray())
    );


    Call<Void> c = api(session.environment()).upload(Headers.Authorization.Bearer.with(session.config.hash()), payloadPart, pictureToUploadPart);
    c.enqueue(new Callback<Void>() {
      @Override
      public void onResponse(Call<Void> call, Response<Void> response) {
        // Any HTTP response outside 2xx counts as an error; transport failures reach
        // onUploadFailure instead.
        if (!response.isSuccessful()) {
          callback.onUploadError();
          return;
        }

        callback.onUploadSuccess();
      }

      @Override
      public void onFailure(Call<Void> call, Throwable t) {
        callback.onUploadFailure();
      }
    });

    return c;
  }

  public interface UploadCallback {
    void onUploadSuccess();
    void onUploadError();
    void onUploadFailure();
  }
}
