/*
 * Declares Retrofit endpoints for a user's plans and orders, the devices authorized under a plan,
 * feature codes and SKU information. Retrofit builds the implementation from the annotations. Each
 * method maps to one HTTP request and returns an RxJava Observable of ResponseBean carrying the
 * typed payload. The request is made only when that Observable is subscribed.
 */
package com.cydalin.userinfo.https.order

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
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface CydaLinOrderServer {
    /**
     * 获取用户订单信息
     */
    @GET("v3/plan/plan/owner")
    fun getUserOrderList(
        @Query("busi_id") busiId: String? = "",
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 100
    ): Observable<ResponseBean<OrderListBean>>

    /**
     * 获取当前号码绑定设备列表
     */
    @GET("v3/plan/device")
    fun getUserAuthDeviceList(
        @Query("plan_id") planId: String,
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 10
    ): Observable<ResponseBean<AuthDeviceListBean>>

    /**
     * 批量获取用户授权码
     */
    @GET("v3/plan/feature-code/auth")
    fun getFeatureCodeList(
        @Query("pids") pids: String
    ): Observable<ResponseBean<List<FeatureCodeBean>>>

    /**
     * 添加设备授权码
     */
    @POST("v3/plan/feature-code/device/auth")
    fun postConsumeCode(
        @Body bean: ConsumeCodeBean
    ): Observable<ResponseBean<ConsumeCodeResultBean>>

    /**
     * 验证用户添加设备
     */
    @POST("v3/plan/auth")
    fun attemptToAddDevice(
        @Body reqAuthDeviceBean: ReqAuthDeviceBean
    ): Observable<ResponseBean<RspUserAuthDeviceBean>>

    /**
     * 获取用户授权的设备
     */
    @GET("v3/plan/auth")
    fun getUserAuthDevice(
        @Query("m_pids") mPids: String
    ): Observable<ResponseBean<MutableList<RsqAuthDeviceDetailBean>>>

    /**
     * 移除用户授权的设备
     */
    @DELETE("v3/plan/device/remove")
    fun removeUserAuthDevice(): Observable<ResponseBean<String>>

    /**
     * 获取wsid订单sku信息
     */
    @POST("/v1/tcapi/client/app-buy-page/sku-info")
    fun getWsidSkuInfo(
        @Body bean: WSIDSkuRequestBean
    ): Observable<ResponseBean<WSIDSkuResultBean>>
}
