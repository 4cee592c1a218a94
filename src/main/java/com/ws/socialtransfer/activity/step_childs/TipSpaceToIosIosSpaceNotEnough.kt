/*
 * Works out how much more space the iOS device needs, then shows the no-space error page with that
 * amount. Free space comes from baseInfo when present, and otherwise from the saved
 * DataAvailableCapacity. The shortfall is the saved transfer size, plus a 250 MiB margin, minus
 * that free space.
 */
package com.ws.socialtransfer.activity.step_childs

import com.connection.ConnectJNI
import com.ws.socialtransfer.R
import com.ws.socialtransfer.util.PinyinUtil

import kotlin.jvm.internal.Ref

import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog

/**
 * 安卓传ios-ios空间不足
 * */
internal fun TransferActivity.tipSpaceToIosIosSpaceNotEnough(baseInfo: Ref.ObjectRef<ConnectJNI.BaseInfo?>) {
    val _30M:Long= (1024 * 1024 * 250).toLong()
    var iosSpace = SaveUtils.getInstance(context).getLong("DataAvailableCapacity", 0L)
    if (null != baseInfo.element) {
        iosSpace=baseInfo!!.element!!.DataAvailableCapacity
        KLog.d("getBaseInfo success ! iosSpace = ${iosSpace}")
    } else {
        KLog.d("getBaseInfo fail !")
    }
    PinyinUtil.setStoragePermission(hasStoragePermission())
    //传输存储空间弹窗
    val transStore =SaveUtils.getInstance(UIUtils.getContext()).getTransStore()
    var needSpace = transStore.plus(_30M)
    KLog.d(TAG,"transStore =${needSpace} ;iosSpace = ${iosSpace}")
    if(iosSpace>0){
        needSpace-=iosSpace
    }
    KLog.d(TAG,"needSpace1 = ${needSpace} ;")
    // If free space covers the total, the margin is added back, and a value that is still negative
    // shows 262144000. For example, a 1 GiB transfer with 2 GiB free gives -549453824, so that
    // floor applies.
    if(needSpace<0){
        needSpace+=_30M
        KLog.d(TAG,"needSpace2 = ${needSpace} ;")
    }
    if(needSpace<0){
        needSpace=262144000L
        KLog.d(TAG,"needSpace3 = ${262144000L} ;")
    }
    val space_txt = UIUtils.getString(R.string.device_space_transfer,FileUtils.fileLengthFormat(needSpace ))
    showErrorPage(space_txt, TransferActivity.TransferFailType.NoSpacesIphone)
}
