// Stand-in for the ad conversion-tracking SDK's install-referrer receiver
// (com.google.ads.conversiontracking.InstallReceiver): no ad service here, so the referrer of the
// install broadcast is written to the log under the tag "ConversionTracking".
package com.google.ads.conversiontracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class InstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("ConversionTracking", "install referrer " + intent.getStringExtra("referrer"));
    }
}
