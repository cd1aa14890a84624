// Stands in for the Anko library's AlertBuilder (not served by the registry): the two buttons
// that ShowVerificationRequiredAction sets on an alert.
package org.jetbrains.anko

import android.content.DialogInterface

interface AlertBuilder<out D : DialogInterface> {
    fun positiveButton(buttonText: String, onClicked: (dialog: D) -> Unit)
    fun negativeButton(buttonText: String, onClicked: (dialog: D) -> Unit)
}
