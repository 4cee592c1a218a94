/*
 * Posts the transfer-start result to mHandler as message 259, with the Boolean in obj and
 * progressNum set to 100, but only while the fragment is running.
 */
package com.ws.socialtransfer.activity.step_childs

import android.os.Message
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import mt.cydalin.baselibrary.utils.klog.KLog

/**
 * 发送连接结果
 */
internal fun TransferActivity.sendStartTransferResult(
    scope: CoroutineScope,
    res: Boolean
){
    // A retry wait or a cancelled scope stops the message from being sent; only a log line is
    // written.
    if(isWaiting || !scope.isActive){
        // 界面处理了,不需要再发送更新进度数据
        KLog.d(TAG, "waiting retry")
        return
    }else{
        KLog.d(TAG, "start Transfer mHandler send --result:$res mHandler=$mHandler")
        if(isFragmentRunning){
            progressNum = 100
            val message = Message()
            message.what = 259
            message.obj = res
            mHandler?.sendMessage(message)
        }
    }
}
