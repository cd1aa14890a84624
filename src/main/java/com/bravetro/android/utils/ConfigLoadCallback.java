/*
 * Resumes the post-login chain once the config has loaded. It stores the locations kept from the
 * earlier locations response, then continues with the context and EULA options of the
 * LocationsCallback that created it.
 */
package com.bravetro.android.utils;

import com.velrolio.sdk.smb.BraveTroClient;
import com.velrolio.sdk.smb.response.ConfigResponse;
import com.velrolio.sdk.smb.response.VpnLocationsResponse;
import com.bravetro.android.AppSettings;

import retrofit2.Response;

class ConfigLoadCallback implements ApiResponseCallback<ConfigResponse> {
    final VpnLocationsResponse.Data.VpnLocations locations;
    final LocationsCallback locationsCallback;

    ConfigLoadCallback(LocationsCallback locationsCallback, VpnLocationsResponse.Data.VpnLocations locations) {
        this.locationsCallback = locationsCallback;
        this.locations = locations;
    }

    @Override
    public void onResponse(Response<ConfigResponse> response) {
        ApiHelper.applyConfig(response);
        // loadConfig saves the config before calling this, so getConfig() here returns the new
        // config.
        BraveTroClient.getInstance().storeLocations(locationsCallback.context, locations, AppSettings.getConfig());
        ApiHelper.continueAfterLogin(locationsCallback.context, locationsCallback.skipEulaCheck, locationsCallback.eulaFlag);
    }
}
