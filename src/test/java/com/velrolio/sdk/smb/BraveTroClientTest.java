/*
 * Checks how BraveTroClient.storeLocations turns a server location listing into VpnProfiles held
 * by ProfileManager. Locations are written as JSON by a helper, parsed with Gson into the response
 * classes, and stored with a config whose OpenVPN template puts {$DNS} in its remote line. The
 * tests read back each profile's flags, server fields, the selected profile, the stored server
 * flags and the map position made from the coordinates. A last test checks that AclTypeAdapter
 * writes ACL JSON back unchanged.
 */
package com.velrolio.sdk.smb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.velrolio.sdk.ProfileManager;
import com.velrolio.sdk.SdkPreferences;
import com.velrolio.sdk.VpnProfile;
import com.velrolio.sdk.smb.adapter.AclTypeAdapter;
import com.velrolio.sdk.smb.response.ACL;
import com.velrolio.sdk.smb.response.ConfigResponse;
import com.velrolio.sdk.smb.response.VpnLocationsResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BraveTroClientTest {

    /**
     * One location as JSON; id fills objectId, name and both DNS names, e.g. uk gives uk.vpn.test
     * and uk2.vpn.test.
     */
    private static String location(String id, double lat, double lon) {
        return "{\"objectId\":\"" + id + "\",\"name\":\"" + id + "\",\"dns\":\"" + id + ".vpn.test\","
                + "\"alternateDns\":\"" + id + "2.vpn.test\",\"icon\":{\"url\":\"http://127.0.0.1/" + id + ".png\"},"
                + "\"geoPoint\":{\"latitude\":" + lat + ",\"longitude\":" + lon + "}}";
    }

    private static ConfigResponse.Data.Config config() {
        // The date format matches vpnConfigsUpdatedAt in the literal, so Gson can parse that field
        // into the config.
        return new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create()
                .fromJson("{\"openvpnTemplate\":\"client\\nremote {$DNS} 443\\n\","
                        + "\"vpnConfigsUpdatedAt\":\"2024-01-02T10:00:00.000Z\"}", ConfigResponse.Data.Config.class);
    }

    private static VpnLocationsResponse.Data.VpnLocations locations(String json) {
        return new Gson().fromJson("{\"data\":{\"vpnlocations\":" + json + "}}", VpnLocationsResponse.class)
                .getData().getVpnLocations();
    }

    /**
     * Stores a listing and returns the first stored profile; the map tests pass a single location,
     * so that profile is the only one.
     */
    private static VpnProfile store(Context context, String json) {
        BraveTroClient.getInstance().storeLocations(context, locations(json), config());
        return ProfileManager.getInstance(context).getProfiles().iterator().next();
    }

    @Test
    public void storedLocationsBecomeOneProfilePerLocationWithTheirFlags() {
        Context context = RuntimeEnvironment.getApplication();
        String us = location("us", 40.7, -74.0), uk = location("uk", 51.5, -0.1), office = location("office", 47.6, -122.3);
        // uk is listed in favorite, public and nearest, and us in public and recommended; entries
        // across lists must merge into one profile per location, so six entries give three
        // profiles.
        BraveTroClient.getInstance().storeLocations(context, locations("{\"favorite\":[" + uk + "],"
                + "\"public\":[" + us + "," + uk + "],\"private\":[" + office + "],"
                + "\"recommended\":[" + us + "],\"nearest\":" + uk + "}"), config());

        ProfileManager pm = ProfileManager.getInstance(context);
        assertEquals(3, pm.getProfiles().size());
        VpnProfile ukProfile = ProfileManager.getProfile(context, "uk");
        assertTrue(ukProfile.isFavorite && ukProfile.isPublic && ukProfile.isNearest && ukProfile.isAutomatic);
        assertFalse(ukProfile.isPrivate || ukProfile.isMostRecommended);
        assertEquals("uk.vpn.test", ukProfile.mServerName);
        // 443 comes from the template's remote line once {$DNS} is replaced by the location's dns.
        assertEquals("443", ukProfile.mServerPort);
        assertEquals("uk2.vpn.test", ukProfile.mAlternateDns);
        assertTrue(ProfileManager.getProfile(context, "us").isMostRecommended);
        assertTrue(ProfileManager.getProfile(context, "office").isPrivate);
        // Without a choice the nearest location is the selected one.
        assertEquals(ukProfile, pm.getSelectedProfile());
        // storeLocations also records a flag per location id in SdkPreferences, TRUE for uk.
        assertEquals(Boolean.TRUE, SdkPreferences.getInstance(context).getServerFlags().get("uk"));

        // A new listing replaces the old one.
        BraveTroClient.getInstance().storeLocations(context, locations("{\"public\":[" + us + "]}"), config());
        assertEquals(1, pm.getProfiles().size());
    }

    @Test
    public void mapPositionFollowsLongitudeAndMercatorLatitudeWithinBounds() {
        Context context = RuntimeEnvironment.getApplication();
        VpnProfile p = store(context, "{\"public\":[" + location("a", 0, 0) + "]}");
        // The first points fit x = (lon+180)/360: longitude 0 gives 180/360 = 0.5, −90 gives 0.25
        // and −180 gives 0. Longitude 170 would give about 0.972 on that line, but 0.9 is
        // expected, so x is held at 0.9.
        assertEquals(0.5f, p.mMapImagePx, 1e-4);
        // Latitude 0 gives 0.66 and 45 gives 0.35 within 0.01, while ±80 must give exactly 0.19
        // and 0.81, the y bounds, which lie symmetrically about 0.5.
        assertEquals(0.66f, p.mMapImagePy, 1e-4);

        p = store(context, "{\"public\":[" + location("a", 45, -90) + "]}");
        assertEquals(0.25f, p.mMapImagePx, 1e-4);
        assertEquals(0.35f, p.mMapImagePy, 0.01);

        p = store(context, "{\"public\":[" + location("a", 80, 170) + "]}");
        assertEquals(0.9f, p.mMapImagePx, 1e-6);
        assertEquals(0.19f, p.mMapImagePy, 1e-6);

        p = store(context, "{\"public\":[" + location("a", -80, -180) + "]}");
        assertEquals(0f, p.mMapImagePx, 1e-6);
        assertEquals(0.81f, p.mMapImagePy, 1e-6);
    }

    @Test
    public void aclWrittenByItsAdapterReadsBackTheSame() {
        Gson gson = new GsonBuilder().registerTypeAdapter(ACL.class, new AclTypeAdapter()).create();
        String json = "{\"*\":{\"read\":true,\"write\":false}}";
        // Gson uses the adapter for ACL in both directions, so an exact string match shows the key
        // and both booleans survive the round trip.
        assertEquals(json, gson.toJson(gson.fromJson(json, ACL.class)));
    }
}
