package com.cydalin.userinfo.mvp.login

import com.cydalin.userinfo.beans.RspLoginCodeBean
import com.cydalin.userinfo.beans.RspTokenBean
import com.cydalin.userinfo.beans.RspUserExistBean
import com.cydalin.userinfo.beans.UserInfoBean
import io.reactivex.Observable
import mt.cydalin.baselibrary.bean.ResponseBean

/**
 *  用户登录相关网络接口
 */
interface CydaLinLoginModel {
    /**
     * 申请token
     */
    fun getRequestToken(): Observable<ResponseBean<RspTokenBean>>

    /**
     * 获取用户信息
     */
    fun getUserInfo(): Observable<ResponseBean<UserInfoBean>>

    /**
     * 用户登录
     *
     * @param username 用户名
     * @param password 密码
     */
    fun userLogin(username: String, password: String): Observable<ResponseBean<UserInfoBean>>

    /**
     * 用户自动登录
     *
     * @param username  用户名
     * @param auto_login_token 自动登录token
     */
    fun userAutoLogin(
        username: String,
        auto_login_token: String,
        uid: Long
    ): Observable<ResponseBean<UserInfoBean>>

    /**
     * 刷新用户token
     *
     * @param refreshToken 刷新效验码
     */
    fun refreshUserToken(refreshToken: String): Observable<ResponseBean<UserInfoBean>>

    /**
     * 用户注册
     */
    fun userRegister(username: String, password: String): Observable<ResponseBean<String>>

    /**
     * 退出登录
     */
    fun userLogout(): Observable<ResponseBean<String>>

    /**
     * 获取用户一次性token
     */
    fun getUserOnceToken(): Observable<ResponseBean<RspLoginCodeBean>>

    /**
     * 判断用户是否存在
     */
    fun checkUserExist(username: String): Observable<ResponseBean<RspUserExistBean>>
}
