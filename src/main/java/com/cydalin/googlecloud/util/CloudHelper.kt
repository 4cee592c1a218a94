package com.cydalin.googlecloud.util

import android.content.Context
import com.cydalin.googlecloud.data.WaBackupData

/**
 * Session housekeeping of the Google Drive flow.
 */
class CloudHelper private constructor() {

    /**
     * Readies a fresh login: signs the Google account out and forgets the backup chosen before, so
     * the step screen starts again at its login page. Blocking: call it off the main thread.
     */
    fun prepare(context: Context) {
        SignInHelper.signOut(context)
        WaBackupData.clearSelected(context)
    }

    companion object {
        val instance: CloudHelper by lazy { CloudHelper() }
    }
}
