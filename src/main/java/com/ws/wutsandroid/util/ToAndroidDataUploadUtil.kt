/*
 * Sends analytics events through DataAnalyticsUtil; the public method fixes the category, action
 * and empty label and passes them through one private helper.
 */
package com.ws.wutsandroid.util

import mt.cydalin.baselibrary.utils.DataAnalyticsUtil

/**
 *@Desc 数据上报
 */
object ToAndroidDataUploadUtil {

    private fun sendEvent(category: String, action: String, label: String = "") {
        DataAnalyticsUtil.sendEvent(category, action, label)
    }

    /**
     * FAQ 点击上报
     */
    fun faqClickUpload(){
        sendEvent("Home_Page_Behaviour", "Click_FAQs", "")
    }
}
