/*
 * Gets a current access token for the login-more view. When no user is logged in, or no local user
 * info exists, it asks the network for a guest token. Otherwise the value of
 * UserUtils.needAutoLogin decides between an auto-login, a login status refresh, and handing over
 * the cached token. Results and errors return through ILoginMoreView callbacks.
 */
package com.cydalin.userinfo.mvp.login

import android.text.TextUtils
import com.trello.rxlifecycle3.android.ActivityEvent
import com.cydalin.userinfo.beans.RspTokenBean
import com.cydalin.userinfo.utils.UserUtils
import io.reactivex.Observable
import mt.cydalin.baselibrary.network.RetrofitFactory
import mt.cydalin.baselibrary.utils.RequestCallBack

class LoginMorePresenter(lifecycle: Observable<ActivityEvent>,val loginMoreView : ILoginMoreView) : LoginPresenter(lifecycle, loginMoreView) {
    private val modelImpl = CydaLinLoginModelImpl()
    /**
     * 请求游客token
     */
    private fun requestToken() {
        RetrofitFactory.instance.parseResponseBean(modelImpl.getRequestToken(), object : RequestCallBack<RspTokenBean> {
            override fun onError(errorMsg: String, code: Int) {
                loginMoreView?.setNetError(errorMsg)
            }

            override fun success(data: RspTokenBean) {
                // A missing access_token in the response is passed on as an empty string.
                loginMoreView?.setOnceToken(data.access_token ?: "")
            }
        }, getScheduler())
    }

    /**
     * 获取最新的token
     */
    fun getUserOnceToken(){
        //将之前登陆的用户，重新登陆一次，没有登陆，就请求离线token
        val info = UserUtils.getLocalUserInfo()
        if (!UserUtils.isLogin() || info == null) {
            requestToken()
        } else {
            val manager = UserUtils.needAutoLogin()
            // Value 2 logs in again only when both the stored email and the auto-login token are
            // non-empty. Value 1 calls refreshUserLoginStatus only when a refresh token exists.
            // Any other value returns the cached token directly.
            if (manager == 2) {
                if(!TextUtils.isEmpty(info!!.email) && !TextUtils.isEmpty(info!!.auto_login_token))
                userAutoLogin(info!!.email!!, info!!.auto_login_token!!, info!!.uid)
            } else if (manager == 1) {
                if(!TextUtils.isEmpty(info!!.refresh_token)){
                    refreshUserLoginStatus()
                }
            } else{
                loginMoreView?.setOnceToken(info.access_token)
            }
        }
    }
}
