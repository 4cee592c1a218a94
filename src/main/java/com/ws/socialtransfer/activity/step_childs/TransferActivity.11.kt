package com.ws.socialtransfer.activity.step_childs

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import com.connection.ConnectJNI
import com.ws.socialtransfer.R
import com.ws.socialtransfer.activity.AllStepActivity
import com.ws.socialtransfer.fragment.TransferingFragment
import com.ws.socialtransfer.util.ToIosDataUploadUtil
import com.ws.socialtransfer.util.RestorePacketHelper
import java.lang.ref.SoftReference
import kotlinx.coroutines.launch
import mt.cydalin.baselibrary.base.BaseFragment
import mt.cydalin.baselibrary.baseui.IBaseFragment
import mt.cydalin.baselibrary.utils.SaveInstanceUtil
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog
import mt.cydalin.baselibrary.utils.sparrow.AppAnalytics

class TransferActivity : BaseFragment(), ConnectJNI.IOnConnect, ConnectJNI.onTransferCallBack, IBaseFragment.FragmentListener<TransferActivity.TransferPage> {
    enum class TransferPage {
        WhatsappInstaled, OpenFindMyPhone, UnlockPhone, Transfering, TransferDone, StartTransfer, Failed, NoTmp, DeniedAuth, Auth
    }

    enum class TransferFailType {
        NoSpacesAndroid, NeedReconnect, RestartIphone, RestartApp, NoSpacesIphone, TransferRetry, NoInstallWhatsApp, NeedPassWord, ToAndroidRetry, NoSpacesAndroidToAndroid
    }

    var doTransferStep: Int = 0
    var errorCode: Int = 0
    var progressNum: Int = 1
    var currentFragment: IBaseFragment? = null
    private var cancelTaskCount = 0
    var isDeviceDisConnect: Boolean = false
    var doDataTransfer: Boolean = false
    var redirectDone: Boolean = false
    var tmpPath = ""
    /**
     * Gate for the failure dialog on back press. ableShow() is true at most once: it clears
     * needShow, and showFlag stays set, so later needShow requests never show it again.
     */
    private inner class NeedShowFailedDialogOnBackPress {
        var showFlag: Boolean = false
        var needShow: Boolean = false
        fun ableShow(): Boolean {
            val able = needShow && !showFlag
            if (able) {
                showFlag = true
                needShow = false
            }
            return able
        }
    }

    var isTransToAndroid: Boolean = false
    /**
     * Holds the fragment through a SoftReference. If it has been cleared, the message is dropped
     * without any handling or logging.
     */
    class MyHandle(looper: Looper, activity: TransferActivity) : Handler(looper) {
        private var activitySoftRef: SoftReference<TransferActivity>

        init {
            activitySoftRef = SoftReference(activity)
        }

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            val activity = activitySoftRef.get()
            if (activity != null) {
                when (msg.what) {
                    256 ->{
                        KLog.d(activity.TAG, "mHandler--KEY PROGRESS--message progress_cb:" + activity.progressNum)
                        val fragment = activity.currentFragment
                        fragment?.let {
                            KLog.d(activity.TAG, "currentFragment is "+ fragment.javaClass.simpleName)
                        }?: KLog.e(activity.TAG, "currentFragment is null")
                        if (activity.currentFragment is TransferingFragment) {
                            (activity.currentFragment as TransferingFragment).showProcess(activity.progressNum)
                        }
                    }
                    259 -> {
                        // Cleared before the result is checked, so a later 512 step cannot call
                        // finishTransfer after this end message.
                        activity.doDataTransfer = false
                        // obj must be a Boolean or null. Only an explicit true counts as success.
                        if (msg.obj != null && msg.obj as Boolean) {
                            KLog.d(activity.TAG, "mHandler--KEY_MEG_END-msg.obj is true")
                            // redirectDone makes the done page open only once, even if 259 arrives
                            // again.
                            if (!activity.redirectDone) {
                                // 发送数据传输完成的Event
                                activity.sendEvent(AppAnalytics.Home_Action, "Data_Transfer_Finish", "OTG")
                                activity.doTransferStep = 0
                                activity.progressNum = 100
                                activity.redirectDone = true
                                KLog.d(activity.TAG, "mHandler--KEY_MEG_END--startActivity")
                                activity.finishReport()
                                val bundle = Bundle()
                                bundle.putString("tmpPath", activity.tmpPath)
                                activity.toNextPage(AllStepActivity.StepPage.TransferDone, bundle)
                                activity.resetPage()
                            }
                        } else {
                            KLog.e(activity.TAG, "mHandler--KEY_MEG_END-msg.obj is null or false,errorCode:" + activity.errorCode + "，msg:" + msg)
                            // These codes return without showing the failed page.
                            if (activity.errorCode == -37 || activity.errorCode == -6 || activity.errorCode == 106 || activity.errorCode == 200) {
                                return
                            }
                            // Together with the check above, the failed page appears only when
                            // errorCode is 0 or -101010. Only -101010 adds the merge-fail text.
                            if (activity.errorCode != 0 && activity.errorCode != -101010) {
                                return
                            }
                            activity.setNewFragment(TransferPage.Failed, msg = if (activity.errorCode == -101010) UIUtils.getString(R.string.merge_fail_continue_dialog) else "")
                            activity.sendReport("transfer failed report", "socialAppAndroidToIOS return false,the processNum is" + activity.progressNum)
                        }
                    }
                    257 -> {
                        KLog.d(activity.TAG, "mHandler--KEY_STEP--message step:" + msg.arg1 + " result:" + msg.arg2)
                        activity.recordErr(msg)
                        val instance: ToIosDataUploadUtil = ToIosDataUploadUtil
                        instance.reportSocialStep(msg.arg1, activity.TAG)
                        when (msg.arg1) {
                            // 生成备份包的开始和结束
                            16 -> {
                                KLog.d(activity.TAG, "StartMakeRestorePacket_SocialStep:开始生成备份")
                                SaveUtils.setToIosStepFirstPath(activity.tmpPath)
                                // Steps 16 and 32 must build the same path, tmpPath plus "/" plus
                                // keyUuid, so start and end refer to one packet.
                                RestorePacketHelper.startMakePacket(activity.tmpPath + "/" + SaveInstanceUtil.getInstance().keyUuid)
                            }

                            32 -> {
                                KLog.d(activity.TAG, "EndMakeRestorePacket_SocialStep:生成备份完成")
                                SaveUtils.setToIosStepFirstPath(activity.tmpPath)
                                RestorePacketHelper.endMakePacket(activity.tmpPath + "/" + SaveInstanceUtil.getInstance().keyUuid)
                                activity.launch { packetFinishedRoutine(activity, msg) }
                            }


                            1024 -> {
                                val socialOsType: Int = msg.arg2
                                KLog.d(activity.TAG,"Init_SocialStep:初始化，会返回设备版本的首位， iOS" + socialOsType)
                                // Only positive values are reported. Zero or negative is ignored.
                                if (socialOsType > 0) {
                                    instance.reportIosVersion(socialOsType)
                                }
                            }

                            64 -> {
                                // The conversion event is sent only when the step result in arg2
                                // is 0.
                                if (msg.arg2 == 0) {
                                    // 发送数据转换完成的Event
                                    activity.sendEvent(AppAnalytics.Home_Action, "Data_Covert_Finish", "OTG")
                                }
                            }

                            128 -> {
                                KLog.d(activity.TAG, "EndRestore_SocialStep:还原备份完成")
                                activity.launch { restoreFinishedRoutine(activity, msg) }
                            }

                            512 -> {
                                // Skipped once isTransToAndroid is set. Clearing doDataTransfer
                                // first means repeated 512 steps finish the transfer only once.
                                if (!activity.isTransToAndroid && activity.doDataTransfer) {
                                    activity.doDataTransfer = false
                                    activity.progressNum = 100
                                    KLog.d(activity.TAG, "Completed_SocialStep:完成传输")
                                    activity.finishTransfer(msg)
                                }
                            }
                        }
                    }
                    4097 -> {
                        KLog.e(activity.TAG, "mHandler--KEY_STEP_ANDROID--message step:" + msg.arg1 + " result:" + msg.arg2)
                        // Android success is recognised by text in obj. It needs "Manifest" with
                        // step 205, or "BACKUP_E_FILTER_COMPLETE" with step 1. Anything else is
                        // recorded as an error.
                        if ((msg.arg1 == 205
                                        && msg.obj != null
                                        && !TextUtils.isEmpty(msg.obj.toString())
                                        && msg.obj.toString().contains("Manifest"))
                                || (msg.arg1 == 1
                                        && msg.obj != null
                                        && !TextUtils.isEmpty(msg.obj.toString())
                                        && msg.obj.toString().contains("BACKUP_E_FILTER_COMPLETE"))
                        ) {
                            SaveUtils.saveMergeToAndTransResult(true, SaveInstanceUtil.getInstance().getKeyUuid())
                            val msg1 = Message()
                            msg1.what = 4099
                            msg1.obj = true
                            // The end is posted to this same handler as 4099 with true, one second
                            // later.
                            sendMessageDelayed(msg1, 1000)
                        } else activity.recordErrToAndroid(msg)
                    }
                    4099 -> {
                        KLog.e(activity.TAG, "KEY_MEG_END_ANDROID--" + msg)
                        // A null obj makes the message do nothing. A non-null obj must be a
                        // Boolean.
                        msg.obj?.let {
                            if (it as Boolean) {
                                activity.checkToAndroidDataAndToNextStep()
                            } else {
                                // Set before the error filter, so later 512 steps are ignored even
                                // when no failed page is shown.
                                activity.isTransToAndroid = true
                                // 这些错误码不跳转失败页
                                KLog.e(activity.TAG, "handleMessage: errorCode--" + activity.errorCode + "--isDeviceDisConnect--" + activity.isDeviceDisConnect)
                                // This list differs from the one used for 259. It also covers 105,
                                // 3 and -40.
                                if (activity.errorCode == -37 || activity.errorCode == -6 || activity.errorCode == 106 || activity.errorCode == 105 || activity.errorCode == 200 || activity.errorCode == 3 || activity.errorCode == -40) {
                                    return
                                }
                                activity.setNewFragment(TransferPage.Failed)
                            }
                        }
                    }
                    4096 -> {
                        // checkLastSpace runs on every Android progress message, whichever page is
                        // shown.
                        activity.checkLastSpace()
                        if (activity.currentFragment is TransferingFragment) {
                            KLog.e(activity.TAG, "mHandler--KEY_PROGRESS_ANDROID--message progress_cb:" + msg.arg1)
                            (activity.currentFragment as TransferingFragment).showProcess(activity.progressNum)
                        } else {
                            KLog.e(activity.TAG, "mHandler--KEY_PROGRESS_ANDROID--message progress_cb:" + msg.arg1 + "，page error ，no in transfering page")
                        }
                    }
                    261 -> activity.waitForRestartTask()
                    // The transfer starts only while progressNum is still at most 1.
                    4100 -> if (activity.progressNum <= 1) {
                        activity.startIosToAndroidTransfer()
                    } else {
                        // Removing pending 4100 messages keeps at most one recheck queued.
                        removeMessages(4100)
                        // Reschedules while the count is 0, 1 or 2, giving at most three 60-second
                        // rechecks. After that, 4100 stops rescheduling itself.
                        if (activity.cancelTaskCount < 3) {
                            // 进度大于1时，60秒后再检查一次
                            sendEmptyMessageDelayed(4100, 60 * 1000)
                        }
                        activity.cancelTaskCount++
                    }
                }
                KLog.d("MyHandle dealing")
            }
        }

    }
}
