/*
 * Two licence-terms calls, each given its whole URL through @Url rather than a path on a base URL.
 * Both emit the raw Response, so the caller checks the HTTP status itself.
 */
package com.bravetro.android.network;

import io.reactivex.Flowable;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

/**
 * The licence-terms API, called on the full URLs that UrlConfig gives.
 */
public interface EulaApiService {

    @GET
    Flowable<Response<EulaStatusResponse>> getEulaStatus(@Url String url);

    @POST
    Flowable<Response<CreateEulaAgreementResponse>> createEulaAgreement(@Url String url,
                                                                        @Body CreateEulaAgreementRequest request);
}
