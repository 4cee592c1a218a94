package com.cydalin.wutsapper.android.analytics.event

import mt.cydalin.baselibrary.utils.sparrow.SparrowAnalytics

/**
 * Events of the WhatsApp Web entry.
 */
object WonderUtilsPushSDK {
    fun logToWaWebClick() {
        SparrowAnalytics.getInstance().collectEvent("Click_Toolkit", "WhatsApp_Web")
    }
}
