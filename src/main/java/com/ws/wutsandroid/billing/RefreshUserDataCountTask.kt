/*
 * Passes the data path to the database helper and returns the count array it produces unchanged.
 */
package com.ws.wutsandroid.billing

import com.ws.wutsandroid.util.genWsappDb

suspend fun refreshUserDataCountTask(datapath: String): LongArray {
    //获取各个数据的数量
    val geniosdbcount = genWsappDb.geniosdbcount(datapath)
    return geniosdbcount
}
