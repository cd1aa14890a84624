/*
 * Holds an email and password together with device details; Gson writes each property under its
 * SerializedName key.
 */
package com.bravetro.android.network

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * The email property is sent under the CustomerIdentifier key, so renaming the property leaves the
 * JSON unchanged.
 */
data class ExplicitLoginRequest(
        @SerializedName("AppVersion") val appVersion: String,
        @SerializedName("OperatingSystem") val os: String,
        @SerializedName("DeviceIds") val deviceIds: Map<String, String>,
        @SerializedName("VirtualMachine") val isVirtual: Boolean,
        @SerializedName("Hostname") val hostname: String,
        @SerializedName("CustomerIdentifier") val email: String,
        @SerializedName("Password") val password: String
) : Serializable
