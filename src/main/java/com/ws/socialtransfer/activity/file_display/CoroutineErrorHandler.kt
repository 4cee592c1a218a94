/*
 * Logs any exception that escapes the fragment's coroutines, with the fragment's tag and full
 * stack trace, and then gives the fragment a fresh job for later launches.
 */
package com.ws.socialtransfer.activity.file_display

import android.util.Log

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.SupervisorJob

import mt.cydalin.baselibrary.utils.klog.KLog

class CoroutineErrorHandler(
    key: CoroutineExceptionHandler.Key,
    private val fragment: ImageOrVideoFragment2
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {


    override fun handleException(context: CoroutineContext, e: Throwable) {
        KLog.e(
            "CoroutineError",
            "${fragment.tag}_error:${Log.getStackTraceString(e)}"
        )
        // The fragment's coroutineContext reads job on every access, so coroutines launched after
        // this line attach to the new SupervisorJob.
        fragment.job = SupervisorJob()
    }


}
