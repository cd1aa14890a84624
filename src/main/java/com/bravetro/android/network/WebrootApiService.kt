/*
 * Three account calls, each posting a request body to a URL the caller gives, with the user's
 * language in the Accept-Language header. Each emits the raw Response, so the caller reads the
 * HTTP status and the error body itself. The two logins share LoginResponse. Password recovery's
 * body type is Any, because ConfigConverterFactory turns its empty 202 into a null body.
 */
package com.bravetro.android.network

import io.reactivex.Flowable
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Url

/**
 * The account API: each call goes to the full URL that UrlConfig gives for the chosen environment.
 */
interface WebrootApiService {

    @POST
    fun explicitLogin(@Url url: String, @Body request: ExplicitLoginRequest,
                      @Header("Accept-Language") language: String): Flowable<Response<LoginResponse>>

    @POST
    fun implicitLogin(@Url url: String, @Body request: ImplicitLoginRequest,
                      @Header("Accept-Language") language: String): Flowable<Response<LoginResponse>>

    /**
     * Answers 202 with an empty body when the recovery mail is sent.
     */
    @POST
    fun resetPassword(@Url url: String, @Body request: ResetPasswordRequest,
                      @Header("Accept-Language") language: String): Flowable<Response<Any>>
}
