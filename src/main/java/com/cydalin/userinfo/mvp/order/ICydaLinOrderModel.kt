/*
 * Declares the order and device-authorisation calls that the model exposes, each returning the
 * server's Observable of a ResponseBean. Several parameters have defaults here, and the
 * implementation inherits them, so callers can omit the business id, paging, app id or plan id.
 */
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
import io.reactivex.Observable
import mt.cydalin.baselibrary.bean.ResponseBean
import mt.cydalin.baselibrary.config.AppKeyAndIdConfig

/**
 * Each call returns the service's Observable of a ResponseBean; its data may still be null.
 */
interface ICydaLinOrderModel {

    /**
     * The default busiId is read from AppKeyAndIdConfig on every call that omits it, because
     * Kotlin evaluates default expressions at call time. Omitting both paging arguments asks for
     * page 1 with 100 entries.
     */
    fun getUserOrderList(
        busiId: String = AppKeyAndIdConfig.getInstance().getWSID_BUSI_ID(),
        page: Int = 1,
        pageSize: Int = 100
    ): Observable<ResponseBean<OrderListBean>>

    fun attemptToAddDevice(req: ReqAuthDeviceBean): Observable<ResponseBean<RspUserAuthDeviceBean>>

    /**
     * Like busiId above, the default app id is looked up afresh on each call that leaves pids out.
     */
    fun getUserAuthDevice(pids: String = AppKeyAndIdConfig.getInstance().getAPP_ID()): Observable<ResponseBean<MutableList<RsqAuthDeviceDetailBean>>>

    fun getFeatureCodeList(pid: String): Observable<ResponseBean<List<FeatureCodeBean>>>

    fun removeUserAuthDevice(): Observable<ResponseBean<String>>

    fun getUserAuthDeviceList(plan_id: String = ""): Observable<ResponseBean<AuthDeviceListBean>>

    fun getWsidSkuInfo(body: WSIDSkuRequestBean): Observable<ResponseBean<WSIDSkuResultBean>>

    fun postConsumeCode(body: ConsumeCodeBean): Observable<ResponseBean<ConsumeCodeResultBean>>

}
