package report

import mt.cydalin.baselibrary.utils.DataAnalyticsUtil
import mt.cydalin.baselibrary.utils.sparrow.AppAnalytics

/**
 * Reports the steps the desktop app went through (read from its step files) as analytics events
 * of the desktop applet.
 */
object DesktopTaskReporter {

    private fun send(step: String) = DataAnalyticsUtil.sendEvent(AppAnalytics.Desktop_Applet, step)

    fun onClickEntry() = send("Click_Entry")
    fun onStartBackup() = send(AppAnalytics.Desktop_Start_Backup)
    fun onBackupSuccess() = send(AppAnalytics.Desktop_Backup_Success)
    fun onStartTransfer() = send(AppAnalytics.Desktop_Start_Restore)
    fun onTransferSuccess() = send(AppAnalytics.DESKTOP_RESTORE_SUCCESS)
    fun onTransferFail() = send(AppAnalytics.DESKTOP_RESTORE_FAIL)
    fun onTransferCancel() = send(AppAnalytics.Desktop_Restore_Result_Restore_Cancel)
    fun onUnknownStep() = send("Unknown_Step")
}
