/*
 * Sets up process-wide state when the app process starts. attachBaseContext starts ACRA crash
 * reporting first, then onCreate sets the context, log directory, shared preferences, fonts, VPN
 * SDK context and connectivity handling, and builds the Retrofit client for the payments API. The
 * static fields hold that state for the rest of the app: preferences backs AppSettings, and login
 * state is derived from the stored session token. Anything that reads preferences depends on
 * onCreate having run first.
 */
package com.bravetro.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.velrolio.sdk.PRNGFixes;
import com.velrolio.sdk.VpnLaunchHelper;
import com.bravetro.android.payments.PaymentsApi;
import com.bravetro.android.utils.ConnectivityChangeReceiver;
import com.bravetro.android.utils.FontManager;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.annotation.ReportsCrashes;
import org.strongswan.android.logic.StrongSwanApplication;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Crash reports carry only these fields and are posted to the form address given here.
 */
@ReportsCrashes(
	customReportContent = {
		ReportField.REPORT_ID,
		ReportField.APP_VERSION_CODE,
		ReportField.APP_VERSION_NAME,
		ReportField.PACKAGE_NAME,
		ReportField.FILE_PATH,
		ReportField.PHONE_MODEL,
		ReportField.BRAND,
		ReportField.PRODUCT,
		ReportField.ANDROID_VERSION,
		ReportField.BUILD,
		ReportField.TOTAL_MEM_SIZE,
		ReportField.AVAILABLE_MEM_SIZE,
		ReportField.BUILD_CONFIG,
		ReportField.CUSTOM_DATA,
		ReportField.IS_SILENT,
		ReportField.STACK_TRACE,
		ReportField.INITIAL_CONFIGURATION,
		ReportField.CRASH_CONFIGURATION,
		ReportField.DISPLAY,
		ReportField.USER_COMMENT,
		ReportField.USER_APP_START_DATE,
		ReportField.USER_CRASH_DATE,
		ReportField.DUMPSYS_MEMINFO,
		ReportField.INSTALLATION_ID,
		ReportField.DEVICE_FEATURES,
		ReportField.ENVIRONMENT
	},
	formUri = "https://collector.tracepot.com/TRACEPOT_APP_ID"
)
public class Application extends MultiDexApplication {
	// Set in onCreate; null before then.
	public static Context appContext;

	// Unboxes Defaults.debug when this class loads.
	public static final boolean debug = Defaults.debug;

	public static String logDir;

	private static Retrofit retrofit;

	private static PaymentsApi paymentsApi;
	private static String region;
	// Assigned in onCreate to the private com.bravetro preferences file; the static methods here
	// and in AppSettings use it without a null check.
	public static SharedPreferences preferences;
	private static String referrer = null;;

	public static boolean checkedConnectivity = false;

	public static boolean initialized = false;
	public static boolean showTutorial = true;

	// Kept only in memory, so it returns to NONE whenever the process restarts.
	private static VerificationDialogReason verificationReason = VerificationDialogReason.NONE;

	public static String getLastKnownOriginalIp() {
		return preferences.getString("last_known_original_ip", null);
	}

	public static VerificationDialogReason getVerificationReason() {
		return verificationReason;
	}

	// True when a session token is in memory or stored; see AppSettings.getSessionToken.
	public static boolean isLoggedIn() {
		return AppSettings.getSessionToken() != null;
	}

	public static void setLastKnownOriginalIp(String ip) {
		preferences.edit().putString("last_known_original_ip", ip).commit();
	}

	public static void setReferrer(String referrer) {
		Application.referrer = referrer;
		
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("referrer", referrer);
		editor.commit();
	}

	public static void setVerificationReason(VerificationDialogReason verificationReason) {
		Application.verificationReason = verificationReason;
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Started here, before onCreate, so crashes during the rest of startup, onCreate included,
		// are reported.
		ACRA.init(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		StrongSwanApplication.initContext(getApplicationContext());

		appContext = getApplicationContext();
		logDir = appContext.getApplicationInfo().dataDir + File.separator + "logs";
		// Exposes the log directory as the LOG_DIR system property for code that reads it from
		// there.
		System.setProperty("LOG_DIR", logDir);

		Log.i("App", "App starting");

		PRNGFixes.apply();

		region = "MI";

		preferences = getSharedPreferences("com.bravetro", MODE_PRIVATE);
		// Reloads the referrer saved by InstallReceiver, so it survives process restarts.
		referrer = preferences.getString("referrer", null);

		FontManager.loadFonts(appContext);

		VpnLaunchHelper.setAppContext(this);

		ConnectivityChangeReceiver.resumeConnectivity(this);

		HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
		// BASIC logs each request and response line without headers or bodies.
		logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

		OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
		httpClient.addInterceptor(logging);

		// Both the read timeout and the connect timeout are 20 seconds.
		retrofit = new Retrofit.Builder()
			.baseUrl("https://parse.backend.example")
			.client(httpClient.readTimeout(20, TimeUnit.SECONDS)
				.connectTimeout(20, TimeUnit.SECONDS)
				.build())
			.addConverterFactory(GsonConverterFactory.create())
			.build();

		paymentsApi = retrofit.create(PaymentsApi.class);
	}

	public enum VerificationDialogReason
	{
		NONE, CHECK_EMAIL, UNAUTHORIZED
	}

}
