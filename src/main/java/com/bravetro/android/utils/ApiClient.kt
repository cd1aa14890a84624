/*
 * Builds a Retrofit client and a WebrootApiService proxy and keeps both in companion fields, so
 * callers reach ApiClient.service after initialize has run.
 */
package com.bravetro.android.utils

import com.bravetro.android.network.WebrootApiService
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class ApiClient {

    companion object {

        lateinit var service: WebrootApiService

        lateinit var retrofit: Retrofit

        /**
         * Must run before anything reads service, since reading a lateinit property unset throws.
         */
        fun initialize() {
            // Retrofit tries converter factories in the order added, so ConfigConverterFactory is
            // offered each type before Gson, which accepts any type, so a factory added after it
            // would not be reached.
            retrofit = Retrofit.Builder()
                .baseUrl("https://account-api-qa.example")
                .authorize()
                .addConverterFactory(ConfigConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
            service = retrofit.create(WebrootApiService::class.java)
        }
    }
}
