/*
 * One contact's name parts and phone number, nullable but empty by default.
 */
package com.ws.socialtransfer.bean

class ContactTransBean {
    var FullName:String? = ""
    var HighName:String? = ""
    var GivenName:String? = ""
    var PhoneNumber:String? = ""

}
