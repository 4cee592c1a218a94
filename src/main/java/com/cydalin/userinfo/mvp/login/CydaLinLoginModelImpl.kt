/*
 * Implements CydaLinLoginModel by forwarding each call to a Retrofit CydaLinLoginServer built
 * against the user API base URL. Login, auto-login and token refresh wrap their arguments in
 * request beans, while registration and the existence check pass raw strings. LoginPresenter
 * creates one instance per presenter and hands the returned Observables to
 * RetrofitFactory.parseResponseBean.
 */
package com.cydalin.userinfo.mvp.login

import com.cydalin.userinfo.beans.GoogleVerifyResponseBean
import com.cydalin.userinfo.beans.ReqAutoLoginBean
import com.cydalin.userinfo.beans.ReqLoginBean
import com.cydalin.userinfo.beans.ReqRefreshTokenBean
import com.cydalin.userinfo.beans.ReqReportGoogleOrderBean
import com.cydalin.userinfo.beans.ReqTokenBean
import com.cydalin.userinfo.beans.RspLoginCodeBean
import com.cydalin.userinfo.beans.RspTokenBean
import com.cydalin.userinfo.beans.RspUserExistBean
import com.cydalin.userinfo.beans.UserInfoBean
import com.cydalin.userinfo.beans.VisitorInfoBean
import com.cydalin.userinfo.beans.VisitorRequestBean
import com.cydalin.userinfo.https.login.CydaLinLoginServer
import io.reactivex.Observable
import mt.cydalin.baselibrary.bean.ResponseBean
import mt.cydalin.baselibrary.config.UserHttpConfig
import mt.cydalin.baselibrary.network.RetrofitFactory

/**
 * Thin adapter over CydaLinLoginServer. Each method only wraps its arguments in a request bean
 * and returns the server's Observable unchanged, with no retry or caching.
 */
class CydaLinLoginModelImpl : CydaLinLoginModel {

    /**
     * Created once per instance at construction, so every LoginPresenter, which makes its own
     * model, also gets its own service object.
     */
    private val server: CydaLinLoginServer = RetrofitFactory.instance.init(UserHttpConfig.API_SERVICE_URL)
        .create(CydaLinLoginServer::class.java)

    /**
     * 申请token
     */
    override fun getRequestToken(): Observable<ResponseBean<RspTokenBean>> {
        // The token request bean is built with no arguments, so its content comes entirely from
        // ReqTokenBean's own defaults.
        return server.getRequestToken(ReqTokenBean())
    }

    /**
     * 获取用户信息
     */
    override fun getUserInfo(): Observable<ResponseBean<UserInfoBean>> {
        return server.getUserInfo()
    }

    /**
     * 用户登录
     *
     * @param username 用户名
     * @param password 密码
     */
    override fun userLogin(
        username: String,
        password: String
    ): Observable<ResponseBean<UserInfoBean>> {
        return server.userLogin(ReqLoginBean(username, password))
    }

    /**
     * 用户自动登录
     *
     * @param username  用户名
     * @param auto_login_token 自动登录token
     */
    override fun userAutoLogin(
        username: String,
        auto_login_token: String,
        uid: Long
    ): Observable<ResponseBean<UserInfoBean>> {
        // Arguments go positionally into ReqAutoLoginBean in the order username, token, uid.
        // Because username and token are both String, a change in that constructor's order would
        // not be caught by the compiler.
        return server.userAutoLogin(ReqAutoLoginBean(username, auto_login_token, uid))
    }

    /**
     * 刷新用户token
     *
     * @param refreshToken 刷新效验码
     */
    override fun refreshUserToken(refreshToken: String): Observable<ResponseBean<UserInfoBean>> {
        return server.refreshUserToken(ReqRefreshTokenBean(refreshToken))
    }


    /**
     * 用户注册
     */
    override fun userRegister(
        userEmail: String,
        userPsw: String
    ): Observable<ResponseBean<String>> {
        // Credentials are passed to the server method as two separate strings rather than wrapped
        // in a bean.
        return server.userRegister(userEmail, userPsw)
    }

    /**
     * 退出登录
     */
    override fun userLogout(): Observable<ResponseBean<String>> {
        return server.userLogout()
    }

    /**
     * 获取用户一次性token
     */
    override fun getUserOnceToken(): Observable<ResponseBean<RspLoginCodeBean>> {
        return server.getUserOnceToken()
    }

    /**
     * 判断用户是否存在
     */
    override fun checkUserExist(email: String): Observable<ResponseBean<RspUserExistBean>> {
        // The parameter is named email here but username in CydaLinLoginModel; Kotlin named
        // arguments must use whichever name the caller's static type declares.
        return server.checkUserExist(email)
    }

    /**
     * Not part of CydaLinLoginModel, so callers need the concrete type; the same holds for
     * trackAdjustEvent.
     */
    fun createVisitor(did: String): Observable<ResponseBean<VisitorInfoBean>> {
        return server.createVisitor(VisitorRequestBean(did))
    }

    /**
     * Sends the given order bean through reportGoogleOrder unchanged and returns the server's
     * verification response.
     */
    fun trackAdjustEvent(bean: ReqReportGoogleOrderBean): Observable<ResponseBean<GoogleVerifyResponseBean>> {
        return server.reportGoogleOrder(bean)
    }
}
