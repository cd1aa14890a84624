/*
 * Small top-level functions and extensions that share no state apart from the random source. The
 * Retrofit step builds a fresh HTTP client with timeouts, basic auth and request-line logging on
 * every call. The JWT helpers read the licence code either from the stored token or from one the
 * caller passes in.
 */
package com.bravetro.android.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.text.Html
import android.text.Spanned
import android.view.View
import android.widget.CompoundButton
import com.bravetro.android.AppSettings
import com.bravetro.android.network.JwtData
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import java.security.SecureRandom
import java.util.concurrent.TimeUnit

/**
 * 62 symbols: digits, then upper case, then lower case. nextInt(bound) picks each index uniformly,
 * with no modulo bias.
 */
private val alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
private var random = SecureRandom()

fun randomString(length: Int): String {
    val sb = StringBuilder(length)
    for (i in 0 until length) {
        // Each character is one of 62, about 5.95 bits, so length 16 gives about 95 bits; a
        // negative length throws.
        sb.append(alphabet[random.nextInt(alphabet.length)])
    }
    return sb.toString()
}

/**
 * Each call builds a new OkHttpClient, so builders that call it do not share a connection pool.
 */
fun Retrofit.Builder.authorize(): Retrofit.Builder {

    // 30 seconds for connecting and for each read; the write timeout stays at OkHttp's default.
    val httpClient = OkHttpClient.Builder()
        .readTimeout(30, TimeUnit.SECONDS)
        .connectTimeout(30, TimeUnit.SECONDS)
        .addInterceptor(BasicAuthInterceptor("api-client", "YOUR_API_PASSWORD"))

    // Request lines only; headers and bodies carry credentials and passwords
    val logging = HttpLoggingInterceptor(NetLogger).apply {
        level = HttpLoggingInterceptor.Level.BASIC
    }

    // Logging is added after BasicAuthInterceptor, so it sees requests once the Authorization
    // header is set.
    return this.client(httpClient.addInterceptor(logging).build())
}

/**
 * On Android 8 and later ANDROID_ID is scoped to the app's signing key, the user and the device;
 * it survives a reinstall but not a factory reset.
 */
@SuppressLint("HardwareIds")
fun Context.deviceId() = Settings.Secure.getString(
    this.contentResolver,
    Settings.Secure.ANDROID_ID
)

fun Context.deviceIds() = mapOf<String, String>(
    "MID1" to this.deviceId()
)

fun Context.licenseCodeFromSettings(): String? {
    // Reads the stored JWT on every call; licenseCodeFromToken below does the same for a token the
    // caller already has.
    val jwt = JwtData(AppSettings.getJwt())
    return jwt.licenseCode
}

fun osVersionString() =
    "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"

/**
 * A missing extra comes back as the four-letter text "null", not as Kotlin null, so callers must
 * compare against that string.
 */
fun Activity.getStringExtra(name: String): String =
    intent.getStringExtra(name) ?: "null"

/**
 * Upstream work runs on the IO pool and results arrive on the main thread, so subscribers may
 * touch views.
 */
fun <T> Flowable<T>.applyBackgroundSchedulers(): Flowable<T> = subscribeOn(Schedulers.io())
    .observeOn(AndroidSchedulers.mainThread())

fun Context.licenseCodeFromToken(accessToken: String) =
    JwtData(accessToken).licenseCode

@Suppress("DEPRECATION")
fun String.toSpanned(): Spanned {
    // Legacy mode keeps N+ output the same as the one-argument call used on older releases.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY)
    } else {
        Html.fromHtml(this)
    }
}

fun CompoundButton.onCheck(listener: (Boolean) -> Unit) {
    // The button argument is dropped; the lambda receives only the new checked state.
    this.setOnCheckedChangeListener { _, isOn -> listener(isOn) }
}

fun View.onClick(listener: () -> Unit) {
    this.setOnClickListener { listener() }
}
