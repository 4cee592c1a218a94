package ossconfig

import android.text.TextUtils

import mt.cydalin.baselibrary.network_report.ApiConstant
import mt.cydalin.baselibrary.utils.SaveUtils

/**
 * Kinds of log the OSS log upload sends (the "log_type"/"type" numbers of its requests), and the
 * "a crash log still has to be uploaded" mark, kept in the preferences so that it survives the
 * crash and the next start (the home) uploads it.
 */
object OssUploadType {
    /** Logs sent with a problem report (transfer/connect failures, scan errors). */
    const val TYPE_REPORT = 1

    /** The log of a crash. */
    const val TYPE_CRASH = 2

    private const val KEY_CRASH_LOG_PENDING = "oss_crash_log_pending"

    @JvmStatic
    fun defaultType(): Int = TYPE_REPORT

    /**
     * Log upload needs the report server (ApiConstant's host).
     */
    @JvmStatic
    fun isEnabled(): Boolean = !TextUtils.isEmpty(ApiConstant.getAppHost())

    @JvmStatic
    fun setCrashLogPending(pending: Boolean) {
        SaveUtils.getInstance().putBoolean(KEY_CRASH_LOG_PENDING, pending)
    }

    @JvmStatic
    fun setShouldUploadCrashLog(should: Boolean) = setCrashLogPending(should)

    @JvmStatic
    fun shouldUploadCrashLog(): Boolean = SaveUtils.getInstance().getBoolean(KEY_CRASH_LOG_PENDING, false)
}
