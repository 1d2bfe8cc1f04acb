/*
 * Retrofit declarations for the agent-side JSON:API endpoints: identity, authorization and
 * temporary tokens, prospects, pincodes, use cases and recordings. Authenticated calls send a
 * Bearer in the X-Authorization-Token header. Calls with a body send a JsonApi.Wrapper as
 * application/vnd.api+json. Error.from turns a failed response's error body into a typed object
 * through the same Retrofit's converters.
 */
package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.Headers.Authorization.Bearer;
import com.lanmezo.universal.api.JsonApi;
import com.lanmezo.universal.api.Timeout;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Converter;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface AgentApi {

  /**
   * Declares 10-second connect, write and read limits twice: as three separate annotations and as
   * one combined Timeout.
   */
  @Timeout.Connect(unit = TimeUnit.SECONDS, value = 10)
  @Timeout.Write(unit = TimeUnit.SECONDS, value = 10)
  @Timeout.Read(unit = TimeUnit.SECONDS, value = 10)
  @Timeout(connect = 10, read = 10, unit = TimeUnit.SECONDS, write = 10)
  @GET("timeout")
  Call<Void> timeout();

  /**
   * POST with no body; the bearer header is the only input.
   */
  @Headers("Accept: application/vnd.api+json")
  @POST("v2/test")
  Call<Void> createNotificationTest(
          @Header("X-Authorization-Token") Bearer bearer
  );

  /**
   * Fetches the identity together with its related resources: provider, consent, use cases, guest
   * product, language and location, and pincodes with their use case and case report.
   * Agent.update(Included[]) picks the Provider out of these included items.
   */
  @Headers("Accept: application/vnd.api+json")
  @GET("v2/identity?" +
          "include=provider," +
          "consent," +
          "usecases," +
          "guest-product," +
          "guest-language," +
          "guest-location," +
          "guest-product.usecase," +
          "pincode," +
          "pincode.usecase," +
          "pincode.case-report")
  Call<JsonApi.Wrapper<Identity>> refresh(
          @Header("X-Authorization-Token") Bearer bearer
  );

  @Headers({
          "Accept: application/vnd.api+json",
          "Content-Type: application/vnd.api+json; charset=UTF-8"
  })
  @PATCH("v2/identity")
  Call<JsonApi.Wrapper<Identity>> updateIdentity(
          @Header("X-Authorization-Token") Bearer bearer,
          @Body JsonApi.Wrapper<Identity> wrapped
  );

  /**
   * Sent without a bearer header; Agent.create takes the agent's token from a Registration's
   * value.
   */
  @Headers({
          "Accept: application/vnd.api+json",
          "Content-Type: application/vnd.api+json; charset=UTF-8"
  })
  @POST("v2/authorization-tokens")
  Call<JsonApi.Wrapper<Registration>> createAuthorizationToken(
          @Body JsonApi.Wrapper<Registration> wrapped
  );

  /**
   * Takes only the token id in the path, with no bearer header.
   */
  @Headers("Accept: application/vnd.api+json")
  @DELETE("v2/authorization-tokens/{id}")
  Call<Void> deleteAuthorizationToken(
          @Path("id") String id
  );

  @Headers({
          "Accept: application/vnd.api+json",
          "Content-Type: application/vnd.api+json; charset=UTF-8"
  })
  @POST("v2/temporary-tokens")
  Call<JsonApi.Wrapper<TemporaryToken>> createTemporaryToken(
          @Body JsonApi.Wrapper<TemporaryToken> wrapped
  );

  /**
   * Resend is a PATCH on an existing temporary token, identified by id, not a new POST.
   */
  @Headers({
          "Accept: application/vnd.api+json",
          "Content-Type: application/vnd.api+json; charset=UTF-8"
  })
  @PATCH("v2/temporary-tokens/{id}")
  Call<JsonApi.Wrapper<TemporaryToken>> resendTemporaryToken(
          @Path("id") String id,
          @Body JsonApi.Wrapper<TemporaryToken> wrapped
  );

  /**
   * Same identity endpoint as refresh, but includes only the consent relationship.
   */
  @Headers("Accept: application/vnd.api+json")
  @GET("v2/identity?include=consent")
  Call<JsonApi.Wrapper<Identity>> getConsent(
          @Header("X-Authorization-Token") Bearer bearer
  );

  /**
   * Unauthenticated: a prospect is created from a Lead body with no bearer.
   */
  @Headers({
          "Accept: application/vnd.api+json",
          "Content-Type: application/vnd.api+json; charset=UTF-8"
  })
  @POST("v2/prospects")
  Call<JsonApi.Wrapper<Lead>> createProspect(
          @Body JsonApi.Wrapper<Lead> wrapped
  );

  @Headers({
          "Accept: application/vnd.api+json",
          "Content-Type: application/vnd.api+json; charset=UTF-8"
  })
  @POST("v2/pincodes")
  Call<JsonApi.Wrapper<Pincode>> createPincode(
          @Header("X-Authorization-Token") Bearer bearer,
          @Body JsonApi.Wrapper<Pincode> wrapped
  );

  @Headers({
          "Accept: application/vnd.api+json",
          "Content-Type: application/vnd.api+json; charset=UTF-8"
  })
  @PATCH("v2/pincodes/{id}")
  Call<JsonApi.Wrapper<Pincode>> resendPincode(
          @Header("X-Authorization-Token") Bearer bearer,
          @Path("id") String id,
          @Body JsonApi.Wrapper<Pincode> wrapped
  );

  /**
   * Includes the use case and case report, which are the relationships the Code(Pincode)
   * constructor reads ids from.
   */
  @Headers("Accept: application/vnd.api+json")
  @GET("v2/pincodes/{id}?include=usecase,case-report")
  Call<JsonApi.Wrapper<Pincode>> getPincode(
          @Header("X-Authorization-Token") Bearer bearer,
          @Path("id") String id
  );

  @Headers("Accept: application/vnd.api+json")
  @DELETE("v2/pincodes/{id}")
  Call<Void> deletePincode(
          @Header("X-Authorization-Token") Bearer bearer,
          @Path("id") String id
  );

  /**
   * Returns the use cases as an array inside one wrapper.
   */
  @Headers("Accept: application/vnd.api+json")
  @GET("v2/usecases")
  Call<JsonApi.Wrapper<Usecase[]>> getUsecases(
          @Header("X-Authorization-Token") Bearer bearer
  );

  @Headers("Accept: application/vnd.api+json")
  @GET("v2/usecases/{id}")
  Call<JsonApi.Wrapper<Usecase>> getUsecase(
          @Header("X-Authorization-Token") Bearer bearer,
          @Path("id") String id
  );

  @Headers({
          "Accept: application/vnd.api+json",
          "Content-Type: application/vnd.api+json; charset=UTF-8"
  })
  @POST("v2/recordings")
  Call<JsonApi.Wrapper<Recording>> createRecording(
          @Header("X-Authorization-Token") Bearer bearer,
          @Body JsonApi.Wrapper<Recording> wrapped
  );

  /**
   * PATCH with the recording id in the path updates an existing recording.
   */
  @Headers({
          "Accept: application/vnd.api+json",
          "Content-Type: application/vnd.api+json; charset=UTF-8"
  })
  @PATCH("v2/recordings/{id}")
  Call<JsonApi.Wrapper<Recording>> updateRecording(
          @Header("X-Authorization-Token") Bearer bearer,
          @Path("id") String id,
          @Body JsonApi.Wrapper<Recording> wrapped
  );

  class Error {

    /**
     * Builds a body converter for the given Type with no annotations. It returns null when the
     * response has no error body or conversion throws IOException, whose stack trace is printed.
     * The result is not checked against T, so the Type passed must match the type the caller
     * expects.
     */
    public static <T> T from(Retrofit retrofit, Response<?> response, Type type) {
      Converter<ResponseBody, T> converter = retrofit.responseBodyConverter(type, new Annotation[]{});
      try {
        ResponseBody errorBody = response.errorBody();
        if (errorBody == null) {
          return null;
        }
        return converter.convert(errorBody);
      } catch (IOException e) {
        e.printStackTrace();
      }
      return null;
    }
  }
}
