package com.bravetro.android.utils;

import com.bravetro.android.network.EulaApiService;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Holds one Retrofit service for the licence-terms API, built on first use and rebuilt by
 * ConfigRefresher when the config changes.
 */
public class EulaApiClientHolder {
    private static EulaApiService apiService;

    public static EulaApiService getApiService() {
        if (apiService == null) {
            initApiService();
        }
        return apiService;
    }

    public static void initApiService() {
        apiService = new Retrofit.Builder()
                .baseUrl(UrlConfig.getEulaApiUrl())
                .client(new OkHttpClient.Builder()
                        .readTimeout(30, TimeUnit.SECONDS)
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .addInterceptor(new HttpLoggingInterceptor()
                                .setLevel(HttpLoggingInterceptor.Level.BASIC))
                        .build())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(new ConfigConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(EulaApiService.class);
    }
}
