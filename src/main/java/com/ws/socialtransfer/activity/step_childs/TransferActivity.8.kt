package com.ws.socialtransfer.activity.step_childs

import android.os.Message
import android.text.TextUtils
import android.util.Log
import com.connection.ConnectJNI
import com.connection.ConnectJNIUtil
import com.velrerio.WhatsappJNI
import com.ws.socialtransfer.ToIosApplication
import com.ws.socialtransfer.util.AvailableSpace
import com.ws.socialtransfer.util.RestorePacketHelper
import com.ws.socialtransfer.util.TransferDataChecker
import com.ws.socialtransfer.util.UserChatInfoDbManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mt.cydalin.baselibrary.BaseApplication
import mt.cydalin.baselibrary.base.BaseFragment
import mt.cydalin.baselibrary.baseui.IBaseFragment
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.SaveInstanceUtil
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.ToastUtil
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.WBNameHelper
import mt.cydalin.baselibrary.utils.klog.KLog
import java.io.File

class TransferActivity : BaseFragment(), ConnectJNI.IOnConnect, ConnectJNI.onTransferCallBack,
    IBaseFragment.PageHost<TransferActivity.TransferPage> {

    /**
     * These values are shared across instances. finishTime spaces runs 20 s apart, and checkTime
     * is reset to 1 at every step start.
     */
    companion object {
        var checkTime = 1
        var finishTime = 0L
        var isInThePage = false
        var isTransfering = false
    }

    /**
     * This is true only while the first step-1 call in startTransfer runs.
     */
    private var isCheckFindMyPhone = false

    private var isAFinish = false

    var isWaiting = false

    private var tryToReconnect = false

    private var userChatInfoDbManager: UserChatInfoDbManager? = null

    /**
     * startTime is set after the space check passes. The copy and step durations below are
     * measured from it.
     */
    var startTime = 0L

    var timeDataCopy = 0L

    var timeStep1 = 0L

    var timeStep2 = 0L

    /**
     * This records progressNum at the start of each step.
     */
    var progressPreviousNum = 1

    /**
     * This stays -1 until a transfer passes the space check.
     */
    var transferTime = -1

    /**
     * These are the pages passed to setNewFragment. Transfering, Failed and TransferDone are
     * driven from this class.
     */
    enum class TransferPage {
        WhatsappInstaled,//检查手机上是否安装whatsapp
        OpenFindMyPhone,
        UnlockPhone,//提醒解锁手机
        Transfering,//传输中
        TransferDone,//转移完成
        StartTransfer,//开始备份界面
        Failed,//执行失败界面
        NoTmp,
        DeniedAuth,
        Auth
    }

     var isDeviceDisConnect = false//设备是否断开连接
     var progressNum = 1
     var isTransToAndroid = false
    var mHandler: MyHandle? = null

     var errorCode = 0
    private var hadSendMail = false
    /**
     * This starts one background transfer job. Steps 1 to 3 match the last argument of
     * socialAppAndroidToIOS2, and the outcome is reported to mHandler as message 259.
     */
    fun startTransfer() {

          isTransToAndroid = false
        KLog.d(
            TAG,
            "start Transfer:KEY_UUID---" + SaveInstanceUtil.getInstance().keyUuid + "--KEY_ID--" + SaveInstanceUtil.getInstance().keyId
        )
        setNewFragment(TransferPage.Transfering)
        // The page switches to Transfering before this guard, so a repeated call still shows the
        // transfer page but never starts a second job.
        if (doDataTransfer || subscribe?.isActive == true) {
            KLog.d(
                TAG,
                "task is running : doDataTransfer=" + doDataTransfer + "  subscribe=" + subscribe?.isActive
            )
            return
        }
        ToastUtil.getInstance().cancel()
        errorCode = 0

        doTransferStep = 1
            progressPreviousNum = progressNum
        checkTime = 1

        // This flag is set before the job is launched, so a second call that arrives during the 20
        // s wait is already rejected.
        doDataTransfer = true
        setScreenBrightnessValue()
        subscribe = launch {
            // Wait until at least 20 seconds have passed since the previous transfer finished
            val elapsed = System.currentTimeMillis() - finishTime
            // Runs start at least 20 s apart. For example, if the last run finished 5000 ms ago,
            // this waits 15000 ms. With finishTime still 0 the elapsed time is huge, so there is
            // no wait.
            if (elapsed < 20000L) {
                // Cancelling the job makes delay throw CancellationException, and this catch
                // swallows it. The !isActive test below is what actually stops a cancelled run.
                try {
                    KLog.d(TAG, "sleep wait a moment")
                    delay(20000 - elapsed)
                } catch (e: Exception) {
                    KLog.e(TAG, "sleep error")
                }
            }
            // Each of these checkpoints exits quietly when the page is finishing, waiting or
            // cancelled. Only a device disconnect also switches to the Failed page.
            if (isAFinish || isWaiting || isDeviceDisConnect || !isActive) {
                KLog.d(TAG, "page close went sleeping")
                if (isDeviceDisConnect) {
                    launch(Dispatchers.Main) { setNewFragment(TransferPage.Failed) }
                }
                return@launch
            }
            var result: Boolean
            // A missing tmpPath gets a timestamped directory under the app root's "/tmp/".
            if (TextUtils.isEmpty(tmpPath)) tmpPath = BaseApplication.getInstance().getRootPath() + "/tmp/" + System.currentTimeMillis()
            errorCode = 0
            isCheckFindMyPhone = true
            // The first step-1 call runs before the space check, and isCheckFindMyPhone stays true
            // only for its duration. The store argument is startStore when it is above 10,
            // otherwise transStore. For example, startStore 8 sends transStore.
            result = ToIosApplication.getInstance().getConnectManager().socialAppAndroidToIOS2(
                SaveInstanceUtil.getInstance().keyUuid,
                SaveInstanceUtil.getInstance().keyId,
                FileUtils.getWutsAppRootPath(""),
                tmpPath,
                ConnectJNIUtil.getSocialId(),
                transferLogDir,
                SaveUtils.getIsTry(),
                if (SaveUtils.getInstance(UIUtils.getContext()).startStore > 10L) SaveUtils.getInstance(
                    UIUtils.getContext())
                    .startStore else SaveUtils.getInstance(
                    UIUtils.getContext()
                )
                    .transStore,
                1)
            // On failure this returns without reaching the end block, so no 259 message is sent
            // from here.
            if (!result) {
                return@launch
            }
            isCheckFindMyPhone = false
            // The run stops silently when checkSpaces fails, before startTime is recorded.
            if (!checkSpaces()) {
                KLog.d(TAG, "sdcard check false")
                return@launch
            }
            startTime = System.currentTimeMillis()
            tryToReconnect = false
            hadSendMail = false
            // isTransfering lives in the companion object and is shared by every instance of this
            // page.
            isTransfering = true
            transferTime = RestorePacketHelper.getTransferTime()
            withContext(Dispatchers.Main) { setNewFragment(TransferPage.Transfering) }

            errorCode = 0
            val transContactOnly = SaveUtils.isTransContactOnly()
            val contactsDbPath = FileUtils.getContactsDbPath()
            val contactsFile = File(contactsDbPath)
            KLog.d(
                "contacts info:isTransContactOnly=" + transContactOnly + "  isTransContacts=" + SaveUtils.isTransContacts() + "  isExists=" + contactsFile.exists()
            )
            // Contacts-only mode needs all three conditions. It uses a fresh tmp directory, runs
            // only steps 1 and 2, and sends the finish message itself on success.
            if (transContactOnly && SaveUtils.isTransContacts() && contactsFile.exists()) {
                KLog.d("contacts file size:" + FileUtils.getFileSize(contactsDbPath))
                // This replaces the tmpPath that was set before the first step-1 call.
                tmpPath = BaseApplication.getInstance().getRootPath() + "/tmp/" + System.currentTimeMillis()
                val dbDir = "$tmpPath/Databases"
                prepareContactBackupDirAndData(dbDir)
                doTransferStep = 1
                progressPreviousNum = progressNum
                checkTime = 1
                val copyTime = System.currentTimeMillis()
                timeDataCopy = copyTime - startTime
                errorCode = 0
                result = ToIosApplication.getInstance().getConnectManager().socialAppAndroidToIOS2(
                    SaveInstanceUtil.getInstance().keyUuid,
                    SaveInstanceUtil.getInstance().keyId,
                    FileUtils.getWutsAppRootPath(""),
                    tmpPath,
                    ConnectJNIUtil.getSocialId(),
                    transferLogDir,
                    SaveUtils.getIsTry(),
                    if (SaveUtils.getInstance(UIUtils.getContext()).startStore > 10L) SaveUtils.getInstance(UIUtils.getContext()).startStore
                    else SaveUtils.getInstance(UIUtils.getContext()).transStore,
                    1)
                timeStep1 = System.currentTimeMillis() - copyTime
                if (isAFinish || isWaiting || isDeviceDisConnect || !isActive) {
                    KLog.d(TAG, "page close went running1")
                    if (isDeviceDisConnect) {
                        launch(Dispatchers.Main) { setNewFragment(TransferPage.Failed) }
                    }
                    return@launch
                }
                KLog.d(TAG, "start Transfer new data -- init connect finish $result")
                if (result) {
                    KLog.d(TAG, "start Transfer new data -- init restore data ")
                    doTransferStep = 2
                    progressPreviousNum = progressNum
                    checkTime = 1
                    errorCode = 0
                    result = ToIosApplication.getInstance().getConnectManager().socialAppAndroidToIOS2(
                        SaveInstanceUtil.getInstance().keyUuid,
                        SaveInstanceUtil.getInstance().keyId,
                        FileUtils.getWutsAppRootPath(""),
                        tmpPath,
                        ConnectJNIUtil.getSocialId(),
                        transferLogDir,
                        SaveUtils.getIsTry(),
                        if (SaveUtils.getInstance(UIUtils.getContext()).startStore > 10L) SaveUtils.getInstance(UIUtils.getContext()).startStore
                        else SaveUtils.getInstance(UIUtils.getContext()).transStore,
                        2)
                    // A false step-2 result falls through to the end block, which sends the 259
                    // message carrying false.
                    if (result) {
                        if (!isWaiting && isActive) {
                            KLog.d(TAG, "start Transfer mHandler send --result:" + result + " mHandler=" + mHandler.toString())
                            // The 259 message is posted only while the fragment is running. Its
                            // obj is the Boolean result, and progressNum is forced to 100 just
                            // before.
                            if (isFragmentRunning) {
                                progressNum = 100
                                val message = Message()
                                message.what = 259
                                message.obj = result
                                mHandler?.sendMessage(message)
                            }
                        } else {
                            KLog.d(TAG, "waiting retry")
                        }
                    }
                }
            } else {
                try {
                    // Earlier prepared data is reused only when TransferDataChecker allows it and
                    // step 2 or step 3 was already finished. The work then continues in the saved
                    // step-1 directory instead of a fresh one.
                    if (TransferDataChecker.canUseOldData() && (SaveUtils.isTransFinishStep2() || SaveUtils.isTransFinishStep3())) {
                        KLog.d(TAG, "start Transfer--use old data")
                        tmpPath = SaveUtils.getToIosStepFirstPath()
                        KLog.d(TAG, "start Transfer old data -- init connect")
                        doTransferStep = 1
                        progressPreviousNum = progressNum
                        checkTime = 1
                        errorCode = 0
                        result = ToIosApplication.getInstance().getConnectManager().socialAppAndroidToIOS2(
                            SaveInstanceUtil.getInstance().keyUuid,
                            SaveInstanceUtil.getInstance().keyId,
                            FileUtils.getWutsAppRootPath(""),
                            tmpPath,
                            ConnectJNIUtil.getSocialId(),
                            transferLogDir,
                            SaveUtils.getIsTry(),
                            if (SaveUtils.getInstance(UIUtils.getContext()).startStore > 10L) SaveUtils.getInstance(UIUtils.getContext()).startStore
                            else SaveUtils.getInstance(UIUtils.getContext()).transStore,
                            1)
                        if (isAFinish || isWaiting || isDeviceDisConnect || !isActive) {
                            KLog.d(TAG, "page close went running1")
                            if (isDeviceDisConnect) {
                                launch(Dispatchers.Main) { setNewFragment(TransferPage.Failed) }
                            }
                            return@launch
                        }
                        KLog.d(TAG, "start Transfer old data -- init connect finish $result")
                        if (SaveUtils.isNeedTransStickerData()) {
                            RestorePacketHelper.convertStickerData(
                                "$tmpPath/Databases/stickers/stickers.db",
                                tmpPath + "/" + SaveInstanceUtil.getInstance().keyUuid + WBNameHelper.getStickerIosDataName()
                            )
                        }
                        // Chat settings are converted here only when no iOS merge is planned.
                        // Failures are logged and ignored.
                        if (!SaveUtils.isNeedMergeIosData() && SaveUtils.isTransferChatSetting()) {
                            try {
                                KLog.d(
                                    "dbAnd2Iosset2 res= " + whatsappJNI.dbAnd2Iosset(
                                        "$tmpPath/Databases/msgstore.db",
                                        "$tmpPath/Databases/chatsettingsbackup.db",
                                        tmpPath + "/" + SaveInstanceUtil.getInstance().keyUuid + WBNameHelper.getIosDataName(),
                                        "$tmpPath/Databases/ws_app.db",
                                        "$tmpPath/Databases/wallpapers/",
                                        transferLogDir
                                    )
                                )
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                        // In this branch timeStep1 is measured from startTime and timeStep2 is
                        // left at 0. In the new-data branch both are measured from the copy end.
                        timeStep1 = System.currentTimeMillis() - startTime
                        KLog.d(TAG, "start Transfer old data -- init  restore data finish  $result")
                        timeStep2 = 0L
                        val stepTime = System.currentTimeMillis()
                        if (result) {
                            // When step 3 already finished in an earlier run, it is skipped.
                            // result then still holds the outcome of this run's step-1 call.
                            if (!SaveUtils.isTransFinishStep3()) {
                                // Fixed progress marks are used here: 50 before step 3 and 88
                                // before merging.
                                progress_cb(50.0)
                                KLog.d(TAG, "start Transfer old data -- init restore data ")
                                copyFileFromWAWBDir()
                                doTransferStep = 3
                                progressPreviousNum = progressNum
                                checkTime = 1
                                errorCode = 0
                                result = ToIosApplication.getInstance().getConnectManager().socialAppAndroidToIOS2(
                                    SaveInstanceUtil.getInstance().keyUuid,
                                    SaveInstanceUtil.getInstance().keyId,
                                    FileUtils.getWutsAppRootPath(""),
                                    tmpPath,
                                    ConnectJNIUtil.getSocialId(),
                                    transferLogDir,
                                    SaveUtils.getIsTry(),
                                    if (SaveUtils.getInstance(UIUtils.getContext()).startStore > 10L) SaveUtils.getInstance(UIUtils.getContext()).startStore
                                    else SaveUtils.getInstance(UIUtils.getContext()).transStore,
                                    3)
                                if (isAFinish || isWaiting || isDeviceDisConnect || !isActive) {
                                    KLog.d(TAG, "page close went running3")
                                    if (isDeviceDisConnect) {
                                        launch(Dispatchers.Main) { setNewFragment(TransferPage.Failed) }
                                    }
                                    return@launch
                                }
                            }
                            if (result) {
                                progress_cb(88.0)
                                // Merging needs the merge flag and an existing backup file.
                                // Otherwise the transfer goes straight to transferStartToIos.
                                if (SaveUtils.isNeedMergeIosData() && File(SaveUtils.getMergeToAndroidIosBackupPath()).exists()) {
                                    val iosDataPath = tmpPath + "/" + SaveInstanceUtil.getInstance().keyUuid + "/" + WBNameHelper.getIosDataName()
                                    val iosDataCopyPath = tmpPath + "/" + SaveInstanceUtil.getInstance().keyUuid + "/" + WBNameHelper.getIosDataName() + "_copy"
                                    val iosDataCopyFile = File(iosDataCopyPath)
                                    // The "_copy" snapshot of the converted iOS data is taken
                                    // before merging, so a failed merge can be rolled back. Any
                                    // stale snapshot from an earlier run is deleted first so it
                                    // can't be restored by mistake.
                                    if (iosDataCopyFile.exists()) {
                                        iosDataCopyFile.delete()
                                    }
                                    FileUtils.copyFile(iosDataPath, iosDataCopyPath)
                                    whatsappJNI.setLogPathj(FileUtils.getStorageLogDir() + "/logdbtrans.txt")
                                    KLog.d(TAG, "Merging data:from " + SaveUtils.getMergeToAndroidIosBackupPath() + " to " + iosDataPath)
                                    // Free space is checked before ComBineIosData. When space is
                                    // short, the Failed page is shown even if no disconnect
                                    // happened.
                                    val hasSpace = checkMergeSpaces(SaveUtils.getMergeToAndroidIosBackupPath(), iosDataPath)
                                    if (isAFinish || isWaiting || isDeviceDisConnect || !isActive || !hasSpace) {
                                        KLog.d(TAG, "page close went running3")
                                        if (isDeviceDisConnect) {
                                            launch(Dispatchers.Main) { setNewFragment(TransferPage.Failed) }
                                        } else if (!hasSpace) {
                                            launch(Dispatchers.Main) { setNewFragment(TransferPage.Failed) }
                                        }
                                        return@launch
                                    }
                                    val mergeResult = whatsappJNI.ComBineIosData(SaveUtils.getMergeToAndroidIosBackupPath(), iosDataPath)
                                    KLog.d(TAG, "Merging data res:$mergeResult")
                                    // For transfer type 1, labels are converted using the
                                    // pre-merge snapshot as the source and the merged file as the
                                    // target. Throwable is caught so that an Error raised by this
                                    // call doesn't abort the merge.
                                    if (SaveUtils.getTransType() == 1) {
                                        try {
                                            val labelResult = whatsappJNI.A2IConvertLablesKeepTarget(
                                                tmpPath + "/" + SaveInstanceUtil.getInstance().keyUuid + "/" + WBNameHelper.getLabelsIosDataName(),
                                                iosDataCopyPath,
                                                iosDataPath,
                                                FileUtils.getStorageLogDir() + "/logdbtrans.txt"
                                            )
                                            KLog.d(TAG, "A2IConvertLablesKeepTarget res:$labelResult")
                                        } catch (e: Throwable) {
                                            e.printStackTrace()
                                        }
                                    }
                                    if (isAFinish || isWaiting || isDeviceDisConnect || !isActive) {
                                        KLog.d(TAG, "page close went running3")
                                        if (isDeviceDisConnect) {
                                            launch(Dispatchers.Main) { setNewFragment(TransferPage.Failed) }
                                        }
                                        return@launch
                                    }
                                    // ComBineIosData reports success only as the string "0". Any
                                    // other value restores the pre-merge snapshot over the merged
                                    // file, and the transfer still goes on to transferStartToIos
                                    // with the unmerged data.
                                    if ("0" != mergeResult) {
                                        val mergedFile = File(iosDataPath)
                                        if (iosDataCopyFile.exists() && mergedFile.exists()) {
                                            KLog.d(TAG, "merge fail,try copy old data to replace fail data")
                                            mergedFile.delete()
                                            FileUtils.copyFile(iosDataCopyPath, iosDataPath)
                                            KLog.d(TAG, "merge fail,try copy old data to replace fail data,copy success," + FileUtils.getFileSize(iosDataPath))
                                        }
                                        // On the rollback path transferStartToIos runs on the main
                                        // dispatcher. On the success paths it is called from the
                                        // coroutine's own context.
                                        withContext(Dispatchers.Main) {
                                            if (result) transferStartToIos(stepTime)
                                        }
                                    } else {
                                        transferStartToIos(stepTime)
                                    }
                                } else {
                                    transferStartToIos(stepTime)
                                }
                            }
                        }
                    } else {
                        KLog.d(TAG, "start Transfer:start copy file to tmp 1.")
                        // Fresh data is copied into a new timestamped directory each time.
                        tmpPath = BaseApplication.getInstance().getRootPath() + "/tmp/" + System.currentTimeMillis()
                        var dbDir = "$tmpPath/Databases"
                        val tmpDbPath = getTmpDbPath()
                        KLog.d(TAG, "start Transfer--dbPath:$tmpDbPath")
                        var sizes = prepareBackupDirAndData(dbDir)
                        var wssCopySize = sizes[0]
                        var msgCopySize = sizes[1]
                        var wssDbSize = sizes[2]
                        var msgDbSize = sizes[3]
                        if (isAFinish || isWaiting || isDeviceDisConnect || !isActive) {
                            KLog.d(TAG, "activity had bean close")
                            if (isDeviceDisConnect) {
                                launch(Dispatchers.Main) { setNewFragment(TransferPage.Failed) }
                            }
                            return@launch
                        }
                        // Any zero or negative size among the two copies and the two source
                        // databases triggers recovery. sizes is read as wssCopy, msgCopy, wssDb,
                        // msgDb.
                        if (wssDbSize <= 0L || msgDbSize <= 0L || wssCopySize <= 0L || msgCopySize <= 0L) {
                            KLog.e(
                                TAG,
                                "start Transfer:db data miss,or copy data miss,recreate;msgDbFileSize=" + msgDbSize + "\uff1bwssDbFileSize=" + wssDbSize + ";copyFolder_wss_app=" + wssCopySize + ";copyFolder_msg_store=" + msgCopySize
                            )
                            KLog.d("sdcard check :" + FileUtils.fileLengthFormat(AvailableSpace.getAvailableSize()))
                            val msgStoreFile = File(SaveUtils.getWutsFilePath())
                            val wssAppFile = File(SaveUtils.getWssAppDbPath())
                            val recreated: Boolean
                            // When both source databases are still readable, the copy is simply
                            // retried. Otherwise the manager is closed, all database paths are
                            // recreated, and success depends on initDb.
                            if (msgStoreFile.canRead() && wssAppFile.canRead()) {
                                KLog.d(TAG, "start Transfer: copy file 1 fail ,base db can read.")
                                recreated = true
                            } else {
                                KLog.d(
                                    TAG,
                                    "start Transfer: copy file 1 fail ,base db can not read msg=" + msgStoreFile.canRead() + " wss=" + wssAppFile.canRead() + "."
                                )
                                userChatInfoDbManager?.close()
                                KLog.d(TAG, "start Transfer: copy file 1 fail ,base db recreate.")
                                FileUtils.reCreateAllDbPath()
                                userChatInfoDbManager = UserChatInfoDbManager(
                                    FileUtils.getMsgStoreDbPath(),
                                    FileUtils.getWssAppDbPath(),
                                    FileUtils.getPathKeyToIos(phoneNumber)
                                )
                                recreated = userChatInfoDbManager!!.initDb()
                            }
                            tmpPath = BaseApplication.getInstance().getRootPath() + "/tmp/" + System.currentTimeMillis()
                            dbDir = "$tmpPath/Databases"
                            val dbDirFile = File(dbDir)
                            // java.io.File reports false from canRead and canWrite for a path that
                            // doesn't exist, so unless dbDir already exists this switches to a
                            // "/temp/" directory.
                            if (dbDirFile.canRead() && dbDirFile.canWrite()) {
                                KLog.d(TAG, "start Transfer: copy file 1 fail,tmp dir can read and write.")
                            } else {
                                KLog.d(
                                    TAG,
                                    "start Transfer: copy file 1 fail,tmp dir can not read and write,read=" + dbDirFile.canRead() + "  write=" + dbDirFile.canWrite() + "."
                                )
                                tmpPath = BaseApplication.getInstance().getRootPath() + "/temp/" + System.currentTimeMillis()
                                dbDir = "$tmpPath/Databases"
                            }
                            // When recreation fails, sizes keep their first values, so the copy
                            // check below fails and a second report is sent.
                            if (recreated) {
                                KLog.d(TAG, "start Transfer--dbPath:" + getTmpDbPath())
                                KLog.e(TAG, "start Transfer:db data miss,recreate success\uff0cstart copy file to tmp 2.")
                                sizes = prepareBackupDirAndData(dbDir)
                                wssCopySize = sizes[0]
                                msgCopySize = sizes[1]
                                wssDbSize = sizes[2]
                                msgDbSize = sizes[3]
                                KLog.d(
                                    TAG,
                                    "db data miss,or copy data miss;msgDbFileSize=" + msgDbSize + "\uff1bwssDbFileSize=" + wssDbSize + ";copyFolder_wss_app=" + wssCopySize + ";copyFolder_msg_store=" + msgCopySize
                                )
                            } else {
                                KLog.e(TAG, "start Transfer:db data miss,recreate fail, need restart app ")
                                sendReport(
                                    "transfer failed report",
                                    "db data miss,recreate fail, need restart app,msgDbFileSize=" + msgDbSize + "\uff1bwssDbFileSize=" + wssDbSize
                                )
                            }
                        }
                        if (isAFinish || isWaiting || isDeviceDisConnect || !isActive) {
                            KLog.d(TAG, "activity had bean close")
                            if (isDeviceDisConnect) {
                                launch(Dispatchers.Main) { setNewFragment(TransferPage.Failed) }
                            }
                            return@launch
                        }
                        // Only the copy sizes decide whether the transfer proceeds. The source
                        // database sizes only choose which report text is sent.
                        if (wssCopySize <= 0L || msgCopySize <= 0L) {
                            KLog.e(TAG, "start Transfer:start copy file to tmp fail, db size :" + sizes.toList() + ".")
                            if (wssDbSize > 0L && msgDbSize > 0L) {
                                KLog.e(TAG, "start Transfer:start copy file to tmp fail,db data copy fail again")
                                sendReport(
                                    "transfer failed report",
                                    "db data miss,copy data miss;msgDbFileSize=" + msgDbSize + "\uff1bwssDbFileSize=" + wssDbSize + ";copyFolder_wss_app=" + wssCopySize + ";copyFolder_msg_store=" + msgCopySize
                                )
                            } else {
                                KLog.e(TAG, "start Transfer:start copy file to tmp fail,db data miss ")
                                sendReport(
                                    "transfer failed report",
                                    "db data miss,old data miss;msgDbFileSize=" + msgDbSize + "\uff1bwssDbFileSize=" + wssDbSize
                                )
                            }
                        } else {
                            KLog.d(TAG, "start Transfer:start copy file to tmp success, start Transfer cmd.")
                            doTransferStep = 1
                            progressPreviousNum = progressNum
                            checkTime = 1
                            val copyTime = System.currentTimeMillis()
                            timeDataCopy = copyTime - startTime
                            errorCode = 0
                            result = ToIosApplication.getInstance().getConnectManager().socialAppAndroidToIOS2(
                                SaveInstanceUtil.getInstance().keyUuid,
                                SaveInstanceUtil.getInstance().keyId,
                                FileUtils.getWutsAppRootPath(""),
                                tmpPath,
                                ConnectJNIUtil.getSocialId(),
                                transferLogDir,
                                SaveUtils.getIsTry(),
                                if (SaveUtils.getInstance(UIUtils.getContext()).startStore > 10L) SaveUtils.getInstance(UIUtils.getContext()).startStore
                                else SaveUtils.getInstance(UIUtils.getContext()).transStore,
                                1)
                            val step1Time = System.currentTimeMillis()
                            timeStep1 = step1Time - copyTime
                            if (isAFinish || isWaiting || isDeviceDisConnect || !isActive) {
                                KLog.d(TAG, "page close went running1")
                                if (isDeviceDisConnect) {
                                    launch(Dispatchers.Main) { setNewFragment(TransferPage.Failed) }
                                }
                                return@launch
                            }
                            KLog.d(TAG, "start Transfer new data -- init connect finish $result")
                            if (result) {
                                KLog.d(TAG, "start Transfer new data -- init restore data ")
                                doTransferStep = 2
                                progressPreviousNum = progressNum
                                checkTime = 1
                                errorCode = 0
                                result = ToIosApplication.getInstance().getConnectManager().socialAppAndroidToIOS2(
                                    SaveInstanceUtil.getInstance().keyUuid,
                                    SaveInstanceUtil.getInstance().keyId,
                                    FileUtils.getWutsAppRootPath(""),
                                    tmpPath,
                                    ConnectJNIUtil.getSocialId(),
                                    transferLogDir,
                                    SaveUtils.getIsTry(),
                                    if (SaveUtils.getInstance(UIUtils.getContext()).startStore > 10L) SaveUtils.getInstance(UIUtils.getContext()).startStore
                                    else SaveUtils.getInstance(UIUtils.getContext()).transStore,
                                    2)
                                // handleRestoreData runs on the step-2 directory whatever the
                                // step-2 result is.
                                RestorePacketHelper.handleRestoreData(tmpPath)
                                KLog.d(TAG, "start Transfer new data -- init  restore data finish  $result")
                                if (isAFinish || isWaiting || isDeviceDisConnect || !isActive) {
                                    KLog.d(TAG, "page close went running3")
                                    if (isDeviceDisConnect) {
                                        launch(Dispatchers.Main) { setNewFragment(TransferPage.Failed) }
                                    }
                                    return@launch
                                }
                                val step2Time = System.currentTimeMillis()
                                timeStep2 = step2Time - step1Time
                                if (result) {
                                    if (SaveUtils.isNeedTransStickerData()) {
                                        RestorePacketHelper.convertStickerData(
                                            "$tmpPath/Databases/stickers/stickers.db",
                                            tmpPath + "/" + SaveInstanceUtil.getInstance().keyUuid + WBNameHelper.getStickerIosDataName()
                                        )
                                    }
                                    if (!SaveUtils.isNeedMergeIosData() && SaveUtils.isTransferChatSetting()) {
                                        try {
                                            KLog.d(
                                                "dbAnd2Iosset1 res= " + whatsappJNI.dbAnd2Iosset(
                                                    "$tmpPath/Databases/msgstore.db",
                                                    "$tmpPath/Databases/chatsettingsbackup.db",
                                                    tmpPath + "/" + SaveInstanceUtil.getInstance().keyUuid + WBNameHelper.getIosDataName(),
                                                    "$tmpPath/Databases/wss_app.db",
                                                    "$tmpPath/Databases/wallpapers/",
                                                    transferLogDir + "setting_trans_log.log"
                                                )
                                            )
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }
                                    }
                                    copyFileFromWAWBDir()
                                    KLog.d(TAG, "start Transfer new data -- trans and restore cmd")
                                    doTransferStep = 3
                                    progressPreviousNum = progressNum
                                    checkTime = 1
                                    errorCode = 0
                                    result = ToIosApplication.getInstance().getConnectManager().socialAppAndroidToIOS2(
                                        SaveInstanceUtil.getInstance().keyUuid,
                                        SaveInstanceUtil.getInstance().keyId,
                                        FileUtils.getWutsAppRootPath(""),
                                        tmpPath,
                                        ConnectJNIUtil.getSocialId(),
                                        transferLogDir,
                                        SaveUtils.getIsTry(),
                                        if (SaveUtils.getInstance(UIUtils.getContext()).startStore > 10L) SaveUtils.getInstance(UIUtils.getContext()).startStore
                                        else SaveUtils.getInstance(UIUtils.getContext()).transStore,
                                        3)
                                    KLog.d(TAG, "start Transfer new data -- trans and restore cmd finish $result")
                                    if (isAFinish || isWaiting || isDeviceDisConnect || !isActive) {
                                        KLog.d(TAG, "page close went running3")
                                        if (isDeviceDisConnect) {
                                            launch(Dispatchers.Main) { setNewFragment(TransferPage.Failed) }
                                        }
                                        return@launch
                                    }
                                    if (result) {
                                        if (SaveUtils.isNeedMergeIosData() && File(SaveUtils.getMergeToAndroidIosBackupPath()).exists()) {
                                            val iosDataPath = tmpPath + "/" + SaveInstanceUtil.getInstance().keyUuid + "/" + WBNameHelper.getIosDataName()
                                            val iosDataCopyPath = tmpPath + "/" + SaveInstanceUtil.getInstance().keyUuid + "/" + WBNameHelper.getIosDataName() + "_copy"
                                            val iosDataCopyFile = File(iosDataCopyPath)
                                            if (iosDataCopyFile.exists()) {
                                                iosDataCopyFile.delete()
                                            }
                                            FileUtils.copyFile(iosDataPath, iosDataCopyPath)
                                            // The call-log backup path is derived from the merge
                                            // backup path by swapping the iOS data file name for
                                            // the call-log name. The call log is snapshotted and
                                            // rolled back only when that backup file exists.
                                            val callLogBackupFile = File(
                                                SaveUtils.getMergeToAndroidIosBackupPath().replace(
                                                    WBNameHelper.getIosDataName(),
                                                    WBNameHelper.getCallLogIosDataName()
                                                )
                                            )
                                            val callLogPath = tmpPath + "/" + SaveInstanceUtil.getInstance().keyUuid + "/" + WBNameHelper.getCallLogIosDataName()
                                            val callLogCopyPath = tmpPath + "/" + SaveInstanceUtil.getInstance().keyUuid + "/" + WBNameHelper.getCallLogIosDataName() + "_copy"
                                            if (callLogBackupFile.exists()) {
                                                val callLogCopyFile = File(callLogCopyPath)
                                                if (callLogCopyFile.exists()) {
                                                    callLogCopyFile.delete()
                                                }
                                                FileUtils.copyFile(callLogPath, callLogCopyPath)
                                            }
                                            whatsappJNI.setLogPathj(FileUtils.getStorageLogDir() + "/logdbtrans.txt")
                                            KLog.d(TAG, "Merging data:from " + SaveUtils.getMergeToAndroidIosBackupPath() + " to " + iosDataPath)
                                            val hasSpace = checkMergeSpaces(SaveUtils.getMergeToAndroidIosBackupPath(), iosDataPath)
                                            if (isAFinish || isWaiting || isDeviceDisConnect || !isActive || !hasSpace) {
                                                KLog.d(TAG, "page close went running3")
                                                if (isDeviceDisConnect) {
                                                    launch(Dispatchers.Main) { setNewFragment(TransferPage.Failed) }
                                                } else if (!hasSpace) {
                                                    launch(Dispatchers.Main) { setNewFragment(TransferPage.Failed) }
                                                }
                                                return@launch
                                            }
                                            val mergeResult = whatsappJNI.ComBineIosData(SaveUtils.getMergeToAndroidIosBackupPath(), iosDataPath)
                                            KLog.d(
                                                TAG,
                                                "Merging data: sizeIOS= " + FileUtils.getFileSize(SaveUtils.getMergeToAndroidIosBackupPath()) + " sizeAnd= " + FileUtils.getFileSize(iosDataPath)
                                            )
                                            KLog.d(TAG, "Merging data res:$mergeResult")
                                            if (SaveUtils.getTransType() == 1) {
                                                try {
                                                    val labelResult = whatsappJNI.A2IConvertLablesKeepTarget(
                                                        tmpPath + "/" + SaveInstanceUtil.getInstance().keyUuid + "/" + WBNameHelper.getLabelsIosDataName(),
                                                        iosDataCopyPath,
                                                        iosDataPath,
                                                        FileUtils.getStorageLogDir() + "/logdbtrans.txt"
                                                    )
                                                    KLog.d(TAG, "A2IConvertLablesKeepTarget res:$labelResult")
                                                } catch (e: Throwable) {
                                                    e.printStackTrace()
                                                }
                                            }
                                            if (isAFinish || isWaiting || isDeviceDisConnect || !isActive) {
                                                KLog.d(TAG, "page close went running3")
                                                if (isDeviceDisConnect) {
                                                    launch(Dispatchers.Main) { setNewFragment(TransferPage.Failed) }
                                                }
                                                return@launch
                                            }
                                            // On a non-"0" merge result, both the iOS data and the
                                            // call log are restored from their "_copy" snapshots
                                            // before the transfer continues.
                                            if ("0" != mergeResult) {
                                                val mergedFile = File(iosDataPath)
                                                if (iosDataCopyFile.exists()) {
                                                    if (mergedFile.exists()) {
                                                        KLog.d(TAG, "merge fail,try copy old data to replace fail data")
                                                        mergedFile.delete()
                                                        FileUtils.copyFile(iosDataCopyPath, iosDataPath)
                                                        KLog.d(TAG, "merge fail,try copy old data to replace fail data,copy success," + FileUtils.getFileSize(iosDataPath))
                                                    }
                                                }
                                                if (callLogBackupFile.exists()) {
                                                    val callLogFile = File(callLogPath)
                                                    if (File(callLogCopyPath).exists() && callLogFile.exists()) {
                                                        KLog.d(TAG, "call log \uff1a merge fail,try copy old data to replace fail data")
                                                        callLogFile.delete()
                                                        FileUtils.copyFile(callLogCopyPath, callLogPath)
                                                        KLog.d(TAG, "call log \uff1a merge fail,try copy old data to replace fail data,copy success," + FileUtils.getFileSize(callLogPath))
                                                    }
                                                }
                                                withContext(Dispatchers.Main) {
                                                    if (result) transferStartToIos(step2Time)
                                                }
                                            } else {
                                                transferStartToIos(step2Time)
                                            }
                                        } else {
                                            transferStartToIos(step2Time)
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    KLog.e(TAG, "start Transfer--socialAppAndroidToIOS e:" + Log.getStackTraceString(e))
                    sendReport("transfer failed report", "socialAppAndroidToIOS  error :$e")
                    launch(Dispatchers.Main) { setNewFragment(TransferPage.Failed) }
                }
            }

            // The end block reports failure through the same 259 message used for success. It is
            // skipped while waiting or after cancellation.
            if (!result) {
                if (!isWaiting && isActive) {
                    KLog.d(TAG, "start Transfer mHandler send --result:" + result + " mHandler=" + mHandler.toString())
                    if (isFragmentRunning) {
                        progressNum = 100
                        val message = Message()
                        message.what = 259
                        message.obj = result
                        mHandler?.sendMessage(message)
                    }
                } else {
                    KLog.d(TAG, "waiting retry")
                }
            }
        }
    }

     /**
      * The current step is 1, 2 or 3, always set before the matching socialAppAndroidToIOS2 call.
      */
     var doTransferStep = 0

    /**
     * Together with subscribe, this keeps a second transfer from starting while one runs.
     */
    var doDataTransfer = false

    /**
     * This ends with "/", so file names are appended directly, as in "setting_trans_log.log".
     */
    val transferLogDir = BaseApplication.getInstance().getLogRootPath() + "/connection/"

    /**
     * An empty value means no directory has been chosen yet. Each branch replaces it with its own
     * timestamped directory.
     */
    var tmpPath = ""

    private val whatsappJNI = WhatsappJNI()

    /**
     * This is the running transfer job. An active job blocks startTransfer.
     */
    var subscribe: Job? = null
}
