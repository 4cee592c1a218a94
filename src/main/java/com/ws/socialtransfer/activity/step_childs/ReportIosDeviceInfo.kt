/*
 * Fetches iOS device base info for a uuid and node, saves parts of it and reports the device to
 * analytics. It stores the unique device ID, the free data capacity and the major system version
 * in SaveUtils. The model name comes from a bundled asset map keyed by ProductType and is reported
 * along with the total and free capacity. A null baseInfo skips all of this, and exceptions inside
 * the block are logged and swallowed. showSuccess on the main thread then runs in both cases.
 */
package com.ws.socialtransfer.activity.step_childs

import android.text.TextUtils
import com.ws.socialtransfer.ToIosApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog
import mt.cydalin.baselibrary.utils.sparrow.AppAnalytics
import mt.cydalin.baselibrary.utils.sparrow.SparrowAnalytics
import utils.JsonFileUtils

/**
 * 获取iOS设备基本信息,保存并上报,完成后在主线程显示连接成功.
 */
suspend fun ConnectActivity.reportIosDeviceInfo(uuid: String, nodeId: Int){
    // This call is outside the try block, so an exception from it propagates and showSuccess never
    // runs.
    val baseInfo = ToIosApplication.getInstance().connectManager.getBaseInfo(uuid, nodeId)
    KLog.e(TAG, "ios baseInfo info :--$baseInfo")
    try {
        if (baseInfo != null) {
            val uniqueDeviceID = baseInfo.UniqueDeviceID
            KLog.e("uniqueDeviceID--$uniqueDeviceID")
            // An empty ID is not stored, so any earlier saved key_uuid value stays in place.
            if (!TextUtils.isEmpty(uniqueDeviceID)) {
                SaveUtils.getInstance(UIUtils.getContext()).putString("key_uuid", uniqueDeviceID)
            }

            //IPhone剩余空间
            SaveUtils.getInstance(UIUtils.getContext())
                .putLong("DataAvailableCapacity", baseInfo.DataAvailableCapacity)
            //IPhone系统版本
            val productVersion = baseInfo.ProductVersion
            // Only the leading number is kept, so "16.4.1" is saved as 16. A non-numeric first
            // part makes toInt throw, which skips the rest of the block.
            val split = productVersion.split(".")
            if (split.isNotEmpty()) {
                val deviceVersion = split[0].toInt()
                SaveUtils.saveDeviceVersion(deviceVersion)
            }
            // The asset map is read on every call.
            val file = UIUtils.getContext().assets.open("app_ios_names.json")
            val readToString = JsonFileUtils.toString(file)
            //解析的全部的型号名称
            val mapNames = JsonFileUtils.parseMap(readToString)

            KLog.e("initConnectInfo--$mapNames")

            // The model is empty when the map failed to parse, and null when ProductType has no
            // entry in the map. Capacities are sent as formatted size strings.
            SparrowAnalytics.getInstance().collectExperience(
                AppAnalytics.Device_Connect, AppAnalytics.Connect_Done_iOS, AppAnalytics.iOS_Device_Model,
                if (mapNames != null) mapNames[baseInfo.ProductType] else "", AppAnalytics.iOS_Device_Capacity, FileUtils.fileLengthFormat(baseInfo.DiskTotalCapacity),
                AppAnalytics.iOS_Device_Remaining_Capacity, FileUtils.fileLengthFormat(baseInfo.DataAvailableCapacity)
            )
            KLog.i(
                TAG,
                "SystemDiskCapacity--" + baseInfo.SystemDiskCapacity
                        + "--DiskTotalCapacity--" + baseInfo.DiskTotalCapacity
                        + "--DataTotalCapacity--" + baseInfo.DataTotalCapacity
                        + "--DataAvailableCapacity--" + baseInfo.DataAvailableCapacity
                        + "--DataUsedCapacity--" + baseInfo.DataUsedCapacity
                        + "----------------------------------------------ProductType--"
                        + baseInfo.ProductType + "--ProductName--" + baseInfo.ProductName
                        + "--DeviceName--" + baseInfo.DeviceName + "--HardwareModel--"
                        + baseInfo.HardwareModel
            )
        }
    }catch (e:Exception){
        // The error is only logged, so a partial save still continues to the success state below.
        KLog.e("e:$e")
        e.printStackTrace()
    }

    // The UI update is moved to the main dispatcher because this suspend function may run on
    // another dispatcher.
    withContext(Dispatchers.Main){
        showSuccess()
    }
}
