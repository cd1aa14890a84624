/*
 * Adds a Basic Authorization header to each outgoing OkHttp request, except requests whose URL
 * contains the password-request path, which go out unchanged.
 */
package com.bravetro.android.utils

import okhttp3.Credentials
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

class BasicAuthInterceptor(user: String, password: String) : Interceptor {
    /**
     * Encoded once at construction, so every request reuses the same header value.
     */
    private val credentials = Credentials.basic(user, password)

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()
        val isPasswordResetRequest = chain.request().url().toString()
            .contains("/api/account/requests/password", ignoreCase = true)
        if (isPasswordResetRequest) {
            return chain.proceed(request)
        }
        request = request.newBuilder().header("Authorization", this.credentials).build()
        return chain.proceed(request)
    }

}
