/*
 * Drives the sign-in screen: it checks the typed e-mail and password, posts them to the login API
 * or logs in implicitly with a temporary token from the intent, stores the returned JWT, and then
 * runs a second authentication through BraveTroClient that yields the session token and VPN keys.
 * Control moves along a chain: performExplicitLogin or performImplicitLogin, then continueLogin,
 * then authenticate. When no installation id is stored yet, fetchDeviceTokenAndLogin and
 * createInstallation run first, save that id and then call authenticate.
 * setLoginInputsEnabled(false) locks the form and shows the spinner while requests run, and result
 * handlers call it with true to give the form back. Several steps retry themselves with Handler
 * delays, counting tries in an attempt argument that starts at 1.
 */
package com.bravetro.android.activities

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.UnderlineSpan
import android.util.Log
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.iid.InstanceID
import com.velrolio.sdk.VpnLaunchHelper
import com.velrolio.sdk.smb.BraveTroClient
import com.velrolio.sdk.smb.response.AuthResponse
import com.velrolio.sdk.smb.response.BaseResponse
import com.velrolio.sdk.smb.response.InstallationResponse
import com.bravetro.android.AppSettings
import com.bravetro.android.Application
import com.bravetro.android.account.AccountStore
import com.bravetro.android.dialogs.MessageDialogFragment
import com.bravetro.android.dialogs.ToastDialogFragment
import com.bravetro.android.network.ExplicitLoginRequest
import com.bravetro.android.network.ImplicitLoginRequest
import com.bravetro.android.network.LoginResponse
import com.bravetro.android.utils.AnalyticsLogger
import com.bravetro.android.utils.ApiClient
import com.bravetro.android.utils.ApiErrorUtils
import com.bravetro.android.utils.ApiHelper
import com.bravetro.android.utils.ApiResponseCallback
import com.bravetro.android.utils.ChooseScreenLauncher
import com.bravetro.android.utils.LinkProvider
import com.bravetro.android.utils.UrlConfig
import com.bravetro.android.utils.VpnConnectionUtils
import com.bravetro.android.utils.applyBackgroundSchedulers
import com.bravetro.android.utils.deviceId
import com.bravetro.android.utils.deviceIds
import com.bravetro.android.utils.getStringExtra
import com.bravetro.android.utils.licenseCodeFromSettings
import com.bravetro.android.utils.licenseCodeFromToken
import com.bravetro.android.utils.onClick
import com.bravetro.android.utils.osVersionString
import com.bravetro.android.utils.toSpanned
import com.webroot.mobile.wifisecurity.R
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.activity_login.*
import okhttp3.ResponseBody
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.IOException

class LoginActivity : AppCompatActivity() {

  /**
   * Request code passed to the forgot-password screen; onActivityResult compares against it to
   * know the result came from there.
   */
  val forgotPasswordRequestCode = 1232

  /**
   * State for the hidden tap gesture. lastTapTime marks the first tap of the current window, not
   * the latest tap, so the ten seconds are measured from that first tap.
   */
  var tapCount = 0
  var lastTapTime: Long = 0

  private object VerificationDismissListener : View.OnClickListener {
    override fun onClick(view: View?) { }
  }

  private object VerificationRequiredDismissListener : View.OnClickListener {
    override fun onClick(view: View?) { }
  }

  private object LoginFailedDismissListener : View.OnClickListener {
    override fun onClick(view: View?) { }
  }

  /**
   * Log tag shared by the request handlers below.
   */
  val tag = "LoginActivity"

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_login)
    // First launch is marked done as soon as this screen opens, whatever the login outcome.
    AppSettings.setFirstLaunch(false)

    // LinkMovementMethod makes the link in the spanned help text respond to taps; setting the text
    // alone would only draw it.
    needHelpTextView.movementMethod = LinkMovementMethod.getInstance()
    val needHelpLink = LinkProvider.getNeedHelpLink(this)
    val helpText = getString(R.string.need_help, needHelpLink)
    needHelpTextView.text = helpText.toSpanned()
    needHelpTextView.setLinkTextColor(Color.BLACK)

    // The intent flag takes precedence. Only without it is the pending verification reason from
    // Application shown, and that reason is reset to NONE right after so the dialog appears once.
    if (intent.getBooleanExtra("showVerificationRequired", false)) {
      showVerificationRequiredDialog()
    } else if (Application.getVerificationReason() != Application.VerificationDialogReason.NONE) {
      showVerificationDialog(Application.getVerificationReason())
      Application.setVerificationReason(Application.VerificationDialogReason.NONE)
    }

    loginButton.onClick {
      submitLoginForm()
    }
    forgotButton.onClick {
      AnalyticsLogger.logEvent(this, "forgot_password", null)
      startActivityForResult<ForgotPasswordActivity>(forgotPasswordRequestCode)
    }
    // The trial prompt starts visible and is hidden further down when an e-mail arrives in the
    // intent.
    start7DayLinearLayout.visibility = View.VISIBLE

    start7DayButton.text = Html.fromHtml(getString(R.string.dont_have_an_account_7_day_trial))
    start7DayButton.onClick {
      startActivity<ChoosePlanActivity>()
    }

    // Runs before the intent e-mail is applied, so an e-mail passed by the caller overwrites the
    // stored username this call fills in.
    restoreSavedCredentials()

    // Email passed by Intent
    if (intent.getStringExtra(emailExtraKey) != null)
    {
      start7DayLinearLayout.visibility = View.GONE
      emailEditText.setText(intent.getStringExtra(emailExtraKey))
    }

    // five taps within ten seconds open the config screen
    top_layout.setOnTouchListener { _, motionEvent ->
      when (motionEvent.action) {
        // Example: taps at 0, 3, 6, 8 and 9 s give counts 1 to 5, and the fifth opens the config
        // screen. A tap at 11 s would start a new window with count 1 instead, because 11 000 ms
        // minus 0 exceeds 10 000 ms. Further taps in the same window push the count past 5, so
        // they do not open the screen again. Returning true consumes the up event.
        MotionEvent.ACTION_UP -> {
          val tapTime = System.currentTimeMillis()
          Log.d(">>>>", ">>>>Tap!!!")
          if (lastTapTime == 0L || tapTime - lastTapTime > 10 * 1000) {
            lastTapTime = tapTime
            tapCount = 1
          } else {
            tapCount++
          }
          if (tapCount == 5) {
            startActivity(Intent(this@LoginActivity, SecretConfigActivity::class.java))
          }
          true
        }
        else -> false
      }
    }
  }

  /**
   * With a stored session token, the form is locked and filled with the stored username and a
   * fixed password text, and ApiHelper.logIn runs. Once it answers, locations load, and only then
   * is the form unlocked and the password field emptied. Without a token, only the username is
   * filled in.
   */
  private fun restoreSavedCredentials() {
    if (AppSettings.getSessionToken() != null) {
      setLoginInputsEnabled(false)
      emailEditText.setText(AppSettings.getUsername())
      passwordEditText.setText("12345678")
      ApiHelper.logIn(this, object : ApiResponseCallback<Void> {
        public override fun onResponse(response: Response<Void>?) {
          ApiHelper.loadLocations(this@LoginActivity, false, object : ApiHelper.OnCompleteListener {
            override fun onComplete() {
              setLoginInputsEnabled(true)
              passwordEditText.setText("")
            }
          }, "")
        }
      })
    } else {
      emailEditText.setText(AppSettings.getUsername())
    }
  }

  /**
   * Both inputs are trimmed, so spaces around the password are dropped before the check and before
   * the request.
   */
  private fun submitLoginForm() {
    val email = emailEditText.text.toString().trim()
    val password = passwordEditText.text.toString().trim()
    if (email.isEmpty() || password.isEmpty()) {
      ToastDialogFragment.Factory.createFromResource(this, R.string.all_fields_are_required, null).show(fragmentManager, "webrootToast")
      return
    }

    // The pattern rejects any < or >, needs at least six characters from letters and #$@!%&*?, at
    // least three digits, and a total length of 9 to 30. Example: "abcdef123" passes with nine
    // characters, six letters and three digits. "abcdef12" fails on length, and "abcdefg12" fails
    // for having only two digits.
    val passRegex = java.util.regex.Pattern.compile("^(?!(.*)[<>])(?=(.*[a-zA-Z#\$@!%&*?]){6,})(?=(.*[0-9]){3,}).{9,30}\$")
    val passMatcher = passRegex.matcher(password)
    if (!passMatcher.matches()) {
      ToastDialogFragment.Factory.createFromResource(this, R.string.check_your_credentials, null).show(fragmentManager, "webrootToast")
      return
    }

    // The form is locked before the request. The handlers in performExplicitLogin unlock it again
    // for the codes they handle, or pass on to continueLogin on a 200.
    setLoginInputsEnabled(false)
    performExplicitLogin(email, password, 1)
  }

  /**
   * Only CHECK_EMAIL gets the change-password body; every other reason, NONE included, gets the
   * error body.
   */
  private fun showVerificationDialog(reason: Application.VerificationDialogReason) {
    val message = when (reason) {
      Application.VerificationDialogReason.CHECK_EMAIL -> R.string.verification_required_change_password_body
      else -> R.string.verification_required_change_password_error_body
    }

    MessageDialogFragment.createWithTitleAndText(
        getString(R.string.verification_required_title),
        getString(message))
        .setCloseListener(VerificationDismissListener)
        .show(fragmentManager, "showMessage")
  }

  private fun showVerificationRequiredDialog() {
    // Generate link
    val bodyText = SpannableString(getString(R.string.verification_required_body))

    // The underlined, clickable range is set by fixed character offsets into the localized body
    // string, with one pair for Japanese and one for every other language. Changing those string
    // resources moves the link unless these offsets change with them.
    val start: Int
    val end: Int
    // JA has different text position
    if (resources.configuration.locale.language.equals("ja")) {
      start = 73
      end = 110
    } else {
      start = 133
      end = 141
    }
    bodyText.setSpan(UnderlineSpan(), start, end, 0)
    bodyText.setSpan(object : ClickableSpan() {
      override fun onClick(widget: View) {
        // Opens plan choice with skipChoosingPlan set. finishAffinity then closes this activity
        // and those below it in the task, so back does not return here.
        startActivity<ChoosePlanActivity>("skipChoosingPlan" to true)
        finishAffinity()
      }

      override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        // Keeps the link black rather than the theme's link color; the underline comes from the
        // UnderlineSpan set above.
        ds.color = Color.BLACK
      }
    }, start, end, 0)

    // generate dialog
    MessageDialogFragment.createWithTitleAndText(
        getString(R.string.verification_required_title),
        bodyText)
        .setCloseListener(VerificationRequiredDismissListener)
        .setButtonText(getString(R.string.log_in).uppercase())
        .setButtonListener(View.OnClickListener {
          // switch to log-in
          loading.visibility = View.VISIBLE
          // The dialog button shows the loading view and starts the implicit login as attempt 1.
          performImplicitLogin(1);
        })
        .show(fragmentManager, "showMessage")
  }

  /**
   * Runs only from continueLogin when no installation id is stored. The installationId argument
   * here carries the license code from the login step and is handed on unchanged through
   * createInstallation to authenticate.
   */
  private fun fetchDeviceTokenAndLogin(email: String, password: String, installationId: String?) {
    // InstanceID.getToken is a blocking network call, so it runs on its own thread. An IOException
    // is logged, createInstallation is not reached and the form is given back, as when creating
    // the installation fails.
    Thread(Runnable {
      val instanceID = InstanceID.getInstance(this)
      try {
        // The token is requested for the sender id from resources, and createInstallation is then
        // called from this background thread.
        val token = instanceID.getToken(getString(R.string.gcm_defaultSenderId), "GCM", null)
        createInstallation(token, email, password, installationId)
      } catch (e: IOException) {
        Log.d(tag, e.localizedMessage ?: "null")
        e.printStackTrace()
        runOnUiThread {
          setLoginInputsEnabled(true)
          ToastDialogFragment.Factory.create(getString(R.string.please_check_internet_connection), null).show(fragmentManager, "webrootToast")
        }
      }
    }).start()
  }

  /**
   * Logs in without a typed password, sending the same device data as the explicit login plus the
   * ApplicationTemporaryToken extra from the intent. A 200 stores the JWT and continues. A 500
   * retries once, 400, 401 and 404 open DispatchActivity, and 403 shows a lock-out dialog or the
   * check-inbox message. Other codes get no handling.
   */
  @SuppressLint("CheckResult")
  private fun performImplicitLogin(attempt : Int) {
    val applicationTemporaryToken = getStringExtra("ApplicationTemporaryToken")
    Log.d("TagX", "AppVersion 1.2.0");
    Log.d("TagX", "OperatingSystem: " + osVersionString());
    Log.d("TagX", "DeviceIds: [ANDROID_ID: " + deviceId() + "]");
    Log.d("TagX", "VirtualMachine: " + false);
    Log.d("TagX", "Hostname: " + osVersionString());
    // Only whether the token equals the text "null" is logged, never its value.
    Log.d("TagX", "ApplicationTemporaryToken: " + (if (applicationTemporaryToken == "null") "null" else "<hidden>"));

    val apiService = ApiClient.service
    val url = UrlConfig.getImplicitLoginUrl(AppSettings.getApiConfigType())
    val request = ImplicitLoginRequest(
        "1.2.0",
        osVersionString(),
        deviceIds(),
        false,
        osVersionString(),
        applicationTemporaryToken
    )

    val loginResponse = apiService.implicitLogin(url, request, resources.configuration.locale.language)
    loginResponse.applyBackgroundSchedulers().subscribe(Consumer<Response<LoginResponse>> {
      when (it.code()) {
        200 -> {
          AppSettings.setJwt(it.body()!!.accessToken, true)

          Log.d(tag, if (this@LoginActivity.licenseCodeFromSettings() == null) "null" else "<hidden>")
          // Implicit login has no typed password, so an empty one goes on; the username is the
          // e-mail RegisterActivity handed in (it fills the field), so the account's stored data
          // is kept under it. The license code comes from settings rather than from the token.
          continueLogin(emailEditText.text.toString().trim(), "", this@LoginActivity.licenseCodeFromSettings())
        }
        // Example: attempt 1 gets a 500 and schedules attempt 2 ten seconds later. If that also
        // gets a 500, the form is unlocked and the toast shown, so at most two requests go out.
        // The form stays locked during the wait.
        500 -> {
          if (attempt < 2) {
            Handler().postDelayed({ performImplicitLogin(attempt + 1) }, 10000)
          } else {
            setLoginInputsEnabled(true)
            ToastDialogFragment.Factory.createFromResource(this, R.string.sorry_something_went_wrong_please_try_again_later, null).show(fragmentManager, "webrootToast")
          }
        }
        400, 401, 404 -> {
          // The form is not unlocked on this path because the user is sent on to DispatchActivity.
          startActivity<DispatchActivity>()
        }
        403 -> {
          setLoginInputsEnabled(true)
          val errorBody: ResponseBody? = it.errorBody()
          if (errorBody != null) {
            val messageBody: String = errorBody.string()
            Log.e(tag, messageBody)
            if (!TextUtils.isEmpty(messageBody)) {
              // check Locked Out Time
              val lockedOutTimeObject = JSONObject(messageBody).opt("lockedOutTimeInSeconds")

              // The lock time arrives in seconds and is shown as whole minutes rounded up. For 125
              // s that is 2 minutes plus a remainder of 5, so 3; 120 s gives exactly 2. opt
              // returns null for a missing key, which falls through to the check-inbox message.
              // The lock dialog hides its close control and returns early so the message below is
              // not shown too.
              if (lockedOutTimeObject != null) {
                val lockedOutTime = lockedOutTimeObject as Int
                val lockedOutRemainder = lockedOutTime % 60
                val lockedOutDuration = lockedOutTime / 60 + if (lockedOutRemainder == 0) 0 else 1

                MessageDialogFragment.createWithTitleAndText(
                    getString(R.string.account_locked),
                    getString(R.string.for_security_reasons_accounts, lockedOutDuration)
                )
                    .setCloseHidden(true)
                    .setButtonText(getString(R.string.ok))
                    .show(fragmentManager, "showMessage")
                return@Consumer
              }
            }
          }

          val checkYourInbox = getString(R.string.check_your_inbox_for_an_email_from_us)
          Log.e(tag, checkYourInbox)

          MessageDialogFragment.createWithTitleAndText(
              getString(R.string.error),
              checkYourInbox
          )
              .show(fragmentManager, "showMessage")
        }
      }
    },
        Consumer<Throwable> {
          setLoginInputsEnabled(true)
          ToastDialogFragment.Factory.create(it.localizedMessage ?: getString(R.string.sorry_something_went_wrong_please_try_again_later), null).show(fragmentManager, "webrootToast")
        }
    )

  }

  /**
   * Sends the typed credentials with the device data. A 200 takes the license code from the
   * returned access token and continues. 400, 401 and 403 show messages and unlock the form. 500,
   * 503, 504 or a thrown error retry once after 10 s. Codes not listed get no handling.
   */
  private fun performExplicitLogin(email: String, password: String, attempt: Int) {
    val apiService = ApiClient.service
    val url = UrlConfig.getLoginUrl(AppSettings.getApiConfigType())
    val request = ExplicitLoginRequest(
        "1.2.0",
        osVersionString(),
        this@LoginActivity.deviceIds(),
        false,
        osVersionString(),
        email,
        password)

    val loginResponse = apiService.explicitLogin(url, request, resources.configuration.locale.language)
    loginResponse.applyBackgroundSchedulers().subscribe(Consumer<Response<LoginResponse>> {
      when (it.code()) {
        200 -> {
          val accessToken = it.body()!!.accessToken
          AppSettings.setJwt(accessToken, true)

          // Only whether a license code exists is logged. Unlike the implicit path, the code is
          // read from the access token just returned, not from settings.
          Log.d(tag, if (this@LoginActivity.licenseCodeFromToken(accessToken) == null) "null" else "<hidden>")
          continueLogin(email, password, this@LoginActivity.licenseCodeFromToken(accessToken))
        }
        // The error body is parsed as JSON. When its CustomerIdentifier entry is an array, its
        // first string is shown; any other value or a missing key shows the unknown-response text.
        // An empty body text shows nothing, while a missing body shows the empty-error text.
        400 -> {
          setLoginInputsEnabled(true)
          val errorBody: ResponseBody? = it.errorBody()
          if (errorBody != null) {
            // ResponseBody.string() consumes the body, so it is read once into messageBody and
            // reused for logging and parsing.
            val messageBody: String = errorBody.string()
            Log.e(tag, messageBody)
            if (!TextUtils.isEmpty(messageBody)) {

              Log.e(tag, messageBody)
              val customerIdentifierObject = JSONObject(messageBody).opt("CustomerIdentifier")

              when (customerIdentifierObject) {
                is JSONArray -> {
                  val errorMessage = customerIdentifierObject.getString(0)
                  ToastDialogFragment.Factory.create(errorMessage, null).show(fragmentManager, "webrootToast")
                }
                else -> {
                  val errorMessage = getString(R.string.unknown_response)
                  Log.e(tag, errorMessage);
                  ToastDialogFragment.Factory.create(errorMessage, null).show(fragmentManager, "webrootToast")
                }
              }
            }
          } else {
            val errorMessage = getString(R.string.empty_error_message)
            Log.e(tag, errorMessage);
            ToastDialogFragment.Factory.create(errorMessage, null).show(fragmentManager, "webrootToast")
          }
        }
        401 -> {
          // The log records the invalid-credentials text, while the user sees the login-failed
          // dialog.
          setLoginInputsEnabled(true)

          val errorMessage = getString(R.string.username_or_password_is_not_valid)
          Log.e(tag, errorMessage)

          MessageDialogFragment.createWithTitleAndText(
              getString(R.string.login_failed),
              getString(R.string.check_your_credentials)
          )
              .setCloseListener(LoginFailedDismissListener)
              .show(fragmentManager, "showMessage")
        }
        403 -> {
          setLoginInputsEnabled(true)

          val errorBody: ResponseBody? = it.errorBody()
          if (errorBody != null) {
            val messageBody: String = errorBody.string()
            Log.e(tag, messageBody)
            if (!TextUtils.isEmpty(messageBody)) {
              // check Locked Out Time
              val lockedOutTimeObject = JSONObject(messageBody).opt("lockedOutTimeInSeconds")

              // Same rounding as the implicit login: 61 s shows 2 minutes and 60 s shows 1.
              // Without the key, the unknown-error dialog below is shown instead.
              if (lockedOutTimeObject != null) {
                val lockedOutTime = lockedOutTimeObject as Int
                val lockedOutRemainder = lockedOutTime % 60
                val lockedOutDuration = lockedOutTime / 60 + if (lockedOutRemainder == 0) 0 else 1

                MessageDialogFragment.createWithTitleAndText(
                    getString(R.string.account_locked),
                    getString(R.string.for_security_reasons_accounts, lockedOutDuration)
                )
                    .setCloseHidden(true)
                    .setButtonText(getString(R.string.ok))
                    .show(fragmentManager, "showMessage")
                return@Consumer
              }
            }
          }

          val errorMessage = getString(R.string.unknown_error)
          Log.e(tag, errorMessage)
          MessageDialogFragment.createFromResIdAndText(this@LoginActivity, R.string.error, errorMessage)
              .show(fragmentManager, "showMessage")
        }
        // The form is unlocked at once, also while the retry waits 10 s. A failure on attempt 2
        // ends with the toast.
        500, 503, 504 -> {
          setLoginInputsEnabled(true)

          if (attempt < 2) {
            Handler().postDelayed({ performExplicitLogin(email, password, attempt + 1) }, 10000)
          } else {
            ToastDialogFragment.Factory.createFromResource(this, R.string.sorry_something_went_wrong_please_try_again_later, null).show(fragmentManager, "webrootToast")
          }
        }
      }
    },
        Consumer<Throwable> {
          setLoginInputsEnabled(true)

          // A thrown error with no HTTP response follows the same one-retry rule as the 5xx codes.
          if (attempt < 2) {
            Handler().postDelayed({ performExplicitLogin(email, password, attempt + 1) }, 10000)
          } else {
            ToastDialogFragment.Factory.createFromResource(this, R.string.sorry_something_went_wrong_please_try_again_later, null).show(fragmentManager, "webrootToast")
          }
        }
    )
  }

  /**
   * An installation id saved by an earlier createInstallation lets the device-token and
   * installation steps be skipped. The third argument is the license code and becomes
   * authenticate's fcmToken.
   */
  private fun continueLogin(email: String, password: String, installationId: String?) {
    val smdInstallationId = AppSettings.getSmdInstallationId()
    if (smdInstallationId == null) {
      fetchDeviceTokenAndLogin(email, password, installationId)
    } else {
      authenticate(email, password, smdInstallationId, installationId, 1)
    }
  }

  /**
   * BraveTroClient.login gets fcmToken and installationId; username and password are only kept for
   * saving the username and for retries. On success, the account headers choose between the
   * expired path and the full setup. On a 403, the error code in the body chooses further
   * handling.
   */
  fun authenticate(username: String, password: String, installationId: String, fcmToken: String?, attempt: Int) {
    BraveTroClient.getInstance().login(fcmToken, installationId, object : Callback<AuthResponse> {
      override fun onFailure(call: Call<AuthResponse>?, e: Throwable?) {
        setLoginInputsEnabled(true)

        // The form is unlocked first, also during the 10 s wait; on attempt 2 the toast appears.
        // Every failure, retried or not, is logged and sent to analytics.
        if (attempt < 2) {
          Handler().postDelayed({ authenticate(username, password, installationId, fcmToken, attempt + 1) }, 10000)
        } else {
          ToastDialogFragment.Factory.createFromResource(this@LoginActivity, R.string.sorry_something_went_wrong_please_try_again_few_minutes_later, null).show(fragmentManager, "webrootToast")
        }
        Log.e(tag, e!!.message ?: "null")

        val params = Bundle()
        params.putString("error_description", e.message)
        AnalyticsLogger.logEvent(this@LoginActivity, "login_error", params)
      }

      override fun onResponse(call: Call<AuthResponse>, response: Response<AuthResponse>) {
        if (response.isSuccessful) {
          // The trial flag from the headers is saved before branching, so both success paths
          // record it.
          Application.preferences.edit().putBoolean("trial", ApiHelper.isTrialAccount(response.headers())).apply()
          val params = Bundle()
          params.putString("is_account_expired", if (ApiHelper.isAccountExpired(response.headers())) "yes" else "no")
          AnalyticsLogger.logEvent(this@LoginActivity, "login", params)
          // The username is saved only on success; both branches read it back through
          // AppSettings.getUsername.
          AppSettings.setUsername(username)

          // An expired account skips storing the session token and VPN keys and opens the main
          // screen with its own flag set. The form is not unlocked because the screen changes.
          if (ApiHelper.isAccountExpired(response.headers())) {
            Application.checkedConnectivity = true
            AccountStore.getInstance(this@LoginActivity).updateUser(this@LoginActivity, AppSettings.getUsername())
            ChooseScreenLauncher.startMainActivity(this@LoginActivity, true, true, false)
          } else {
            AppSettings.setSessionToken(response.body()!!.data.jwt.token, true)

            AppSettings.setAccessKey(response.body()!!.data.vpn.accessKey, true)
            AppSettings.setSecretKey(response.body()!!.data.vpn.secretKey, true)
            VpnLaunchHelper.getInstance().username = response.body()!!.data.vpn.accessKey
            VpnLaunchHelper.getInstance().password = response.body()!!.data.vpn.secretKey
            response.body()!!.data.user

            Application.checkedConnectivity = true
            AccountStore.getInstance(this@LoginActivity).updateUser(this@LoginActivity, AppSettings.getUsername())
            AccountStore.getInstance(this@LoginActivity).parseExpiryHeader(response.headers())

            AppSettings.setHadFreeTrial()

            VpnConnectionUtils.connectVpnIfInsecure(this@LoginActivity, true, "wifi-security")

            // The trial header value is handed to loadLocations. The form is unlocked only when
            // loading completes, so the spinner covers the whole setup.
            ApiHelper.loadLocations(this@LoginActivity, true, object : ApiHelper.OnCompleteListener {
              override fun onComplete() {
                setLoginInputsEnabled(true)
              }
            }, response.headers().get("X-SVPNAPI-Account-Trial"))
          }
        } else {
          if (response.code() == 403) {

            // Codes 3, 12 and 2 have their own handling; any other 403 code gives the form back.
            when (ApiErrorUtils.parseErrorBody(response.errorBody()!!).code) {
              // Code 3 unlocks the form, clears the password, shows a two-line toast and sends the
              // please-log-out text to analytics.
              3 -> {
                val tooManySessions = getString(R.string.too_many_open_sessions)
                val pleaseLogout = getString(R.string.please_log_out)

                setLoginInputsEnabled(true)
                passwordEditText.setText("")
                ToastDialogFragment.Factory.create(tooManySessions + "\n" + pleaseLogout, null).show(fragmentManager, "webrootToast")

                val params = Bundle()
                params.putString("error_description", pleaseLogout)
                AnalyticsLogger.logEvent(this@LoginActivity, "login_error", params)
              }
              // Code 12 allows up to three requests, 20 s apart, for attempts 1, 2 and 3, with the
              // form still locked. After the third, it updates the stored user and opens the main
              // screen anyway, without storing any token or keys.
              12 -> {
                if (attempt < 3) {
                  Handler().postDelayed({ authenticate(username, password, installationId, fcmToken, attempt + 1) }, 20000)
                } else {
                  Application.checkedConnectivity = true
                  AccountStore.getInstance(this@LoginActivity).updateUser(this@LoginActivity, AppSettings.getUsername())
                  ChooseScreenLauncher.startMainActivity(this@LoginActivity, true, false, true)
                }
              }
              // Code 2 retries the same way with 5 s gaps. After the third try, it unlocks the
              // form, clears the password and shows an error toast.
              2 -> {
                if (attempt < 3) {
                  Handler().postDelayed({ authenticate(username, password, installationId, fcmToken, attempt + 1) }, 5000)
                } else {
                  val errorTitle = getString(R.string.unknown_error)
                  val pleaseTry = getString(R.string.sorry_something_went_wrong_please_try_again_few_minutes_later)

                  setLoginInputsEnabled(true)
                  passwordEditText.setText("")
                  ToastDialogFragment.Factory.create(errorTitle + "\n" + pleaseTry, null).show(fragmentManager, "webrootToast")
                }
              }
              else -> setLoginInputsEnabled(true)
            }
          } else {
            // Any non-403 failure unlocks the form and clears the password; the message from
            // ApiErrorUtils goes to analytics.
            setLoginInputsEnabled(true)

            val errorMessage = ApiErrorUtils.getAuthErrorMessage(this@LoginActivity, response)

            val params = Bundle()
            params.putString("error_description", errorMessage)
            AnalyticsLogger.logEvent(this@LoginActivity, "login_error", params)
            passwordEditText.setText("")
          }
        }
      }
    })
  }

  /**
   * Single switch for the busy state. false disables both fields and the button, shows the
   * throbber and the loading view, clears the button text and starts the animation; true reverses
   * all of this and restores the log-in label. The throbber drawable has to be an
   * AnimationDrawable for the cast to succeed.
   */
  fun setLoginInputsEnabled(enabled: Boolean) {
    loginButton.isEnabled = enabled
    emailEditText.isEnabled = enabled
    passwordEditText.isEnabled = enabled

    Log.d(">>>>>>", "Inputs "+enabled)

    progressBarThrobber.visibility = when (enabled) {
      true -> View.INVISIBLE
      false -> View.VISIBLE
    }

    // GONE on true also hides the loading view shown by the verification dialog's button.
    loading.visibility = when (enabled) {
      true -> View.GONE
      false -> View.VISIBLE
    }

    if (!enabled) {
      loginButton.text = ""
      (progressBarThrobber.drawable as AnimationDrawable).start()
    } else {
      loginButton.setText(R.string.log_in)
    }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // Only a successful return from the forgot-password screen shows the dialog, with whatever
    // reason Application holds. The reason is then reset so onCreate does not show it again.
    if (requestCode == forgotPasswordRequestCode && resultCode == RESULT_OK) {
      val reason = Application.getVerificationReason()
      showVerificationDialog(reason)
      Application.setVerificationReason(Application.VerificationDialogReason.NONE)
    }
  }

  companion object {
    /**
     * Intent extra key for an e-mail from the caller; when present, onCreate fills the field with
     * it and hides the trial prompt.
     */
    val emailExtraKey = "email"
  }

  /**
   * Registers the device with BraveTroClient using the Android ID and the device token. On success
   * or a 409, the resulting id is saved with setSmdInstallationId so continueLogin skips this step
   * next time, and authenticate then starts as attempt 1.
   */
  private fun createInstallation(token: String, email: String, password: String, installationId: String?) {
    val androidId = VpnLaunchHelper.getAndroidId(this);

    BraveTroClient.getInstance().createInstallation(this, androidId, token, object : Callback<InstallationResponse> {
      // Called when the request could not be executed due to cancellation,
      // a connectivity problem or timeout.
      override fun onFailure(call: Call<InstallationResponse>, t: Throwable) {
        setLoginInputsEnabled(true)

        val msg = getString(R.string.please_check_internet_connection)
        ToastDialogFragment.Factory.create(msg, null).show(fragmentManager, "webrootToast")
        Log.e(tag, msg); Log.e(tag, t.message ?: "null")
      }

      override fun onResponse(call: Call<InstallationResponse>, response: Response<InstallationResponse>) {
        // A 409 is handled like success here.
        if (response.isSuccessful || response.code() == 409) {
          Log.d(tag, "Installation is successful");

          // on 409 the Android ID is used as installation id
          val smdInstallationId = if (response.code() == 409) {
            androidId
          } else {
            response.body()!!.data.installationId
          }
          AppSettings.setSmdInstallationId(smdInstallationId)

          authenticate(email, password, smdInstallationId, installationId, 1)
        } else {
          // Any other status unlocks the form, shows the installation error and logs the error
          // body. Reading that body can throw IOException, which is caught so logging does not end
          // the callback.
          setLoginInputsEnabled(true)

          val msg = getString(R.string.error_creating_the_installation)
          ToastDialogFragment.Factory.create(msg, null).show(fragmentManager, "webrootToast")
          Log.e(tag, "Installation is not successful.");
          try {
            Log.e(tag, response.errorBody()?.string() ?: "null"); } catch (ignored: IOException ) {
            Log.e(tag, "Exception for error string");
          }

        }
      }
    })
  }

}
