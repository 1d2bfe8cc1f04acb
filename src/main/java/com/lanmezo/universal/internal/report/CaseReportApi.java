/*
 * Retrofit endpoints for case reports: one POST creates an external report and returns the created
 * CaseReport, while two PATCH calls update a report by id and return no body. The external calls
 * authenticate with a token reference header and the user call with a bearer token header.
 */
package com.lanmezo.universal.internal.report;

import com.lanmezo.universal.api.Headers;

import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface CaseReportApi {

    @POST("v1.7/external/case-reports")
    retrofit2.Call<CaseReport> createExternalCaseReport(
            @Header("X-Authorization") Headers.Authorization.TokenReference reference,
            @Body CaseReport report
    );

    @PATCH("v1.7/external/case-reports/{id}")
    retrofit2.Call<Void> updateExternalCaseReport(
            @Header("X-Authorization") Headers.Authorization.TokenReference reference,
            @Path("id") String reportId,
            @Body CaseReport report
    );

    @PATCH("v1.7/user/case-reports/{id}")
    retrofit2.Call<Void> updateUserCaseReport(
            @Header("X-Authorization-Token") Headers.Authorization.Bearer token,
            @Path("id") String id,
            @Body CaseReport report
    );
}
