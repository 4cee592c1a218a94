/*
 * Token request body with a fixed client_credentials grant and normal scope, with the secret read
 * from config at construction.
 */
package mt.cydalin.baselibrary.bean

import mt.cydalin.baselibrary.config.AppKeyAndIdConfig

/**
 * describe：后台请求token的bean
 */
class ReqTokenBean {

    val grant_type = "client_credentials"
    val scope = "normal"
    val app_secret = AppKeyAndIdConfig.getInstance().wsiD_API_SRC

}
