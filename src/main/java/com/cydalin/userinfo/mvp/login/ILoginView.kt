/*
 * View contract for login screens: BaseView plus a callback receiving the signed-in user's data.
 */
package com.cydalin.userinfo.mvp.login

import com.cydalin.userinfo.beans.UserInfoBean
import mt.cydalin.baselibrary.base.BaseView

interface ILoginView : BaseView {
    /**
     * 登录成功设置用户信息
     */
    fun setUserLoginSuccess(userInfoBean: UserInfoBean)
}
