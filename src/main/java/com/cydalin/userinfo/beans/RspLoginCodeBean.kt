/*
 * Holds a login code, which stays null until assigned.
 */
package com.cydalin.userinfo.beans

public class RspLoginCodeBean {
    public var login_code: String? = null
}
