package com.cydalin.userinfo.https.login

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

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

import io.reactivex.Observable as RequestObservable

import mt.cydalin.baselibrary.bean.ResponseBean

/**
 * Retrofit service. getRequestToken, refreshUserToken and userLogin all POST to
 * v3/user/client/token. Only the body type and the expected response type tell them apart.
 * userRegister and getUserInfo also share v3/user/account: the first posts the form fields email
 * and psw, and the second reads it with a GET. Every call returns a RequestObservable wrapping
 * ResponseBean, so callers read the payload through that wrapper.
 */
interface CydaLinLoginServer {

    /**
     * 申请token
     */
    @POST("v3/user/client/token")
    fun getRequestToken(@Body tokenBean: ReqTokenBean): RequestObservable<ResponseBean<RspTokenBean>>


    /**
     * 刷新token
     */
    @POST("v3/user/client/token")
    fun refreshUserToken(@Body refreshBean: ReqRefreshTokenBean): RequestObservable<ResponseBean<UserInfoBean>>

    /**
     * 用户登录
     */
    @POST("v3/user/client/token")
    fun userLogin(@Body loginBean: ReqLoginBean): RequestObservable<ResponseBean<UserInfoBean>>

    /**
     * 注册
     */
    @FormUrlEncoded
    @POST("v3/user/account")
    fun userRegister(@Field("email") email: String, @Field("psw") pwd: String): RequestObservable<ResponseBean<String>>

    /**
     * 检测用户是否存在
     */
    @GET("v3/user/check-user-exists")
    fun checkUserExist(@Query("email") email: String): RequestObservable<ResponseBean<RspUserExistBean>>

    /**
     * 上报GoogleOrder
     */
    @POST("v1/pcapi/order/report/googleplay")
    fun reportGoogleOrder(@Body request: ReqReportGoogleOrderBean): RequestObservable<ResponseBean<GoogleVerifyResponseBean>>


    /**
     * 获取一次性登录码
     */
    @GET("v3/user/once-login-code")
    fun getUserOnceToken(): RequestObservable<ResponseBean<RspLoginCodeBean>>

    /**
     * 生成游客用户
     */
    @POST("v3/user/visitor")
    fun createVisitor(@Body request: VisitorRequestBean): RequestObservable<ResponseBean<VisitorInfoBean>>

    /**
     * 获取用户信息
     */
    @GET("v3/user/account")
    fun getUserInfo(): RequestObservable<ResponseBean<UserInfoBean>>

    /**
     * 用户退出登録
     */
    @DELETE("v3/user/token")
    fun userLogout(): RequestObservable<ResponseBean<String>>

    /**
     * 用户登录 免用户名和密码登录
     */
    @POST("v3/user/account/auto-login")
    fun userAutoLogin(@Body autoLoginBean: ReqAutoLoginBean): RequestObservable<ResponseBean<UserInfoBean>>

}
