/*
 * Builds the endpoint URLs for the account, order and EULA services from the saved config and the
 * chosen API config type. Private base getters use the config's QA field for QA and its GA field
 * for every other type, CUSTOM included. They fall back to a built-in default when the config is
 * missing or the field is empty. Each public getter that takes a type returns, for CUSTOM, the
 * call saved in AppSettings when that call is non-null, and otherwise adds a path to a base.
 */
package com.bravetro.android.utils;

import android.text.TextUtils;

import com.velrolio.sdk.smb.response.ConfigResponse;
import com.bravetro.android.AppSettings;

public class UrlConfig {
    /**
     * For example, with type QA and an empty QA consumer field, the default is returned. With type
     * CUSTOM the GA field is read, since only QA has its own case.
     */
    private static String getApiBaseUri(ConfigResponse.Data.Config config, AppSettings.ApiConfigType type) {
        String defaultBaseUri = "https://accounts-qa.example";
        switch (type) {
            case QA:
                return (config == null || TextUtils.isEmpty(config.getWr_consumer_api_base_uri())) ? defaultBaseUri : config.getWr_consumer_api_base_uri();
            default:
                return (config == null || TextUtils.isEmpty(config.getWr_ga_consumer_api_base_uri())) ? defaultBaseUri : config.getWr_ga_consumer_api_base_uri();
        }
    }

    /**
     * Reads both the config and the type from AppSettings at call time. ApiClientHolder uses this
     * URL when it builds its Retrofit, so a later change takes effect only after initApiService
     * runs.
     */
    public static String getOrderApiUrl() {
        return getOrderBaseUri(AppSettings.getConfig(), AppSettings.getApiConfigType());
    }

    private static String getOrderBaseUri(ConfigResponse.Data.Config config, AppSettings.ApiConfigType type) {
        String defaultBaseUri = "https://partner-test.example";
        switch (type) {
            case QA:
                return (config == null || TextUtils.isEmpty(config.getWr_order_api_base_uri())) ? defaultBaseUri : config.getWr_order_api_base_uri();
            default:
                return (config == null || TextUtils.isEmpty(config.getWr_ga_order_api_base_uri())) ? defaultBaseUri : config.getWr_ga_order_api_base_uri();
        }
    }

    /**
     * Same lookup as getOrderApiUrl, but over the EULA fields.
     */
    public static String getEulaApiUrl() {
        return getEulaBaseUri(AppSettings.getConfig(), AppSettings.getApiConfigType());
    }

    private static String getEulaBaseUri(ConfigResponse.Data.Config config, AppSettings.ApiConfigType type) {
        String defaultBaseUri = "https://partner-test.example";
        switch (type) {
            case QA:
                return (config == null || TextUtils.isEmpty(config.getWr_eula_api_base_uri())) ? defaultBaseUri : config.getWr_eula_api_base_uri();
            default:
                return (config == null || TextUtils.isEmpty(config.getWr_ga_eula_api_base_uri())) ? defaultBaseUri : config.getWr_ga_eula_api_base_uri();
        }
    }

    private static String getEulaAgreementsBaseUri(ConfigResponse.Data.Config config, AppSettings.ApiConfigType type) {
        String defaultBaseUri = "https://partner-test.example/eula/agreements";
        switch (type) {
            case QA:
                // Appends the agreements path to the configured EULA base; the default already
                // contains that path, so both branches end the same way.
                return (config == null || TextUtils.isEmpty(config.getWr_eula_api_base_uri())) ? defaultBaseUri : config.getWr_eula_api_base_uri() + "/eula/agreements";
            default:
                return (config == null || TextUtils.isEmpty(config.getWr_ga_eula_api_base_uri())) ? defaultBaseUri : config.getWr_ga_eula_api_base_uri() + "/eula/agreements";
        }
    }

    private static String getEulaStatusBaseUri(ConfigResponse.Data.Config config, AppSettings.ApiConfigType type) {
        String defaultBaseUri = "https://partner-test.example/eula/statuses/{0}";
        switch (type) {
            case QA:
                // The {0} is left in place; ApiHelper.checkEulaStatus replaces it with the
                // SecureWifiId claim.
                return (config == null || TextUtils.isEmpty(config.getWr_eula_api_base_uri())) ? defaultBaseUri : config.getWr_eula_api_base_uri() + "/eula/statuses/{0}";
            default:
                return (config == null || TextUtils.isEmpty(config.getWr_ga_eula_api_base_uri())) ? defaultBaseUri : config.getWr_ga_eula_api_base_uri() + "/eula/statuses/{0}";
        }
    }

    public static String getPasswordRequestUrl(AppSettings.ApiConfigType type) {
        ConfigResponse.Data.Config config = AppSettings.getConfig();
        switch (type) {
            case CUSTOM:
                String url = AppSettings.getCustomChangePasswordCall();
                // Only null falls back to the built path; a non-null custom call, even an empty
                // one, is returned unchanged.
                return url == null ? getApiBaseUri(config, type) + "/api/account/requests/password" : url;
            default:
                return getApiBaseUri(config, type) + "/api/account/requests/password";
        }
    }

    /**
     * For CUSTOM, this returns the custom reset-password call.
     */
    public static String getPasswordRecoveryUrl(AppSettings.ApiConfigType type) {
        // Falls back the same way as getPasswordRequestUrl when no custom call is set.
        ConfigResponse.Data.Config config = AppSettings.getConfig();
        switch (type) {
            case CUSTOM:
                String url = AppSettings.getCustomResetPasswordCall();
                return url == null ? getApiBaseUri(config, type) + "/api/account/requests/password/recovery" : url;
            default:
                return getApiBaseUri(config, type) + "/api/account/requests/password/recovery";
        }
    }

    public static String getEulaAgreementsUrl(AppSettings.ApiConfigType type) {
        ConfigResponse.Data.Config config = AppSettings.getConfig();
        switch (type) {
            case CUSTOM:
                String url = AppSettings.getCustomEulaAgreementCall();
                return url == null ? getEulaAgreementsBaseUri(config, type) : url;
            default:
                return getEulaAgreementsBaseUri(config, type);
        }
    }

    public static String getEulaStatusUrl(AppSettings.ApiConfigType type) {
        ConfigResponse.Data.Config config = AppSettings.getConfig();
        switch (type) {
            case CUSTOM:
                String url = AppSettings.getCustomEulaStatusesCall();
                // A custom status call is returned as saved, so any {0} it contains is filled by
                // checkEulaStatus just like the default.
                return url == null ? getEulaStatusBaseUri(config, type) : url;
            default:
                return getEulaStatusBaseUri(config, type);
        }
    }

    public static String getLoginUrl(AppSettings.ApiConfigType type) {
        ConfigResponse.Data.Config config = AppSettings.getConfig();
        switch (type) {
            case CUSTOM:
                String url = AppSettings.getCustomExplicitLoginCall();
                // replace binds to the path literal before the concatenation, so only that {0}
                // becomes YOUR_CLIENT_ID and the base URI is never changed. For example, a base
                // "B" gives "B/api/identity/YOUR_CLIENT_ID/login".
                return url == null ? getApiBaseUri(config, type) + "/api/identity/{0}/login".replace("{0}", "YOUR_CLIENT_ID")
                        : url;
            default:
                return getApiBaseUri(config, type) + "/api/identity/{0}/login".replace("{0}", "YOUR_CLIENT_ID");
        }
    }

    public static String getImplicitLoginUrl(AppSettings.ApiConfigType type) {
        ConfigResponse.Data.Config config = AppSettings.getConfig();
        switch (type) {
            case CUSTOM:
                String url = AppSettings.getCustomImplicitLoginCall();
                return url == null ? getApiBaseUri(config, type) + "/api/identity/{0}/implicit".replace("{0}", "YOUR_CLIENT_ID")
                        : url;
            default:
                // Built the same way as the login URL, using the implicit path.
                return getApiBaseUri(config, type) + "/api/identity/{0}/implicit".replace("{0}", "YOUR_CLIENT_ID");
        }
    }

    public static String getInAppPurchaseOrdersUrl(AppSettings.ApiConfigType type) {
        ConfigResponse.Data.Config config = AppSettings.getConfig();
        switch (type) {
            case CUSTOM:
                String url = AppSettings.getCustomCreateAccountCall();
                // Order URLs reuse the order base, so for the same type they share the host that
                // getOrderApiUrl gives ApiClientHolder.
                return url == null ? getOrderBaseUri(config, type) + "/in-app-purchase/orders" : url;
            default:
                return getOrderBaseUri(config, type) + "/in-app-purchase/orders";
        }
    }
}
