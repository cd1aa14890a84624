/*
 * Gson target for a token response, mapping the snake_case keys access_token, expires_in and
 * token_type onto camelCase properties.
 */
package com.bravetro.android.network

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class LoginResponse(
        @SerializedName("access_token") val accessToken: String,
        @SerializedName("expires_in") val expiresIn: Int,
        @SerializedName("token_type") val tokenType: String
) : Serializable
