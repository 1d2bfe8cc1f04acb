/*
 * Declares the Retrofit endpoint that posts a JSON:API wrapped picture upload to
 * v2/upload-pictures, passing the bearer value in the X-Authorization-Hash header and expecting a
 * wrapped upload back.
 */
package com.lanmezo.universal.ar;

import com.lanmezo.universal.api.JsonApi;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface ArApi {

    @Headers({
            "Accept: application/vnd.api+json",
            "Content-Type: application/vnd.api+json; charset=UTF-8",
    })
    @POST("v2/upload-pictures")
    Call<JsonApi.Wrapper<ArPictureUpload>> upload(@Header("X-Authorization-Hash") com.lanmezo.universal.api.Headers.Authorization.Bearer bearer, @Body JsonApi.Wrapper<ArPictureUpload> wrapper);
}
