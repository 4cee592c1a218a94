package com.cydalin.googlecloud.util

import android.content.Context
import com.cydalin.googlecloud.data.WaBackupData
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.TimeUnit
import mt.cydalin.baselibrary.utils.klog.KLog

/**
 * Session housekeeping of the Google Drive flow.
 */
class CloudHelper private constructor() {

    /**
     * Readies a fresh login: signs the Google account out and forgets the backup chosen before, so
     * the step screen starts again at its login page. Blocking: call it off the main thread.
     */
    fun prepare(context: Context) {
        try {
            Tasks.await(SignInHelper.client(context).signOut(), SIGN_OUT_TIMEOUT_S, TimeUnit.SECONDS)
        } catch (e: Exception) {
            KLog.e("CloudHelper", "prepare: sign out failed: $e")
        }
        WaBackupData.clearSelected(context)
    }

    companion object {
        private const val SIGN_OUT_TIMEOUT_S = 10L

        val instance: CloudHelper by lazy { CloudHelper() }
    }
}
