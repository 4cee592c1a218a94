/*
 * Gets the WhatsApp message database ready for transfer inside a coroutine, then moves the billing
 * screen to the next step. It copies the stored msgstore database to a new path and filters that
 * copy by the chosen message kinds, the time tag and the delete count. It then saves which
 * database later steps should use and counts the messages in it. ensureActive checks between the
 * heavy steps stop the work once the scope is cancelled. Dialog, toast and navigation calls run on
 * Dispatchers.Main.
 */
package com.ws.socialtransfer.billing

import android.os.Bundle
import android.widget.CheckBox
import com.ws.socialtransfer.R
import com.ws.socialtransfer.activity.AllStepActivity
import com.ws.socialtransfer.util.CallLogLoader
import com.ws.socialtransfer.util.PinyinUtil
import com.ws.socialtransfer.util.ToIosDataUploadUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import mt.cydalin.baselibrary.BaseApplication
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.ToastUtil
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog

suspend fun CoroutineScope.billingGoNextCopyDb(
    activity: BillingActivity, isTransContacts: Boolean,
    checkWaTxt: Boolean,
    checkWaPhoto: Boolean,
    checkWaAudios: Boolean,
    checkWaVideos: Boolean,
    checkWaFiles: Boolean,
    checkWaEmojis: Boolean,
    checkWaLocation: Boolean,
    checkWaGif: Boolean,
    checkWaVoice: Boolean,
    checkWaCallLog: Boolean
) {
    // Pinyin setup is only needed when contacts are sent; a failure is printed and ignored, so the
    // copy still runs.
    if (isTransContacts) {
        try {
            PinyinUtil.prepare()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    // 1.拷贝数据库
    val dstxPath =
        SaveUtils.getMsgStoreDbPath()
    // The millisecond timestamp folder gives each run its own copy, so the filter works on a copy
    // and not on the path from getMsgStoreDbPath.
    val needDstxPath = BaseApplication.getInstance()
        .getWhatsAppDataPath() + "/whutsapper/Databases/${System.currentTimeMillis()}/msgstore_need_trans.db"
    FileUtils.copyFile(dstxPath, needDstxPath)
    KLog.d("copy finish")

    // Stops here if the scope was cancelled during the copy, before the filter starts.
    ensureActive()

    // Start time of the filter step, passed to reportLoadingTime only when the filter returns 1.
    val currentTimeMillis = System.currentTimeMillis()
    // 2.过滤数据库
    val result = CallLogLoader.filterDatabase(
        needDstxPath,
        activity.selectTimeTag,
        checkWaTxt,
        checkWaPhoto,
        checkWaAudios,
        checkWaVideos,
        checkWaFiles,
        checkWaEmojis,
        checkWaLocation,
        checkWaGif,
        checkWaVoice,
        activity.getNeedDeleteCount(),
        checkWaCallLog
    )
    ensureActive()
    // A result of 1 saves the filtered copy as the data to transfer, and 0 saves the unfiltered
    // original path. Any other value shows the failure toast and returns without going on.
    when (result) {
        1 -> {
            SaveUtils.saveNeedTransDataDb(needDstxPath)
            ToIosDataUploadUtil.reportLoadingTime(currentTimeMillis)
        }
        0 -> {
            // 保存原文件
            SaveUtils.saveNeedTransDataDb(
                SaveUtils.getMsgStoreDbPath()
            )
        }
        else -> {
            withContext(Dispatchers.Main) {
                ensureActive()
                activity.dismissLoadingDialog()
                ToastUtil.getInstance()
                    .show(UIUtils.getString(R.string.failed_convert_backup))
            }
            return
        }
    }
    val isOnlyTransSticker =
        activity.isCheckTransStickerOnly()
    KLog.d("isOnlyTransSticker=$isOnlyTransSticker")
    SaveUtils.saveOnlyTransStickerData(isOnlyTransSticker)
    // Counts messages in whichever path was saved above, either the filtered copy or the original.
    val needTransfDataMessageCount =
        CallLogLoader.getMessageCount(SaveUtils.getNeedTransDataDb())
    KLog.d("transfer msg count:$needTransfDataMessageCount")
    withContext(Dispatchers.Main) {
        // Checks cancellation again on the main thread, so a cancelled job neither hides the
        // dialog nor navigates.
        ensureActive()
        activity.dismissLoadingDialog()
        // With zero messages the flow still goes on if the big-GIF box is checked and hasStickerDB
        // is set, or if contacts are being sent. For example, a count of 0, an unchecked box and
        // isTransContacts false shows the empty-message toast and stays on this page.
        if (needTransfDataMessageCount == 0L && !(activity.view?.findViewById<CheckBox>(R.id.cbCheckWaBigGif)?.isChecked == true && activity.hasStickerDB)) {
            if (isTransContacts) {
                activity.toNextPage(AllStepActivity.StepPage.ConnectSelect, Bundle())
            } else {
                ToastUtil.getInstance()
                    .show(UIUtils.getString(R.string.share_message_empty_tip))
            }
        } else {
            activity.toNextPage(AllStepActivity.StepPage.ConnectSelect, Bundle())
        }
    }
}
