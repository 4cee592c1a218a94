/*
 * Waits two seconds, then copies one status file into the app's private statuses folder and
 * announces the copy. With storage permission it copies by file path; without it, it turns the
 * path into a document URI for the listened status app type and copies through that URI. A
 * successful copy posts a WhatsStatusFileAddEvent carrying the destination path on RxBus. Every
 * outcome, including a null filePath, ends in a debug log of the result.
 */
package cn.cydalin.whatsstatus.utils

import android.net.Uri

import cn.cydalin.whatsstatus.beans.WhatsStatusFileAddEvent

import java.io.File

import mt.cydalin.baselibrary.utils.DocumentFileHelper
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.RxBus
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog

/**
 * 名称：CopyStatusFileRunnable
 * 简述：复制状态文件到app内部私有沙盒
 */
class CopyStatusFileRunnable(private val filePath: String?, private val path: String, private val hasStoragePermission: Boolean) : Runnable {

    override fun run() {
        try {
            // If this pause is interrupted, the exception is ignored and the copy still proceeds.
            Thread.sleep(2_000L)
        } catch (e: Exception) {
        }
        var result = false
        if (filePath != null) {
            val file = File(filePath)
            //如果有外部存储权限，直接复制
            if (hasStoragePermission) {
                result = FileUtils.copyFile(filePath, "${WhatsStatusesUtil.whatsStatusPath}/${file.name}")
            } else {
                //如果没有外部存储权限，将文件路径转换为uri，使用uri方式copy文件
                val statusesFileUri: Uri? = DocumentFileHelper.covertStatusesFilePathToUri(filePath, file.name, SaveUtils.getListenerWhatsStatusType())
                // A null URI leaves result false, so no event is posted.
                if (statusesFileUri != null) {
                    result = DocumentFileHelper.copyFileFromWA(UIUtils.getContext(), statusesFileUri, "${WhatsStatusesUtil.whatsStatusPath}/${file.name}")
                }
            }
            if (result) {
                //复制成功，发送文件新增事件
                RxBus.getInstance().post(WhatsStatusFileAddEvent("${WhatsStatusesUtil.whatsStatusPath}/${file.name}"))
            }

        }
        KLog.d("CopyStatusFileRunnable", "status file copy result:${result}")
    }
}
