/*
 * Retrofit declarations for the order API. Each call returns a Flowable of the whole Response, so
 * a non-2xx status such as validateOrder's 404 arrives as a Response to inspect rather than as an
 * error.
 */
package com.bravetro.android.utils;

import com.bravetro.android.network.RegisterRenewRequest;
import com.bravetro.android.network.RegisterRequest;
import com.bravetro.android.network.RegisterResponse;
import com.bravetro.android.network.ValidateOrderRequest;
import com.bravetro.android.network.ValidateOrderResponse;

import io.reactivex.Flowable;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Url;

/**
 * The order API: registration of a new account from a purchase, renewal of an existing licence,
 * both at the orders URL, and the look-up of the account a purchase belongs to.
 */
public interface WebrootRegisterApiService {

    @POST
    Flowable<Response<RegisterResponse>> register(@Url String url, @Body RegisterRequest request,
                                                  @Header("Accept-Language") String language);

    @POST
    Flowable<Response<RegisterResponse>> register(@Url String url, @Body RegisterRenewRequest request,
                                                  @Header("Accept-Language") String language);

    /**
     * Answers the account's e-mail, or 404 when no account holds the purchase.
     */
    @POST("in-app-purchase/orders/validation")
    Flowable<Response<ValidateOrderResponse>> validateOrder(@Body ValidateOrderRequest request);
}
