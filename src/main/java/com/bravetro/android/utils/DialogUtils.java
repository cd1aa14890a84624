/*
 * Builds and shows Android alert dialogs: a one-button notice, a two-button choice with a message
 * built by the caller, and a support dialog whose optional buttons open a support link or a mail
 * composer. Each method first checks isFinishing and does nothing if it is true. Otherwise it
 * builds, creates and shows the dialog in one pass, with no handle returned to the caller. Titles
 * and button labels always come from string resource ids.
 */
package com.bravetro.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.webroot.mobile.wifisecurity.R;

public class DialogUtils {
    public static void showAlertDialog(Activity activity, int titleId, int bodyId, int buttonId, DialogInterface.OnClickListener onClickListener) {
        // If the activity is finishing, the method returns without showing anything, and the
        // listener is then never called.
        if(!activity.isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getString(titleId));
            builder.setMessage(activity.getString(bodyId));
            // Back presses and outside taps do not dismiss this dialog, so it closes only through
            // its button, which also runs the listener.
            builder.setCancelable(false);
            builder.setPositiveButton(activity.getString(buttonId), onClickListener);

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    public static void showTwoButtonDialog(Activity activity, int titleId, String body, int buttonOneId, int buttonTwoId, DialogInterface.OnClickListener onClickListenerButtonOne, DialogInterface.OnClickListener onClickListenerButtonTwo) {
        if(!activity.isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getString(titleId));
            // Unlike the other two dialogs, the body is plain text rather than a resource id, so
            // callers can pass a message built at runtime.
            builder.setMessage(body);
            builder.setCancelable(false);
            builder.setPositiveButton(activity.getString(buttonOneId), onClickListenerButtonOne);
            // Button one is the positive button and button two the negative one; a null listener
            // leaves that button just dismissing the dialog.
            builder.setNegativeButton(activity.getString(buttonTwoId), onClickListenerButtonTwo);

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * Offers the ways to reach support: a support ticket (the support link) and an e-mail to the
     * support address, each only when its flag is set. Like the other dialogs, nothing is shown
     * while the activity is finishing.
     */
    public static void showSupportDialog(final Activity activity, boolean offerTicket, boolean offerEmail) {
        if(!activity.isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getString(R.string.support_dialog_title));
            builder.setMessage(activity.getString(R.string.support_dialog_message));
            if (offerTicket) {
                builder.setPositiveButton(activity.getString(R.string.support_dialog_open_ticket), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The support link is looked up at click time, not when the dialog is
                        // built.
                        AppUtils.openUrl(activity, LinkProvider.getSupportLink(activity));
                    }
                });
            }
            if (offerEmail) {
                builder.setNeutralButton(activity.getString(R.string.support_dialog_email), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // ACTION_SENDTO with a mailto Uri addresses e-mail apps, with the
                        // recipient taken from a string resource.
                        activity.startActivity(new Intent(Intent.ACTION_SENDTO,
                                Uri.fromParts("mailto", activity.getString(R.string.support_email), null)));
                    }
                });
            }
            // Close is always added and cancelable is left at its default, so this dialog can be
            // dismissed even when both flags are false.
            builder.setNegativeButton(activity.getString(R.string.support_dialog_close), null);

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

}
