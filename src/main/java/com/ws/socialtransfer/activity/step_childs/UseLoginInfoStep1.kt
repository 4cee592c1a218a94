/*
 * Gives KeyActivity a module-internal step-one entry point that only delegates to
 * startFirstTimeSendCode.
 */
package com.ws.socialtransfer.activity.step_childs

internal fun KeyActivity.runFirstTimeSendCodeStep1() {
    startFirstTimeSendCode()
}
