package cmp

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import com.connection.R
import mt.cydalin.baselibrary.utils.ToolUtil

/**
 * The privacy consent that users in the EEA, the UK and Switzerland are asked for before the
 * analytics SDKs run. The answer is kept, so the question is asked once.
 */
class CmpHelper(private val activity: Activity) {

    interface Callback {
        /** The user answered. */
        fun onSuccess()

        /** The question could not be shown. */
        fun onError()

        /** The question is on screen. */
        fun onOpen()
    }

    private val preferences by lazy {
        activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }
    private var country = ""

    /** Reads the device's country, which decides whether consent is needed. */
    fun init() {
        country = ToolUtil.getCountryByIms().uppercase()
    }

    fun isConsentRequired(): Boolean =
        country in CONSENT_COUNTRIES && !preferences.contains(KEY_CONSENT)

    fun requestConsent(callback: Callback) {
        if (activity.isFinishing || activity.isDestroyed) {
            callback.onError()
            return
        }
        val dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.cmp_consent_title)
            .setMessage(R.string.cmp_consent_message)
            .setCancelable(false)
            .setPositiveButton(R.string.cmp_consent_accept) { _, _ -> answer(true, callback) }
            .setNegativeButton(R.string.cmp_consent_decline) { _, _ -> answer(false, callback) }
            .create()
        dialog.show()
        callback.onOpen()
    }

    private fun answer(granted: Boolean, callback: Callback) {
        preferences.edit().putBoolean(KEY_CONSENT, granted).apply()
        callback.onSuccess()
    }

    companion object {
        private const val PREFS_NAME = "cmp_consent"
        private const val KEY_CONSENT = "consent_granted"
        private val CONSENT_COUNTRIES = setOf(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE",
            "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE",
            "IS", "LI", "NO", "GB", "CH"
        )
    }
}
