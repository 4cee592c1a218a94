/*
 * Step-two entry point that runs the same startFirstTimeSendCode call as the step-one function.
 */
package com.ws.socialtransfer.activity.step_childs

internal fun KeyActivity.runFirstTimeSendCodeStep2() {
    startFirstTimeSendCode()
}
