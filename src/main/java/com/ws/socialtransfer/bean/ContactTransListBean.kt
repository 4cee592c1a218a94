/*
 * Wraps a list of contacts; the list stays null until assigned.
 */
package com.ws.socialtransfer.bean

class ContactTransListBean {
    var Contacts : MutableList<ContactTransBean>? = null
}
