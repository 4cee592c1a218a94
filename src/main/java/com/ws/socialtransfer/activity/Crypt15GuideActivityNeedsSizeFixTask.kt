/*
 * Lets callers run the activity's needsSizeFix check as a suspending function object.
 */
package com.ws.socialtransfer.activity

private class Crypt15GuideActivityNeedsSizeFixTask(private val activity: Crypt15GuideActivity) {
    suspend operator fun invoke(): Boolean = activity.needsSizeFix()
}
