package com.lanmezo.universal.guest;

import com.lanmezo.universal.api.Headers.Authorization;
import com.lanmezo.universal.api.JsonApi;

import okhttp3.HttpUrl;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Url;

/**
 * This interface is used by the guest user when guest-provided ref param is added in the sdk
 */
public interface GuestApi {

    /**
     * Api to fetch the sdk config referenced by /references/{ref}.
     * @param ref hashed ref part of the url /references/{ref}
     * @return the call that will resolve the hash
     */
    @GET("v1.7/attendee/references/{ref}")
    Call<String> fetchReference(@Path("ref") String ref);

    /**
     * Same endpoint as the overload above, with the language sent in Accept-Language so the
     * returned config can be localised.
     */
    @GET("v1.7/attendee/references/{ref}")
    Call<String> fetchReference(@Header("Accept-Language") String locale, @Path("ref") String ref);

    /**
     * API to fetch a conference invitation from MPR ACD services
     * @param hash authentication hash used by the call
     * @param invitationId ID of the invitation ID to fetch
     * @return resolving call
     */
    @GET("v1.7/external/conferenceInvitations/{id}")
    Call<Invitation> fetchInvitation(@Header("X-Authorization") Authorization.TokenReference hash, @Path("id") int invitationId);

    /**
     * API over HTTP to request available ACD agent
     * @param hash authentication hash used by the call
     * @return resolving call
     */
    @POST("v1.7/external/agentRequests")
    Call<AgentHttpAcd.Result> requestAgent(@Header("X-Authorization") Authorization.TokenReference hash, @Body AgentHttpAcd.Request request);

    /**
     * API over HTTP to notify the pending request is over
     * @param hash authentication hash used by the call
     * @return resolving call
     */
    @PUT("v1.7/external/agentRequests/{id}")
    Call<Void> cancelAgent(@Header("X-Authorization") Authorization.TokenReference hash, @Path("id") String requestId, @Body AgentHttpAcd.Cancel cancel);

    /**
     * This API is used to notify the backend that the guest SDK is ready to receive call from the
     * assigned operator.
     */
    @Headers({"Accept: application/vnd.api+json", "Content-Type: application/vnd.api+json; charset=UTF-8"})
    @POST("v2/calls")
    Call<JsonApi.Wrapper<Calls>> calls(@Header("X-Authorization-Hash") Authorization.Bearer bearer, @Body JsonApi.Wrapper<Calls> wrapper);

    /**
     * API over HTTP to request available ACD agent at the given url
     * @param url url where to perform the request
     * @param hash authentication hash used by the call
     * @param body body for the request
     * @return resolving call
     */
    @POST
    Call<AgentHttpAcd.Result> requestAgent(@Header("X-Authorization") Authorization.TokenReference hash, @Url HttpUrl url, @Body AgentHttpAcd.Request body);

    /**
     * API over HTTP to notify the pending request is over.
     * @param url url where to perform the request
     * @param hash authentication hash used by the call
     * @param body body for the request
     * @return resolving call
     */
    @PUT
    Call<Void> cancelAgent(@Header("X-Authorization") Authorization.TokenReference hash, @Url HttpUrl url, @Body AgentHttpAcd.Cancel body);
}
