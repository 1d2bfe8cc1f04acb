/*
 * Retrofit POST for one picture upload: bearer token header, Upload.Request body, no response
 * body.
 */
package com.lanmezo.universal.media;

import com.lanmezo.universal.api.Headers;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

interface UploaderApi {

    @POST("v1.7/user/uploadPictures") Call<Void> upload(@Header("X-Authorization-Token") Headers.Authorization.Bearer authorization, @Body Upload.Request body);

}
