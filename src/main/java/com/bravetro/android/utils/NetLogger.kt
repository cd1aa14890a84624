/*
 * Routes HttpLoggingInterceptor output to Android debug logs under the tag NET.
 */
package com.bravetro.android.utils

import android.util.Log
import okhttp3.logging.HttpLoggingInterceptor

object NetLogger : HttpLoggingInterceptor.Logger {

    override fun log(message: String) {
        Log.d("NET", message)
    }
}
