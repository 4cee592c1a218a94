package tracking

import android.os.Build
import mt.cydalin.baselibrary.utils.sparrow.SparrowAnalytics

/**
 * The home's usage events (start, install, licence, transfer direction, toolkit clicks), sent
 * through SparrowAnalytics once initialize() ran (after SparrowAnalytics itself was set up).
 */
object TrackingHelper {
    private var initialized = false
    private var returningUser = false

    fun initialize() {
        initialized = true
    }

    /** True for a user who already went through a first launch (or accepted the licence before). */
    fun setReturningUser(returning: Boolean) {
        returningUser = returning
    }

    fun trackAppStart() {
        send("App_Start", if (returningUser) "Returning_User" else "New_User")
    }

    fun trackDeviceInfo() {
        send("Device_Info", "${Build.MANUFACTURER} ${Build.MODEL} Android ${Build.VERSION.RELEASE}")
    }

    fun trackInstall() {
        send("App_Install", if (returningUser) "Returning_User" else "New_User")
    }

    fun trackLicenceAccepted() {
        send("Licence_Accept", "")
    }

    /** The direction of the transfer the user starts: true to iPhone, false to Android. */
    fun setTracking(toIos: Boolean) {
        send("Transfer_Type", if (toIos) "To_iOS" else "To_Android")
    }

    fun onOpenWhatsAppWebClick() {
        send("Click_Toolkit", "WhatsApp_Web")
    }

    /**
     * The label of the "the_first_day" event for the days since the first install: day 1 is the
     * install day, and everything after a week is one bucket.
     */
    fun firstDayLabel(days: Int): String = when {
        days <= 0 -> "Day_1"
        days < 7 -> "Day_${days + 1}"
        else -> "Day_7_Plus"
    }

    private fun send(type: String, action: String) {
        if (!initialized) return
        SparrowAnalytics.getInstance().collectEvent(type, action)
    }
}
