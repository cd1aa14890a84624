/*
 * Stores the referrer extra of an install broadcast through Application.setReferrer, then hands
 * the intent on to the conversion-tracking receiver.
 */
package com.bravetro.android;

import android.content.Context;
import android.content.Intent;

public class InstallReceiver extends com.google.ads.conversiontracking.InstallReceiver {
	@Override
	public void onReceive(Context context, Intent data) {
		Application.setReferrer(data.getStringExtra("referrer"));

		super.onReceive(context, data);
	}
}
