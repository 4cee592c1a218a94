package com.ws.socialtransfer.activity.step_childs.merge_data

import com.ws.socialtransfer.R
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import mt.cydalin.baselibrary.BaseApplication
import mt.cydalin.baselibrary.base.BaseFragment
import mt.cydalin.baselibrary.utils.NumberUtils
import mt.cydalin.baselibrary.utils.SaveInstanceUtil
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.ToolUtil
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.WBNameHelper
import mt.cydalin.baselibrary.utils.klog.KLog

class TransferToAndActivity()  :  BaseFragment() {

    /**
     * Awaits canMerge() before branching. When it reports leftover data the user is asked first;
     * otherwise the transfer starts at once.
     */
    private suspend fun CoroutineScope.checkOldDataAndStart() {
        val isAllFileFinishCheckTask = async { canMerge() }
        val hasOldData = isAllFileFinishCheckTask.await()
        if (hasOldData) {
            KLog.e(
                logTag, "had old data !"
            )
            val instance = SaveInstanceUtil.getInstance()
            val toPath =
                BaseApplication.getInstance().getRootPath() + "iosback_merge/" + instance.keyUuid + "/" + WBNameHelper.iosDataName
            // File.lastModified() gives 0 when nothing exists at toPath.
            val transferTime = NumberUtils.toLong(File(toPath).lastModified())
            // Ask the user whether to keep the data found from an earlier merge
            withContext(Dispatchers.Main) {
                // Locale.US keeps the timestamp in ASCII digits whatever the device language.
                val format =
                    SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(transferTime)
                val format1 =
                    String.format(UIUtils.getString(R.string.merge_data_has_data), format)
                showDailog(
                    format1,
                    UIUtils.getString(R.string.no),
                    UIUtils.getString(R.string.yes),
                    DismissDialogClickListener(this@TransferToAndActivity),
                    DismissAndSendResultClickListener(this@TransferToAndActivity)
                )
            }
        } else {
            // The event, the saved battery level and the transfer start all run on the main
            // thread, and only after the check has finished.
            withContext(Dispatchers.Main) {
                KLog.e(logTag, "initView--startTransfer")
                sendEvent("Merge_Battery", ToolUtil.batteryFormatIntervalStr(originBattery))
                SaveUtils.saveMergeBattery(originBattery)
                startTransferFromHandler()
            }
        }
    }

}
