/*
 * Runs the last parsing stage as a coroutine: for a "_number" SKU it may spend one use from an
 * encrypted counter, once per interval per key UUID, then steps mProgress up by 10 while draining
 * need, refreshing the UI on Main each step, and finally hands off to finishAllWorkAndGoToGuide on
 * Main.
 */
package com.ws.wutsandroid.activity

    internal suspend fun com.ws.wutsandroid.activity.ParseKeyToAndActivity.finishAllWorkAndToDonePage(need: kotlin.jvm.internal.Ref.IntRef) {
        //写入SP的时间数据 每12小时一次
        val sku = mt.cydalin.baselibrary.config.AppKeyAndIdConfig.getInstance().getSKU_GOLD_YEARLY()
        val number = sku.contains("_number")
        if (number && mt.cydalin.baselibrary.utils.SaveUtils.isTransBusiness() == 0) {
            val hashMap = mt.cydalin.baselibrary.utils.SaveUtils.getInstance(mt.cydalin.baselibrary.utils.UIUtils.getContext()).getHashMapData("NUMBER_UUID_MAP", java.lang.Long.TYPE) as java.util.HashMap<String, Long>
            val times = hashMap.get(mt.cydalin.baselibrary.utils.SaveInstanceUtil.getInstance().getKeyUuid()) ?: -1L
            // A UUID with no entry defaults to -1 and passes; otherwise 43200000 ms of server time
            // must have passed since the last recorded write.
            if (times <= 0L || (times > 0L && mt.cydalin.baselibrary.utils.SaveUtils.getServiceTime() - times >= 43200000L)) {
                val time = mt.cydalin.baselibrary.utils.StringUtils.toInt(mt.cydalin.baselibrary.utils.EncryptedFileUtil.readEncryptedFile(), -1)
                // An unparsable file yields -1; any value below 1 is reported with the raw file
                // text, and the decrement below is written regardless.
                if (time < 1) {
                    mt.cydalin.baselibrary.utils.DataAnalyticsUtil.sendEvent("TimeCountError", mt.cydalin.baselibrary.utils.EncryptedFileUtil.readEncryptedFile())
                }
                mt.cydalin.baselibrary.utils.EncryptedFileUtil.writeToEncryptedFile((time - 1).toString())
                val currentTime = mt.cydalin.baselibrary.utils.SaveUtils.getServiceTime()
                hashMap.put(mt.cydalin.baselibrary.utils.SaveInstanceUtil.getInstance().getKeyUuid(), currentTime)
                mt.cydalin.baselibrary.utils.SaveUtils.getInstance(mt.cydalin.baselibrary.utils.UIUtils.getContext()).putHashMapData("NUMBER_UUID_MAP", hashMap)
                mt.cydalin.baselibrary.utils.klog.KLog.d("time write to sp:" + mt.cydalin.baselibrary.utils.SaveInstanceUtil.getInstance().getKeyUuid() + " = " + currentTime)
            }
        }
        // Each pass adds 10 to mProgress and takes 10 from the caller's need; e.g. need 25
        // refreshes at need 15, 5 and -5, so mProgress rises by 30.
        if (need.element >= 0) {
            this.mProgress += 10
            kotlinx.coroutines.delay(1)
            do {
                need.element -= 10
                if (this.mProgress > 999) {
                    this.mProgress = 999
                }
                kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                    this@finishAllWorkAndToDonePage.refreshParseProgress()
                }
                if (need.element < 0) break
                this.mProgress += 10
                kotlinx.coroutines.delay(1)
            } while (true)
        }
        kotlinx.coroutines.delay(350)
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
            this@finishAllWorkAndToDonePage.finishAllWorkAndGoToGuide()
        }
    }
