/*
 * Shows an ErrorDialogFragment whose title and text are given as two resource ids, a resource id
 * plus a string, or two strings; the three methods differ only in which create call they make.
 * Each one makes its create call first and discards the result. It then takes the fragment to show
 * from setOnCloseListener and adds it under the tag "showErrorMessage" in the Activity's fragment
 * manager.
 */
package com.bravetro.android.utils;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.view.View;

import com.bravetro.android.dialogs.ErrorDialogFragment;

public class ErrorDialogUtils {

    public static void showErrorDialogByResources(Context context, int titleResId, int textResId, View.OnClickListener listener) {
        ErrorDialogFragment.createFromResources(context, titleResId, textResId);
        ErrorDialogFragment errorDialog = ErrorDialogFragment.setOnCloseListener(listener);

        // The Context must be an Activity or this cast throws. commitAllowingStateLoss lets the
        // commit run after the activity has saved its state, at the cost that the dialog may be
        // missing if that state is later restored.
        FragmentTransaction ft = ((Activity) context).getFragmentManager().beginTransaction();
        ft.add(errorDialog, "showErrorMessage");
        ft.commitAllowingStateLoss();
    }

    public static void showErrorDialogByResId(Context context, int titleResId, String errorText, View.OnClickListener listener) {
        ErrorDialogFragment.createFromResIdAndText(context, titleResId, errorText);
        ErrorDialogFragment errorDialog = ErrorDialogFragment.setOnCloseListener(listener);

        FragmentTransaction ft = ((Activity) context).getFragmentManager().beginTransaction();
        ft.add(errorDialog, "showErrorMessage");
        ft.commitAllowingStateLoss();
    }

    public static void showErrorDialogByText(Context context, String title, String errorText, View.OnClickListener listener) {
        ErrorDialogFragment.createFromStrings(context, title, errorText);
        ErrorDialogFragment errorDialog = ErrorDialogFragment.setOnCloseListener(listener);

        FragmentTransaction ft = ((Activity) context).getFragmentManager().beginTransaction();
        ft.add(errorDialog, "showErrorMessage");
        ft.commitAllowingStateLoss();
    }
}
