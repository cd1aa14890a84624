/*
 * getApiService builds the service on the first call. initApiService replaces it with one built on
 * UrlConfig's current licence-terms URL, and callers that kept the old reference go on using the
 * old URL.
 */
package com.bravetro.android.utils;

import com.bravetro.android.network.EulaApiService;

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
        apiService = ApiClientHolder.buildRetrofit(UrlConfig.getEulaApiUrl())
                .create(EulaApiService.class);
    }
}
