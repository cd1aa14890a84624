/*
 * Builds the drawer row once in its constructor: a vertical column holding the signed-in username
 * and, when AccountStore has prefs and returns a day count, a second line with that count. Nothing
 * refreshes the texts later, so a changed account shows only in a newly built view.
 */
package com.bravetro.android.views.drawer;

import android.content.Context;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravetro.android.AppSettings;
import com.bravetro.android.account.AccountStore;
import com.webroot.mobile.wifisecurity.R;

/**
 * Settings drawer row with the account's e-mail and, when an expiry is known, the days left.
 */
public class AccountInfoItemView extends DrawerItem {
	public AccountInfoItemView(Context context) {
		super(context);
		// 16dp in pixels, e.g. 32 px at density 2, giving 32 px at the sides and 16 px at top and
		// bottom.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());

		LinearLayout column = new LinearLayout(context);
		column.setOrientation(LinearLayout.VERTICAL);
		column.setPadding(padding, padding / 2, padding, padding / 2);
		addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		TextView emailView = new TextView(context);
		emailView.setText(AppSettings.getUsername());
		int textColor = getResources().getColor(R.color.enabled_menu_color);
		emailView.setTextColor(textColor);
		column.addView(emailView);

		// Unknown (no stored expiry, or no account yet) shows no days row.
		Long daysLeft = AccountStore.getInstance(context).getPrefs() == null ? null
				: AccountStore.getInstance(context).getDaysRemaining();
		if (daysLeft != null) {
			TextView daysView = new TextView(context);
			// A negative count shows as 0; the count is passed twice, once to pick the plural form
			// and once as the format argument.
			int days = (int) Math.max(0, daysLeft);
			daysView.setText(getResources().getQuantityString(R.plurals.account_days_left, days, days));
			daysView.setTextColor(textColor);
			column.addView(daysView);
		}
	}
}
