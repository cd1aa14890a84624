/*
 * Shows a message dialog with a title, plain or styled text, an optional single action button and
 * a close icon that can be hidden. The factory puts the title and text into the argument Bundle.
 * The chainable setters store the button text, the listeners and close visibility in ordinary
 * instance fields, and onCreateView reads them once when it builds the view. Only the arguments
 * are restored when the framework recreates the fragment, so the setter values exist only on the
 * instance they were called on. onStart anchors the window near the top, and a global-layout
 * listener sizes its width.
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

public class MessageDialogFragment extends DialogFragment {

    private Activity activity;
    private ImageView closeButton;
    private TextView titleView;
    private TextView textView;
    private TextView buttonView;
    private LinearLayout buttonsLayout;
    private View grayView;

    private static String TITLE_KEY = "title";
    private static String TEXT_KEY = "text";

    private String title;
    /**
     * A CharSequence rather than a String, so styled or linked text (a Spanned) can be passed
     * through the arguments.
     */
    private CharSequence text;

    /**
     * When true, the close icon is made INVISIBLE, so it keeps its layout space and the title does
     * not shift.
     */
    private boolean closeHidden;

    /**
     * Assigned only by the factory. The setters below return this.
     */
    private static MessageDialogFragment currentInstance;
    /**
     * Instance fields, unlike the static listener in ErrorDialogFragment, so each dialog keeps its
     * own callbacks.
     */
    private View.OnClickListener closeListener;
    private View.OnClickListener buttonListener;
    /**
     * While this is null, both the button row and the gray divider are hidden.
     */
    private String buttonText;


    public static MessageDialogFragment createFromResources(Context context, int titleId, int textId) {
        return createWithTitleAndText(context.getString(titleId), context.getString(textId));
    }

    public static MessageDialogFragment createFromResIdAndText(Context context, int titleId, String text) {
        return createWithTitleAndText(context.getString(titleId), text);
    }

    /**
     * putCharSequence keeps the text as a CharSequence, so its spans can be read back by
     * getCharSequence in onCreate.
     */
    public static MessageDialogFragment createWithTitleAndText(String title, CharSequence text) {

        currentInstance = new MessageDialogFragment();

        Bundle b = new Bundle();
        b.putSerializable(TITLE_KEY, title);
        b.putCharSequence(TEXT_KEY, text);
        currentInstance.setArguments(b);

        return currentInstance;
    }

    /**
     * The setters return this for chaining and must run before the view is created, because
     * onCreateView reads the fields only once.
     */
    public MessageDialogFragment setCloseHidden(boolean hidden) {
        this.closeHidden = hidden;
        return this;
    }


    public MessageDialogFragment setButtonText(String text) {
        this.buttonText = text;
        return this;
    }

    public MessageDialogFragment setButtonListener(View.OnClickListener listener) {
        this.buttonListener = listener;
        return this;
    }

    public MessageDialogFragment setCloseListener(View.OnClickListener listener) {
        this.closeListener = listener;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = getActivity();

        if (null != getArguments()) {
            title = (String) getArguments().getSerializable(TITLE_KEY);
            // getCharSequence is used instead of a cast, so a Spanned text keeps its spans.
            text = getArguments().getCharSequence(TEXT_KEY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_safer_message, null);

        if (null != root) {
            closeButton = (ImageView) root.findViewById(R.id.closeErrorDialogImageView);

            titleView = (TextView) root.findViewById(R.id.titleErrorDialogTextView);
            textView = (TextView) root.findViewById(R.id.textErrorDialogTextView);
            buttonView = (TextView) root.findViewById(R.id.button1TextView);
            buttonsLayout = (LinearLayout) root.findViewById(R.id.buttonsLinearLayout);
            grayView = root.findViewById(R.id.grayView);

            titleView.setText(title);
            textView.setText(text);
            // A transparent highlight keeps a tapped link from showing a colored selection
            // background.
            textView.setHighlightColor(Color.TRANSPARENT);

            // The dialog is dismissed first, then the button listener, if set, gets the clicked
            // view.
            buttonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getDialog().dismiss();
                    if (null != buttonListener) {
                        buttonListener.onClick(view);
                    }
                }
            });

            // setButtonText("OK") shows the divider and the button row labeled OK; leaving it
            // unset hides both with GONE, so they take no space.
            if (buttonText == null) {
                grayView.setVisibility(View.GONE);
                buttonsLayout.setVisibility(View.GONE);
            } else {
                grayView.setVisibility(View.VISIBLE);
                buttonsLayout.setVisibility(View.VISIBLE);
                buttonView.setText(buttonText);
            }

            textView.setMovementMethod(LinkMovementMethod.getInstance());

            // The close icon follows the same order as the action button: dismiss, then call
            // closeListener if one is set.
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getDialog().dismiss();
                    if (null != closeListener) {
                        closeListener.onClick(view);
                    }
                }
            });
            closeButton.setVisibility(closeHidden ? View.INVISIBLE : View.VISIBLE);

            titleView.setTypeface(FontManager.titilliumBold);
            textView.setTypeface(FontManager.titilliumRegular);
            buttonView.setTypeface(FontManager.titilliumBold);

            // This works like the ErrorDialogFragment listener but uses a narrower tablet factor:
            // for a 1000 px screen width, a tablet gets 400 px and a phone gets 1000 px. It
            // resizes on the first two layout passes and then removes itself.
            textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                int layoutCount = 0;

                @Override
                public void onGlobalLayout() {

                    layoutCount++;
                    if (layoutCount >= 2) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            textView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        } else {
                            textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }

                    int width = (int) (DisplayUtils.getScreenWidth(getActivity()) * ((DisplayUtils.isTablet(getActivity()) ? .4f : 1f)));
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

                // Both branches set the same top gravity and a 32% margin, so phones and tablets
                // are placed alike. FLAG_DIM_BEHIND is not touched here, so any dimming from the
                // dialog theme remains.
                if (DisplayUtils.isTablet(getActivity())) {
                    params.gravity = Gravity.TOP;
                    params.verticalMargin = 0.32f;
                } else {
                    params.gravity = Gravity.TOP;
                    params.verticalMargin = 0.32f;
                }

                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            }

        }
    }
}
