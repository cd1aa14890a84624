// Stands in for the view accessors that the Kotlin Android Extensions compiler plugin (no longer
// part of Kotlin) generated from res/layout/activity_login.xml: one property per view id, typed
// as the layout's tag, looked up on the Activity's content view.
package kotlinx.android.synthetic.main.activity_login

import android.app.Activity
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bravetro.android.views.ColorButton
import com.webroot.mobile.wifisecurity.R

/**
 * Each looks its view up on every read, throwing on a missing id; plugin accessors cached views
 * per Activity and gave null.
 */
val Activity.top_layout: LinearLayout get() = findViewById<LinearLayout>(R.id.top_layout)!!
val Activity.emailEditText: EditText get() = findViewById<EditText>(R.id.emailEditText)!!
val Activity.passwordEditText: EditText get() = findViewById<EditText>(R.id.passwordEditText)!!
val Activity.loginButton: ColorButton get() = findViewById<ColorButton>(R.id.loginButton)!!
val Activity.progressBarThrobber: ImageView get() = findViewById<ImageView>(R.id.progressBarThrobber)!!
val Activity.forgotButton: TextView get() = findViewById<TextView>(R.id.forgotButton)!!
val Activity.start7DayLinearLayout: LinearLayout get() = findViewById<LinearLayout>(R.id.start7DayLinearLayout)!!
val Activity.start7DayButton: TextView get() = findViewById<TextView>(R.id.start7DayButton)!!
val Activity.needHelpTextView: TextView get() = findViewById<TextView>(R.id.needHelpTextView)!!
val Activity.loading: FrameLayout get() = findViewById<FrameLayout>(R.id.loading)!!
