/*
 * Both methods hand straight to EulaApiClientHolder. refresh must run after the config's
 * licence-terms URL changes; otherwise getService keeps returning the client built on the old URL.
 */
package com.bravetro.android.utils;

import com.bravetro.android.network.EulaApiService;

/**
 * The licence-terms client under the name the config and the terms screen use.
 */
public class ConfigRefresher {

    /**
     * Rebuilds the client on the licence-terms base URL of the current config.
     */
    public static void refresh() {
        EulaApiClientHolder.initApiService();
    }

    public static EulaApiService getService() {
        return EulaApiClientHolder.getApiService();
    }
}
