/*
 * Sends fixed analytics events for language, purchase-dialog, FAQ and sign-in actions. Each one is
 * a single call to the shared SparrowAnalytics instance with a path of AppAnalytics keys, followed
 * in most calls by a value string. The functions keep no state and need no call order. Callers
 * invoke the one that matches the user action or login result, and the value is the only part that
 * changes with input.
 */
package com.cydalin.userinfo.utils

import mt.cydalin.baselibrary.utils.sparrow.AppAnalytics
import mt.cydalin.baselibrary.utils.sparrow.SparrowAnalytics

object UserDataUploadUtil {

    /**
     *  Click_Language
     *    切换语言时埋点
     */
    fun changeLanguageClickUpload() {
        // Unlike the behaviour events below, this passes a single key with an empty value, with no
        // WSID_Behaviour key in front of it.
        SparrowAnalytics.getInstance().collectExperience(
            AppAnalytics.Click_Language,
            ""
        )
    }

    /**
     *  Confirm_Ppopup_Page_Select_Done
     *   Confirm_Ppopup_Page_Click_Buy_Now
     *    点击弹框购买按钮时埋点
     */
    fun dialogBuyBtnClickUpload() {
        SparrowAnalytics.getInstance().collectExperience(
            AppAnalytics.WSID_Behaviour,
            AppAnalytics.Confirm_Ppopup_Page_Select_Done,
            AppAnalytics.Confirm_Ppopup_Page_Click_Buy_Now,
            ""
        )
    }

    /**
     *  Confirm_Ppopup_Page_Select_Done
     *   Confirm_Ppopup_Page_Click_Sign
     *    点击弹框登录按钮时埋点
     */
    fun dialogSignBtnClickUpload() {
        SparrowAnalytics.getInstance().collectExperience(
            AppAnalytics.WSID_Behaviour,
            AppAnalytics.Confirm_Ppopup_Page_Select_Done,
            AppAnalytics.Confirm_Ppopup_Page_Click_Sign,
            ""
        )
    }

    /**
     *  Purchase_Judgment
     *   HangUp_Purchase_Window
     *    No_Trail_Buy_Page
     *    没有可使用免费次数, 弹出购买弹框时埋点
     */
    fun noFreeBtnBuyDialogShowUpload() {
        SparrowAnalytics.getInstance().collectExperience(
            AppAnalytics.Purchase_Judgment,
            AppAnalytics.HangUp_Purchase_Window,
            AppAnalytics.No_Trail_Buy_Page,
            ""
        )
    }

    /**
     *  WSID_Behaviour
     *   Click_FAQs
     *    点击「FAQ」按钮时埋点
     */
    fun toFAQClickUpload() {
        // Only two keys and no trailing value string are passed here, as in userSignClickUpload;
        // the other events end with a value, which is often empty.
        SparrowAnalytics.getInstance().collectExperience(
            AppAnalytics.WSID_Behaviour,
            AppAnalytics.Click_FAQs
        )
    }

    /**
     *  WSID_Behaviour
     *   Sign_Done
     *    Sign_Done_User_purchase
     *    上报用户是否有购买记录.
     */
    fun userHadPurchaseUpload(isPurchased:Boolean) {
        // The boolean becomes the literal value "Yes" or "No", so false is still reported rather
        // than skipped.
        SparrowAnalytics.getInstance().collectExperience(
            AppAnalytics.WSID_Behaviour,
            AppAnalytics.Sign_Done,
            AppAnalytics.Sign_Done_User_purchase,
            if (isPurchased) "Yes" else "No"
        )
    }

    /**
     *  WSID_Behaviour
     *   Sign_Done
     *    Sign_Done_Sign_Fail
     *    用户登录失败时, 上报失败的原因和失败的code码.
     */
    fun userLoginFailUpload(msg:String?, code:Int){
        // After the empty event value come two key/value pairs. A null msg is sent as an empty
        // string, and code is sent as its decimal text, for example -1 becomes "-1".
        SparrowAnalytics.getInstance().collectExperience(
            AppAnalytics.WSID_Behaviour,
            AppAnalytics.Sign_Done,
            AppAnalytics.Sign_Done_Sign_Fail,
            "",
            AppAnalytics.Sign_Done_Sign_Fail_Msg,
            msg?:"",
            AppAnalytics.Sign_Done_Sign_Fail_Code,
            "${code}"
        )
    }

    /**
     *  WSID_Behaviour
     *   Sign_Done
     *    Sign_Done_Sign_Success
     *    用户登录成功时上报埋点.
     */
    fun userLoginSuccessUpload(){
        SparrowAnalytics.getInstance().collectExperience(
            AppAnalytics.WSID_Behaviour,
            AppAnalytics.Sign_Done,
            AppAnalytics.Sign_Done_Sign_Success,
            "",
        )
    }

    /**
     *  WSID_Behaviour
     *   Click_Sign
     *    用户点击登录按钮时上报埋点.
     */
    fun userSignClickUpload(){
        SparrowAnalytics.getInstance().collectExperience(
            AppAnalytics.WSID_Behaviour,
            AppAnalytics.Click_Sign,
            )
    }
}
