/*
 * Wraps an encoded JWT and reads its SecureWifiId claim.
 */
package com.bravetro.android.network

import com.auth0.android.jwt.JWT
import java.io.Serializable

data class JwtData(val encodedBody: String): Serializable {

    /**
     * Decoded on first access, not at construction.
     */
    val body: JWT by lazy {
        JWT(encodedBody)
    }

    val licenseCode: String?
        get() = body.getClaim("SecureWifiId").asString()

}
