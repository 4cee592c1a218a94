/*
 * Coroutine context element, registered under the CoroutineExceptionHandler key, that logs each
 * uncaught coroutine exception through KLog, so that exception does not reach the thread's default
 * handler.
 */
package com.ws.wutsandroid.fragment

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

import mt.cydalin.baselibrary.utils.klog.KLog

class CoroutineErrorHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        KLog.e("CoroutineError", "error:$exception")
    }
}
