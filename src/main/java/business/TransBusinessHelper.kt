package business

import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import mt.cydalin.baselibrary.config.AppKeyAndIdConfig
import mt.cydalin.baselibrary.utils.klog.KLog
import org.json.JSONObject

/**
 * Tags every later analytics event with the messaging app the user moves (the transfer type of
 * SaveUtils: 0 WhatsApp, 1 WhatsApp Business, 2 GB WhatsApp).
 */
object TransBusinessHelper {

    @Volatile
    var transBusiness: Int = 0
        private set

    @JvmStatic
    fun setTransBusiness(type: Int) {
        transBusiness = type
        if (!AppKeyAndIdConfig.getInstance().isHasShenCe) return
        try {
            val app = when (type) {
                1 -> "WB"
                2 -> "GB"
                else -> "WA"
            }
            SensorsDataAPI.sharedInstance().registerSuperProperties(JSONObject().put("trans_app", app))
        } catch (e: Exception) {
            KLog.e("TransBusinessHelper", "setTransBusiness: $e")
        }
    }
}
