/*
 * Copies a list of WhatsApp media paths into the WhatsApp directory on executor threads, then
 * suspends until those copies report back. Each path is first moved from the mediaTemp/Media
 * folder onto externalFileNewDir. The list is then split into one, two or eight chunks by size,
 * and each chunk goes to its own FileCopyByPathListToWARunnable. The first path of each chunk is
 * entered as false in a shared concurrent map, and the runnable's callback writes true under the
 * name it reports. The coroutine polls that map until no entry is false,
 * ConstantStatus.threadTaskNeedInterrupted is set, or the scope is no longer active.
 */
package com.ws.wutsandroid.activity

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import mt.cydalin.baselibrary.BaseApplication
import mt.cydalin.baselibrary.config.ConstantStatus
import mt.cydalin.baselibrary.utils.ExecutorsTool
import mt.cydalin.baselibrary.utils.FileCopyByPathListToWARunnable
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.klog.KLog

suspend fun CoroutineScope.copyFileToWaDir(
    fileList: ArrayList<String>,
    activity: ParseKeyToAndActivity,
    externalFileNewDir: File
): Boolean {
        // Clears the shared interrupt flag so a stop from an earlier run cannot end this one. The
        // flag is read again before and during polling.
        ConstantStatus.threadTaskNeedInterrupted = false
        val listAll = ArrayList<String>()
        for (filePathInWa in fileList) {
            val mediaTempPath = BaseApplication.getInstance().getWhatsAppDataPath() + "mediaTemp/Media"
            // For example, "<data>mediaTemp/Media/img/a.jpg" becomes
            // "<externalFileNewDir>/img/a.jpg". A path without that prefix is kept unchanged.
            val newPath = filePathInWa.replace(
                mediaTempPath, externalFileNewDir.path
            )
            listAll.add(newPath)
        }
        val totalCount = listAll.size
        var waitTime : Long
        // The poll interval grows with the file count: 300 files wait 2000 ms between checks, and
        // 7000 files wait 10000 ms.
        when {
            totalCount < 500 -> {
                waitTime = 2000L
            }
            totalCount < 5000 -> {
                waitTime = 5000L
            }
            totalCount < 10000 -> {
                waitTime = 10000L
            }
            else -> {
                waitTime = 20000L
            }
        }
        KLog.d(activity.getTAG(), "all file count:$totalCount")

        // This map is concurrent because executor threads write to it while this coroutine reads
        // it.
        val copyResultMap = ConcurrentHashMap<String, Boolean>()
        val txtFileToWa = File(FileUtils.getWutsNewDir() + "/Media/")
        if (totalCount > 0) {
                //复制文件到WhatsApp 目录中
            if (totalCount < 100) {
                // Under 100 files, one runnable copies the whole list, tracked by a single map
                // entry.
                copyResultMap[listAll[0]] = false
                ExecutorsTool.mExecute.execute(
                    FileCopyByPathListToWARunnable(
                        listAll,
                        externalFileNewDir.path,
                        txtFileToWa.path
                    ) { name, _ ->
                        copyResultMap[name!!] = true
                    }
                )
            } else if (totalCount < 500) {
                // For example, 301 files give count 150, so list1 holds indexes 0..149 and list2
                // holds 150..300 (151 files). Both are subList views of listAll, which is not
                // changed afterwards.
                val count = totalCount / 2
                val list1 = listAll.subList(0, count)
                if (list1.isNotEmpty() && list1.size > 0) {
                    copyResultMap[list1[0]] = false
                    ExecutorsTool.mExecute.execute(
                        FileCopyByPathListToWARunnable(
                            list1,
                            externalFileNewDir.path,
                            txtFileToWa.path
                        ) { name, _ ->
                            copyResultMap[name!!] = true
                        }
                    )
                }
                val list2 = listAll.subList(count, totalCount)
                if (!list2.isNullOrEmpty() && list2.isNotEmpty() && list2.size > 0) {
                    copyResultMap[list2[0]] = false
                    ExecutorsTool.mExecute.execute(
                        FileCopyByPathListToWARunnable(
                            list2,
                            externalFileNewDir.path,
                            txtFileToWa.path
                        ) { name, _ ->
                            copyResultMap[name!!] = true
                        }
                    )

                }
            } else {
                // From 500 files, perCount is at least 62, so no chunk is empty. With 1003 files,
                // perCount is 125: chunks 0 to 6 hold 125 files each, and chunk 7 covers 875..1002
                // (128 files).
                val perCount = totalCount / 8
                for (filePathIndex in 0..7) {
                    when (filePathIndex) {
                        0 -> {
                            val list = listAll.subList(0, perCount)
                            if (list.size > 0) {
                                copyResultMap[list[0]] = false
                                ExecutorsTool.mExecute.execute(
                                    FileCopyByPathListToWARunnable(
                                        list,
                                        externalFileNewDir.path,
                                        txtFileToWa.path
                                    ) { name, _ ->
                                        copyResultMap[name!!] = true
                                    }
                                )
                            }
                        }
                        7 -> { //最后一段包含余下的全部文件
                            val list = listAll.subList(perCount * 7, totalCount)
                            if (!list.isNullOrEmpty() && list.size > 0) {
                                copyResultMap[list[0]] = false
                                ExecutorsTool.mExecute.execute(
                                    FileCopyByPathListToWARunnable(
                                        list,
                                        externalFileNewDir.path,
                                        txtFileToWa.path
                                    ) { name, _ ->
                                        copyResultMap[name!!] = true
                                    }
                                )
                            }
                        }
                        else -> {
                            val list =
                                listAll.subList(perCount * filePathIndex, perCount * (filePathIndex + 1))
                            if (list.size > 0) {
                                copyResultMap[list[0]] = false
                                ExecutorsTool.mExecute.execute(
                                    FileCopyByPathListToWARunnable(
                                        list,
                                        externalFileNewDir.path,
                                        txtFileToWa.path
                                    ) { name, _ ->
                                        copyResultMap[name!!] = true
                                    }
                                )
                            }
                        }
                    }
                }
            }
        }

        //先等待，避免未启动线程就判断
        if(ConstantStatus.threadTaskNeedInterrupted) return true
        // With no files the map stays empty. The call then only waits one 2000 ms interval, and
        // the loop exits on its first pass.
        if(!isActive) return true
        // delay throws CancellationException if the scope is cancelled while waiting.
        delay(waitTime)
        var notAllFinish = true
        while (notAllFinish) {
            notAllFinish = false
            // One false entry is enough to keep polling, so the loop waits for the slowest chunk.
            for (entry in copyResultMap.entries) {
                val fileName = entry.key
                val isFinish = entry.value
                if (!isFinish) {
                    notAllFinish = true
                }
            }
            if (!notAllFinish) {
                break
            }
            // An interrupt or cancellation ends the wait early, but the result is still true.
            if(ConstantStatus.threadTaskNeedInterrupted) break
            if(!isActive) break
            delay(waitTime)
        }
        // The result is always true, so callers cannot tell a finished copy from an interrupted
        // wait.
        return true
}
