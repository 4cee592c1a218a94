package tracking

import mt.cydalin.baselibrary.utils.DataAnalyticsUtil

/**
 * What happened on the way (durations, failure reasons, the backup password steps) in the move
 * from iPhone to Android, sent through DataAnalyticsUtil. The password screen reaches it as
 * settingsInstance.
 */
object ActionTracker {

    private const val FLOW = "To_Android_Action"

    val settingsInstance: ActionTracker get() = this

    /** The iPhone's backups are encrypted (known after the connect). */
    @Volatile
    var needPassword = false
        private set

    private fun send(event: String, label: String = "") = DataAnalyticsUtil.sendEvent(FLOW, event, label)

    fun setNeedPassword(need: Boolean) {
        needPassword = need
        send("Need_Password", need.toString())
    }

    fun reportNeedPassword(need: Boolean) = setNeedPassword(need)

    /** Time from "clear the password" to the next successful connect, in ms. */
    fun trackClearDuration(ms: Long) = send("Clear_Password_Duration", (ms / 1000).toString())

    fun recordTransferDuration(ms: Long) = send("Transfer_Duration", (ms / 1000).toString())
    fun recordFailReason(reason: String) = send("Transfer_Fail_Reason", reason)
    fun recordBackupReadError() = send("Backup_Read_Timeout")
    fun recordRestartIphone() = send("Restart_iPhone")
    fun recordDeviceLost() = send("Device_Lost")

    // backup password page
    fun trackIosCheck(ios14OrLater: Boolean) = send("Password_Page", if (ios14OrLater) "iOS14+" else "iOS13-")
    fun trackForgetPwdClick() = send("Click_Forget_Password")
    fun trackClearPwdSuccess() = send("Clear_Password")
    fun trackWrongPwd() = send("Wrong_Password")
    fun trackPwdDisabled() = send("Password_Disabled")
    fun trackToNext() = send("Password_Cleared_Reconnect")
}
