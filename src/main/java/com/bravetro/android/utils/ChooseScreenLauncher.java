/*
 * Every launch that needs no result goes through start, which picks the task flags. The register
 * and choose-plan screens are started for a result on the calling activity instead, so they never
 * get new-task or clear-task flags. Their answer comes back to that activity's onActivityResult.
 */
package com.bravetro.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the app's screens with the extras each one reads. A flag that the target only tests with
 * hasExtra is put only when it is true. Screens are named by class name, so this helper builds
 * apart from them.
 */
public class ChooseScreenLauncher {
    /**
     * A package prefix that screen joins to a bare class name; a screen class that is renamed or
     * moved makes its launch throw at run time rather than fail the build.
     */
    private static final String SCREENS = "com.bravetro.android.activities.";

    /** ChoosePlanActivity reads getCallingActivity(), so it is always started for a result. */
    public static final int CHOOSE_PLAN_REQUEST = 8880;

    /**
     * setClassName with a context takes that context's package name, so the screen must belong to
     * this app.
     */
    private static Intent screen(Context context, String name) {
        return new Intent().setClassName(context, SCREENS + name);
    }

    /**
     * Used only by the launchers that need no result; with clearTask false and an activity context
     * no flag is added, and the screen stacks on the caller.
     */
    private static void start(Context context, Intent intent, boolean clearTask) {
        // clearTask leaves the new screen alone in its task, so Back does not return to the
        // screens that led to it. A context that is no activity needs a new task anyway.
        if (clearTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * The main screen, in expired (renew) or absent (support) mode as the flags say.
     */
    public static void startMainActivity(Context context, boolean clearTask, boolean expired, boolean absent) {
        // Both mode flags are put even when false; LogoutHelper opens the renew mode by passing
        // expired true and absent false.
        Intent intent = screen(context, "MainActivity");
        intent.putExtra("expired", expired);
        intent.putExtra("absent", absent);
        start(context, intent, clearTask);
    }

    /**
     * The plain login screen, stacked on the caller with no extras; unlike
     * startLoginActivityDefault it never clears the task.
     */
    public static void startLoginActivity(Activity activity) {
        start(activity, screen(activity, "LoginActivity"), false);
    }

    /**
     * With clearTask true the login screen replaces the whole task, which is how LogoutHelper uses
     * it after ending the session.
     */
    public static void startLoginActivityDefault(Context context, boolean clearTask, boolean showVerificationRequired) {
        Intent intent = screen(context, "LoginActivity");
        if (showVerificationRequired) {
            intent.putExtra("showVerificationRequired", true);
        }
        start(context, intent, clearTask);
    }

    /**
     * The login screen with the e-mail field filled in.
     */
    public static void startLoginActivityWithData(Activity activity, String email) {
        Intent intent = screen(activity, "LoginActivity");
        intent.putExtra("email", email);
        start(activity, intent, false);
    }

    /**
     * isTermsFirst has no reader on the terms screen; shouldSubmitEula makes the agree button
     * record the agreement on the server.
     */
    public static void startEulaActivity(Context context, boolean isTermsFirst, boolean shouldSubmitEula) {
        Intent intent = screen(context, "EulaActivity");
        intent.putExtra("shouldSubmitEula", shouldSubmitEula);
        start(context, intent, false);
    }

    /**
     * The account form after a purchase. clearFields empties the form when the user comes back
     * from the login screen's verification link.
     */
    public static void startRegisterActivity(Activity activity, String token, String sku, boolean clearFields, int requestCode) {
        Intent intent = screen(activity, "RegisterActivity");
        intent.putExtra("token", token);
        intent.putExtra("sku", sku);
        if (clearFields) {
            intent.putExtra("clearFields", true);
        }
        // Started for a result with the caller's own requestCode, so the caller matches the answer
        // in onActivityResult; no task flags apply on this path.
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startChoosePlanActivity(Activity activity, boolean isUpgrade, boolean showTrialSku, boolean skipChoosingPlan) {
        Intent intent = screen(activity, "ChoosePlanActivity");
        // isUpgrade and showTrialSku are put even when false, unlike skipChoosingPlan.
        intent.putExtra("isUpgrade", isUpgrade);
        intent.putExtra("showTrialSku", showTrialSku);
        if (skipChoosingPlan) {
            intent.putExtra("skipChoosingPlan", true);
        }
        // The request code is always CHOOSE_PLAN_REQUEST, so callers match the result against that
        // constant.
        activity.startActivityForResult(intent, CHOOSE_PLAN_REQUEST);
    }
}
