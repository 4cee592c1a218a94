/*
 * Payload of the checkUserExist response in CydaLinLoginServer: a single integer flag.
 */
package com.cydalin.userinfo.beans

class RspUserExistBean {
    /**
     * Defaults to 1 when never assigned.
     */
    var exists = 1
}
