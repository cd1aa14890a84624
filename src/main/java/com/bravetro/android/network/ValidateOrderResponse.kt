package com.bravetro.android.network

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * The e-mail of the account that a validated order belongs to.
 */
data class ValidateOrderResponse(
    @SerializedName("email") val email: String
) : Serializable
