package com.bravetro.android.dialogs

import android.app.DialogFragment
import android.app.FragmentManager
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bravetro.android.utils.DisplayUtils
import com.bravetro.android.utils.FontManager
import com.webroot.mobile.wifisecurity.R

/**
 * The OK listener lives in the companion, so it is shared by every instance and is not kept in the
 * arguments.
 */
class ToastDialogFragment : DialogFragment() {

    companion object Factory {
        private val messageKey = "title"

        /**
         * Create ToastDialogFragment with a message from a string resource and listener
         */
        fun createFromResource(context: Context, resId: Int, listener: View.OnClickListener?): ToastDialogFragment {
            // The string is resolved once here, so the dialog keeps this text even if the
            // configuration changes later.
            val message = context.getString(resId)
            return create(message, listener)
        }

        /**
         * Create ToastDialogFragment with arguments and listener
         */
        fun create(message: CharSequence, listener: View.OnClickListener?) : ToastDialogFragment {
            val fragment = ToastDialogFragment()

            val bundle = Bundle()
            bundle.putCharSequence(messageKey, message)

            fragment.arguments = bundle
            // This replaces the listener of any dialog created earlier. A dialog recreated by the
            // system calls whatever listener was set last.
            ToastDialogFragment.okListener = listener

            return fragment
        }

        /**
         * Click listener for ok button
         */
        private var okListener: View.OnClickListener? = null

    }

    // Message shown in the dialog, read from the arguments.
    private var message: CharSequence? = null

    private var views: HashMap<Any, Any>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without arguments the message stays null and the message view shows no text.
        if (arguments != null) {
            message = arguments.getCharSequence(messageKey)
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflating without a parent drops the root layout size, so the width is set in onStart
        // instead.
        val view = if (inflater != null) inflater.inflate(R.layout.dialog_webroot_toast, null) else null


        if (view != null) {
            val toastTextView = view.findViewById(R.id.toastMessageTextView) as TextView
            val okTextView = view.findViewById(R.id.toastOkTextView) as TextView

            toastTextView.typeface = FontManager.titilliumBold
            okTextView.typeface = FontManager.titilliumBold

            toastTextView.text = message
            toastTextView.isClickable = true
            toastTextView.highlightColor = Color.TRANSPARENT
            // Lets links inside the message respond to taps. The transparent highlight hides the
            // tap flash.
            toastTextView.movementMethod = LinkMovementMethod.getInstance()

            okTextView.setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View?) {
                    // Dismisses first, so the listener runs after the dialog is already closing.
                    dialog.dismiss()
                    okListener?.onClick(view)
                }
            })
        }

        return view
    }

    /**
     * The window exists only once the dialog is started. For example, a 1200 px tablet screen
     * gives a 600 px dialog.
     */
    override fun onStart() {
        super.onStart()

        // Half of the screen width on tablets, full width otherwise
        val width = (DisplayUtils.getScreenWidth(activity) * (if (DisplayUtils.isTablet(activity)) 0.5f else 1.0f)).toInt()

        // Set dialog width and height
        dialog.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Set transparent background
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT));
    }

    override fun show(manager: FragmentManager?, tag: String?) {
        // Commit allowing state loss so showing after onSaveInstanceState does not throw
        if (manager != null) {
            val ft = manager.beginTransaction()
            // With a null manager nothing is shown.
            ft?.add(this, tag)?.commitAllowingStateLoss()
        }
    }

    fun clearViews() {
        views?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }

}
