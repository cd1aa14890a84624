/*
 * Static store for app settings and credentials, backed by Application.preferences, which
 * Application.onCreate must assign before any method here runs. Most setters write one key and
 * commit it, and the matching getter reads that key with a fixed default. Session token, JWT,
 * access key and secret key also live in static fields. Their setters always update memory but
 * only persist when rememberMe is true, and their getters prefer memory, reading preferences while
 * the field is null. The server config lives only in memory, and setting it also calls
 * ConfigRefresher.refresh and ApiClientHolder.initApiService.
 */
package com.bravetro.android;

import android.content.SharedPreferences;

import com.velrolio.sdk.smb.response.ConfigResponse;
import com.bravetro.android.account.AccountStore;
import com.bravetro.android.utils.ApiClientHolder;
import com.bravetro.android.utils.ConfigRefresher;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class AppSettings
{
	// Kept in memory; written to preferences only when requested by the setter.
	private static String sessionToken, jwt;

	/**
	 * Same rule as sessionToken and jwt: getAccessKey and getSecretKey read preferences only while
	 * these fields are null.
	 */
	private static String accessKey, secretKey;

	public static void setCustomEulaAgreementCall(String customEulaAgreementCall)
	{
		SharedPreferences.Editor editor = Application.preferences.edit();
		editor.putString("customEulaAgreementCall", customEulaAgreementCall);
		// commit blocks the calling thread until the value is written, unlike apply; every setter
		// in this class that writes preferences does the same.
		editor.commit();
	}

	public static void setCustomEulaStatusesCall(String customEulaStatusesCall)
	{
		SharedPreferences.Editor editor = Application.preferences.edit();
		editor.putString("customEulaStatusesCall", customEulaStatusesCall);
		editor.commit();
	}

	public static void setCustomExplicitLoginCall(String customExplicitLoginCall)
	{
		SharedPreferences.Editor editor = Application.preferences.edit();
		editor.putString("customExplicitLoginCall", customExplicitLoginCall);
		editor.commit();
	}

	public static void setCustomImplicitLoginCall(String customImplicitLoginCall)
	{
		SharedPreferences.Editor editor = Application.preferences.edit();
		// The key is customImplicitLogicCall, the same string getCustomImplicitLoginCall reads;
		// changing it in only one place would hide stored values.
		editor.putString("customImplicitLogicCall", customImplicitLoginCall);
		editor.commit();
	}

	public static void setCustomResetPasswordCall(String customResetPasswordCall)
	{
		SharedPreferences.Editor editor = Application.preferences.edit();
		editor.putString("customResetPasswordCall", customResetPasswordCall);
		editor.commit();
	}

	public static void setEulaAgreed(boolean isEulaAgreed)
	{
		SharedPreferences.Editor editor = Application.preferences.edit();
		editor.putBoolean("eula_agreed", isEulaAgreed);
		editor.commit();
	}

	public static void setFirstLaunch(boolean isFirstLaunch)
	{
		SharedPreferences.Editor editor = Application.preferences.edit();
		editor.putBoolean("first_launch", isFirstLaunch);
		editor.commit();
	}

	public static void setHadFreeTrial()
	{
		SharedPreferences.Editor editor = Application.preferences.edit();
		// The flag is only ever set to true here; no method in this class clears it.
		editor.putBoolean("hadfreeTrial", true);
		editor.commit();
	}

	public static void setSmdInstallationId(String smdInstallationId)
	{
		SharedPreferences.Editor editor = Application.preferences.edit();
		editor.putString("SMD Installation Id", smdInstallationId);
		editor.commit();
	}

	public static void setJwt(String jwt, boolean rememberMe)
	{
		// Memory is updated even when rememberMe is false, so this JWT is used for the rest of the
		// process while any copy stored by an earlier remembered call stays as it was.
		AppSettings.jwt = jwt;
		if (rememberMe)
		{
			SharedPreferences.Editor editor = Application.preferences.edit();
			editor.putString("jwt", jwt);
			editor.commit();
		}
	}

	public static void setLastPrivateDeploy(String lastPrivateDeploy)
	{
		SharedPreferences.Editor editor = Application.preferences.edit();
		editor.putString("last_private_deploy", lastPrivateDeploy);
		editor.commit();
	}

	public static void setPurchaseDate(long purchaseDate)
	{
		SharedPreferences.Editor editor = Application.preferences.edit();
		editor.putLong("purchase_date", purchaseDate);
		editor.commit();
	}

	// Set when the plan screen opened from the launch screen is left without a choice.
	public static void setPlanSelectionSkipped(boolean planSelectionSkipped)
	{
		SharedPreferences.Editor editor = Application.preferences.edit();
		editor.putBoolean("plan_selection_skipped", planSelectionSkipped);
		editor.commit();
	}

	public static void setRememberMe(boolean rememberMe)
	{
		SharedPreferences.Editor editor = Application.preferences.edit();
		editor.putBoolean("remember_me", rememberMe);
		editor.commit();
	}

	public static void setSecretKey(String secretKey, boolean rememberMe)
	{
		AppSettings.secretKey = secretKey;
		if (rememberMe)
		{
			SharedPreferences.Editor editor = Application.preferences.edit();
			editor.putString("secret_key", secretKey);
			editor.commit();
		}
	}

	// 0 - default, 1 - IKEv2, 2 - OpenVPN
	public static void setSelectedProtocol(int selectedProtocol)
	{
		// Value 0 is resolved at connect time through getDefaultProtocol.
		SharedPreferences.Editor editor = Application.preferences.edit();
		editor.putInt("selectedProtocol", selectedProtocol);
		editor.commit();
	}

	public static void setSessionToken(String sessionToken, boolean rememberMe)
	{
		AppSettings.sessionToken = sessionToken;
		if (rememberMe)
		{
			SharedPreferences.Editor editor = Application.preferences.edit();
			editor.putString("session_token", sessionToken);
			editor.commit();
		}
	}

	public static void setUsername(String username)
	{
		SharedPreferences.Editor editor = Application.preferences.edit();
		editor.putString("username", username);
		editor.commit();
	}

	public static String getAccessKey() {
		if (accessKey == null)
		{
			return Application.preferences.getString("access_key", null);
		}
		else
		{
			return accessKey;
		}
	}

	/**
	 * With rememberMe false and nothing stored before, getAccessKey returns this key until the
	 * process ends and null after a restart.
	 */
	public static void setAccessKey(String accessKey, boolean rememberMe)
	{
		AppSettings.accessKey = accessKey;
		if (rememberMe)
		{
			SharedPreferences.Editor editor = Application.preferences.edit();
			editor.putString("access_key", accessKey);
			editor.commit();
		}
	}

	/**
	 * The int value is what gets stored under apiConfigType; valueOf maps it back.
	 */
	public enum ApiConfigType { PROD(0), QA(1), CUSTOM(2);

		int value;

		ApiConfigType(int value)
		{
			this.value = value;
		}

		/**
		 * Any number other than 0 or 1 maps to CUSTOM, e.g. a stored 7 gives CUSTOM, so an unknown
		 * value never throws.
		 */
		static ApiConfigType valueOf(int value)
		{
			switch (value)
			{
				case 0:
					return PROD;
				case 1:
					return QA;
				default:
					return CUSTOM;
			}
		}
	}

	public static ApiConfigType getApiConfigType()
	{
		// Default 0 means PROD when nothing was ever stored.
		return ApiConfigType.valueOf(Application.preferences.getInt("apiConfigType", 0));
	}

	public static void setApiConfigType(ApiConfigType apiConfigType)
	{
		SharedPreferences.Editor editor = Application.preferences.edit();
		editor.putInt("apiConfigType", apiConfigType.value);
		editor.commit();
	}

	// 1 - IKEv2, 2 - OpenVPN
	public static int getDefaultProtocol() {
		ConfigResponse.Data.Config config = getConfig();
		// Without a config, or with no protocol field in it, OpenVPN (2) is the fallback.
		if (config == null || config.getWr_android_automatic_protocol() == null) {
			return 2;
		}

		// The string switch uses equals, so only exactly "ikev2" gives 1; "IKEv2" or any other
		// text gives 2.
		switch (config.getWr_android_automatic_protocol()) {
			case "ikev2":
				return 1;

			default:
				return 2;
		}
	}

	/**
	 * Public and only in memory, so it is null after each process start until setConfig runs;
	 * assigning the field directly skips the two calls setConfig makes.
	 */
	public static ConfigResponse.Data.Config config;

	public static ConfigResponse.Data.Config getConfig() {
		return config;
	}

	/**
	 * The field is set before the two calls, so either of them that reads getConfig sees the new
	 * value.
	 */
	public static void setConfig(ConfigResponse.Data.Config config) {
		AppSettings.config = config;

		ConfigRefresher.refresh();
		ApiClientHolder.initApiService();
	}

	public static String getCustomChangePasswordCall()
	{
		// Null means no custom call has been stored; the other custom-call getters below follow
		// the same rule.
		return Application.preferences.getString("customChangePasswordCall", null);
	}

	public static void setCustomChangePasswordCall(String customChangePasswordCall)
	{
		SharedPreferences.Editor editor = Application.preferences.edit();
		editor.putString("customChangePasswordCall", customChangePasswordCall);
		editor.commit();
	}

	public static String getCustomCreateAccountCall()
	{
		return Application.preferences.getString("customCreateAccountCall", null);
	}

	public static void setCustomCreateAccountCall(String customCreateAccountCall)
	{
		SharedPreferences.Editor editor = Application.preferences.edit();
		editor.putString("customCreateAccountCall", customCreateAccountCall);
		editor.commit();
	}

	public static String getCustomEulaAgreementCall()
	{
		return Application.preferences.getString("customEulaAgreementCall", null);
	}

	public static String getCustomEulaStatusesCall()
	{
		return Application.preferences.getString("customEulaStatusesCall", null);
	}

	public static String getCustomExplicitLoginCall()
	{
		return Application.preferences.getString("customExplicitLoginCall", null);
	}

	public static String getCustomImplicitLoginCall()
	{
		return Application.preferences.getString("customImplicitLogicCall", null);
	}

	public static String getCustomResetPasswordCall()
	{
		return Application.preferences.getString("customResetPasswordCall", null);
	}

	public static boolean isEulaAgreed()
	{
		return Application.preferences.getBoolean("eula_agreed", false);
	}

	public static boolean isFirstLaunch()
	{
		// Defaults to true, so a fresh install counts as a first launch until
		// setFirstLaunch(false) is stored.
		return Application.preferences.getBoolean("first_launch", true);
	}

	public static String getSmdInstallationId()
	{
		return Application.preferences.getString("SMD Installation Id", null);
	}

	public static String getJwt()
	{
		if (jwt == null)
		{
			return Application.preferences.getString("jwt", null);
		}
		else
		{
			return jwt;
		}
	}

	public static Date getLastPrivateDeploy()
	{
		String dateString = Application.preferences.getString("last_private_deploy", null);
		if (dateString == null)
		{
			return null;
		}
		// Locale.US keeps parsing independent of the device locale; a string that does not fit the
		// pattern gives null rather than an exception.
		SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		// The stored value is UTC, as its Z says.
		parser.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date date = null;
		try
		{
			date = parser.parse(dateString);
		}
		catch (ParseException ignored)
		{}

		// Null both when nothing is stored and when parsing failed; callers cannot tell the two
		// apart.
		return date;
	}

	public static long getPurchaseDate()
	{
		// 0 when no purchase date was ever stored.
		return Application.preferences.getLong("purchase_date", 0);
	}

	/**
	 * A trial ends when its account expires: the expiry that login stored for the current user, if
	 * the account is a trial. 0 when it is not a trial or no expiry is known.
	 */
	public static long getTrialExpirationTimestamp()
	{
		SharedPreferences accountPrefs = AccountStore.getInstance(Application.appContext).getPrefs();
		// The trial flag is read from the app preferences, while the expiry is read from the
		// current account's own preferences; both must be available for a non-zero result.
		if (!Application.preferences.getBoolean("trial", false) || accountPrefs == null)
		{
			return 0;
		}
		return accountPrefs.getLong("expiredDateTime", 0);
	}

	public static boolean isRememberMe()
	{
		// Defaults to true when never set.
		return Application.preferences.getBoolean("remember_me", true);
	}

	public static String getSecretKey() {
		if (secretKey == null)
		{
			return Application.preferences.getString("secret_key", null);
		}
		else
		{
			return secretKey;
		}
	}

	public static int getSelectedProtocol()
	{
		// 0, the default-protocol choice, when never set.
		return Application.preferences.getInt("selectedProtocol", 0);
	}

	public static String getSessionToken() {
		if (sessionToken == null)
		{
			return Application.preferences.getString("session_token", null);
		}
		else
		{
			return sessionToken;
		}
	}

	public static String getUsername()
	{
		// Returns an empty string, not null, when no username is stored.
		return Application.preferences.getString("username", "");
	}

}
