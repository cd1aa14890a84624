/*
 * Authentication response holder: data bundles the JWT, the VPN key pair and the user. Every level
 * has only getters and its fields start as null, so getData, getJwt, getVpn and getUser can each
 * return null when the body lacks that part.
 */
package com.velrolio.sdk.smb.response;

import java.io.Serializable;

/**
 * {"data": {"jwt": {"token"}, "vpn": {"accessKey", "secretKey"}, "user": {"objectId", "email"}}}
 */
public class AuthResponse extends BaseResponse {

    public static class Data implements Serializable {

        public static class Jwt implements Serializable {
            private String token;

            public String getToken() {
                return token;
            }
        }

        public static class Vpn implements Serializable {
            private String accessKey;
            private String secretKey;

            public String getAccessKey() {
                return accessKey;
            }

            public String getSecretKey() {
                return secretKey;
            }
        }

        /**
         * User's fields have no getters, so nothing in this class exposes them.
         */
        public static class User implements Serializable {
            private String objectId;
            private String email;
        }

        private Jwt jwt;
        private Vpn vpn;
        private User user;

        public Jwt getJwt() {
            return jwt;
        }

        public Vpn getVpn() {
            return vpn;
        }

        public User getUser() {
            return user;
        }
    }

    private Data data;

    public Data getData() {
        return data;
    }
}
