/*
 * Turns the steps and results of a transfer, backup and restore flow into analytics events sent
 * through the SparrowAnalytics singleton. The object holds no state of its own. Each call reads
 * the current values it needs, such as the trial flag, the business type, the stored transfer
 * start time and the merge battery level, from SaveUtils when it runs, so those values must be
 * saved before the matching report is made. Most methods pick between a trial and a normal event
 * category based on SaveUtils.getIsTry(). Several measure database, media and folder sizes through
 * DbTableUtils and FileUtils on the caller's thread, while scheduleTransferSizeReport and
 * reportResult move their work to a background executor or coroutine.
 */
package com.ws.socialtransfer.util

import java.io.File

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import mt.cydalin.baselibrary.BaseApplication
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.GlobalExecutorService
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.TimeUtil
import mt.cydalin.baselibrary.utils.ToolUtil
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog
import mt.cydalin.baselibrary.utils.sparrow.AppAnalytics
import mt.cydalin.baselibrary.utils.sparrow.SparrowAnalytics

/**
 * Stateless singleton, so every method can be called from any screen without setup, and calls do
 * not depend on each other.
 */
object ToIosDataUploadUtil {

    /**
     * Returns at once and does the file and database size lookups later on the shared executor, so
     * a caller on the main thread is not blocked by disk reads.
     */
    fun scheduleTransferSizeReport(
        dataCopy: Long,
        step1: Long, step2: Long, step3: Long, step4: Long,
        isTry: Boolean
    ) {
        // The arguments are captured by the lambda, and the sizes are read when the task runs
        // rather than when it is scheduled.
        GlobalExecutorService.execute {
            reportTransferSizeAndSteps(isTry, dataCopy, step1, step2, step3, step4)
        }
    }

    /**
     * Builds a single underscore-joined string from the trial flag, three measured sizes, the copy
     * time and the four step times, and sends it as one event value.
     */
    private fun reportTransferSizeAndSteps(
        isTry: Boolean,
        dataCopy: Long,
        step1: Long, step2: Long, step3: Long, step4: Long
    ) {
        // Takes the entry at index 8 of the media stats list read from the app database at
        // getWssAppDbPath().
        val mediaFileSize = DbTableUtils.queryMediaStats(SaveUtils.getWssAppDbPath()).get(8)
        // With isTry=false, a message db of 1024, a crypt file of 2048, media of 500, dataCopy 10
        // and steps 1 to 4, the result is
        // "android11+_true_msgdb_1024_crypt_2048_media_500_dataCopy_10_step1_1_step2_2_step3_3_step4_4".
        val extra = StringBuilder().apply {
            append("android11+_")
            // The flag is inverted here, so a non-trial transfer is written as true and a trial as
            // false.
            append(!isTry).append("_msgdb_")
                .append(FileUtils.getFileSize(File(SaveUtils.getNeedTransDataDb())))
                .append("_crypt_").append(FileUtils.getFileSize(SaveUtils.getWutsFilePath()))
                .append("_media_").append(mediaFileSize)
                .append("_dataCopy_").append(dataCopy)
                .append("_step1_").append(step1)
                .append("_step2_").append(step2)
                .append("_step3_").append(step3)
                .append("_step4_").append(step4)
        }.toString()
        // Sent under a fixed event name rather than an AppAnalytics constant.
        SparrowAnalytics.getInstance()
            .collectExperience(
                "Transfer_Data_Size_And_Step_Time",
                extra
            )
    }

    /**
     * Labels the home page visit by business type: 1 maps to the WB constant, 2 maps to "GB_User",
     * and any other value, including 0 or negative values, falls through to "WA_User".
     */
    fun reportHomePageUser() {
        // isTransBusiness() is read again for the second test, so the branch depends on the value
        // returned at each read.
        if (SaveUtils.isTransBusiness() == 1) {
            SparrowAnalytics.getInstance()
                .collectExperience(AppAnalytics.Home_Page, AppAnalytics.WB_User)
        } else if (SaveUtils.isTransBusiness() == 2) {
            SparrowAnalytics.getInstance()
                .collectExperience(AppAnalytics.Home_Page, "GB_User")
        } else {
            SparrowAnalytics.getInstance()
                .collectExperience(AppAnalytics.Home_Page, "WA_User")
        }
    }

    /**
     * Records an interrupted transfer and packs the progress, error code and reason into one
     * value, so for example 45, -3 and "timeout" become "45--errcode is:-3--failReson:timeout".
     */
    fun reportInterruption(reason: String, codeProgress: Int, errcode: Int) {
        // The category and the event name both switch to their trial forms when getIsTry() is
        // true.
        SparrowAnalytics.getInstance().collectExperience(
            if (SaveUtils.getIsTry()) AppAnalytics.Authorize_Transfer_Trial else AppAnalytics.Authorize_Transfer,
            if (SaveUtils.getIsTry()) AppAnalytics.Authorized_Interruption_Trial else AppAnalytics.Authorized_Interruption,
            AppAnalytics.Authorized_Interruption_Percentage_progress,
            "$codeProgress--errcode is:$errcode--failReson:${reason}"
        )
    }

    /**
     * Maps a numeric step code to a log line and a matching analytics event. Codes 1, 2, 4 and 8
     * send the prepare, start, end and transfer steps under the backup-prepare event. Codes 16 and
     * 64 send the start of backup generation and of restore. Any other code logs and sends
     * nothing.
     */
    fun reportSocialStep(socialStep: Int,TAG:String) {
        // The codes are powers of two, but this is matched by exact value, so a combined value
        // such as 3 matches no branch.
        when (socialStep) {
            2 -> {
                KLog.d(TAG,"StartBackup_SocialStep:开始备份")
                SparrowAnalytics.getInstance().collectExperience(
                    if (SaveUtils.getIsTry()) AppAnalytics.Authorize_Transfer_Trial else AppAnalytics.Authorize_Transfer,
                    if (SaveUtils.getIsTry()) AppAnalytics.Authorized_Generate_Backup_Prepare_Process_Trial else AppAnalytics.Authorized_Generate_Backup_Prepare_Process,
                    AppAnalytics.Backup_Preparation_Step_Start, ""
                )
            }
            1 -> {
                KLog.d(TAG,"Prepare_SocialStep:前期准备")
                SparrowAnalytics.getInstance().collectExperience(
                    if (SaveUtils.getIsTry()) AppAnalytics.Authorize_Transfer_Trial else AppAnalytics.Authorize_Transfer,
                    if (SaveUtils.getIsTry()) AppAnalytics.Authorized_Generate_Backup_Prepare_Process_Trial else AppAnalytics.Authorized_Generate_Backup_Prepare_Process,
                    AppAnalytics.Backup_Preparation_Step_Prepare, ""
                )
            }
            8 -> {
                KLog.d(TAG,"Transfer_SocialStep: 对数据进行传输")
                SparrowAnalytics.getInstance().collectExperience(
                    if (SaveUtils.getIsTry()) AppAnalytics.Authorize_Transfer_Trial else AppAnalytics.Authorize_Transfer,
                    if (SaveUtils.getIsTry()) AppAnalytics.Authorized_Generate_Backup_Prepare_Process_Trial else AppAnalytics.Authorized_Generate_Backup_Prepare_Process,
                    AppAnalytics.Backup_Preparation_Step_Transfer, ""
                )
            }
            16 -> {
                KLog.d(TAG,"StartMakeRestorePacket_SocialStep:开始生成备份")
                SparrowAnalytics.getInstance().collectExperience(
                    AppAnalytics.Authorize_Transfer,
                    if (SaveUtils.getIsTry()) AppAnalytics.Authorized_Start_Generate_Backup_Trial else AppAnalytics.Authorized_Start_Generate_Backup
                )
            }
            4 -> {
                KLog.d(TAG,"EndBackup_SocialStep:结束备份")
                SparrowAnalytics.getInstance().collectExperience(
                    if (SaveUtils.getIsTry()) AppAnalytics.Authorize_Transfer_Trial else AppAnalytics.Authorize_Transfer,
                    if (SaveUtils.getIsTry()) AppAnalytics.Authorized_Generate_Backup_Prepare_Process_Trial else AppAnalytics.Authorized_Generate_Backup_Prepare_Process,
                    AppAnalytics.Backup_Preparation_Step_End, ""
                )
            }
            64 -> {
                KLog.d(TAG,"StartRestore_SocialStep:开始还原备份")
                SparrowAnalytics.getInstance().collectExperience(
                    if (SaveUtils.getIsTry()) AppAnalytics.Authorize_Transfer_Trial else AppAnalytics.Authorize_Transfer,
                    if (SaveUtils.getIsTry()) AppAnalytics.Authorized_Start_Restore_Backup_Trial else AppAnalytics.Authorized_Start_Restore_Backup
                )
            }
        }
    }

    /**
     * Converts the time range index into a label. Indexes 0 to 3 map to the four ranges, and any
     * other index keeps the default "ALL".
     */
    fun reportSelectedTimeRange(selectdTimeRange: Int) {
        // The default covers indexes outside 0 to 3, so an unknown index is reported as "ALL" and
        // no error is raised.
        var selecteTime = "ALL";
        when(selectdTimeRange){
            0->{
                selecteTime = "ALL"
            }
            1->{
                selecteTime = "Last_3_years"
            }
            2->{
                selecteTime = "Last_1_year"
            }
            3->{
                selecteTime ="Last_3_months"
            }
        }
        SparrowAnalytics.getInstance().collectExperience("Select_Time", selecteTime)
    }

    /**
     * Sends one separate "Select_Data" event for each flag that is true, so picking three kinds of
     * data produces three events and picking none produces none.
     */
    fun reportDataSelection(
        txt: Boolean, choosePhoto: Boolean, chooseCall: Boolean, chooseAudio: Boolean,
        selectVideos: Boolean,
        choseFiles: Boolean, selectEmojis: Boolean, selectLocation: Boolean,
        selectContacts: Boolean, selectGif: Boolean, selectVoice: Boolean
    ) {
        KLog.d("user select to transfer:txt=${txt} Photo=${choosePhoto} Audios=$chooseCall Videos=$chooseAudio Files=$selectVideos Emojis=$choseFiles Location=$selectEmojis Gif=$selectLocation Voice=$selectContacts")
        // The checks are independent ifs, not else-ifs, so every true flag is reported, in
        // parameter order.
        if (txt)
            SparrowAnalytics.getInstance().collectExperience("Select_Data", "Text");
        if (choosePhoto)
            SparrowAnalytics.getInstance().collectExperience("Select_Data", "Photos");
        if (chooseCall)
            SparrowAnalytics.getInstance().collectExperience("Select_Data", "Audios");
        if (chooseAudio)
            SparrowAnalytics.getInstance().collectExperience("Select_Data", "Videos");
        if (selectVideos)
            SparrowAnalytics.getInstance().collectExperience("Select_Data", "Files");
        if (choseFiles)
            SparrowAnalytics.getInstance().collectExperience("Select_Data", "Emojis");
        if (selectEmojis)
            SparrowAnalytics.getInstance().collectExperience("Select_Data", "Location");
        if (selectLocation)
            SparrowAnalytics.getInstance().collectExperience("Select_Data", "GIF");
        if (selectContacts)
            SparrowAnalytics.getInstance().collectExperience("Select_Data", "Vioce");
        if (selectGif)
            SparrowAnalytics.getInstance().collectExperience("Select_Data", "Sticker");
        if (selectVoice)
            SparrowAnalytics.getInstance().collectExperience("Select_Data", "CallLogs");
    }

    /**
     * Sends two events after a successful restore: the first carries the formatted duration, and
     * the second carries the restored database size, the media size, the overall size and the
     * battery value passed in by the caller.
     */
    fun reportRestoreSuccess(costTime: Long, restorePath: String, battery: String) {
        SparrowAnalytics.getInstance().collectExperience(
            if (SaveUtils.getIsTry()) AppAnalytics.Authorize_Transfer_Trial else AppAnalytics.Authorize_Transfer,
            if (SaveUtils.getIsTry()) AppAnalytics.Authorized_Restore_Backup_Done_Trial else AppAnalytics.Authorized_Restore_Backup_Done,
            AppAnalytics.Authorized_Restore_Result,
            AppAnalytics.Authorized_Restore_Success, AppAnalytics.Authorized_Restore_Success_Duration, TimeUtil.formatLongToTimeStr(costTime)
        )
        //上报媒体文件和总的大小
        val ls = DbTableUtils.queryMediaStats(SaveUtils.getWssAppDbPath())
        // Adds the stats entries at indexes 1, 3, 5 and 7, so [0,10,0,20,0,30,0,40] gives 100. The
        // overall size then adds the Databases folder size, the database to transfer and the app
        // database to that media sum.
        val mediaFileSize = ls[1] + ls[3] + ls[5] + ls[7];
        //拼接总的大小
        val allFileSize =
            FileUtils.getFolderSize(FileUtils.getWutsAppRootPath("Databases/")) + FileUtils
                .getFileSize(File(SaveUtils.getNeedTransDataDb())) +
                    FileUtils.getFileSize(File(SaveUtils.getWssAppDbPath())) + mediaFileSize;
        KLog.d("media size:${FileUtils.fileLengthFormat(mediaFileSize)},all file size:${FileUtils.fileLengthFormat(allFileSize)}")
        // The database size comes from the file at restorePath, not from the app database used in
        // the totals above.
        SparrowAnalytics.getInstance().collectExperience(
            if (SaveUtils.getIsTry()) AppAnalytics.Authorize_Transfer_Trial else AppAnalytics.Authorize_Transfer,
            if (SaveUtils.getIsTry()) AppAnalytics.Authorized_Restore_Backup_Done_Success_Trial else AppAnalytics.Authorized_Restore_Backup_Done_Success,
            AppAnalytics.Authorized_Restore_Backup_Success_DB_Size,
            FileUtils.fileLengthFormat(FileUtils.getFileSize(File(restorePath))),
            AppAnalytics.Authorized_Restore_Backup_Success_Attachment_Size,
            FileUtils.fileLengthFormat(mediaFileSize),
            AppAnalytics.Authorized_Restore_Backup_Success_Entirety_Size,
            FileUtils.fileLengthFormat(allFileSize),
            AppAnalytics.Authorized_Restore_Backup_Success_Aower_Consumption,
            battery
        )
    }

    /**
     * Records a failed restore with the caller's message and code passed through as they are, with
     * no size lookups.
     */
    fun reportRestoreFailure(failMsg: String, code: String) {
        SparrowAnalytics.getInstance().collectExperience(
            if (SaveUtils.getIsTry()) AppAnalytics.Authorize_Transfer_Trial else AppAnalytics.Authorize_Transfer,
            if (SaveUtils.getIsTry()) AppAnalytics.Authorized_Restore_Backup_Done_Trial else AppAnalytics.Authorized_Restore_Backup_Done,
            AppAnalytics.Authorized_Restore_Result,
            AppAnalytics.Authorized_Restore_Fail, AppAnalytics.Authorized_Restore_Fail_Msg, failMsg,
            AppAnalytics.Authorized_Restore_Fail_Code, code
        )
    }

    /**
     * Sends the overall time, battery use and merged iOS backup size as plain events from a
     * coroutine, so the caller does not wait on the file size lookup.
     */
    fun reportResult(keyUuid: String, useBattery: Float) {
        // GlobalScope is not tied to any screen lifecycle, so the reports still run after the
        // calling component has gone.
        GlobalScope.launch {
            try {
                val transEnd = System.currentTimeMillis()
                val transStart = SaveUtils.getStartTransTime()
                // The time is skipped when the stored start time is not earlier than now, which
                // avoids reporting a zero or negative duration.
                if (transStart < transEnd) {
                    SparrowAnalytics.getInstance().collectEvent(
                        "Merge_Android_Transfer_Time",
                        TimeUtil.timeFormatIntervalStr(transEnd - transStart)
                    );
                }
                SparrowAnalytics.getInstance().collectEvent(
                    "Transfer_Android_Spend_Battery",
                    ToolUtil.batteryFormatIntervalStr(useBattery).toString()
                );
                // Measures the entry for this key under the iosback_merge folder inside the
                // WhatsApp data path.
                SparrowAnalytics.getInstance().collectEvent(
                    "iOS_Size", FileUtils.fileLengthFormatInterval(
                        FileUtils.getFileSize(
                            BaseApplication.getInstance().getWhatsAppDataPath()
                                    + "iosback_merge/" + keyUuid
                        )
                    )
                );
            } catch (e: Exception) {
                // Any exception in the steps above is only logged. Events already sent stay sent,
                // and the remaining ones are skipped.
                KLog.e("reportResult", "handleMessage: " + e.localizedMessage)
            }
        }
    }
    /**
     * Saves the iOS version in two places, as a plain "iphone_version" int and through
     * saveDeviceVersion, before reporting it as text such as "iOS 17".
     */
    fun reportIosVersion(version: Int) {
        SaveUtils.getInstance(UIUtils.getContext()).putInt("iphone_version", version);
        SaveUtils.saveDeviceVersion(version)
        SparrowAnalytics.getInstance().collectExperience(
            AppAnalytics.Device_Connect,
            AppAnalytics.Connect_Done, AppAnalytics.iOS_Device_System_Version,
            "iOS $version"
        );
    }
    /**
     * 上报合并是否被选中
     */
    fun reportMergeSelection(isSelected: Boolean) {
        // Only business type 1 counts as WB. Type 2 and every other value are reported as
        // "WA_Merge".
        val eventName: String = if (SaveUtils.isTransBusiness() == 1) "WB_Merge" else "WA_Merge";
        val eventValue: String = if (isSelected) "Select_Merge" else "No_Merge";
        SparrowAnalytics.getInstance().collectEvent(eventName, eventValue);
    }

    /**
     * Reports the transfer duration and the battery used, preferring values saved in SaveUtils
     * over the ones passed in.
     */
    fun reportTransferTimeAndBattery(
        transStart: Long, mBatteryPer: Float, compositeBatteryPer: Float
    ) {
        // transStart is used only as a fallback when the stored start time is unusable.
        val transEnd = System.currentTimeMillis();
        val startTransTime = SaveUtils.getStartTransTime()
        // The stored start is used only when it is at least 1 and earlier than now. A stored 0,
        // meaning none was saved, or a future value makes the code use the caller's transStart
        // instead.
        if (startTransTime in 1 until transEnd) {
            val tempTime = transEnd - startTransTime;
            SparrowAnalytics.getInstance().collectExperience(
                "Transfer_Time",
                TimeUtil.timeFormatIntervalStr(tempTime)
            );
        }else{
            // Nothing guards this fallback, so a transStart later than now gives a negative
            // interval here.
            val tempTime = transEnd - transStart;
            SparrowAnalytics.getInstance().collectExperience(
                "Transfer_Time",
                TimeUtil.timeFormatIntervalStr(tempTime)
            );
        }
        // A saved merge battery level above 0 replaces mBatteryPer as the starting level. For
        // example, 80 saved and 65 now reports the formatted value of 15.
        if (SaveUtils.getMergeBattery() > 0) {
            SparrowAnalytics.getInstance().collectExperience(
                "Transfer_Spend_Battery",
                ToolUtil.batteryFormatIntervalStr(SaveUtils.getMergeBattery() - compositeBatteryPer).toString()
            );
        } else {
            SparrowAnalytics.getInstance().collectExperience(
                "Transfer_Spend_Battery",
                ToolUtil.batteryFormatIntervalStr(mBatteryPer - compositeBatteryPer).toString()
            );
        }
    }
    /**
     * Sends a run of plain events when the transfer finishes: completion, the formatted
     * transStart, battery, overall size, temp folder size, and a combined size and time value.
     */
    fun reportTransferCompleted(tmpPath: String, transStart: Long,
                                mBatteryPer: Float) {
        SparrowAnalytics.getInstance().collectEvent(
            AppAnalytics.Authorize_Transfer,
            AppAnalytics.Authorized_Completed
        );
        SparrowAnalytics.getInstance().collectEvent(
            if (SaveUtils.getIsTry()) AppAnalytics.Authorize_Transfer_Trial else AppAnalytics.Authorize_Transfer,
            AppAnalytics.Authorized_Transfer_Time,
            TimeUtil.formatLongToTimeStr(transStart)
        );
        SparrowAnalytics.getInstance().collectEvent(
            if (SaveUtils.getIsTry()) AppAnalytics.Authorize_Transfer_Trial else AppAnalytics.Authorize_Transfer,
            AppAnalytics.Authorized_Generate_Backup_Success_Aower_Consumption,
            mBatteryPer.toString()
        );
        // Same media sum as in reportRestoreSuccess, using the stats entries at indexes 1, 3, 5
        // and 7.
        val ls = DbTableUtils.queryMediaStats(SaveUtils.getWssAppDbPath());
        val mediaFileSize = ls[1] + ls[3] + ls[5] + ls[7];
        //拼接总的大小
        val allFileSize =
            FileUtils.getFolderSize(FileUtils.getWutsAppRootPath("Databases/")) +
                    FileUtils.getFileSize(File(SaveUtils.getNeedTransDataDb())) +
                    FileUtils.getFileSize(File(SaveUtils.getWssAppDbPath())) + mediaFileSize

        KLog.d("media size:${FileUtils.fileLengthFormat(mediaFileSize)},all file size:${FileUtils.fileLengthFormat(allFileSize)}")
        // The overall size is the Databases folder plus the database to transfer, the app database
        // and the media sum.
        SparrowAnalytics.getInstance().collectEvent(
            if (SaveUtils.getIsTry()) AppAnalytics.Authorize_Transfer_Trial else AppAnalytics.Authorize_Transfer,
            AppAnalytics.Authorized_Generate_Backup_Success_Entirety_Size,
            FileUtils.fileLengthFormat(allFileSize)
        );
        // The size of the whole folder at tmpPath, which is 0 or whatever FileUtils returns if the
        // folder is absent.
        SparrowAnalytics.getInstance().collectEvent(
            if (SaveUtils.getIsTry()) AppAnalytics.Authorize_Transfer_Trial else AppAnalytics.Authorize_Transfer,
            AppAnalytics.Authorized_Generate_Backup_Success_Size,
            FileUtils.fileLengthFormat(FileUtils.getFolderSize(File(tmpPath)))
        );
        SparrowAnalytics.getInstance().collectEvent(
            if (SaveUtils.getIsTry()) AppAnalytics.Authorize_Transfer_Trial else AppAnalytics.Authorize_Transfer,
            "Transfer_Result_All",
            FileUtils.fileLengthFormat(allFileSize) + "_" + TimeUtil.formatLongToTimeStr(
                transStart
            )
        );
    }

    /**
     * Sends decryption start events for the backup file. The first two checks depend on substrings
     * in the path, and the last three events are sent on every call, in a fixed order.
     */
    fun reportDecryptStart(
        wutsFilePath: String,
        keyPath: String,
        dbPath: String
    ) {
        // This is a plain substring test, so "14" anywhere in the path, including a folder or date
        // segment, triggers it.
        if (wutsFilePath.contains("14")) {
            SparrowAnalytics.getInstance().collectExperience(
                AppAnalytics.Analyze_Backup,
                AppAnalytics.Start_Decrypt_14,
                "0",
                "0");
        }
        // Not exclusive with the check above, so a path containing both substrings sends both the
        // 14 and the 15 events. This branch sends its start event twice, once with the path
        // attached and once without.
        if (wutsFilePath.contains("crypt15")) {
            SparrowAnalytics.getInstance().collectExperience(
                AppAnalytics.Analyze_Backup,
                AppAnalytics.Start_Decrypt_15,
                AppAnalytics.Crypt_Path, wutsFilePath);
            SparrowAnalytics.getInstance()
                .collectExperience(AppAnalytics.Analyze_Backup, AppAnalytics.Start_Decrypt_15);
        }
        // The three events below go out whatever the path contains, and the second one includes
        // all three paths in plain text.
        SparrowAnalytics.getInstance()
            .collectExperience(AppAnalytics.Analyze_Backup, AppAnalytics.Start_Decrypt_Test);
        SparrowAnalytics.getInstance()
            .collectExperience(
                AppAnalytics.Analyze_Backup, AppAnalytics.Start_Decrypt_Path_Test,
                AppAnalytics.Print_WutsFilePath_KeyPath_DBPath,
                "wutsFilePath:$wutsFilePath--keyPath:$keyPath--dbPath:$dbPath"
            );
        SparrowAnalytics.getInstance()
            .collectExperience(AppAnalytics.Analyze_Backup, AppAnalytics.Start_Decrypt);
    }

    /**
     * One fixed event with no parameters and no reads from SaveUtils.
     */
    fun reportWhatsAppBackup() {
        SparrowAnalytics.getInstance()
            .collectExperience(AppAnalytics.Backup_WhatsApp, AppAnalytics.WB_Backup);
    }

    /**
     * 上报加载耗时
     */
    fun reportLoadingTime(currentTimeMillis: Long) {
        // Elapsed milliseconds since the caller's start timestamp.
        val lodingTime = System.currentTimeMillis() - currentTimeMillis
        // Buckets are checked from smallest to largest, and each bound is exclusive. For example,
        // 20000 ms gives "15-30S", exactly 15000 gives "15-30S", and 300000 or more gives "other".
        // A start time in the future gives a negative value, which falls into "1-15S".
        val result = when{
            lodingTime < 15 * 1000 -> "1-15S"
            lodingTime < 30 * 1000 -> "15-30S"
            lodingTime < 60 * 1000 -> "30-60S"
            lodingTime < 60 * 1000 * 5 -> "60s-5min"
            else -> "other"
        }
        SparrowAnalytics.getInstance().collectExperience("Loading_Time", result)
    }

    /**
     * 上报备份之后生成备份的结果
     * @param failReson String
     */
    fun reportBackupResult(
        errcode: Int,
        failReson: String,
        tmpPath: String,
        dpTmpPath: String,
        transStart: Long,
        compositeBatteryPer: Float
    ) {
        // Only an errcode of 0 counts as success. Any other value, negative or positive, sends the
        // failure event with the reason and code.
        if (errcode != 0) {
            SparrowAnalytics.getInstance().collectExperience(
                if (SaveUtils.getIsTry()) AppAnalytics.Authorize_Transfer_Trial else AppAnalytics.Authorize_Transfer,
                if (SaveUtils.getIsTry()) AppAnalytics.Authorized_Generate_Backup_Done_Trial else AppAnalytics.Authorized_Generate_Backup_Done,
                AppAnalytics.Authorized_Generate_Backup_Result,
                AppAnalytics.Authorized_Generate_Backup_Fail,
                AppAnalytics.Authorized_Generate_Backup_Fail_Msg,
                failReson,
                AppAnalytics.Authorized_Generate_Backup_Fail_Code, errcode.toString()
            );
        } else {
            SparrowAnalytics.getInstance().collectExperience(
                if (SaveUtils.getIsTry()) AppAnalytics.Authorize_Transfer_Trial else AppAnalytics.Authorize_Transfer,
                if (SaveUtils.getIsTry()) AppAnalytics.Authorized_Generate_Backup_Done_Trial else AppAnalytics.Authorized_Generate_Backup_Done,
                AppAnalytics.Authorized_Generate_Backup_Result,
                AppAnalytics.Authorized_Generate_Backup_Success,
                AppAnalytics.Authorized_Generate_Backup_Success_Size,
                FileUtils.fileLengthFormat(FileUtils.getFolderSize(File(tmpPath))),
                AppAnalytics.Authorized_Generate_Backup_Success_Duration,
                TimeUtil.formatLongToTimeStr(transStart)
            )
            //上报媒体文件和总的大小
            val ls = DbTableUtils.queryMediaStats(SaveUtils.getWssAppDbPath())
            // Same odd-index media sum and overall size as in the completion and restore reports.
            val mediaFileSize = ls[1] + ls[3] + ls[5] + ls[7];
            //拼接总的大小
            val allFileSize = FileUtils.getFolderSize(FileUtils.getWutsAppRootPath("Databases/")) +
                    FileUtils.getFileSize(File(SaveUtils.getNeedTransDataDb())) +
                    FileUtils.getFileSize(File(SaveUtils.getWssAppDbPath())) + mediaFileSize

            KLog.d("media size:${FileUtils.fileLengthFormat(mediaFileSize)},all file size:${FileUtils.fileLengthFormat(allFileSize)}")
            // The database size here is the file at dpTmpPath, and the battery value is the
            // compositeBatteryPer passed in, written as its plain float text.
            SparrowAnalytics.getInstance().collectExperience(
                AppAnalytics.Authorize_Transfer,
                AppAnalytics.Authorized_Generate_Backup_Done_Success,

                AppAnalytics.Authorized_Generate_Backup_Success_DB_Size,
                FileUtils.fileLengthFormat(
                    FileUtils.getFileSize(
                        File(dpTmpPath)
                    )
                ),
                AppAnalytics.Authorized_Generate_Backup_Success_Attachment_Size,
                FileUtils.fileLengthFormat(mediaFileSize),
                AppAnalytics.Authorized_Generate_Backup_Success_Entirety_Size,
                FileUtils.fileLengthFormat(allFileSize),
                AppAnalytics.Authorized_Generate_Backup_Success_Aower_Consumption,
                compositeBatteryPer.toString()
            )
        }
    }
}
