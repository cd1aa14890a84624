/*
 * Wraps a VPN locations payload. The response holds a Data object, which holds a VpnLocations
 * object that groups locations into favorite, private, public and recommended lists plus a single
 * nearest location. SerializedName annotations map the JSON keys that cannot or do not match the
 * field names.
 */
package com.velrolio.sdk.smb.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class VpnLocationsResponse extends BaseResponse {
    /**
     * Data and VpnLocations are non-static inner classes, so each instance is tied to an enclosing
     * instance, and creating one in code needs an outer object, as in response.new Data().
     */
    public class Data implements Serializable{

        public class VpnLocations implements Serializable {
            private ArrayList<VpnLocation> favorite;
            /**
             * A single location rather than a list; it is null when absent.
             */
            private VpnLocation nearest;

            /**
             * "private" and "public" are Java keywords, so the fields are spelled privat and
             * publik, and the annotations restore the JSON keys. The getters use the names
             * getPrivate and getPublic.
             */
            @SerializedName("private")
            private ArrayList<VpnLocation> privat;

            @SerializedName("public")
            private ArrayList<VpnLocation> publik;

            private ArrayList<VpnLocation> recommended;

            public ArrayList<VpnLocation> getFavorite() {
                return favorite;
            }

            public VpnLocation getNearest() {
                return nearest;
            }

            public ArrayList<VpnLocation> getPrivate() {
                return privat;
            }

            public ArrayList<VpnLocation> getPublic() {
                return publik;
            }

            public ArrayList<VpnLocation> getRecommended() {
                return recommended;
            }

            public void setFavorite(ArrayList<VpnLocation> favorite) {
                this.favorite = favorite;
            }

            public void setNearest(VpnLocation nearest) {
                this.nearest = nearest;
            }

            public void setPrivate(ArrayList<VpnLocation> privat) {
                this.privat = privat;
            }

            public void setPublic(ArrayList<VpnLocation> publik) {
                this.publik = publik;
            }

            public void setRecommended(ArrayList<VpnLocation> recommended) {
                this.recommended = recommended;
            }
        }

        /**
         * The JSON key is all lowercase; without this annotation Gson would look for
         * "vpnLocations" and leave the field null.
         */
        @SerializedName("vpnlocations")
        private VpnLocations vpnLocations;

        public VpnLocations getVpnLocations() {
            return vpnLocations;
        }

        public void setVpnLocations(VpnLocations vpnLocations) {
            this.vpnLocations = vpnLocations;
        }


    }


    /**
     * Null when the payload carries no data object, so callers should check it before calling
     * getVpnLocations().
     */
    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }
}
