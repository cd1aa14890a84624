/*
 * Shows an error dialog with a title, an HTML body with tappable links, and a close icon. The
 * static factories put the title and text into the fragment's argument Bundle. onCreate reads them
 * back, onCreateView binds them into the inflated layout, and onStart anchors the window near the
 * top with no dimming and a transparent background. A global-layout listener sets the window width
 * from the screen width. The close listener is static and shared by every instance.
 * setOnCloseListener returns whichever instance a factory built last, so it belongs right after a
 * factory call.
 */
package com.bravetro.android.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravetro.android.utils.DisplayUtils;
import com.bravetro.android.utils.FontManager;
import com.webroot.mobile.wifisecurity.R;

public class ErrorDialogFragment extends DialogFragment {

    private Activity activity;
    private ImageView closeButton;
    private TextView titleView;
    private TextView textView;

    /**
     * The factory writes and onCreate reads with these same keys; changing one side alone leaves
     * the title or text null.
     */
    private static String TITLE_KEY = "title";
    private static String TEXT_KEY = "text";

    private String title;
    private String text;

    /**
     * Overwritten by every createWithTitleAndText call, so it points to the most recently built
     * dialog, not necessarily the one on screen.
     */
    private static ErrorDialogFragment currentInstance;
    /**
     * Static, so a listener set once stays in force for every later dialog until it is replaced;
     * while it is null the close icon only dismisses.
     */
    private static View.OnClickListener dismissListener;

    /**
     * Both resource ids are resolved with the given context before delegating, so the strings come
     * from that context's current locale.
     */
    public static ErrorDialogFragment createFromResources(Context context, int titleId, int textId) {
        return createWithTitleAndText(context.getString(titleId), context.getString(textId));
    }

    public static ErrorDialogFragment createFromResIdAndText(Context context, int titleId, String text) {
        return createWithTitleAndText(context.getString(titleId), text);
    }

    /**
     * The context is not used; the call is equivalent to createWithTitleAndText(title, text).
     */
    public static ErrorDialogFragment createFromStrings(Context context, String title, String text) {
        return createWithTitleAndText(title, text);
    }

    /**
     * Title and text go into the arguments rather than fields, so they survive the framework
     * recreating the fragment; onCreate reads them back.
     */
    public static ErrorDialogFragment createWithTitleAndText(String title, String text) {

        currentInstance = new ErrorDialogFragment();

        Bundle b = new Bundle();
        b.putSerializable(TITLE_KEY, title);
        b.putSerializable(TEXT_KEY, text);
        currentInstance.setArguments(b);

        return currentInstance;
    }

    /**
     * Stores the listener in the static field and returns currentInstance, which is null if no
     * factory has run yet.
     */
    public static ErrorDialogFragment setOnCloseListener(View.OnClickListener listener) {
        dismissListener = listener;
        return currentInstance;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = getActivity();

        // When there are no arguments, for example after a plain constructor call, title and text
        // stay null.
        if (null != getArguments()) {
            title = (String) getArguments().getSerializable(TITLE_KEY);
            text = (String) getArguments().getSerializable(TEXT_KEY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_safer_error, null);

        if (null != root) {
            closeButton = (ImageView) root.findViewById(R.id.closeErrorDialogImageView);

            titleView = (TextView) root.findViewById(R.id.titleErrorDialogTextView);
            textView = (TextView) root.findViewById(R.id.textErrorDialogTextView);
            titleView.setText(title);
            // The text is parsed as HTML and LinkMovementMethod makes its anchor spans respond to
            // taps.
            textView.setText(Html.fromHtml(text));
            textView.setMovementMethod(LinkMovementMethod.getInstance());

            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog is dismissed first, then the listener gets the close icon as its
                    // view.
                    getDialog().dismiss();
                    if (null != dismissListener) {
                        dismissListener.onClick(view);
                    }
                }
            });

            titleView.setTypeface(FontManager.titilliumBold);
            textView.setTypeface(FontManager.titilliumRegular);

            // The listener runs on every global layout pass and removes itself on the second one,
            // but still resizes that time, so the width is applied twice. For a 1000 px screen
            // width, a tablet gets 1000 × 0.6 = 600 px and a phone gets 1000 px; the height wraps
            // the content.
            textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                int layoutCount = 0;

                @Override
                public void onGlobalLayout() {

                    layoutCount++;
                    if (layoutCount >= 2) {
                        // Before Jelly Bean (API 16) only removeGlobalOnLayoutListener exists;
                        // from then on the renamed method is used.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            textView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        } else {
                            textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }

                    int width = (int) (DisplayUtils.getScreenWidth(getActivity()) * ((DisplayUtils.isTablet(getActivity()) ? .6f : 1f)));
                    getDialog().getWindow().setLayout(width, LinearLayout.LayoutParams.WRAP_CONTENT);

                }
            });

        }
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (null != dialog) {
            Window window = dialog.getWindow();
            if (null != window) {

                WindowManager.LayoutParams params = window.getAttributes();

                // Both branches anchor to the top. verticalMargin is a fraction of the container
                // height, so on a 1000 px tall screen a tablet starts about 320 px down and a
                // phone about 99 px down.
                if (DisplayUtils.isTablet(getActivity())) {

                    params.gravity = Gravity.TOP;
                    params.verticalMargin = 0.32f;
                } else {

                    params.gravity = Gravity.TOP;
                    params.verticalMargin = 0.099f;
                }
                // Clearing FLAG_DIM_BEHIND leaves the screen behind the dialog at full brightness.
                params.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;

                window.setAttributes(params);

                // A transparent window background lets only the layout's own drawing show around
                // the content.
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            }

        }
    }
}
