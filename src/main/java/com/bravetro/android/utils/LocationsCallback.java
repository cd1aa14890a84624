/*
 * Handles the VPN locations reply that starts the post-login chain. On success it saves the
 * locations, first loading the config through ConfigLoadCallback when none is stored, and then
 * hands over to ApiHelper.continueAfterLogin. On an expired account, any other refused reply or a
 * transport failure, it calls completeListener and shows an error. The fields carry the caller's
 * context and EULA options to the later steps, and context is cast to Activity on two paths.
 */
package com.bravetro.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.velrolio.sdk.smb.BraveTroClient;
import com.velrolio.sdk.smb.response.VpnLocationsResponse;
import com.bravetro.android.AppSettings;
import com.bravetro.android.Application;
import com.bravetro.android.dialogs.ToastDialogFragment;
import com.webroot.mobile.wifisecurity.R;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class LocationsCallback implements Callback<VpnLocationsResponse> {
    final Context context;
    final boolean skipEulaCheck;
    final String eulaFlag;
    final ApiHelper.OnCompleteListener completeListener;

    LocationsCallback(Context context, boolean skipEulaCheck, String eulaFlag, ApiHelper.OnCompleteListener completeListener) {
        this.context = context;
        this.skipEulaCheck = skipEulaCheck;
        this.eulaFlag = eulaFlag;
        this.completeListener = completeListener;
    }

    @Override
    public void onResponse(Call<VpnLocationsResponse> call, final Response<VpnLocationsResponse> response) {
        if (response.isSuccessful()) {
            final VpnLocationsResponse.Data.VpnLocations vpnLocations = response.body().getData().getVpnLocations();
            // The raw deploy header is passed on even when the server omits it, in which case the
            // value is null.
            AppSettings.setLastPrivateDeploy(response.headers().get("X-SVPNAPI-Last-Deploy-At"));
            // commit() writes this flag synchronously, before the rest of the chain runs.
            Application.preferences.edit().putBoolean("vpn_conf_ikev2servername_updated", true).commit();

            if (AppSettings.getConfig() == null) {
                // With no stored config, the locations wait in ConfigLoadCallback until loadConfig
                // succeeds. If that load fails, they are never stored and completeListener is not
                // called.
                ApiHelper.loadConfig(context, new ConfigLoadCallback(LocationsCallback.this, vpnLocations));
            }
            else {
                BraveTroClient.getInstance().storeLocations(context, vpnLocations, AppSettings.getConfig());
                ApiHelper.continueAfterLogin(context, skipEulaCheck, eulaFlag);
            }
        } else if (ApiHelper.isAccountExpired(response.headers())) {
            // The listener runs now and again when OK is tapped, so it must cope with being called
            // twice.
            if (completeListener != null) {
                completeListener.onComplete();
            }

            DialogUtils.showAlertDialog((Activity) context,
                    R.string.login,
                    R.string.your_account_is_expired_contact,
                    R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            if (completeListener != null) {
                                completeListener.onComplete();
                            }
                        }
                    });
        } else {
            // completeListener is called on every failing path of this callback but not on
            // success, where the chain continues instead.
            if (completeListener != null) {
                completeListener.onComplete();
            }

            ApiErrorUtils.showVpnLocationsError(context, response, null);

            ResponseBody repBody = response.errorBody();
            if (repBody != null) {
                try {
                    Log.e("ApiUtils", repBody.string());
                }
                catch (IOException e) {
                    Log.e("ApiUtils", String.valueOf(e.getMessage()));
                }
            }
            else {
                Log.e("ApiUtils", "errorBody is null");
            }
        }
    }

    @Override
    public void onFailure(Call<VpnLocationsResponse> call, Throwable e) {
        if (completeListener != null) {
            completeListener.onComplete();
        }

        String errorMsg = context.getString(R.string.please_check_internet_connection);


        Activity a = (Activity) context;
        // As in loadConfig, the toast is shown only while the window is visible.
        if (a.getWindow().getDecorView().isShown()) {
            ToastDialogFragment.Factory.create(errorMsg, null).show(a.getFragmentManager(), "webrootToast");
        }

        Log.e("ApiUtils", errorMsg);
        Log.e("ApiUtils", String.valueOf(e.getMessage()));
    }
}
