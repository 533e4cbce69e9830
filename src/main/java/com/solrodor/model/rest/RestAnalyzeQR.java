package com.solrodor.model.rest;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.POST;

/**
 * Sends a scanned QR code. A booster code answers with its steps; the code "---RANK---" answers
 * with the user's rank instead.
 */
public interface RestAnalyzeQR {

    @POST("/qr")
    void performRequest(@Body AnalyzeQRRequest request, Callback<AnalyzeQRResponse> callback);
}
