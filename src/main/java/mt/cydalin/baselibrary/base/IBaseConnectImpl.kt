/*
 * Gives an implementer that holds an IBaseActivity a battery-level reading and a shortcut for
 * sending reports. Both members work through baseActivity, so it must be usable whenever either
 * one is called.
 */
package mt.cydalin.baselibrary.base

import android.content.Intent
import android.content.IntentFilter

import mt.cydalin.baselibrary.baseui.IBaseActivity
import mt.cydalin.baselibrary.utils.EmailUtil

interface IBaseConnectImpl {
    val baseActivity: IBaseActivity

    /** Current battery level in percent, read from the sticky battery broadcast. */
    val battery: Float
        get() {
            val activity = baseActivity
            val filter = IntentFilter("android.intent.action.BATTERY_CHANGED")
            // Registering a null receiver only returns the last sticky BATTERY_CHANGED intent, and
            // nothing stays registered.
            val intent: Intent? = activity.registerReceiver(null, filter)
            val level: Float? = intent?.let {
                (it.getIntExtra("level", -1) * 100).toFloat() / it.getIntExtra("scale", -1)
            }
            // If no sticky intent is returned, !! throws NullPointerException.
            return level!!
        }

    fun sendReportToAnd(crashType: String, reportTitle: String, reportDetail: String = "") {
        // Inside run, this is baseActivity, which is passed as the context argument.
        baseActivity.run {
            EmailUtil.sendReportToAnd(
                this,
                getPhoneNumber(),
                TAG,
                crashType,
                reportTitle,
                reportDetail
            )
        }
    }

}
