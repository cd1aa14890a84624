/*
 * Checks how AccountStore turns the account-expiry header into whole days and hours remaining, and
 * that an absent or unparseable header leaves the last stored value in place.
 */
package com.bravetro.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.Headers;

@RunWith(RobolectricTestRunner.class)
public class AccountStoreTest {
	private static final long HOUR = 60L * 60 * 1000;
	private AccountStore store;

	@Before
	public void setUp() {
		Context context = RuntimeEnvironment.getApplication();
		store = AccountStore.getInstance(context);
		// A user has to be set before expiry values are stored for it.
		store.updateUser(context, "user@example.com");
	}

	private static Headers expiryIn(long millis) {
		// The stamp is local time with no zone and no fraction of a second, computed as now plus
		// the offset.
		String stamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() + millis));
		return Headers.of("X-SVPNAPI-Account-Expired-Date", stamp);
	}

	@Test
	public void expiryHeaderGivesWholeDaysAndHoursLeft() {
		// 36 h plus one minute gives 1 whole day and 36 hours. The extra minute keeps truncation
		// from dropping the result to 35 hours while the test runs.
		store.parseExpiryHeader(expiryIn(36 * HOUR + 60_000));
		assertEquals(Long.valueOf(1), store.getDaysRemaining());
		assertEquals(Long.valueOf(36), store.getHoursRemaining());

		// Half an hour past expiry reads as 0 days rather than a negative count.
		store.parseExpiryHeader(expiryIn(-HOUR / 2));
		assertEquals(Long.valueOf(0), store.getDaysRemaining());
	}

	@Test
	public void missingOrMalformedHeaderKeepsStoredExpiry() {
		assertNull(store.getDaysRemaining());
		store.parseExpiryHeader(expiryIn(3 * 24 * HOUR + 60_000));
		// Neither the unparseable stamp nor the missing header clears the 3 days stored just
		// before.
		store.parseExpiryHeader(Headers.of("X-SVPNAPI-Account-Expired-Date", "not a date"));
		store.parseExpiryHeader(Headers.of());
		assertEquals(Long.valueOf(3), store.getDaysRemaining());
	}
}
