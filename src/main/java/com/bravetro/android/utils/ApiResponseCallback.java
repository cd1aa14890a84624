package com.bravetro.android.utils;

import com.velrolio.sdk.smb.response.BaseResponse;

import retrofit2.Response;

/**
 * Receives a Retrofit response whose body type extends BaseResponse.
 */
public interface ApiResponseCallback<T extends BaseResponse> {
    void onResponse(Response<T> response);
}
