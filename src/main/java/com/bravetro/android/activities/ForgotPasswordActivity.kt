/*
 * Lets a user ask for a password-recovery email. A click on the send button checks the typed
 * address, shows a loading overlay and posts a reset request, running it through
 * applyBackgroundSchedulers before subscribing. The success callback hides the overlay and
 * branches on the HTTP status: 202 stores a check-email verification reason on Application and
 * finishes with RESULT_OK, 403 and 400 read the JSON error body into a dialog or toast, and 500
 * shows a generic toast. If the call itself fails, the overlay is hidden and the throwable's
 * message is toasted.
 */
package com.bravetro.android.activities

import android.app.Activity
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.util.Patterns
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bravetro.android.AppSettings
import com.bravetro.android.Application
import com.bravetro.android.dialogs.MessageDialogFragment
import com.bravetro.android.dialogs.ToastDialogFragment
import com.bravetro.android.network.ResetPasswordRequest
import com.bravetro.android.utils.AnalyticsLogger
import com.bravetro.android.utils.ApiClient
import com.bravetro.android.utils.FontManager
import com.bravetro.android.utils.UrlConfig
import com.bravetro.android.utils.applyBackgroundSchedulers
import com.bravetro.android.views.ColorButton
import com.webroot.mobile.wifisecurity.R
import org.json.JSONObject

class ForgotPasswordActivity : BaseActivity() {

    /**
     * Used as the log tag for the Log.e calls in the response handling.
     */
    val tag = "ForgotPasswordActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)

        val headerText = findViewById<TextView>(R.id.forgotYourPasswordTextView)
        headerText.typeface = FontManager.titilliumSemibold
        val pleaseEnterEmail = findViewById<TextView>(R.id.enterTheEmailAddressTextView)
        pleaseEnterEmail.typeface = FontManager.titilliumRegular
        val emailEditText = findViewById<EditText>(R.id.emailEditText)
        emailEditText.typeface = FontManager.titilliumRegular
        val sendEmailBtn = findViewById<ColorButton>(R.id.sendEmailButton)
        sendEmailBtn.typeface = FontManager.titilliumBold
        val wifiSecText = findViewById<TextView>(R.id.wifiSecurityTextView)
        wifiSecText.typeface = FontManager.titilliumSemibold

        // Send email
        sendEmailBtn.setOnClickListener { btn ->
            // Try to reset password
            val email = findViewById<EditText>(R.id.emailEditText).text.toString()
            // The event is logged on every click, before validation, so attempts with a bad
            // address are counted too.
            AnalyticsLogger.logEvent(this, "pw_reset", null)

            // An empty or badly formed address never reaches the network; it goes to the
            // verification-required dialog in the else branch.
            if (!email.isEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                // The overlay stays visible until one of the two subscribe callbacks sets it back
                // to GONE.
                findViewById<FrameLayout>(R.id.forgotPasswordLoadingFrameLayout).visibility =
                    View.VISIBLE

                ApiClient.service.apply {
                    // The request carries the recovery URL for the current API config type, the
                    // email wrapped in ResetPasswordRequest and the device locale's language code.
                    resetPassword(
                        UrlConfig.getPasswordRecoveryUrl(AppSettings.getApiConfigType()),
                        ResetPasswordRequest(email), resources.configuration.locale.language
                    ).applyBackgroundSchedulers().subscribe(
                        { response ->
                            findViewById<FrameLayout>(R.id.forgotPasswordLoadingFrameLayout).visibility =
                                View.GONE
                            // Only 202, 403, 400 and 500 have branches; any other code just hides
                            // the overlay and shows nothing.
                            when(response.code()){
                                202 -> {
                                    // The result is set before finish() so the calling screen
                                    // receives RESULT_OK.
                                    setResult(RESULT_OK)
                                    Application.setVerificationReason(
                                        Application.VerificationDialogReason.CHECK_EMAIL)
                                    finish()
                                }
                                // A 403 whose JSON body has lockedOutTimeInSeconds gets the
                                // lockout dialog; every other 403 falls through to the
                                // unknown-error dialog below.
                                403 -> {
                                    response.errorBody()?.let {
                                        val jsonString = it.string()
                                        Log.e(tag, jsonString)
                                        if (!TextUtils.isEmpty(jsonString)) {
                                            val json = JSONObject(jsonString)
                                            json.opt("lockedOutTimeInSeconds")?.let {
                                                // Lockout time rounded up to whole minutes
                                                var minutes = (it as Int) / 60
                                                // For 125 seconds, 125 / 60 gives 2 and the
                                                // remainder 5 bumps it to 3; for 120 seconds the
                                                // remainder is 0 and it stays at 2.
                                                if(it % 60 != 0){
                                                    minutes ++
                                                }
                                                // The close control is hidden, so OK is the only way
                                                // to dismiss the lockout message.
                                                MessageDialogFragment.createWithTitleAndText(
                                                    getString(R.string.password_reset_limit_exceeded),
                                                    getString(R.string.for_security_reason_password,
                                                    minutes)
                                                ).setCloseHidden(true)
                                                    .setButtonText(getString(R.string.ok))
                                                    .show(fragmentManager, "showMessage")
                                                // Returning here skips the unknown-error dialog that
                                                // follows.
                                                return@subscribe
                                            }
                                        }
                                    }
                                    // Reached when the 403 has no error body, an empty one, or one
                                    // without the lockout field.
                                    val cannotUnderstandResponse =
                                        getString(R.string.unknown_error)
                                    Log.e(tag, cannotUnderstandResponse)

                                    MessageDialogFragment.createWithTitleAndText("Error",
                                        cannotUnderstandResponse)
                                        .show(fragmentManager, "showMessage")
                                }
                                // Any non-empty 400 body with an "Email" array shows the
                                // valid-email toast and returns; a missing or empty body falls
                                // through to the generic toast.
                                400 -> {
                                    response.errorBody()?.let {
                                        val jsonString = it.string()
                                        Log.e(tag, jsonString)
                                        if (!TextUtils.isEmpty(jsonString)) {
                                            val json = JSONObject(jsonString)
                                            json.getJSONArray("Email").let {
                                                val errorText = getString(R.string.please_provide_valid_email_address)
                                                val emailError = it.get(0) as? String

                                                errorText?.let {
                                                    ToastDialogFragment.Factory.create(
                                                        it,
                                                        null
                                                    ).show(fragmentManager, "webrootToast")
                                                }
                                            }
                                            return@subscribe
                                        }
                                    }
                                    showGenericError(true)
                                }
                                // A 500 shows the same generic try-again toast as the 400
                                // fallback.
                                500 ->{ showGenericError(false)
                                }
                            }
                        },
                        { t ->
                            findViewById<FrameLayout>(R.id.forgotPasswordLoadingFrameLayout).visibility = View.GONE

                            // The throwable's localized message is preferred; the generic
                            // try-again text is used only when that message is null.
                            ToastDialogFragment.Factory.create(t.localizedMessage ?: getString(R.string.sorry_something_went_wrong_please_try_again_later), null).show(fragmentManager, "webrootToast")
                        })
                }
            } else {
                // The fragment manager comes from the button's context cast to Activity, which
                // here is this activity.
                MessageDialogFragment.createFromResources(btn.context, R.string.verification_required, R.string.please_enter_your_email)
                    .setCloseListener(null)
                    .show((btn.context as Activity).fragmentManager, "showMessage")
            }
        }

        // The back arrow behaves the same as the system back button.
        findViewById<ImageView>(R.id.backImageView).setOnClickListener {
            onBackPressed()
        }
    }

    /**
     * Shows the generic try-again toast; both callers get the same text.
     */
    private fun showGenericError(badRequest: Boolean)
    {
        val errorText = getString(R.string.sorry_something_went_wrong_please_try_again_later)

        errorText?.let {
            ToastDialogFragment.Factory.create(
                it,
                null
            ).show(fragmentManager, "webrootToast")
        }
    }
}
