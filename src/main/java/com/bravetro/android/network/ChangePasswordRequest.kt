/*
 * Carries app version, device identifiers, host details and a JWT as a Gson body whose JSON keys
 * come from the SerializedName annotations, not from the property names.
 */
package com.bravetro.android.network

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class ChangePasswordRequest(
        @SerializedName("AppVersion") val appVersion: String,
        @SerializedName("OperatingSystem") val os: String,
        @SerializedName("DeviceIds") val deviceIds: Map<String, String>,
        @SerializedName("VirtualMachine") val isVirtual: Boolean,
        @SerializedName("Hostname") val hostname: String,
        @SerializedName("JWT") val jwt: String
) : Serializable
