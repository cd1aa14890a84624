/*
 * Holds one VPN location as read from a reply. Every field is private and has no setter, so values
 * arrive only by deserialization, and the getters hand them back unchanged. The icon and geo point
 * are nested objects that stay null when the reply leaves them out. The upper-case ACL key is
 * mapped onto the acl field through Gson's SerializedName.
 */
package com.velrolio.sdk.smb.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One VPN location: {"objectId", "name", "dns", "alternateDns", "ovpnConfig",
 * "icon": {"url"}, "geoPoint": {"latitude", "longitude"}, "ACL": {...}}.
 */
public class VpnLocation implements Serializable {

    public static class Icon implements Serializable {
        private String url;

        public String getUrl() {
            return url;
        }
    }

    public static class GeoPoint implements Serializable {
        /**
         * Plain doubles, so a coordinate the reply leaves out reads as 0.0, not null.
         */
        private double latitude;
        private double longitude;

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }
    }

    private String objectId;
    private String name;
    private String dns;
    private String alternateDns;
    private String ovpnConfig;
    private Icon icon;
    private GeoPoint geoPoint;
    /**
     * Without this annotation Gson would look for the key "acl" and the upper-case key in the
     * reply would not match.
     */
    @SerializedName("ACL")
    private ACL acl;

    public String getObjectId() {
        return objectId;
    }

    public String getName() {
        return name;
    }

    public String getDns() {
        return dns;
    }

    public String getAlternateDns() {
        return alternateDns;
    }

    public String getOvpnConfig() {
        return ovpnConfig;
    }

    public Icon getIcon() {
        return icon;
    }

    public GeoPoint getGeoPoint() {
        return geoPoint;
    }
}
