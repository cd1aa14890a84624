/*
 * Fills an Anko alert with two buttons: Start Over launches ChoosePlanActivity, and Continue runs
 * the caller's onExit callback.
 */
package com.bravetro.android.utils

import android.app.Activity
import android.content.DialogInterface
import com.bravetro.android.activities.ChoosePlanActivity
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.startActivity

class ShowVerificationRequiredAction(
    private val activity: Activity,
    private val onExit: () -> Unit
)  : Function1<AlertBuilder<out DialogInterface>, Unit> {
    override fun invoke(alert: AlertBuilder<out DialogInterface>) {
        alert.apply {
            positiveButton("Start Over") {
                activity.startActivity<ChoosePlanActivity>()
                // Finishes this activity and those below it that share its affinity, so back
                // navigation no longer returns to them.
                activity.finishAffinity()
            }
            negativeButton("Continue") {
                onExit()
            }
        }
    }
}
