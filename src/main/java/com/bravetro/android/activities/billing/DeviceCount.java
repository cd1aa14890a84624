/*
 * Two device tiers SubscriptionIds uses to pick 3- or 5-device ids.
 */
package com.bravetro.android.activities.billing;

public enum DeviceCount {
    COUNT_3,
    COUNT_5,
}
