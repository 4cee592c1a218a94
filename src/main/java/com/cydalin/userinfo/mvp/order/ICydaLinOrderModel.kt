package com.cydalin.userinfo.mvp.order

import com.cydalin.userinfo.beans.AuthDeviceListBean
import com.cydalin.userinfo.beans.ConsumeCodeBean
import com.cydalin.userinfo.beans.ConsumeCodeResultBean
import com.cydalin.userinfo.beans.FeatureCodeBean
import com.cydalin.userinfo.beans.OrderListBean
import com.cydalin.userinfo.beans.ReqAuthDeviceBean
import com.cydalin.userinfo.beans.RspUserAuthDeviceBean
import com.cydalin.userinfo.beans.RsqAuthDeviceDetailBean
import com.cydalin.userinfo.beans.WSIDSkuRequestBean
import com.cydalin.userinfo.beans.WSIDSkuResultBean
import l8.o_2
import mt.cydalin.baselibrary.bean.ResponseBean
import mt.cydalin.baselibrary.config.AppKeyAndIdConfig

/**
 * Each call returns an o_2 wrapping a nullable ResponseBean whose payload is nullable too.
 */
interface ICydaLinOrderModel {

    /**
     * The default busiId is read from AppKeyAndIdConfig on every call, not once. Paging starts at
     * 1, and one call asks for up to 100 orders.
     */
    fun getUserOrderList(
        busiId: String = AppKeyAndIdConfig.getInstance().getWSID_BUSI_ID(),
        page: Int = 1,
        pageSize: Int = 100
    ): o_2<ResponseBean<OrderListBean?>?>

    fun attemptToAddDevice(req: ReqAuthDeviceBean): o_2<ResponseBean<RspUserAuthDeviceBean?>?>

    /**
     * The default pids is the configured app id, read each time the call is made.
     */
    fun getUserAuthDevice(pids: String = AppKeyAndIdConfig.getInstance().getAPP_ID()): o_2<ResponseBean<MutableList<RsqAuthDeviceDetailBean>?>?>

    fun getFeatureCodeList(pid: String): o_2<ResponseBean<MutableList<FeatureCodeBean?>?>?>

    fun removeUserAuthDevice(): o_2<ResponseBean<String?>?>

    fun getUserAuthDeviceList(plan_id: String = ""): o_2<ResponseBean<AuthDeviceListBean?>?>

    fun getWsidSkuInfo(body: WSIDSkuRequestBean): o_2<ResponseBean<WSIDSkuResultBean?>?>

    fun postConsumeCode(body: ConsumeCodeBean): o_2<ResponseBean<ConsumeCodeResultBean?>?>

}
