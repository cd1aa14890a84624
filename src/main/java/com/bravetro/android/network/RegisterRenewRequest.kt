/*
 * Pairs a purchase token with account and product identifiers, which Gson writes under snake_case
 * keys.
 */
package com.bravetro.android.network

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * The merchant property defaults to google_store when callers omit it, and accountHashId may be
 * null.
 */
data class RegisterRenewRequest(
        @SerializedName("order_token") val purchaseToken: String,
        @SerializedName("account_hash_id") val accountHashId: String?,
        @SerializedName("email") val email: String,
        @SerializedName("merchant_product_id") val subscriptionId: String,
        @SerializedName("merchant_id") val merchant: String = "google_store"
) : Serializable
