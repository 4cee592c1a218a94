/*
 * Token response holding an access token, null until set, and its expires_in value.
 */
package com.cydalin.userinfo.beans

public class RspTokenBean {
    public var access_token: String? = null
    public var expires_in: Long = 0
}
