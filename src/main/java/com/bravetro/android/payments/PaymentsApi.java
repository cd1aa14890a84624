package com.bravetro.android.payments;

/**
 * The payments service that Application creates on its Retrofit client; it declares no call.
 */
public interface PaymentsApi {
}
