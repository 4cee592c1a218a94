package dialogs

import android.app.Activity
import com.cydalin.wutsapper.android.billing.dialog.BillingMonthSplashDialog

/**
 * The full-screen buy page the home opens on start (lifetime / quarterly / monthly). It reports
 * the chosen plan through its result listener as (offer token, or "lifetime", plan tag).
 */
object BillingDialog {
    fun newInstance(activity: Activity): BillingMonthSplashDialog = BillingMonthSplashDialog()
}
