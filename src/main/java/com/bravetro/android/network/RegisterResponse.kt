package com.bravetro.android.network

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * The order API's answer to a registration or renewal; its error bodies carry the same code and
 * message, which ErrorMessages turns into user text.
 */
data class RegisterResponse(
    @SerializedName("code") val code: Int,
    @SerializedName("message") val message: String?
) : Serializable
