/*
 * Predicates sort trans type numbers into categories that overlap: 1 and 4 are business, 2 is GB,
 * 0 and 3 are WhatsApp, and 3 and 4 are drive. startDriveJson sends an implicit intent with
 * "next2download" set to true. Any failure to start it, such as no matching activity, is silently
 * swallowed.
 */
package mt.cydalin.baselibrary.utils

import android.content.Intent
import mt.cydalin.baselibrary.baseui.IBaseActivity

object TransTypeUtil {
    private val intentActionJson = "com.mutsapper.drive.action.BACKUPJSON"
    @JvmStatic
    fun isBusiness(transType: Int = SaveUtils.getTransType()) = transType == 1 || transType==4
    @JvmStatic
    fun isGB(transType: Int) = transType == 2
    @JvmStatic
    fun isWhatsApp(transType: Int = SaveUtils.getTransType()) = transType == 0 || transType==3
    @JvmStatic
    fun isDrive(transType: Int = SaveUtils.getTransType()) = transType == 3 || transType==4

    @JvmStatic
    fun startDriveJson(activity: IBaseActivity){
        try {
            val intent = Intent(intentActionJson)
            intent.putExtra("next2download", true)
            activity.startActivity(intent)
        } catch (e:Exception){
        }
    }
}
