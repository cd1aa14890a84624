/*
 * Holds the remote config parsed from JSON: Data wraps one Config, and Config holds plain values
 * read back through getters named exactly like the fields, underscores included. Nothing here
 * validates or defaults a value, so each getter returns what was parsed as it is.
 */
package com.velrolio.sdk.smb.response;

import java.io.Serializable;
import java.util.Date;

/**
 * The app's remote config: {"data": {"config": {...}}}. The config's JSON keys are its field names.
 */
public class ConfigResponse extends BaseResponse {

    public static class Data implements Serializable {

        public static class Config implements Serializable {
            /**
             * Each String field stays null when the config lacks its key.
             */
            private String wr_android_automatic_protocol;
            private String openvpnTemplate;
            /**
             * Also null when the key is absent.
             */
            private Date vpnConfigsUpdatedAt;
            /**
             * An absent key leaves 0, which cannot be told apart from a sent 0.
             */
            private int accountRefreshInterval;
            private String b_link_forgot_password;

            /**
             * Eight parallel values, trial and full, each numbered 1 to 4, each with its own
             * getter; adding another needs both a field and a getter.
             */
            private String wr_android_trial_sub1;
            private String wr_android_trial_sub2;
            private String wr_android_trial_sub3;
            private String wr_android_trial_sub4;
            private String wr_android_full_sub1;
            private String wr_android_full_sub2;
            private String wr_android_full_sub3;
            private String wr_android_full_sub4;

            /**
             * Six base URIs in three pairs, each name with and without "ga_"; which one of a pair
             * applies is left to the caller.
             */
            private String wr_consumer_api_base_uri;
            private String wr_ga_consumer_api_base_uri;
            private String wr_order_api_base_uri;
            private String wr_ga_order_api_base_uri;
            private String wr_eula_api_base_uri;
            private String wr_ga_eula_api_base_uri;

            public String getWr_android_automatic_protocol() {
                return wr_android_automatic_protocol;
            }

            public String getOpenvpnTemplate() {
                return openvpnTemplate;
            }

            public Date getVpnConfigsUpdatedAt() {
                return vpnConfigsUpdatedAt;
            }

            public int getAccountRefreshInterval() {
                return accountRefreshInterval;
            }

            public String getB_link_forgot_password() {
                return b_link_forgot_password;
            }

            public String getWr_android_trial_sub1() {
                return wr_android_trial_sub1;
            }

            public String getWr_android_trial_sub2() {
                return wr_android_trial_sub2;
            }

            public String getWr_android_trial_sub3() {
                return wr_android_trial_sub3;
            }

            public String getWr_android_trial_sub4() {
                return wr_android_trial_sub4;
            }

            public String getWr_android_full_sub1() {
                return wr_android_full_sub1;
            }

            public String getWr_android_full_sub2() {
                return wr_android_full_sub2;
            }

            public String getWr_android_full_sub3() {
                return wr_android_full_sub3;
            }

            public String getWr_android_full_sub4() {
                return wr_android_full_sub4;
            }

            public String getWr_consumer_api_base_uri() {
                return wr_consumer_api_base_uri;
            }

            public String getWr_ga_consumer_api_base_uri() {
                return wr_ga_consumer_api_base_uri;
            }

            public String getWr_order_api_base_uri() {
                return wr_order_api_base_uri;
            }

            public String getWr_ga_order_api_base_uri() {
                return wr_ga_order_api_base_uri;
            }

            public String getWr_eula_api_base_uri() {
                return wr_eula_api_base_uri;
            }

            public String getWr_ga_eula_api_base_uri() {
                return wr_ga_eula_api_base_uri;
            }
        }

        /**
         * Null when the body has no config object, so getConfig() needs a null check before its
         * getters are used.
         */
        private Config config;

        public Config getConfig() {
            return config;
        }
    }

    /**
     * Null when the body has no data object.
     */
    private Data data;

    public Data getData() {
        return data;
    }
}
