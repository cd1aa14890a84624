// Stand-in for the older in-app billing helper's BillingReceiver: hands the store's "purchases
// updated" broadcast to its listener.
package com.bravetro.android.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BillingReceiver extends BroadcastReceiver {
    public interface Listener {
        void onReceivedBroadcast();
    }

    private final Listener listener;

    public BillingReceiver(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) {
            listener.onReceivedBroadcast();
        }
    }
}
