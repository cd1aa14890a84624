package com.bravetro.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class DialogUtils {
    /**
     * Shows a dialog only when the activity is not finishing, so the listener may never run.
     */
    public static void showAlertDialog(Activity activity, int titleId, int bodyId, int buttonId, DialogInterface.OnClickListener onClickListener) {
        if(!activity.isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getString(titleId));
            builder.setMessage(activity.getString(bodyId));
            // Back presses and outside taps cannot dismiss it, so the dialog closes only through
            // its button.
            builder.setCancelable(false);
            builder.setPositiveButton(activity.getString(buttonId), onClickListener);

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * Same as showAlertDialog, but the body is a literal string and there are positive and
     * negative buttons.
     */
    public static void showTwoButtonDialog(Activity activity, int titleId, String body, int buttonOneId, int buttonTwoId, DialogInterface.OnClickListener onClickListenerButtonOne, DialogInterface.OnClickListener onClickListenerButtonTwo) {
        if(!activity.isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getString(titleId));
            builder.setMessage(body);
            builder.setCancelable(false);
            builder.setPositiveButton(activity.getString(buttonOneId), onClickListenerButtonOne);
            builder.setNegativeButton(activity.getString(buttonTwoId), onClickListenerButtonTwo);

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

}
