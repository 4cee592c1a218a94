/*
 * Implements the order model by handing every call to a Retrofit service proxy for the user API
 * base URL. Each method passes its arguments through unchanged and returns the service's
 * Observable as is, so subscribing, threading and error handling are left to the caller.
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
import com.cydalin.userinfo.https.order.CydaLinOrderServer
import io.reactivex.Observable
import mt.cydalin.baselibrary.bean.ResponseBean
import mt.cydalin.baselibrary.config.UserHttpConfig
import mt.cydalin.baselibrary.network.RetrofitFactory

class CydaLinOrderModelImpl : ICydaLinOrderModel {
    /**
     * Built when the instance is constructed; each new CydaLinOrderModelImpl calls the factory's
     * init and create again rather than sharing one field across instances.
     */
    private val server =
        RetrofitFactory.getInstance().init(UserHttpConfig.API_SERVICE_URL).create(
            CydaLinOrderServer::class.java
        )

    /**
     * Default values come from the interface. Named arguments through ICydaLinOrderModel use
     * pageSize, and through this class they use page_size.
     */
    override fun getUserOrderList(busiId: String, page: Int, page_size: Int): Observable<ResponseBean<OrderListBean>> {
        return server.getUserOrderList(busiId, page, page_size)
    }

    override fun attemptToAddDevice(req: ReqAuthDeviceBean): Observable<ResponseBean<RspUserAuthDeviceBean>> {
        return server.attemptToAddDevice(req)
    }

    /**
     * The default pids comes from the interface, so callers that omit it send the configured app
     * id.
     */
    override fun getUserAuthDevice(pids: String): Observable<ResponseBean<MutableList<RsqAuthDeviceDetailBean>>> {
        return server.getUserAuthDevice(pids)
    }

    override fun getFeatureCodeList(pid: String): Observable<ResponseBean<List<FeatureCodeBean>>> {
        return server.getFeatureCodeList(pid)
    }

    override fun removeUserAuthDevice(): Observable<ResponseBean<String>> {
        return server.removeUserAuthDevice()
    }

    /**
     * When called through the interface without an argument, plan_id is the interface's default
     * and is forwarded without any check.
     */
    override fun getUserAuthDeviceList(plan_id: String): Observable<ResponseBean<AuthDeviceListBean>>{
        return server.getUserAuthDeviceList(plan_id)
    }

    override fun getWsidSkuInfo(body: WSIDSkuRequestBean): Observable<ResponseBean<WSIDSkuResultBean>> {
        return server.getWsidSkuInfo(body);
    }

    override fun postConsumeCode(body: ConsumeCodeBean): Observable<ResponseBean<ConsumeCodeResultBean>> {
        return server.postConsumeCode(body)
    }
}
