/*
 * Client-credentials token request with normal scope and an app_secret read from
 * AppKeyAndIdConfig.
 */
package com.cydalin.userinfo.beans

import mt.cydalin.baselibrary.config.AppKeyAndIdConfig

public class ReqTokenBean {
public val grant_type: String="client_credentials"
    public val scope: String = "normal"
    public val app_secret = AppKeyAndIdConfig.getInstance().WSID_API_SRC
}
