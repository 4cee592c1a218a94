/*
 * Sends purchase analytics events through SparrowAnalytics, one event per purchase entry point.
 * Each event is labelled with the product variant as wa, wb or wawb.
 */
package com.cydalin.wutsapper.billing

import mt.cydalin.baselibrary.utils.sparrow.AppAnalytics
import mt.cydalin.baselibrary.utils.sparrow.SparrowAnalytics

object BillingDataUploadUtil {
    /**
     * True labels the event with the bundle wawb, and false with the single app.
     */
    fun dialogBuyFromWaUpload(isWawb:Boolean){
        SparrowAnalytics.getInstance().collectEvent(AppAnalytics.wa_Purchase,if (isWawb)"wawb"else"wa")
    }
    fun dialogAddFromWaUpload(isWawb:Boolean){
        SparrowAnalytics.getInstance().collectEvent(AppAnalytics.Add_wa_Purchase,if (isWawb)"wawb"else"wa")
    }
    fun dialogBuyFromWbUpload(isWawb:Boolean){
        SparrowAnalytics.getInstance().collectEvent(AppAnalytics.wb_Purchase,if (isWawb)"wawb"else"wb")
    }
    fun dialogAddFromWbUpload(isWawb:Boolean){
        SparrowAnalytics.getInstance().collectEvent(AppAnalytics.Add_wb_Purchase,if (isWawb)"wawb"else"wb")
    }
    /**
     * Add-on SKUs are checked first, because strings like "wa_add_wb" also contain "wa" and "wb".
     * Other SKUs give wawb when they contain "wa_wb", then wb on any "wb", and otherwise wa.
     */
    fun dialogBuyFromUserCenterUpload(sku:String){
        if (sku.contains("wa_add_wb")){
            SparrowAnalytics.getInstance().collectEvent(AppAnalytics.Personal_Center_Add_wa,"")
        }else if (sku.contains("wb_add_wa")){
            SparrowAnalytics.getInstance().collectEvent(AppAnalytics.Personal_Center_Add_wb,"")
        }else{
            SparrowAnalytics.getInstance().collectEvent(AppAnalytics.Personal_Center_Purchase,if (sku.contains("wa_wb"))"wawb"
            else{
                if (sku.contains("wb"))"wb"else "wa"
            })
        }
    }
}
