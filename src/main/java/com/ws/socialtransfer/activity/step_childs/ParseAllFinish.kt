/*
 * Wraps up a successful parse: a crypt15 decoder key is renamed to decoder_success, the progress
 * wheel climbs in steps on the main thread, then the next page opens.
 */
package com.ws.socialtransfer.activity.step_childs

import java.io.File

import com.ws.socialtransfer.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.widget.ProgressWheel

suspend fun ParseKeyActivity.parseAllFinish(need: Int){
    var need = need
    //parse all success
    //for crypt15 keep the working decoder key as decoder_success
    val decoderKey = File(FileUtils.getPath64ByteKeyToIos("decoder"))
    if (decoderKey.exists()){
        val wutsFilePath = SaveUtils.getWutsFilePath()
        if (wutsFilePath.contains("crypt15")){
            FileUtils.reName(decoderKey, FileUtils.getPath64ByteKeyToIos("decoder_success"))
        }

    }
    // Need 25 loops at 25, 15 and 5, adding 30; negative need adds nothing.
    while (need >= 0) {
        mProgress += 10
        delay(1)
        need -= 10
        // Caps mProgress at 999 so the wheel shows at most 99.9.
        if (mProgress > 999) mProgress = 999
        withContext(Dispatchers.Main) {
            findViewById<ProgressWheel>(R.id.parse_progressbar).setProgress(mProgress / 10F)
        }
    }
    delay(350)
    withContext(Dispatchers.Main) {
        findViewById<ProgressWheel>(R.id.parse_progressbar).setProgress(99F)
        // Navigation is skipped while paused.
        if (!activityOnPause)
            goToNextPage()
    }
}
