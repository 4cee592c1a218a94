/*
 * Wraps one read-only boolean flag, fixed when the object is constructed.
 */
package com.ws.socialtransfer.bean.events

class ShowStepTitleEvent(val isShowStepTitle: Boolean)
