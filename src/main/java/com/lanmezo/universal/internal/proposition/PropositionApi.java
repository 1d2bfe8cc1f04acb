/*
 * Retrofit endpoints for changing a proposition: a JSON PATCH that sets its state, and a multipart
 * POST that uploads a signature. Each sends a token reference as X-Authorization and the id in the
 * path.
 */
package com.lanmezo.universal.internal.proposition;

import com.lanmezo.universal.api.Headers;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;

interface PropositionApi {

    //PATCH /v1.7/external/propositions/{Proposition id}
    // Header: X-Authorization with a token reference
    // Content-Type : application/json
    //
    //{"proposition":{"state":"accepted"}} or {"proposition":{"state":"canceled"}}

    @PATCH("v1.7/external/propositions/{id}")
    Call<Void> updateProposition(
            @Header("X-Authorization") Headers.Authorization.TokenReference header,
            @Path("id") String id,
            @Body RequestBody body
    );


    /**
     * The caller builds the single part, so its field name, file name and media type are set
     * there.
     */
    @Multipart
    @POST("v1.7/external/propositions/{id}/signature")
    Call<Void> uploadSignature(
            @Header("X-Authorization") Headers.Authorization.TokenReference header,
            @Path("id") String id,
            @Part MultipartBody.Part body
    );

}
