package com.bravetro.android.utils;

import retrofit2.Response;

/**
 * Receives a successful Retrofit response.
 */
public interface ApiResponseCallback<T> {
    void onResponse(Response<T> response);
}
