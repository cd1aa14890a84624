/*
 * Registers an account from an email, a password and a marketing opt-in, sent along with a
 * purchase token and sku. The submit click shows a loading overlay, validates both fields locally,
 * generates a random hex token and posts a RegisterRequest through applyBackgroundSchedulers. On
 * 200 or 201 it opens LoginActivity with that token and the email, flagging verification only on
 * 201. Other codes turn the JSON error body into a message from ErrorMessages. Network failures
 * toast the throwable's message, and a verification hint is added when that message contains
 * "401".
 */
package com.bravetro.android.activities

import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.bravetro.android.AppSettings
import com.bravetro.android.dialogs.ToastDialogFragment
import com.bravetro.android.network.RegisterRequest
import com.bravetro.android.network.RegisterResponse
import com.bravetro.android.utils.AnalyticsLogger
import com.bravetro.android.utils.ApiClientHolder
import com.bravetro.android.utils.ErrorMessages
import com.bravetro.android.utils.FontManager
import com.bravetro.android.utils.UrlConfig
import com.bravetro.android.utils.applyBackgroundSchedulers
import com.bravetro.android.utils.getStringExtra
import com.bravetro.android.utils.onCheck
import com.bravetro.android.utils.onClick
import com.bravetro.android.utils.randomString
import com.webroot.mobile.wifisecurity.R
import org.apache.commons.codec.binary.Hex
import org.apache.commons.codec.digest.DigestUtils
import org.jetbrains.anko.startActivity
import java.util.regex.Pattern

class RegisterActivity : AppCompatActivity() {

    val tag = "RegisterActivity"

    /**
     * Takes the SHA-1 digest of randomString(40) and hex-encodes its 20 bytes as 40 lowercase hex
     * characters; the same value goes to the server and to LoginActivity.
     */
    private fun generateTempToken(): String {
        return String(Hex.encodeHex(DigestUtils.sha(randomString(40))))
    }

    /**
     * Stops at the first failing rule and shows its toast; because the email is checked first, a
     * bad email hides any password problem.
     */
    private fun validateCredentials(email: String, password: String): Boolean {
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            ToastDialogFragment.Factory.createFromResource(
                this,
                R.string.please_provide_valid_email, null
            )
                .show(fragmentManager, "webrootToast")
            return false
        }

        // Rejects any '<' or '>'; needs at least six characters from letters and #$@!%&*?, at
        // least three digits, and 9 to 30 characters in all. "abcdef123" passes, and "abcdefgh12"
        // fails because it has only two digits.
        val passwordRegex = Pattern.compile("^(?!(.*)[<>])(?=(.*[a-zA-Z#\$@!%&*?]){6,})(?=(.*[0-9]){3,}).{9,30}\$")
        if (!passwordRegex.matcher(password).matches()) {
            ToastDialogFragment.Factory.createFromResource(
                this,
                R.string.password_should_have_between_9_and_30, null
            )
                .show(fragmentManager, "webrootToast")
            return false
        }

        return true
    }

    /**
     * Used when an error response comes back with an empty or missing body, so there is nothing to
     * parse.
     */
    private fun showBadRequestToast() {
        val cannotUnderstandResponse = getString(R.string.bad_request_400)
        Log.e(tag, cannotUnderstandResponse)
        ToastDialogFragment.Factory.create(cannotUnderstandResponse, null)
            .show(fragmentManager, "webrootToast")
    }

    override fun onBackPressed() {
        // The caller sees back as a cancel.
        setResult(RESULT_CANCELED)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        // Portrait is forced only below Android 8.0 (API 26); on newer versions
        // requestedOrientation is left unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }


        findViewById<TextView>(R.id.enterYourEmailTextView).typeface = FontManager.titilliumRegular
        findViewById<TextView>(R.id.enterPasswordTextView).typeface = FontManager.titilliumRegular
        findViewById<TextView>(R.id.loginRequirementsTextView).typeface = FontManager.titilliumRegular
        findViewById<CheckBox>(R.id.receiveMoreCheckedTextView).typeface = FontManager.titilliumRegular

        // Only the presence of the "clearFields" extra matters; its value is never read.
        if (intent.hasExtra("clearFields")) {
            findViewById<EditText>(R.id.emailField).setText("")
            findViewById<EditText>(R.id.passwordField).setText("")
        }

        // Tapping the image forwards to the checkbox, so both toggle one state, and the onCheck
        // listener below swaps the image to match.
        findViewById<ImageView>(R.id.registerCheckImageView).onClick {
            findViewById<CheckBox>(R.id.receiveMoreCheckedTextView).performClick()
        }

        findViewById<CheckBox>(R.id.receiveMoreCheckedTextView).onCheck { checked ->
            findViewById<ImageView>(R.id.registerCheckImageView).setImageResource(if (checked) R.drawable.login_checked else R.drawable.login_not_checked)
        }

        // The overlay is shown before validation, so the failed-validation path must hide it again
        // before returning.
        findViewById<Button>(R.id.submitButton).onClick {
            //First check if the format of the email and password is OK
            findViewById<FrameLayout>(R.id.loading).visibility = View.VISIBLE

            // The event is logged before validation, so rejected attempts are counted as well.
            AnalyticsLogger.logEvent(this@RegisterActivity, "create_account", null)
            if (!validateCredentials(
                    findViewById<EditText>(R.id.emailField).text.toString(),
                    findViewById<EditText>(R.id.passwordField).text.toString()
                )
            ) {
                findViewById<FrameLayout>(R.id.loading).visibility = View.GONE
                return@onClick
            }

            // The fields are read again here, after validation has passed on the same text.
            val email = findViewById<EditText>(R.id.emailField).text.toString()
            val password = findViewById<EditText>(R.id.passwordField).text.toString()

            val appTempToken = generateTempToken()
            // These values are read with getStringExtra under the keys "token" and "sku" and sent
            // unchanged in the request.
            val purchaseToken = getStringExtra("token")
            val sku = getStringExtra("sku")

            // The server receives the opt-in as the string "1" or "0", not as a boolean.
            val optIn = if (findViewById<CheckBox>(R.id.receiveMoreCheckedTextView).isChecked)
                "1"
            else
                "0"

            Log.d("TagX", "email: " + email)
            Log.d("TagX", "sku: " + sku)

            ApiClientHolder.getApiService().register(
                UrlConfig.getInAppPurchaseOrdersUrl(AppSettings.getApiConfigType()), RegisterRequest(
                    purchaseToken,
                    appTempToken,
                    email,
                    password,
                    sku,
                    optIn
                ), resources.configuration.locale.language
            ).applyBackgroundSchedulers()
                .subscribe(
                    { response ->
                        findViewById<FrameLayout>(R.id.loading).visibility = View.GONE
                        Log.d("IT", "Response: " + response)
                        Log.d("IT", "Response code: " + response.code())

                        // 201 sets showVerificationRequired to true, while 200 opens LoginActivity
                        // with it false.
                        when (response.code()) {
                            200,
                            201 -> {
                                // response.code() will be 201 or 200
                                val showVerificationReason = (response.code() == 201)
                                AnalyticsLogger.logEvent(
                                    this@RegisterActivity,
                                    "signup_completed",
                                    null
                                )
                                // Anko's startActivity puts each pair into the intent as an extra;
                                // this activity is not finished, so it stays on the back stack.
                                startActivity<LoginActivity>(
                                    "showVerificationRequired" to showVerificationReason,
                                    "ApplicationTemporaryToken" to appTempToken,
                                    LoginActivity.emailExtraKey to email
                                )
                            }
                            else -> {
                                //Error occured, log own error message
                                val errorBodyStr = response.errorBody()?.string()
                                // A non-empty body is sent to analytics as signup_err_desc, then
                                // parsed with Gson into RegisterResponse, whose code and message
                                // ErrorMessages turns into the toast text.
                                if (!TextUtils.isEmpty(errorBodyStr)) {
                                    Bundle().let {
                                        it.putString("signup_err_desc", errorBodyStr)
                                        AnalyticsLogger.logEvent(
                                            this@RegisterActivity,
                                            "sign_up_error",
                                            it
                                        )
                                    }

                                    // error on server
                                    Log.e(tag, errorBodyStr!!)
                                    val jsonError =
                                        Gson().fromJson(errorBodyStr, RegisterResponse::class.java)
                                    val errorText = ErrorMessages.getInstance().getMessage(
                                        jsonError.code, jsonError.message, this@RegisterActivity
                                    )

                                    ToastDialogFragment.Factory.create(errorText, null).show(
                                        fragmentManager,
                                        "webrootToast"
                                    )
                                } else {
                                    showBadRequestToast()
                                }
                            }
                        }
                    },
                    { t ->
                        findViewById<FrameLayout>(R.id.loading).visibility = View.GONE

                        // The throwable's localized message is used, falling back to the generic
                        // text when it is null.
                        var exceptionMessage = t.localizedMessage
                            ?: getString(R.string.sorry_something_went_wrong_please_try_again_later)
                        // Any message containing "401", such as "HTTP 401 Unauthorized", gets two
                        // line breaks and the verify-your-account hint added to it.
                        if (exceptionMessage.contains("401")) {
                            exceptionMessage += ("" + "\n" + "\n" + getString(R.string.please_verify_your_account_by_clicking_a_link_in_your_inbox)
                                    + "")
                        }

                        // Show a common toast message as the error occurred
                        ToastDialogFragment.Factory.create(exceptionMessage, null)
                            .show(fragmentManager, "webrootToast")
                    })
        }
    }
}
