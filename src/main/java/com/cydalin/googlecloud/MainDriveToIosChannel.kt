/*
 * Before the transfer moves to its next screen, this channel runs a login check and, inside a
 * coroutine launched on the activity, checks whether stored backup data reports an update. Every
 * outcome dismisses the loading dialog on the main thread first. Then either a re-backup dialog
 * opens BackupJsonActivity, or control passes to preNextActivityCheckOnElse. sourceType and
 * wutsFileRootPath are not used here.
 */
package com.cydalin.googlecloud

import com.cydalin.googlecloud.data.WaBackupData
import com.cydalin.googlecloud.progress.LoginCheckHelper
import com.cydalin.googlecloud.progress.LoginCheckListener
import com.cydalin.googlecloud.progress.LoginStatus
import com.cydalin.googlecloud.ui.activity.BackupJsonActivity
import com.ws.socialtransfer.activity.MainToIosChannel
import docfile.CryptDocFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mt.cydalin.baselibrary.baseui.IBaseActivity
import mt.cydalin.baselibrary.utils.klog.KLog

class MainDriveToIosChannel : MainToIosChannel("MainDriveToIosChannel") {

    override fun preNextActivityCheck(
        sourceType: Long,
        activity: IBaseActivity,
        wutsFileRootPath: String,
        cryptLastFile: CryptDocFile?
    ) {
        LoginCheckHelper(activity, object : LoginCheckListener {
            override fun onStatusChecked(status: LoginStatus) {
                activity.launch {
                    // Only a successful login looks for a newer backup before going on
                    if (status.state != LoginStatus.loggedInState() || status.code != 0) {
                        // A state other than logged in, or any nonzero code, skips the backup
                        // lookup and takes the default path.
                        withContext(Dispatchers.Main) {
                            activity.dismissLoadingDialog()
                            preNextActivityCheckOnElse(activity, cryptLastFile)
                        }
                        return@launch
                    }
                    val backupData = WaBackupData.loadBackupData(activity)
                    // A null result from loadBackupData counts as no update, so it also ends on
                    // the default path.
                    val hasBackupUpdate = backupData?.hasUpdate(activity) ?: false
                    KLog.d(getLogTag(), "preNextActivityCheck: backupData = $hasBackupUpdate")
                    withContext(Dispatchers.Main) {
                        activity.dismissLoadingDialog()
                        if (hasBackupUpdate) {
                            showReBackupDialog(
                                activity,
                                WaBackupData.latestBackupTime(),
                                cryptLastFile
                            ) {
                                // The dialog is dismissed before BackupJsonActivity starts, and
                                // the start call is passed true.
                                activity.mDialog?.dismiss()
                                BackupJsonActivity.start(activity, true)
                            }
                        } else {
                            preNextActivityCheckOnElse(activity, cryptLastFile)
                        }
                    }
                }
            }
        }, false).check()
    }

    /**
     * When no WhatsApp file is found, this opens Cloud2iosStepActivity.
     */
    override fun showNoWhatsAppFileDialog(activity: IBaseActivity) {
        Cloud2iosStepActivity.start(activity)
    }
}
