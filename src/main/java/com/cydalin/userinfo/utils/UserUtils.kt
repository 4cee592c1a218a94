/*
 * Keeps the signed-in user's record as JSON in SaveUtils under "user_info", with the sign-in time
 * under "user_login_date", and mirrors it in an in-memory field. saveUserInfo writes both keys and
 * the field, and getLocalUserInfo fills the field from storage on first use. Every getter reads
 * through that field. clearUserInfo empties storage and the field, then broadcasts a logged-out
 * LoginEvent.
 */
package com.cydalin.userinfo.utils

import android.text.TextUtils
import com.cydalin.userinfo.beans.UserInfoBean
import mt.cydalin.baselibrary.bean.LoginEvent
import mt.cydalin.baselibrary.utils.JSONUtils
import mt.cydalin.baselibrary.utils.RxBus
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog
import auth.AccessTokenHolder

object UserUtils {

    /**
     * Cache shared by all getters; once set, it is returned without re-reading storage until
     * clearUserInfo sets it back to null.
     */
    private var userData: UserInfoBean? = null

    fun clearUserInfo() {
        KLog.d("userUtil", "clear user info ")
        SaveUtils.getInstance(UIUtils.getContext()).putString("user_info", "")
        SaveUtils.getInstance(UIUtils.getContext()).putLong("user_login_date", 0)
        userData = null
        // Posted after the field is reset, so subscribers that call isLogin see false.
        RxBus.getInstance().post(LoginEvent(false))
    }

    /**
     * 获取本地存储的用户信息
     */
    fun getLocalUserInfo(): UserInfoBean? {
        // A stored record is cached only if it parses and has a non-empty access_token. Otherwise
        // null is returned, and storage is read again on the next call.
        if (userData == null){
            try {
                val s = SaveUtils.getInstance(UIUtils.getContext()).getString("user_info", "{}")
                val userInfo = JSONUtils.parseObject(s, UserInfoBean::class.java)

                if (userInfo != null && !TextUtils.isEmpty(userInfo.access_token)){
                    userData = userInfo
                }
            }catch (e: Exception){
                KLog.e("userJson", "user json parse error:" + e.message)
            }
        }

        return userData
    }

    /**
     * 获取本地存储的 access_token.
     */
    fun getUserAccessToken(): String? {
        val userInfo = getLocalUserInfo()
        return userInfo?.access_token
    }

    fun getUserAutoLoginToken(): String? {
        val userInfo = getLocalUserInfo()
        return userInfo?.auto_login_token
    }

    fun getUserId(): Long? {
        val userInfo = getLocalUserInfo()
        return userInfo?.uid
    }

    fun getUserIdOnDefault(): Long {
        val userInfo = getLocalUserInfo()
        return userInfo?.uid ?: -1
    }

    fun getUserRefreshToken(): String? {
        val userInfo = getLocalUserInfo()
        return userInfo?.refresh_token
    }


    fun isLogin():Boolean{
        // The token check is needed because saveUserInfo caches its argument even when
        // access_token is empty, and getLocalUserInfo alone would then return that record.
        return (getLocalUserInfo() != null && !TextUtils.isEmpty(getUserAccessToken()))
    }

    /**
     * 查看是否需要自动登录
     *      2. 距上次登录超过1小时, 需要自动登录
     *      1. 距上次登录超过0.5小时
     *      0. 无需自动登录
     */
    fun needAutoLogin():Int{
        // A missing date reads as 0, so a cleared or never-saved login always yields 2. Example: a
        // login 40 minutes ago is 2,400,000 ms, which is above 1,800,000 but not above 3,600,000,
        // so the result is 1.
        val loginDate = SaveUtils.getInstance(UIUtils.getContext()).getLong("user_login_date", 0)
        //有效期为1小时
        if (System.currentTimeMillis() - loginDate > 1000 * 60 * 60) {
            //need auto login
            return 2
        }else if (System.currentTimeMillis() - loginDate > 1000 * 60 * 30){
            //设置为 0.5小时
            return 1
        }else{
           return  0
        }
    }

    fun saveUserInfo(data: UserInfoBean) {
        SaveUtils.getInstance(UIUtils.getContext()).putString("user_info", JSONUtils.toJSONString(data))
        AccessTokenHolder.setAccessToken(data.access_token)
        SaveUtils.getInstance(UIUtils.getContext()).putLong("user_login_date", System.currentTimeMillis())
        userData = data
    }



}
