/*
 * Password-grant login request whose app_secret is read from AppKeyAndIdConfig each time an
 * instance is built.
 */
package com.cydalin.userinfo.beans

import mt.cydalin.baselibrary.config.AppKeyAndIdConfig

public class ReqLoginBean(var username:String,var password:String) {
    public val grant_type: String = "password"
    public val app_secret = AppKeyAndIdConfig.getInstance().WSID_API_SRC

    /**
     * Uses an empty username and password.
     */
    constructor() : this("", "")
}
