/*
 * Builds and caches one Retrofit-backed register API service whose base URL is the current order
 * API URL. getApiService creates it on first use, and initApiService rebuilds both fields whenever
 * it is called, so a later call picks up a changed base URL.
 */
package com.bravetro.android.utils;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClientHolder {
    private static WebrootRegisterApiService apiService;
    private static Retrofit retrofit;

    public static WebrootRegisterApiService getApiService() {
        if (apiService == null) {
            initApiService();
        }
        return apiService;
    }

    public static void initApiService() {
        String orderApiUrl = UrlConfig.getOrderApiUrl();
        retrofit = buildRetrofit(orderApiUrl);

        apiService = retrofit.create(WebrootRegisterApiService.class);
    }

    /** The Retrofit both this holder and EulaApiClientHolder build their service on. */
    static Retrofit buildRetrofit(String baseUrl) {
        // Read and connect timeouts are both 30 seconds and requests are logged at BASIC level;
        // Retrofit tries converter factories in the order they were added, so
        // ConfigConverterFactory sees each type before Gson does.
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(new OkHttpClient.Builder()
                        .readTimeout(30, TimeUnit.SECONDS)
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .addInterceptor(new HttpLoggingInterceptor()
                                .setLevel(HttpLoggingInterceptor.Level.BASIC))
                        .build())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(new ConfigConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
}
