/*
 * Declares the Retrofit endpoint that posts a multipart OCR upload, made of a JSON part and a
 * picture part, with a bearer value in a custom header and 20-second read and write timeouts.
 */
package com.lanmezo.universal.ocr;

import com.lanmezo.universal.api.Timeout;

import java.util.concurrent.TimeUnit;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

interface OcrApi {
  @Timeout(read = 20, unit = TimeUnit.SECONDS, write = 20)
  @Headers("Accept: application/vnd.api+json")
  @POST("v2/ocr")
  @Multipart Call<Void> upload(
      @Header("X-Authorization-Hash") com.lanmezo.universal.api.Headers.Authorization.Bearer bearer,
      @Part MultipartBody.Part payload,
      @Part MultipartBody.Part pictureToUpload);
}
