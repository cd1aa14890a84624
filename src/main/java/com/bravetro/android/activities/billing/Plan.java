/*
 * Four plans that SubscriptionIds.getSkuForPlan maps to trial or full ids.
 */
package com.bravetro.android.activities.billing;

public enum Plan {
    MONTHLY_3_DEVICES,
    ANNUALLY_3_DEVICES,
    MONTHLY_5_DEVICES,
    ANNUALLY_5_DEVICES,
}
