package pendingintent

import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/**
 * Makes the PendingIntents of the USB permission request; null when there is no context (the
 * page is already detached).
 */
class PendingIntentHelper private constructor() {

    fun getBroadcast(context: Context?, requestCode: Int, intent: Intent, flags: Int): PendingIntent? {
        if (context == null) {
            return null
        }
        return PendingIntent.getBroadcast(context, requestCode, intent, flags)
    }

    companion object {
        private val instance = PendingIntentHelper()

        @JvmStatic
        fun getInstance(): PendingIntentHelper = instance
    }
}
