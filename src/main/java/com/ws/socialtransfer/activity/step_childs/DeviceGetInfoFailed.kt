/*
 * Shows a short toast asking the user to reconnect.
 */
package com.ws.socialtransfer.activity.step_childs

import mt.cydalin.baselibrary.utils.ToastUtil

/**
 * 显示重新连接提示
 */
internal fun showReconnectToast() {
    ToastUtil.getInstance().show("重新连接")
}
