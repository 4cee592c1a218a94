/*
 * Refresh-token grant request holding the refresh token and an app_secret read from
 * AppKeyAndIdConfig at construction.
 */
package com.cydalin.userinfo.beans

import mt.cydalin.baselibrary.config.AppKeyAndIdConfig

/**
 * 刷新token
 */
class ReqRefreshTokenBean(var refresh_token:String) {
    val grant_type="refresh_token"
    val app_secret = AppKeyAndIdConfig.getInstance().WSID_API_SRC
}
