/*
 * Chooses the extras and saved settings that go with the next screen's intent, then starts that
 * screen. When a phone code is stored, work in guideActivity runs on the IO dispatcher and is
 * awaited, and a true result adds hadParseDb to the intent. The branch with a crypt file also
 * saves a path and a time through SaveUtils. startActivity runs whether or not a phone code is
 * stored.
 */
package com.ws.socialtransfer.activity

import android.content.Intent
import android.text.TextUtils

import com.ws.socialtransfer.util.n

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

import mt.cydalin.baselibrary.base.BaseActivity
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.NumberUtils
import mt.cydalin.baselibrary.utils.SaveInstanceUtil
import mt.cydalin.baselibrary.utils.SaveUtils

suspend fun CoroutineScope.ToNextPage(guideActivity: Crypt15GuideActivity, cryptDocFile: c.e.a.a?, toIntent: Intent, activity: BaseActivity) {
    val phoneCode = SaveInstanceUtil.getInstance().phoneCode
    // A null or empty phone code skips all parsing, so the intent leaves without hadParseDb.
    if (!TextUtils.isEmpty(phoneCode)) {
        if (cryptDocFile != null) {
            //代表有备份
            //拿到数据库信息，然后提取到wutsfile文件夹  耗时操作
            //在协程内部声明一个协程
            val getHadParseDb = async(context = Dispatchers.IO) {
                guideActivity.AnalyticTask(cryptFile = cryptDocFile)
            }.await()
            if (getHadParseDb) {
                //要将对应的文件名保存在SaveUtils中
                val targetMsgDbPath = FileUtils.getStorageDir() + "/" + cryptDocFile.j()!!
                SaveUtils.saveWutsFilePath(targetMsgDbPath)
                toIntent.putExtra("hadParseDb", true)
            }
            // The time is saved even when parsing returned false.
            val cryptTime = NumberUtils.toLong(cryptDocFile.o())
            SaveUtils.setWhatsAppCryptTime(cryptTime)

        } else {
            // This branch is reached only when cryptDocFile is null, so noCryptDocTask receives
            // null.
            val getHadParseDb = async(context = Dispatchers.IO) {
                guideActivity.noCryptDocTask(cryptFile = cryptDocFile, toIntent, activity)
            }.await()
            if (getHadParseDb) {
                toIntent.putExtra("hadParseDb", true)
            }

        }


    }
    val transBusiness = SaveUtils.isTransBusiness()
    if (transBusiness) {
        // This call happens only when the saved business flag is true, and before the activity
        // starts.
        n.b()
    }
    activity.startActivity(toIntent)
}
