/*
 * Describes the JSON body of a registration request; Gson writes each property under its
 * @SerializedName key rather than its Kotlin name.
 */
package com.bravetro.android.network

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Renamed keys include purchaseToken as order_token and subscriptionId as merchant_product_id;
 * merchant defaults to google_store when omitted.
 */
data class RegisterRequest(
    @SerializedName("order_token") val purchaseToken: String,
    @SerializedName("application_temporary_token") val appToken: String,
    @SerializedName("email") val email: String,
    @SerializedName("password") val password: String,
    @SerializedName("merchant_product_id") val subscriptionId: String,
    @SerializedName("opt_in") val optIn: String,
    @SerializedName("merchant_id") val merchant: String = "google_store"
): Serializable
