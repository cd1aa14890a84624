/*
 * Keeps account expiry data in a per-user SharedPreferences file held in a static field:
 * updateUser opens that file, parseExpiryHeader stores the expiry time from a response header, and
 * the remaining-time getters read it back. updateUser must run before the other methods, since
 * prefs is assigned nowhere else.
 */
package com.bravetro.android.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.Headers;

public class AccountStore {
	private static final String LOG_TAG = AccountStore.class.getSimpleName();

	private static AccountStore instance = null;
	private static SharedPreferences prefs;

	public static AccountStore getInstance(Context context) {
		if (instance == null) {
			instance = new AccountStore();
		}

		return instance;
	}

	/**
	 * Returns null when no expiry is stored; otherwise whole days left, truncated toward zero, so
	 * 36 hours gives 1 and a past expiry gives zero or less.
	 */
	public Long getDaysRemaining() {
		long expireTime = getPrefs().getLong("expiredDateTime",0);

		if (expireTime != 0l) {
			return (expireTime - new Date().getTime()) / (24 * 60 * 60 * 1000);
		} else {
			return null;
		}
	}

	public Long getHoursRemaining() {
		long expireTime = getPrefs().getLong("expiredDateTime",0);

		if (expireTime != 0l) {
			return (expireTime - new Date().getTime()) / (60 * 60 * 1000);
		} else {
			return null;
		}
	}

	public SharedPreferences getPrefs() {
		return prefs;
	}

	public void parseExpiryHeader(Headers headers) {
		String expiryHeader = headers.get("X-SVPNAPI-Account-Expired-Date");

		// Parsed in the device's default time zone; a missing header or another format throws, is
		// logged, and leaves the stored value as it was.
		SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

		try {
			Date date = timeStampFormat.parse(expiryHeader);

			getPrefs().edit().putLong("expiredDateTime",date.getTime()).apply();
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error parsing last expired date");
		}
	}

	public void updateUser(Context context, String email) {
		Log.d(AccountStore.LOG_TAG, "updateUser is called");

		String prefName = email;
		if (prefName == null) {
			prefName = "noUsername";
		}

		prefs = context.getSharedPreferences("com.bravetro.user." + prefName.replace("@", "."), Context.MODE_PRIVATE);
	}
}
