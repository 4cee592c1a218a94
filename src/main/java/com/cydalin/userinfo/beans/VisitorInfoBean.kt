/*
 * Payload of the createVisitor response; it holds the new visitor's uid.
 */
package com.cydalin.userinfo.beans

class VisitorInfoBean {
    var uid = 0L
}
