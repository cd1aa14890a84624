package com.bravetro.android.network

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Asks the order API which account a purchase token belongs to.
 */
data class ValidateOrderRequest(
    @SerializedName("merchant_product_id") val sku: String,
    @SerializedName("order_token") val purchaseToken: String
) : Serializable
