package com.cydalin.googlecloud.util

import android.content.Intent

/**
 * Text forms of intents for the log.
 */
object IntentUtils {

    /** "null", or the action, data and every extra as key=value. */
    fun describe(intent: Intent?): String {
        if (intent == null) {
            return "null"
        }
        val builder = StringBuilder()
        builder.append("action=").append(intent.action)
        builder.append(", data=").append(intent.data)
        val extras = intent.extras
        if (extras != null) {
            for (key in extras.keySet()) {
                @Suppress("DEPRECATION")
                builder.append(", ").append(key).append('=').append(extras.get(key))
            }
        }
        return builder.toString()
    }
}
