/*
 * Holds eight subscription SKU ids, trial and full, monthly and yearly, for 3 or 5 devices, and
 * picks one for a requested plan. Ids come from built-in strings or from the server config. The
 * lookup methods only choose among stored fields, so they return null when the matching config
 * field was null.
 */
package com.bravetro.android.activities.billing;

import com.velrolio.sdk.smb.response.ConfigResponse;

import java.util.ArrayList;

public class SubscriptionIds {
    public final String monthlyTrial3Sku;
    public final String yearlyTrial3Sku;
    public final String monthlyTrial5Sku;
    public final String yearlyTrial5Sku;
    public final String monthlyFull3Sku;
    public final String yearlyFull3Sku;
    public final String monthlyFull5Sku;
    public final String yearlyFull5Sku;

    public SubscriptionIds() {
        /* Built-in SKU ids, used when the config has none. */
        monthlyTrial3Sku = "com.webroot.android.trial.monthly.3_3.99_";
        yearlyTrial3Sku = "com.webroot.android.trial.yearly.3_39.99_";
        monthlyTrial5Sku = "com.webroot.android.trial.monthly.5_5.99_";
        yearlyTrial5Sku = "com.webroot.android.trial.yearly.5_59.99_";
        monthlyFull3Sku = "com.webroot.android.full.monthly.3_3.99_";
        yearlyFull3Sku = "com.webroot.android.full.yearly.3_39.99_";
        monthlyFull5Sku = "com.webroot.android.full.monthly.5_5.99_";
        yearlyFull5Sku = "com.webroot.android.full.yearly.5_59.99_";
    }

    /**
     * Config entries are not in field order: sub1 and sub3 hold the 3-device monthly and yearly
     * ids, sub2 and sub4 the 5-device ones, for both trial and full.
     */
    public SubscriptionIds(ConfigResponse.Data.Config config) {
        monthlyTrial3Sku = config.getWr_android_trial_sub1();
        yearlyTrial3Sku = config.getWr_android_trial_sub3();
        monthlyTrial5Sku = config.getWr_android_trial_sub2();
        yearlyTrial5Sku = config.getWr_android_trial_sub4();
        monthlyFull3Sku = config.getWr_android_full_sub1();
        yearlyFull3Sku = config.getWr_android_full_sub3();
        monthlyFull5Sku = config.getWr_android_full_sub2();
        yearlyFull5Sku = config.getWr_android_full_sub4();
    }

    /**
     * Returns a new list, trial ids then full ids, each as monthly 3, yearly 3, monthly 5, yearly
     * 5; null entries are kept.
     */
    public ArrayList<String> getAllSkus() {
        ArrayList<String> allSkus = new ArrayList<>();
        allSkus.add(monthlyTrial3Sku);
        allSkus.add(yearlyTrial3Sku);
        allSkus.add(monthlyTrial5Sku);
        allSkus.add(yearlyTrial5Sku);
        allSkus.add(monthlyFull3Sku);
        allSkus.add(yearlyFull3Sku);
        allSkus.add(monthlyFull5Sku);
        allSkus.add(yearlyFull5Sku);
        return allSkus;
    }

    public String getYearlySku(boolean isFull, DeviceCount deviceCount) {
        if (isFull) {
            // Any count other than COUNT_3, null included, selects the 5-device id.
            return deviceCount == DeviceCount.COUNT_3 ? yearlyFull3Sku: yearlyFull5Sku;
        }
        return deviceCount == DeviceCount.COUNT_3 ? yearlyTrial3Sku: yearlyTrial5Sku;
    }

    public String getMonthlySku(boolean isFull, DeviceCount deviceCount) {
        if (isFull) {
            return deviceCount == DeviceCount.COUNT_3 ? monthlyFull3Sku: monthlyFull5Sku;
        }
        return deviceCount == DeviceCount.COUNT_3 ? monthlyTrial3Sku: monthlyTrial5Sku;
    }

    /**
     * For example, isFull false with ANNUALLY_3_DEVICES returns yearlyTrial3Sku; a null plan
     * throws from the switch, and the default branch shares the annual 5-device result.
     */
    public String getSkuForPlan(boolean isFull, Plan plan) {
        switch (plan) {
            case MONTHLY_3_DEVICES:
                return isFull ? monthlyFull3Sku: monthlyTrial3Sku;
            case ANNUALLY_3_DEVICES:
                return isFull ? yearlyFull3Sku: yearlyTrial3Sku;
            case MONTHLY_5_DEVICES:
                return isFull ? monthlyFull5Sku: monthlyTrial5Sku;
            case ANNUALLY_5_DEVICES:
            default:
                return isFull ? yearlyFull5Sku: yearlyTrial5Sku;
        }
    }
}
