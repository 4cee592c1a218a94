/*
 * Holds a page of authorized device records plus a total count.
 */
package com.cydalin.userinfo.beans

public class AuthDeviceListBean {
    public var total: Int = 0
    public var list: List<AuthDeviceBean>? = null
}
