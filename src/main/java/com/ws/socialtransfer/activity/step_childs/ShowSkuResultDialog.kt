/*
 * Shows the billing dialog when sku details exist, otherwise an error dialog.
 */
package com.ws.socialtransfer.activity.step_childs

/**
 * 显示sku详情结果
 */
fun ConnectActivity.showSkuResultDialog(){
    if (mSkuDetailsList.isNotEmpty()) {
        showBillingDialog()
    } else {//sku信息为空
        showErrDialog()
    }
}
