/*
 * Runs the steps after sign-in and wraps the other account calls to the SDK client. loadLocations
 * fetches VPN locations. LocationsCallback stores them, first loading the config through
 * loadConfig and ConfigLoadCallback when none is saved. continueAfterLogin then schedules the
 * expiry alarm and either starts the main activity or checks the EULA status. State is shared
 * through AppSettings. loadConfig and LocationsCallback cast their Context to Activity, so callers
 * must pass one.
 */
package com.bravetro.android.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;

import com.auth0.android.jwt.JWT;
import com.velrolio.sdk.VpnLaunchHelper;
import com.velrolio.sdk.smb.BraveTroClient;
import com.velrolio.sdk.smb.response.BaseResponse;
import com.velrolio.sdk.smb.response.ConfigResponse;
import com.velrolio.sdk.smb.response.VpnLocationsResponse;
import com.bravetro.android.AppSettings;
import com.bravetro.android.Application;
import com.bravetro.android.account.AccountStore;
import com.bravetro.android.dialogs.ToastDialogFragment;
import com.bravetro.android.network.EulaStatusResponse;
import com.bravetro.android.receivers.ExpiredReceiver;
import com.webroot.mobile.wifisecurity.R;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.TimeZone;

import io.reactivex.functions.Consumer;

import okhttp3.Headers;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ApiHelper {

    /**
     * Starts the post-login chain. skipEulaCheck and eulaFlag reach continueAfterLogin unchanged,
     * and completeListener is called by LocationsCallback only when the locations request is
     * refused or fails. The queue holds one comma-joined string, so the priority ordering has
     * nothing to sort.
     */
    public static void loadLocations(final Context context, final boolean skipEulaCheck, final OnCompleteListener completeListener, String eulaFlag) {
        final Queue<String> locationTypes = new PriorityQueue<>();
        locationTypes.add("public,recommended,nearest,favorite");

        BraveTroClient.getInstance().fetchLocations(AppSettings.getSessionToken(), locationTypes,
                new LocationsCallback(context, skipEulaCheck, eulaFlag, completeListener));
    }

    @SuppressLint("CheckResult")
    private static void checkEulaStatus(final Context context, String eulaFlag) {
        final boolean isTermsFirst;
        if (eulaFlag != null) {
            // Case and surrounding spaces are ignored, so " TRUE " gives true; any other text or a
            // null flag gives false.
            isTermsFirst = "true".equals(eulaFlag.toLowerCase().trim());
        }
        else {
            isTermsFirst = false;
        }
        // The status URL keeps a {0} placeholder, which is filled here with the SecureWifiId claim
        // of the stored JWT. The request runs on the io scheduler and the result arrives on the
        // main thread, so the activity launches below run on the UI thread.
        EulaApiClientHolder.getApiService().getEulaStatus(
                UrlConfig.getEulaStatusUrl(AppSettings.getApiConfigType()).replace("{0}", new JWT(AppSettings.getJwt()).getClaim("SecureWifiId").asString()))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(
                        new Consumer<Response<EulaStatusResponse>>() {
                            @Override
                            public void accept(Response<EulaStatusResponse> response) throws Exception {

                                // status 1: accepted, status 2: agreement was updated
                                if (response.isSuccessful()) {
                                    if (response.body().getStatusCode() == 1) {
                                        AppSettings.setEulaAgreed(true);
                                        ChooseScreenLauncher.startMainActivity(context, true, false, false);
                                        return;
                                    }
                                }
                                AppSettings.setEulaAgreed(false);
                                // Every other successful outcome ends here. The last argument is
                                // true only for a successful response with status 2 and false for
                                // refused responses and other codes.
                                ChooseScreenLauncher.startEulaActivity(context, isTermsFirst, response.isSuccessful() && response.body().getStatusCode() == 2);
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                // A network or parsing error is handled like a missing agreement,
                                // with the updated flag false.
                                AppSettings.setEulaAgreed(false);
                                ChooseScreenLauncher.startEulaActivity(context, isTermsFirst, false);
                            }
                        });

    }

    /**
     * On success the config is saved into AppSettings before callback runs, so the callback can
     * read it back through AppSettings.getConfig(); callback may be null. On a refused or failed
     * request the callback is never called, so the caller's chain stops here with only a toast and
     * log lines.
     */
    public static void loadConfig(final Context context, final ApiResponseCallback<ConfigResponse> callback) {
        BraveTroClient.getInstance().fetchConfig(new Callback<ConfigResponse>() {
            @Override
            public void onResponse(Call<ConfigResponse> call, final Response<ConfigResponse> response) {
                if (response.isSuccessful()) {
                    ConfigResponse config = response.body();
                    AppSettings.setConfig(config.getData().getConfig());
                    if (callback != null) {
                        callback.onResponse(response);
                    }
                } else {
                    String errorMsg = context.getString(R.string.error_getting_config);


                    // The cast requires context to be an Activity. The toast is skipped while the
                    // window is not shown, but the error is still logged.
                    Activity a = (Activity) context;
                    if (a.getWindow().getDecorView().isShown()) {
                        ToastDialogFragment.Factory.create(errorMsg, null).show(a.getFragmentManager(), "webrootToast");
                    }

                    Log.e("ApiUtils", errorMsg);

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
            public void onFailure(Call call, Throwable e) {
                // Reached on transport errors such as no connection; HTTP error codes go to
                // onResponse instead.
                String errorMsg = context.getString(R.string.please_check_internet_connection);


                Activity a = (Activity) context;
                if (a.getWindow().getDecorView().isShown()) {
                    ToastDialogFragment.Factory.create(errorMsg, null).show(a.getFragmentManager(), "webrootToast");
                }

                Log.e("ApiUtils", errorMsg);
                Log.e("ApiUtils", String.valueOf(e.getMessage()));
            }
        });
    }

    public static void applyConfig(final Response<ConfigResponse> response) {
        ConfigResponse body = response.body();
        if (null != body) {
            ApiClient.Companion.getRetrofit();
        }
    }

    /**
     * Returns true when the header's deploy time is strictly later than the one saved in
     * AppSettings, or when nothing is saved yet. An equal time, a missing header or an unparseable
     * value gives false.
     */
    public static boolean isNewDeploy(Headers headers) {
        String deployStr = headers.get("X-SVPNAPI-Last-Deploy-At");
        // "none" or no header means there is no deploy to compare, so the result is never new.
        if (deployStr == null || "none".equals(deployStr)) {
            return false;
        }

        Date newDeployDate = null;
        // The format needs milliseconds and a literal Z, and the value is parsed as UTC.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            newDeployDate = format.parse(deployStr);
        }
        catch (ParseException e) {
            Log.e("ApiUtils", "Error parsing last deploy date");
        }
        if (newDeployDate == null) {
            return false;
        }

        Date prevDeployDate = AppSettings.getLastPrivateDeploy();
        return (prevDeployDate == null) || (prevDeployDate.getTime() < newDeployDate.getTime());
    }

    public static boolean isAccountExpired(Headers headers) {
        String deployStr = headers.get("X-SVPNAPI-Account-Expired");
        // The match is exact and case-sensitive: only "True" counts, so "true" or a missing header
        // gives false.
        return "True".equals(deployStr);
    }

    public static boolean isTrialAccount(Headers headers) {
        String deployStr = headers.get("X-SVPNAPI-Account-Trial");
        return "True".equals(deployStr);
    }

    public static void fetchVpnLocations(Callback<VpnLocationsResponse> callback) {
        BraveTroClient.getInstance().fetchPrivateLocations(AppSettings.getSessionToken(), callback);
    }

    /**
     * Checks the saved session token with the server and, on success, sets the VPN credentials
     * before calling callback. With no token it returns at once and callback is never called.
     */
    public static void logIn(final Activity activity, final ApiResponseCallback<Void> callback) {
        final String jwt = AppSettings.getSessionToken();
        if (jwt == null) {
            return;
        }

        // Both VPN stops run before the check, so any running tunnel is already down even if the
        // login then fails.
        VpnConnectionUtils.stopNullVpn(activity);
        VpnConnectionUtils.disconnectVpn(activity);

        BraveTroClient.getInstance().checkLogin(jwt, new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    Application.preferences.edit().putBoolean("trial",
                            ApiHelper.isTrialAccount(response.headers())).apply();
                    // The VPN username and password are the stored access and secret keys, not the
                    // account username.
                    VpnLaunchHelper.getInstance().setUsername(AppSettings.getAccessKey());
                    VpnLaunchHelper.getInstance().setPassword(AppSettings.getSecretKey());
                    Application.checkedConnectivity = true;
                    AccountStore.getInstance(activity).updateUser(activity, AppSettings.getUsername());
                    AppSettings.setHadFreeTrial();
                    callback.onResponse(response);
                } else {
                    // A refused token shows the generic error, and its click opens the login
                    // screen. callback is not called on this path or on failure.
                    ApiErrorUtils.showGenericError(activity, response, new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            ChooseScreenLauncher.startLoginActivity(activity);
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable e) {
                Log.d("ApiUtils", "onFailure");
                Log.d("ApiUtils", String.valueOf(e.getMessage()));

                DialogUtils.showAlertDialog(activity,
                        R.string.no_internet_connection,
                        R.string.please_check_your_connection,
                        R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                ChooseScreenLauncher.startLoginActivity(activity);
                            }
                        });
            }
        });
    }

    /**
     * Sends the logout with the token and installation id, then clears the session token right
     * after queuing it, before either callback fires. The local sign-out therefore holds even if
     * the request fails. With no token it does nothing.
     */
    public static void logOut(final Context context, boolean silent) {
        final String jwt = AppSettings.getSessionToken();
        if (jwt == null) {
            return;
        }

        BraveTroClient.getInstance().logout(jwt, AppSettings.getSmdInstallationId(), new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                if (response.isSuccessful()) {
                    Log.d("ApiUtils", "Logout successful.");
                }
                else {
                    // silent hides only errors from refused responses; transport failures are
                    // always just logged.
                    if (!silent) {
                        ApiErrorUtils.showInstallationError(context, response);
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                Log.e("ApiUtils", "Logout error " + t.getMessage());
            }
        });


        AppSettings.setSessionToken(null, true);
    }

    @SuppressLint("CheckResult")
    static void continueAfterLogin(Context context, boolean skipEulaCheck, String eulaFlag) {
        // The alarm interval comes from the saved config, so AppSettings.getConfig() must be set
        // here. Both callers reach this only after a config is stored.
        ExpiredReceiver.scheduleRepeatingAlarm(context,
                AppSettings.getConfig().getAccountRefreshInterval());


        // A saved agreement skips the network check unless skipEulaCheck forces it. For example,
        // skipEulaCheck=true always queries the EULA status, even when the agreement was saved
        // earlier.
        if (!skipEulaCheck && AppSettings.isEulaAgreed()) {
            ChooseScreenLauncher.startMainActivity(context, true, false, false);
        } else {
            checkEulaStatus(context, eulaFlag);
        }
    }

    public interface OnCompleteListener {
        void onComplete();
    }

}
