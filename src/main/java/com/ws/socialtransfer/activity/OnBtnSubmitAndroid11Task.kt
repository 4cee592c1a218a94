/*
 * Forwards straight to owner.callFixWutsappSize with the given activity and does nothing else.
 */
package com.ws.socialtransfer.activity

import mt.cydalin.baselibrary.baseui.IBaseActivity

/**
 * [MainToIosChannel] 中 onBtnSubmitAndroid11 的任务：调用 callFixWutsappSize
 *
 */
internal fun onBtnSubmitAndroid11Task(
    owner: MainToIosChannel,
    activity: IBaseActivity
) {
    owner.callFixWutsappSize(activity)
}
