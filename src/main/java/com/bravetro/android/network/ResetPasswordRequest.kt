/*
 * Holds only an email, which Gson serializes under the key email.
 */
package com.bravetro.android.network

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class ResetPasswordRequest(
    @SerializedName("email") val email: String
) : Serializable
