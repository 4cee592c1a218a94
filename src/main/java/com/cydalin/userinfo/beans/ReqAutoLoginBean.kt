/*
 * Auto-login request carrying username, token and uid, plus app_secret read from AppKeyAndIdConfig
 * when built.
 */
package com.cydalin.userinfo.beans

import mt.cydalin.baselibrary.config.AppKeyAndIdConfig

class ReqAutoLoginBean(var username: String, var auto_login_token: String,var uid:Long) {
    val app_secret = AppKeyAndIdConfig.getInstance().WSID_API_SRC
}
