package com.cydalin.userinfo.beans

/**
 * The signed-in account as v3/user/client/token (password or refresh grant) and
 * v3/user/account/auto-login return it. UserUtils keeps it as JSON in the "user_info" preference;
 * a record without access_token counts as signed out.
 */
class UserInfoBean {
    var uid: Long = 0
    var email: String = ""
    var access_token: String = ""
    var refresh_token: String = ""
    /**
     * Lets the app sign in again without the password once the login is an hour old.
     */
    var auto_login_token: String = ""
}
