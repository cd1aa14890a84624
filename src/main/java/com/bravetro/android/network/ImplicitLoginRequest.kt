/*
 * Holds device details plus an application token in place of email and password, keyed for Gson by
 * SerializedName.
 */
package com.bravetro.android.network

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * The appTempToken property is written to JSON as ApplicationToken.
 */
data class ImplicitLoginRequest(
        @SerializedName("AppVersion") val appVersion: String,
        @SerializedName("OperatingSystem") val os: String,
        @SerializedName("DeviceIds") val deviceIds: Map<String, String>,
        @SerializedName("VirtualMachine") val isVirtual: Boolean,
        @SerializedName("Hostname") val hostname: String,
        @SerializedName("ApplicationToken") val appTempToken: String
) : Serializable
