package com.cydalin.wutsapper.android.activity

import android.content.Intent
import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.ConfigUpdate
import com.google.firebase.remoteconfig.ConfigUpdateListener
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigException
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.cydalin.userinfo.utils.AdjustHelper
import com.cydalin.wutsapper.billing.event.EventManager
import loading.LoadingHelper.LoadingListener
import mt.cydalin.baselibrary.osslog.taskimpl.LogUploadTask
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog
import mt.cydalin.baselibrary.utils.klog.LogFileUtil
import ossconfig.OssCallback
import ossconfig.OssUploadType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class MinFetchIntervalSettings: (FirebaseRemoteConfigSettings.Builder) -> Unit {
    override fun invoke(settings: FirebaseRemoteConfigSettings.Builder) {
        // 30 * 60 gives 1800 seconds, so fetches are throttled to at most one every 30 minutes;
        // the Long operand makes the product a Long.
        settings.minimumFetchIntervalInSeconds = 30 * 60.toLong()
    }
}

class ChooseTransferWayWithFunctionActivity {
    private suspend fun ChooseTransferWayWithFunctionActivity.showEventDialogAndDownload() {
        EventManager.getInstance(getAppContext()).showEventDialog(this.supportFragmentManager)
        EventManager.getInstance(UIUtils.getContext()).downloadEventImage()
    }

    private suspend fun ChooseTransferWayWithFunctionActivity.restartActivityAfterDelay() {
        delay(300)
        withContext(Dispatchers.Main) {
            val intent = Intent(getAppContext(), ChooseTransferWayWithFunctionActivity::class.java)
            // Clearing the task leaves the new instance as the only activity in it; finish() then
            // ends this one.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()
        }
    }

    private suspend fun ChooseTransferWayWithFunctionActivity.checkAdjustUpload() {
        delay(1000)
        AdjustHelper.uploadCheck()
    }

    // Uploads the pending crash log and clears the pending flag once the upload succeeds.
    private suspend fun ChooseTransferWayWithFunctionActivity.checkOssUpload() {
        delay(500)
        if (OssUploadType.shouldUploadCrashLog()) {
            val uploadTask = LogUploadTask(object : OssCallback {
                override fun onOssFailed() {
                }

                override fun onOssSuccess() {
                    // The flag is cleared only on success, so a failed upload leaves it set and
                    // the next check retries.
                    OssUploadType.setShouldUploadCrashLog(false)
                }
            })
            uploadTask.upload(LogFileUtil.getCrashLogBean(""))
        }
    }

    class RemoteConfigListener(private val config: FirebaseRemoteConfig,
                               private val activity: ChooseTransferWayWithFunctionActivity): ConfigUpdateListener {
        override fun onError(error: FirebaseRemoteConfigException) {
            KLog.w(
                "remoteConfig",
                "Config update error with code: " + error.getCode(),
                error
            )
        }

        override fun onUpdate(updateConfig: ConfigUpdate) {
            KLog.d("remoteConfig", "Updated keys: " + updateConfig.getUpdatedKeys())
            // Only a change to month_plan_id triggers activation; an update touching only
            // quarter_plan_id is logged but not activated.
            if (updateConfig.updatedKeys.contains("month_plan_id")) {
                config.activate().addOnCompleteListener {
                    onConfigFetched(config, activity, it)
                }
            }
        }

        private fun onConfigFetched(config: FirebaseRemoteConfig,
                                    activity: ChooseTransferWayWithFunctionActivity,
                                    task: Task<Boolean?>) {
            if (task.isSuccessful) {
                // The result may be null; false means nothing new was activated.
                val updated: Boolean? = task.result
                KLog.d("remoteConfig", "Config params success: " + updated)
            } else {
                KLog.d("remoteConfig", "Config params fail")
            }
            // Both IDs are read and forwarded even when activation failed, in which case they are
            // the previously active values.
            val value1 = config.getString("month_plan_id")
            val value2 = config.getString("quarter_plan_id")
            KLog.d("remoteConfig", "value1=$value1 value2=$value2")

            activity.forwardPlanIds(value1, value2)
        }
    }

    class LoadingDialogListener(private val activity: ChooseTransferWayWithFunctionActivity): LoadingListener{
        override fun onSuccess() {
            activity.dismissLoadingDialog()
            activity.runPermissionRequest()
        }

        override fun onFailure() {
            activity.dismissLoadingDialog()
            activity.runPermissionRequest()
        }

        /**
         * Unlike success and failure, opening only dismisses the dialog and does not start the
         * permission request.
         */
        override fun onOpen() {
            activity.dismissLoadingDialog()
        }

    }
}
