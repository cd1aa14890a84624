// Stands in for the Anko library's activity-start helpers (not served by the registry): the
// members the app calls, each building an explicit Intent with the given extras.
package org.jetbrains.anko

import android.app.Activity
import android.content.Intent

inline fun <reified T : Activity> Activity.startActivity(vararg params: Pair<String, Any?>) =
    startActivity(intentWith(T::class.java, params))

inline fun <reified T : Activity> Activity.startActivityForResult(requestCode: Int, vararg params: Pair<String, Any?>) =
    startActivityForResult(intentWith(T::class.java, params), requestCode)

@PublishedApi
internal fun Activity.intentWith(target: Class<out Activity>, params: Array<out Pair<String, Any?>>): Intent {
    val intent = Intent(this, target)
    for ((key, value) in params) {
        // Only String and Boolean extras pass here; Anko's helper also takes numbers, arrays,
        // Parcelable, Serializable and null values.
        when (value) {
            is String -> intent.putExtra(key, value)
            is Boolean -> intent.putExtra(key, value)
            else -> throw IllegalArgumentException("Intent extra $key has an unsupported type")
        }
    }
    return intent
}
