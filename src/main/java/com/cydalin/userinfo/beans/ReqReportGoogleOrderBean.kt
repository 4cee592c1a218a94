/*
 * Builds a PAYMENT report for a Google order, filling country, package name and environment from
 * the device and build when constructed.
 */
package com.cydalin.userinfo.beans

import java.util.Locale

import mt.cydalin.baselibrary.utils.UIUtils

class ReqReportGoogleOrderBean constructor(
    var latest_receipt: String,
    var user_id: String,
    var product_code: String,
    adId: String
) {
    var country: String = Locale.getDefault().country.uppercase()

    // 包名
    var package_name: String = UIUtils.getPackageName()

    // 事件名称(PAYMENT)
    var notification_type: String = "PAYMENT"

    // 环境名称（PROD或SANDBOX）
    var environment: String = if (UIUtils.isDebug()) "SANDBOX" else "PROD"

    /**
     * Any product code containing "lifetime", such as "pro_lifetime", gives type 3, and every
     * other code gives 1.
     */
    var product_type: Int =if(product_code.contains("lifetime")) 3 else 1

    // adid
    var extra: ReportGoogleOrderExtraBean? = ReportGoogleOrderExtraBean(adId)
}
