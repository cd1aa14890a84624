/*
 * Turns failed Retrofit responses into user-facing error handling: each method reads the HTTP
 * status and, for some statuses, the numeric code in the JSON error body, then picks a string
 * resource and shows it through ErrorDialogUtils. For some auth outcomes it shows no dialog at
 * all; instead it clears stored tokens, refreshes the account and opens the login or main screen.
 * parseErrorBody is the shared first step that reads the body text into an ErrorBody, and it also
 * writes the raw body to the log. The Context passed in is cast to Activity whenever a dialog is
 * shown, so it must be one.
 */
package com.bravetro.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.velrolio.sdk.smb.response.AuthResponse;
import com.velrolio.sdk.smb.response.VpnLocationsResponse;
import com.bravetro.android.AppSettings;
import com.bravetro.android.Application;
import com.bravetro.android.account.AccountStore;
import com.webroot.mobile.wifisecurity.R;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

public class ApiErrorUtils {

    /**************************************************
     * Auth Response
     **************************************************/
    public static String getAuthErrorMessage(Context context, Response<AuthResponse> response) {
        // Default title; only the 403 code 3 case replaces it.
        String errorTitle = context.getString(R.string.please_reenter_your_details);

        // The HTTP status comes from the response and the finer code from the body; both are
        // needed for the 403 branches below.
        ErrorBody errorBody = ApiErrorUtils.parseErrorBody(response.errorBody());
        String errorMessage = context.getString(R.string.unknown_error);
        boolean requestPasswordReset = false;

        // Statuses other than 403 and 401 keep the unknown-error message and still get a dialog.
        switch (response.code()) {
            case 403:
                // An empty or unreadable body leaves code at 0, which reaches the default branch
                // and keeps the unknown-error text.
                switch (errorBody.getCode()) {
                    case 1:
                        errorMessage = context.getString(R.string.auth_error_403_1);
                        // Code 1 also clears the stored installation id.
                        AppSettings.setSmdInstallationId(null);
                        break;
                    case 2:
                        errorMessage = context.getString(R.string.login_error_invalid_username);
                        break;
                    case 3:
                        errorTitle = context.getString(R.string.too_many_open_sessions);
                        errorMessage = context.getString(R.string.please_log_out);
                        break;
                    case 4:
                        errorMessage = context.getString(R.string.incorrect_password_or_email_please_make_sure_click);
                        // Switches the final step to a two-button dialog whose second button opens
                        // the forgot-password link.
                        requestPasswordReset = true;
                        break;
                    case 5:
                        errorMessage = context.getString(R.string.your_account_has_expired_contact_manager);
                        break;
                    default:
                        // Code 12 only counts when the body's own status is also 403. Then no
                        // dialog is shown: connectivity is marked as checked, the account is
                        // refreshed, the main screen opens and null is returned, so callers must
                        // handle a null message.
                        if (errorBody.getCode() == 12 &&
                                errorBody.status == 403) {
                            Application.checkedConnectivity = true;

                            AccountStore.getInstance(context).updateUser(context, AppSettings.getUsername());

                            ChooseScreenLauncher.startMainActivity(context, true,
                                    false, true);
                            return null;
                        }
                }
                break;
            case 401:
                errorMessage = context.getString(R.string.incorrect_password_or_email_please_make_sure);
                // The account-expired header decides this path. If it is missing or exactly
                // "False", the JWT and session token are cleared. If it is exactly "True", they
                // are kept but the account is refreshed. Any other value keeps the first message
                // and changes nothing stored.
                String errorCode = response.headers().get("X-SVPNAPI-Account-Expired");
                if (errorCode == null || "False".equals(errorCode)) {
                    AppSettings.setJwt(null, true);
                    AppSettings.setSessionToken(null, true);
                    errorMessage = context.getString(R.string.sorry_your_email_password_doesnt_match);
                } else if ("True".equals(errorCode)) {
                    Application.checkedConnectivity = true;

                    AccountStore.getInstance(context).updateUser(context, AppSettings.getUsername());
                    errorMessage = context.getString(R.string.sorry_your_email_password_doesnt_match);
                }
                break;
        }

        // Example: 403 with body code 4 gives the two-button dialog. Every other case, including
        // unknown statuses, gives a single error dialog with errorTitle.
        if (requestPasswordReset) {
            DialogUtils.showTwoButtonDialog(
                    (Activity) context,
                    R.string.please_reenter_your_details,
                    errorMessage,
                    R.string.ok, R.string.reset,
                    null,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Runs only when the reset button is tapped, and reads the link from
                            // the config at that moment.
                            AppUtils.openUrl(context, AppSettings.getConfig().getB_link_forgot_password());
                        }
                    });
        } else {
            ErrorDialogUtils.showErrorDialogByText(context, errorTitle, errorMessage, null);
        }
        // Returns the message that was just shown, so callers can reuse or log it.
        return errorMessage;
    }

    /**************************************************
     * Favorites
     **************************************************/
    public static void showFavoriteError(Context context, Response response) {
        // The parsed result is not used; the call only logs the raw body text.
        ApiErrorUtils.parseErrorBody(response.errorBody());
        String errorMessage = context.getString(R.string.unknown_error);

        switch (response.code()) {
            case 404:
                errorMessage = context.getString(R.string.favorite_is_not_found);
                break;
            case 409:
                errorMessage = context.getString(R.string.favorite_already);
                break;
        }

        // An IllegalStateException while showing the dialog is logged and swallowed, so the caller
        // carries on without a dialog.
        try {
            ErrorDialogUtils.showErrorDialogByResId(context, R.string.login, errorMessage, null);
        } catch (IllegalStateException e) {
            // Fragment not attached, but that's not an issue
            e.printStackTrace();
            Log.e("ApiErrorUtils", e.toString());
        }
    }

    /**********************************************
     * Vpn Locations Response
     **********************************************/
    public static void showVpnLocationsError(Context context, Response<VpnLocationsResponse> response, View.OnClickListener listener) {
        // Only 401 has its own text; every other status shows the unknown-error message under the
        // locations title.
        parseErrorBody(response.errorBody());
        String errorMessage = context.getString(R.string.unknown_error);
        switch (response.code()) {
            case 401:
                errorMessage = context.getString(R.string.user_is_not_authorized);
                break;
        }

        try {
            ErrorDialogUtils.showErrorDialogByResId(context, R.string.load_vpn_locations, errorMessage, listener);
        } catch (IllegalStateException e) {
            // Fragment not attached, but that's not an issue
            e.printStackTrace();
            Log.e("ApiErrorUtils", e.toString());
        }
    }


    /**
     * Reads the whole body as text, logs it, and fills status and code from the JSON fields of the
     * same names. Malformed JSON, a missing or non-integer field, or a read failure sets
     * parseFailed. An empty body keeps the defaults: status and code 0, with parseFailed false.
     * Example: {"status":403,"code":12} gives status 403 and code 12.
     */
    public static ErrorBody parseErrorBody(final ResponseBody responseBody) {
        ErrorBody errorBody = new ErrorBody();
        try {
            String errorResponse = responseBody.string();
            Log.e("ApiErrorUtils", errorResponse);
            if (!TextUtils.isEmpty(errorResponse)) {
                JSONObject json = new JSONObject(errorResponse);
                // If status parses but code is missing, status keeps its value and parseFailed
                // becomes true.
                errorBody.status = json.getInt("status");
                errorBody.code = json.getInt("code");
                errorBody.parseFailed = false;
                Log.e("ApiErrorUtils", "Error status: " + errorBody.status + ", error code: " + errorBody.code);
            }
        }
        catch (JSONException|IOException e) {
            errorBody.parseFailed = true;
        }

        return errorBody;
    }

    public static void logErrorReason(Response response) {
        ErrorBody errorBody = parseErrorBody(response.errorBody());
        String error = "Unknown error";
        // Only the pair 401 with body code 1 gets a specific reason; everything else logs the
        // generic text.
        if (response.code() == 401 && errorBody.code == 1) {
            error = "No session token";
        }
        Log.e("ApiErrorUtils", error);
    }

    /*****************************************************
     * Generic error
     *****************************************************/
    public static void showGenericError(Context context, Response<Void> response, View.OnClickListener listener) {
        parseErrorBody(response.errorBody());
        String errorMessage = context.getString(R.string.unknown_error);
        switch (response.code()) {
            case 401: {
                errorMessage = context.getString(R.string.user_is_not_authorized);
                // With the header missing or exactly "False", tokens are cleared and the login
                // screen opens. With exactly "True", the account is refreshed, the trial flag is
                // stored and the main screen opens. Both return without a dialog; any other header
                // value falls through to the dialog.
                String errorCode = response.headers().get("X-SVPNAPI-Account-Expired");
                if (errorCode == null || "False".equals(errorCode)) {
                    AppSettings.setJwt(null, true);
                    AppSettings.setSessionToken(null, true);
                    ChooseScreenLauncher.startLoginActivityDefault(context, true, false);
                    return;
                } else if ("True".equals(errorCode)) {
                    Application.checkedConnectivity = true;
                    AccountStore.getInstance(context).updateUser(context, AppSettings.getUsername());
                    // The "trial" preference is written from the response headers through
                    // ApiHelper before the main screen opens.
                    Application.preferences.edit().putBoolean("trial",
                            ApiHelper.isTrialAccount(response.headers())).apply();
                    ChooseScreenLauncher.startMainActivity(context, true, true,
                            false);
                    return;
                }
                break;
            }
        }
        // Reached for every non-401 status and for a 401 whose header is neither missing, "False"
        // nor "True".
        try {
            ErrorDialogUtils.showErrorDialogByResId(context, R.string.login, errorMessage, listener);
        } catch (IllegalStateException e) {
            // Fragment not attached, but that's not an issue
            e.printStackTrace();
            Log.e("ApiErrorUtils", e.toString());
        }
    }


    /**********************************************
     * Installation response
     **********************************************/
    public static void showInstallationError(final Context context, Response response) {
        ErrorBody errorBody = parseErrorBody(response.errorBody());
        String errorMessage = context.getString(R.string.unknown_error);

        // Only 400 with body code 1 or 2 has specific text; every other combination keeps the
        // unknown-error message.
        switch (response.code()) {
            case 400:
                switch (errorBody.getCode()) {
                    case 1:
                        errorMessage = context.getString(R.string.installation_id_not_found);
                        break;
                    case 2:
                        errorMessage = context.getString(R.string.installation_id_does_not_belong_to_the_session);
                        break;
                }
                break;
        }

        try {
            // Closing this dialog always sends the user to the login screen, whatever the error
            // was.
            ErrorDialogUtils.showErrorDialogByResId(context, R.string.login, errorMessage, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChooseScreenLauncher.startLoginActivityDefault(context, true, false);
                }
            });
        } catch (IllegalStateException e) {
            // Fragment not attached, but that's not an issue
            e.printStackTrace();
            Log.e("ApiErrorUtils", e.toString());
        }
    }

    /**
     * Holder for the parsed error body. The fields start at 0 and false, so an unparsed body reads
     * as code 0. Only code has a getter; the outer class reads status and parseFailed directly.
     */
    public static class ErrorBody {
        private int status;
        private int code;
        /**
         * Set true when reading or parsing the body fails; it stays false for an empty body.
         */
        private boolean parseFailed;

        public int getCode() {
            return code;
        }

    }
}
