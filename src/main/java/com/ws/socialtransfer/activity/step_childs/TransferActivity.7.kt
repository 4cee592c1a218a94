package com.ws.socialtransfer.activity.step_childs

import android.os.Message
import android.text.TextUtils
import com.connection.ConnectJNI
import com.connection.ConnectJNIUtil
import com.ws.socialtransfer.ToIosApplication
import com.ws.socialtransfer.util.PinyinUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mt.cydalin.baselibrary.BaseApplication
import mt.cydalin.baselibrary.base.BaseFragment
import mt.cydalin.baselibrary.baseui.IBaseFragment
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.GlobalExecutorService
import mt.cydalin.baselibrary.utils.SaveInstanceUtil
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.ToastUtil
import mt.cydalin.baselibrary.utils.ToolUtil
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog

// The transfer start-up and the periodic progress check of the iOS-to-Android
// transfer screen. The rest of the class uses these members:
//   private fun checkLastSpace(): Boolean
//   fun getTmpIosDbPath(): String
//   fun lostDeviceConnect()
//   fun setNewFragment(page: TransferPage, z: Boolean = false, s2: String? = null): Boolean
//   private fun setScreenBrightnessValue()
//   class MyHandle : Handler
class TransferActivity : BaseFragment(), ConnectJNI.IOnConnect, ConnectJNI.onTransferCallBack,
    IBaseFragment.FragmentListener<TransferActivity.TransferPage> {
    var tmpPath: String = ""
    val transferLogDir: String = BaseApplication.instance.logDirPath + "/connection/"
    var originBattery = 0f
    var transferTime = -1
    var progressNum = 1
    var progressPreviousNum = 1
    var mHandler: MyHandle? = null
    var isDeviceDisConnect = false
    private var isCheckFindMyPhone = false
    private var cancelTaskCount = 0

    /**
     * 剩余空间检查次数
     */
    private var androidSpaceCheckCount = 0

    var errorCode = 0

    private var finishResult = -1

    enum class TransferPage {
        WhatsappInstaled,
        OpenFindMyPhone,
        UnlockPhone,
        Transfering,
        TransferDone,
        StartTransfer,
        Failed,
        NoTmp,
        DeniedAuth,
        Auth
    }

    companion object {
        private var isInThePage = false
        private var checkTime = 1
    }

    fun startIosToAndroidTransfer() {
        val current = ToolUtil.batteryFormatIntervalStr(originBattery)
        sendEvent("Merge_Battery", current)
        SaveUtils.saveMergeBattery(originBattery)
        // Resets per-run state so values from a previous attempt do not leak into this one.
        finishResult = -1
        cancelTaskCount = 0
        errorCode = 0
        KLog.e(
            TAG,
            "startTransfer:KEY_UUID---" + SaveInstanceUtil.getInstance().keyUuid + "--KEY_ID--" + SaveInstanceUtil.getInstance().keyId
        )

        // A lost device ends the start-up before the space check and before the page switches to
        // Transfering.
        if (isDeviceDisConnect) {
            KLog.d("startTransfer but device lost")
            lostDeviceConnect()
            return
        }

        //检查剩余空间
        androidSpaceCheckCount = 5
        if (!checkLastSpace()) return

        ToastUtil.getInstance().cancel()
        setScreenBrightnessValue()
        setNewFragment(TransferPage.Transfering)
        launch {
            transferTime = PinyinUtil.currentTimeSeconds()
            withContext(Dispatchers.Main) {
                initTransferConnection(this@TransferActivity)
            }
            //iOS备份到本地
            var result = 0
            // Any exception leaves result at 0, so it is reported as a failure like a false
            // return.
            try {
                SaveUtils.setStartTransTime(System.currentTimeMillis())
                // A non-empty tmpPath is reused; otherwise the directory is named by the current
                // time.
                if (TextUtils.isEmpty(tmpPath)) {
                    tmpPath = BaseApplication.instance.whatsAppDataPath + "/tmp/" + System.currentTimeMillis()
                }
                errorCode = 0
                isCheckFindMyPhone = true
                KLog.d("Check Find My Phone")
                // The store value passed is startStore when it exceeds 10, else transStore.
                val socialAppAndroidToIOS2 = ToIosApplication.instance.connectManager.socialAppAndroidToIOS2(
                    SaveInstanceUtil.getInstance().keyUuid,
                    SaveInstanceUtil.getInstance().keyId,
                    FileUtils.getWutsAppRootPath(""),
                    tmpPath,
                    ConnectJNIUtil.getSocialId(),
                    transferLogDir,
                    SaveUtils.getIsTry(),
                    if (SaveUtils.getInstance(UIUtils.getContext()).startStore > 10) SaveUtils.getInstance(
                        UIUtils.getContext()
                    ).startStore else SaveUtils.getInstance(UIUtils.getContext()).transStore,
                    1
                )
                // The flag is true only while the first native call is running.
                isCheckFindMyPhone = false
                PinyinUtil.deleteFile(tmpPath)
                // Cleared after deletion so the next run builds a fresh timestamped directory.
                tmpPath = ""
                //iOS备份结束
                if (socialAppAndroidToIOS2) {
                    errorCode = 0
                    //开始安卓端插入数据
                    result = if (ToIosApplication.instance.connectManager.socialAppIOSBackupToAndroid(
                            SaveInstanceUtil.getInstance().keyUuid,
                            SaveInstanceUtil.getInstance().keyId,
                            getTmpIosDbPath(),
                            transferLogDir,
                            ConnectJNIUtil.getSocialDBId()
                        )
                    ) {
                        1
                    } else {
                        0
                    }
                    KLog.e(TAG,"startTransfer--result:${result==1}--isDeviceDisConnect--$isDeviceDisConnect")
                    SaveUtils.saveMergeToAndTransResult(result==1,SaveInstanceUtil.getInstance().keyUuid)
                } else {
                    KLog.e(TAG, "restore connect init fail")
                    result = 0
                }
            } catch (e: Exception) {
                e.printStackTrace()
                KLog.e(TAG, "startTransfer--socialAppAndroidToIOS e:$e")
            }
            if (result == 1) {
                progressNum = 50
            }
            // Maps result to finishResult, where 0 means success and 1 means failure. For example,
            // result 1 gives 0 and result 0 gives 1. It stays -1 until a run finishes.
            finishResult = result xor 1
            // The outcome is posted only while the fragment runs and this coroutine is still
            // active. The message carries a Boolean that is true on success.
            if (isFragmentRunning && isActive) {
                KLog.d(TAG, "startTransfer--Handler res")
                val message = Message()
                message.what = 4099
                message.obj = result == 1
                mHandler?.sendMessageDelayed(message, 200)
            }
        }
    }
    /**
     * 进度三分钟没有增加时，将进度加一并上报事件
     */
    private fun startTimeTask() {
        GlobalExecutorService.execute {
            // The loop ends once the page is left or the handler is cleared.
            while (isInThePage && mHandler != null) {
                try {
                    Thread.sleep(3000)
                } catch (ignored: Exception) {
                }
                checkTime++
                KLog.i(
                    "time check  checkTime=" + checkTime + "  progressNum=" + progressNum + " progressPreviousNum=" + progressPreviousNum
                )
                // The counter restarts at 1 and is bumped after each 3 s sleep, so 60 is reached
                // after 59 sleeps, about 177 s, roughly three minutes.
                if (isInThePage && checkTime == 60) {
                    checkTime = 1
                    // Progress is nudged only when it has stalled for a whole window, has moved
                    // past its initial 1, and is under 95. A nudge therefore never lifts it above
                    // 95.
                    if (progressNum == progressPreviousNum && progressNum != 1 && progressNum < 95) {
                        progressNum += 1
                        sendEvent("Three_Min_Loading","")
                        val m = Message()
                        m.what = 0x100
                        m.arg1 = progressNum
                        mHandler?.sendMessage(m)
                    }
                    // Updated at the end of every window, so the stall test compares against the
                    // value from the previous three-minute window.
                    progressPreviousNum = progressNum
                }
            }
        }
    }
}
