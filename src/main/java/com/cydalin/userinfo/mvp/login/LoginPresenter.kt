/*
 * Drives login, auto-login, token refresh, logout and the user-existence check for an ILoginView.
 * Each action builds an Observable from its own CydaLinLoginModelImpl and passes it, with a
 * RequestCallBack and getScheduler(), to RetrofitFactory.parseResponseBean. On success it saves or
 * merges user data through UserUtils and notifies the view. Failures go through errorOnCode, which
 * clears stored user info for token, expiry and password codes and may start an auto-login on a
 * parameter error.
 */
package com.cydalin.userinfo.mvp.login

import android.text.TextUtils
import com.trello.rxlifecycle3.android.ActivityEvent
import com.cydalin.userinfo.R
import com.cydalin.userinfo.beans.RspUserExistBean
import com.cydalin.userinfo.beans.UserInfoBean
import com.cydalin.userinfo.utils.UserDataUploadUtil
import com.cydalin.userinfo.utils.UserUtils
import io.reactivex.Observable
import mt.cydalin.baselibrary.base.BasePresenter
import mt.cydalin.baselibrary.bean.LoginEvent
import mt.cydalin.baselibrary.network.NetErrorCode
import mt.cydalin.baselibrary.network.RetrofitFactory
import mt.cydalin.baselibrary.utils.RequestCallBack
import mt.cydalin.baselibrary.utils.RxBus
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.ToastUtil
import mt.cydalin.baselibrary.utils.ToolUtil
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog

/**
 * loginView may be null; every callback reaches it through ?. calls, so without a view the storage
 * side effects still run but nothing is shown.
 */
open class LoginPresenter(private val lifecycle: Observable<ActivityEvent>?, val loginView: ILoginView?) :
    BasePresenter(loginView) {

    private val modelImpl = CydaLinLoginModelImpl()

    /**
     * 检测用户是否存在
     */
    fun checkUserExist(email: String) {
        RetrofitFactory.instance.parseResponseBean(modelImpl.checkUserExist(email),
            object : RequestCallBack<RspUserExistBean> {
                override fun success(data: RspUserExistBean) {
                }

                override fun onError(errorMsg: String?, code: Int) {
                    loginView?.setNetError(errorMsg)
                }

            }, getScheduler())
    }

    /**
     * 用户登录出错回调处理
     *
     * @param errorMsg 信息
     * @param code 错误码
     * @param showMsg 是否显示信息
     */
    internal fun errorOnCode(errorMsg: String?, code: Int, showMsg: Boolean) {
        KLog.d("errorOnCode errorMsg=$errorMsg code=$code showMsg=$showMsg")
        // TOKEN_ERROR, TOKEN_EXPIRED and PASSWORD_ERROR clear the stored user info, and
        // PARAM_ERROR may retry with auto-login. Any other code leaves stored data untouched and
        // only reaches the view.
        if (code == NetErrorCode.TOKEN_ERROR.value) {
            //token无效
            UserUtils.clearUserInfo()
        } else if (code == NetErrorCode.TOKEN_EXPIRED.value) {
            //Token已过期
            UserUtils.clearUserInfo()
        } else if (code == NetErrorCode.PARAM_ERROR.value) {
            //参数错误（自动登录-旧版本token认证的情况）
            val userInfoBean: UserInfoBean? = UserUtils.getLocalUserInfo()
            if (userInfoBean != null) {
                //当前开关开启
                val auto: Int = UserUtils.needAutoLogin()
                // Auto-login is attempted only when both the stored email and auto_login_token are
                // non-empty and needAutoLogin() is not 2. For example, a stored user with an empty
                // token is cleared instead. A failed auto-login comes back here through
                // userAutoLogin's onError with showMsg true.
                if (!TextUtils.isEmpty(userInfoBean.email)
                    && !TextUtils.isEmpty(userInfoBean.auto_login_token)
                    && auto != 2
                ) {
                    val userId = userInfoBean.email
                    val autoLoginToken = userInfoBean.auto_login_token
                    val uid = userInfoBean.uid
                    //去校验普通用户auto_login_token是否有效，无效的情况提示需要重新登录
                    userAutoLogin(userId, autoLoginToken, uid)
                } else {
                    // 校验理论不存在，直接清除用户信息
                    UserUtils.clearUserInfo()
                }
            } else {
                //未登陆
                UserUtils.clearUserInfo()
            }
        } else if (code == NetErrorCode.PASSWORD_ERROR.value) {
            //密码错误
            UserUtils.clearUserInfo()
        }
        // Runs after every branch, even right after starting an auto-login, so the view gets the
        // error before that request answers. With showMsg false it receives an empty string
        // instead of the message.
        loginView?.setNetError(if (showMsg) errorMsg else "")
    }

    /**
     * 登录成功后，再次去刷新登陆状态
     */
    fun refreshUserLoginStatus() {
        // If no refresh token is stored, the request is still sent, with an empty string as the
        // token.
        RetrofitFactory.instance.parseResponseBean(
            modelImpl.refreshUserToken(UserUtils.getUserRefreshToken() ?: ""),
            object : RequestCallBack<UserInfoBean> {
                override fun success(data: UserInfoBean) {
                    KLog.d("refresh login status success")
                    val result = UserUtils.getLocalUserInfo()
                    if (result != null) {
                        result.access_token = data.access_token
                        // Only the tokens are copied onto the stored user, keeping its other
                        // fields; an empty refresh_token in the reply keeps the old one. If
                        // nothing is stored, nothing is saved, yet the view is still told of
                        // success.
                        if (!TextUtils.isEmpty(data.refresh_token)) {
                            result.refresh_token = data.refresh_token
                        }
                        UserUtils.saveUserInfo(result)
                    }
                    // The view receives the server's bean, not the merged local copy.
                    loginView?.setUserLoginSuccess(data)
                }

                override fun onError(errorMsg: String?, code: Int) {
                    // showMsg is false, so a refresh failure shows no message while token errors
                    // still clear local data.
                    errorOnCode(errorMsg, code, false)
                    KLog.e("refresh login status fail")
                }
            },
            getScheduler()
        )
    }

    /**
     * 自动登陆
     *
     * @param username 用户账号
     * @param auto_login_token token
     */
    fun userAutoLogin(username: String, auto_login_token: String, uid: Long) {
        RetrofitFactory.instance.parseResponseBean(
            modelImpl.userAutoLogin(username, auto_login_token, uid),
            object : RequestCallBack<UserInfoBean> {
                override fun success(data: UserInfoBean) {
                    KLog.d("auto login success")
                    val result = UserUtils.getLocalUserInfo()
                    if (result != null) {
                        result.access_token = data.access_token
                        if (!TextUtils.isEmpty(data.refresh_token)) {
                            result.refresh_token = data.refresh_token
                        }
                        // Same merge as the refresh path, plus a new auto_login_token when the
                        // reply carries a non-empty one.
                        if (!TextUtils.isEmpty(data.auto_login_token)) {
                            result.auto_login_token = data.auto_login_token
                        }
                        UserUtils.saveUserInfo(result)
                    }
                    loginView?.setUserLoginSuccess(data)
                }

                override fun onError(errorMsg: String?, code: Int) {
                    KLog.d("auto login fail")
                    errorOnCode(errorMsg, code, true)
                }
            },
            getScheduler()
        )
    }

    /**
     * 用户正常登录
     *
     * @param userEmail 用户邮箱
     * @param userPsw 密码
     */
    fun userLogin(userEmail: String, userPsw: String) {
        // These checks reject the address before any request is made: empty, no '@', longer than
        // 100 or shorter than 4 characters. For example, "a@b" (3 chars) fails, while "a@bc"
        // passes this check.
        if (TextUtils.isEmpty(userEmail) || !userEmail.contains("@") || userEmail.length > 100 || userEmail.length < 4) {
            // 邮箱格式错误
            loginView?.setNetError(UIUtils.getString(R.string.enter_email))
            return
        }
        if (!ToolUtil.checkPsw(userPsw)) {
            // 密码错误
            loginView?.setNetError(UIUtils.getString(R.string.wsid_login_password_error))
            return
        }
        RetrofitFactory.instance.parseResponseBean(
            modelImpl.userLogin(userEmail, userPsw),
            object : RequestCallBack<UserInfoBean> {
                override fun success(data: UserInfoBean) {
                    UserDataUploadUtil.userLoginSuccessUpload()
                    // Falls back to the typed address when the reply has no email, since
                    // errorOnCode's auto-login path requires a stored email.
                    if (TextUtils.isEmpty(data.email)) {
                        data.email = userEmail
                    }
                    // Unlike refresh and auto-login, the whole reply is saved instead of merging
                    // tokens into an existing record.
                    UserUtils.saveUserInfo(data)
                    loginView?.setUserLoginSuccess(data)
                }

                override fun onError(errorMsg: String?, code: Int) {
                    errorOnCode(errorMsg, code, true)
                    UserDataUploadUtil.userLoginFailUpload(errorMsg, code)
                }
            },
            getScheduler()
        )
    }

    /**
     * 退出登陆
     */
    fun userLogout() {
        RetrofitFactory.instance.parseResponseBean(
            modelImpl.userLogout(), object : RequestCallBack<String> {
                // Success and error run the same cleanup: clear user data, post LoginEvent(false),
                // show the success toast and reset the user_had_auth_device flag. The local
                // session therefore ends whether the server call succeeds or fails.
                override fun success(data: String) {
                    KLog.d("logout success，user data will deleted")
                    UserUtils.clearUserInfo()
                    RxBus.getInstance().post(LoginEvent(false))
                    ToastUtil.getInstance()
                        .show(UIUtils.getString(mt.cydalin.baselibrary.R.string.successful))
                    SaveUtils.getInstance(UIUtils.getContext())
                        .putBoolean("user_had_auth_device", false)
                }

                override fun onError(errorMsg: String?, code: Int) {
                    KLog.d("logout error but user data will also deleted")
                    UserUtils.clearUserInfo()
                    RxBus.getInstance().post(LoginEvent(false))
                    ToastUtil.getInstance()
                        .show(UIUtils.getString(mt.cydalin.baselibrary.R.string.successful))
                    SaveUtils.getInstance(UIUtils.getContext())
                        .putBoolean("user_had_auth_device", false)
                }
            }, getScheduler()
        )
    }

}
