/*
 * Works out which Wutsapper licenses the signed-in user holds, binds this device to them, and
 * reports the outcome to an IOrderView. The main path starts at getUserOrderList, which sorts
 * server orders into WA, WB, WA+WB and other slots and folds them into a purchase state. A state
 * of -1 falls back to getUserOrderListFeature, which reads feature codes for the two product ids
 * instead. While the stored flag user_had_auth_device is false, the device is bound through
 * attemptToAddDevice (orders) or postConsumeCode (feature codes), and only an accepted, unexpired
 * result sets the flag and calls setIsPurchase; once the flag is set, setIsPurchase is called
 * directly. Other entry points list and remove bound devices, cache two sku prices once an access
 * token exists, and report a purchase token before reloading the orders.
 */
package com.cydalin.userinfo.mvp.order

import android.text.TextUtils
import com.adjust.sdk.Adjust
import com.trello.rxlifecycle3.android.ActivityEvent
import com.cydalin.userinfo.R
import com.cydalin.userinfo.beans.AuthDeviceListBean
import com.cydalin.userinfo.beans.ConsumeCodeBean
import com.cydalin.userinfo.beans.ConsumeCodeResultBean
import com.cydalin.userinfo.beans.FeatureCodeBean
import com.cydalin.userinfo.beans.GoogleVerifyResponseBean
import com.cydalin.userinfo.beans.OrderBean
import com.cydalin.userinfo.beans.OrderListBean
import com.cydalin.userinfo.beans.ReqAuthDeviceBean
import com.cydalin.userinfo.beans.ReqReportGoogleOrderBean
import com.cydalin.userinfo.beans.RspUserAuthDeviceBean
import com.cydalin.userinfo.beans.RsqAuthDeviceDetailBean
import com.cydalin.userinfo.beans.WSIDSkuBean
import com.cydalin.userinfo.beans.WSIDSkuRequestBean
import com.cydalin.userinfo.beans.WSIDSkuResultBean
import com.cydalin.userinfo.mvp.login.CydaLinLoginModelImpl
import com.cydalin.userinfo.utils.UserUtils
import io.reactivex.Observable
import mt.cydalin.baselibrary.base.BasePresenter
import com.cydalin.userinfo.beans.RspTokenBean
import mt.cydalin.baselibrary.config.AppKeyAndIdConfig
import mt.cydalin.baselibrary.network.RetrofitFactory
import mt.cydalin.baselibrary.utils.DataAnalyticsUtil
import mt.cydalin.baselibrary.utils.DeviceID
import mt.cydalin.baselibrary.utils.RequestCallBack
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.StringUtils
import mt.cydalin.baselibrary.utils.ToastUtil
import mt.cydalin.baselibrary.utils.TransAppUtil
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog
import auth.AccessTokenHolder

/**
 * Each request delivers its result through a callback that calls into orderView with ?., so when
 * no view is attached those view calls are dropped, while toasts shown outside apply still appear.
 */
class OrderPresenter(
    private val lifecycle: Observable<ActivityEvent>?,
    val orderView: IOrderView?
) : BasePresenter(orderView) {
    /**
     * One model instance supplies the request observables for orders, feature codes, device
     * binding and sku info; the token request and the purchase report instead use a new
     * CydaLinLoginModelImpl.
     */
    private val model = CydaLinOrderModelImpl()

    companion object {
        // License names are compared against the trimmed order name, and an order fills a slot if
        // it matches either the slot's name or any one of the auth_item_id constants listed with
        // it.
        const val Wutsapper_WA_License = "Wutsapper_WA_License"
        const val Wutsapper_WA_License_Id_1: Long = 3870
        const val Wutsapper_WA_License_Id_2: Long = 3171
        const val Wutsapper_WA_License_Id_3: Long = 3166	
        const val Wutsapper_WA_License_Id_4: Long = 3165
        const val Wutsapper_WA_License_Id_5: Long = 3164
        const val Wutsapper_WA_License_Id_6: Long = 3160
        const val Wutsapper_WA_License_Id_7: Long = 3159	
        const val Wutsapper_WA_License_Id_8: Long = 2896

        const val Wutsapper_Old = "Wutsapper -Android to iOS   1 Year License"
        // Checked alongside the WA ids, so an order with this auth_item_id fills the WA slot.
        const val Wutsapper_Old_Id: Long = 2869

        const val Wutsapper_WB_License = "Wutsapper_WB_License"
        const val Wutsapper_WB_License_Id_1: Long = 3869

        const val Wutsapper_WA_WB_License = "Wutsapper_WA_WB_License"
        const val Wutsapper_WA_WB_License_Id_1: Long = 3868
        const val Wutsapper_WA_WB_License_Id_2: Long = 3892

		// These product ids are used three ways: as the m_pid of orders that fail the active-order
		// filter, as the pid of feature codes, and joined as "7758,14453" in the device-list and
		// feature-code queries.
		const val Wutsapper_WA_P_Id:Long = 7758
		const val Wutsapper_WB_P_Id:Long = 14453
    }

    // 尝试添加设备
    fun attemptToAddDevice(
        hadPurchase: Int,
        orderWaDetail: OrderBean?, orderWbDetail: OrderBean?, orderWaWbDetail: OrderBean?,
        isWaPid:Boolean=false,
        auth_attr_key:String="consume_device",
        isFirstAttempt:Boolean=true
    ) {

        // Binds this device's client id to the account. The request carries only the client id,
        // auth_attr_key and a pid; hadPurchase and the three orders pass through untouched to
        // setIsPurchase or to the feature-code fallback.
        val s = DeviceID.get_client_id()

        val bean = ReqAuthDeviceBean(s,auth_attr_key)
		// The literal 7758 is the same value as Wutsapper_WA_P_Id and is set on every call,
		// whichever orders were found.
		bean.pid = 7758
        RetrofitFactory.getInstance().parseResponseBean(model.attemptToAddDevice(bean),
            object : RequestCallBack<RspUserAuthDeviceBean> {
                override fun success(data: RspUserAuthDeviceBean) {
                    val curTime = System.currentTimeMillis() / 1000
                    // Both sides are epoch seconds, and an expire_time of 0 is accepted like a
                    // future one. Example: with curTime 1000 and expire_time 900 the check fails,
                    // so no flag is saved and the view gets no call at all.
                    if (data.expire_time == 0L || data.expire_time > curTime) {
                        // Saving this flag is what lets later getUserOrderList and
                        // getUserOrderListFeature runs skip binding and go straight to
                        // setIsPurchase.
                        SaveUtils.getInstance(UIUtils.getContext())
                            .putBoolean("user_had_auth_device", true)

                        orderView?.setIsPurchase(
                            hadPurchase,
                            orderWaDetail,
                            orderWbDetail,
                            orderWaWbDetail
                        )
                    }
                }

                override fun onError(errorMsg: String?, code: Int) {
                    // Every failure is sent to analytics with its message and code before the
                    // branch on the code.
                    DataAnalyticsUtil.sendEvent(
                        "attemptToAddDevice",
                        "onError",
                        "${errorMsg} ${code}"
                    )
                    // Code 211002 wipes the stored user info and hands over to the view's
                    // fullAuthDevice.
                    if (211002 == code) {

                        UserUtils.clearUserInfo()
                        orderView?.fullAuthDevice()
                    } else if (211001 == code) {
						// Code 211001 falls back to the feature-code check with the same
						// arguments. getUserOrderList passes 0 here, so hp starts at 0 there and
						// the state stays 0 whatever codes come back.
						getUserOrderListFeature(
                            hadPurchase,
                            orderWaDetail,
                            orderWbDetail,
                            orderWaWbDetail
                        )
                    } else {

                        // For any other code, user info is cleared, setNetError gets false as its
                        // second argument, and the this_account_has_expired string is shown.
                        UserUtils.clearUserInfo()
                        orderView?.setNetError(errorMsg, false)
                        // The toast sits inside apply, so it appears only when a view is attached.
                        orderView?.apply {
                            ToastUtil.getInstance().show(
                                UIUtils.getString(R.string.this_account_has_expired),
                                true
                            )
                        }
                    }
                }
            }, getScheduler()
        )
    }

    /**
     * Removes only the first device in the returned list. Its device_no is stored as
     * RetrofitFactory's removing-device id before removeUserAuthDevice runs, and that call clears
     * the id when it finishes. An empty or null list does nothing.
     */
    fun getAllAuthDeviceList() {
        RetrofitFactory.getInstance().parseResponseBean(model.getUserAuthDeviceList(),
            object : RequestCallBack<AuthDeviceListBean> {
                override fun success(data: AuthDeviceListBean) {
                    data.list?.let {
                        if (it.isNotEmpty()) {
                            RetrofitFactory.setRemovingDId(it[0].device_no)
                            removeUserAuthDevice()
                        }
                    }
                }

                override fun onError(errorMsg: String?, code: Int) {
                    orderView?.setNetError(errorMsg)
                }
            }, getScheduler()
        )
    }

    fun getUserAuthDeviceList() {
        // Asks for the devices bound under both product ids at once and hands the raw list to the
        // view.
        RetrofitFactory.getInstance().parseResponseBean(model.getUserAuthDevice("${Wutsapper_WA_P_Id},${Wutsapper_WB_P_Id}"),
            object : RequestCallBack<MutableList<RsqAuthDeviceDetailBean>> {
                override fun success(data: MutableList<RsqAuthDeviceDetailBean>) {
                    orderView?.setUserAuthDeviceList(data)
                }

                override fun onError(errorMsg: String?, code: Int) {
                    orderView?.setNetError(errorMsg)
                }
            }, getScheduler()
        )
    }

    /**
     * Requests price info for two fixed sku ids and caches each returned price by sku id: 24171004
     * goes to the quarter setter, 24171003 to the month setter, and other ids are ignored. It is
     * only reached through getWsidSkuInfo, which makes sure a token is stored first.
     */
    private fun getWSIDSku() {
        val request = WSIDSkuRequestBean()
        val list: MutableList<WSIDSkuBean> = java.util.ArrayList()

        val skuItem1 = WSIDSkuBean()
        skuItem1.sku_id = 24171003
        list.add(skuItem1)
        val skuItem2 = WSIDSkuBean()
        skuItem2.sku_id = 24171004
        list.add(skuItem2)

        request.sku_list = list

        RetrofitFactory.getInstance().parseResponseBean(model.getWsidSkuInfo(request),
            object : RequestCallBack<WSIDSkuResultBean> {
                override fun success(data: WSIDSkuResultBean) {
                    try {
                        KLog.d("OrderPresenter", data)

                        // map is used only for its side effects and its result is discarded. Any
                        // exception while reading the list is caught and printed inside the
                        // callback.
                        data.sku_buy_list?.map { item ->
                            //sku_id=24171004
                            if (item.sku_id == 24171004) {
                                SaveUtils.setRussiaQuarterPrice(item.price)
                            } else if (item.sku_id == 24171003) {
                                //sku_id=24171003
                                SaveUtils.setRussiaMonthPrice(item.price)
								
                            }
                        }
                    } catch (e: Throwable) {
                        e.printStackTrace()
                    }
                }

                override fun onError(s: String?, i: Int) {
                    KLog.d("OrderPresenter", s, i)
                }
            }, getScheduler()
        )
    }

    fun getWsidSkuInfo() {
        // A token request runs only when the store has none. On success the token is stored (null
        // if the body was null) and the sku request follows; a token failure is only logged, and
        // the sku request is skipped.
        if (!AccessTokenHolder.tokenStore.hasToken()) {
            //获取token
            val builder = CydaLinLoginModelImpl()
            RetrofitFactory.getInstance().parseResponseBean(builder.getRequestToken(),
                object : RequestCallBack<RspTokenBean> {
                    override fun success(bean: RspTokenBean?) {
                        AccessTokenHolder.tokenStore.token = bean?.access_token
                        getWSIDSku()
                    }

                    override fun onError(errorMsg: String?, code: Int) {
                        KLog.e("生成token失败", "code=${code} msg=${errorMsg}")
                    }
                }
            )
        } else {
            getWSIDSku()
        }
    }


    /**
     * Main entry point. It sorts the first page of orders into slots and folds them into a state:
     * -1 none, 0 combined or WB with another, 1 WA or other alone, 2 WB alone. It then binds the
     * device, reports directly, or falls back to feature codes.
     */
    fun getUserOrderList() {
        // Resets the page counter that loadMoreUserOrderList advances.
        page = 1
        RetrofitFactory.getInstance().parseResponseBean(model.getUserOrderList(page = page),
            object : RequestCallBack<OrderListBean> {
                override fun success(data: OrderListBean) {
                    KLog.d("OrderPresenter", "request order list success, list size:${data.total}")
                    val curTime = System.currentTimeMillis() / 1000
                    var orderWaDetail: OrderBean? = null
                    var orderWbDetail: OrderBean? = null
                    var orderWaWbDetail: OrderBean? = null
                    var orderOther: OrderBean? = null
                    // Set when an order is placed through the m_pid branch, and forwarded as
                    // isWaPid to attemptToAddDevice.
                    var Pre_WaOrder:Boolean=false
					
                    data.list?.let {
                        for (item in it) {
							
                            // An order counts as active only if it has a name or a positive
                            // auth_item_id, belongs to either configured app id (parsed with
                            // StringUtils.toLong), has status 1, and is unexpired (expire_time 0
                            // or later than now in seconds).
                            if ((!TextUtils.isEmpty(item.name) || item.auth_item_id > 0)
                                && (item.product_id == StringUtils.toLong(
                                    AppKeyAndIdConfig.getInstance().getAPP_ID()
                                )
                                        || item.product_id == StringUtils.toLong(
                                    AppKeyAndIdConfig.getInstance().getAPP_ID_MORE()
                                ))
                                && item.status == 1 && (item.expire_time == 0L || item.expire_time > curTime)
                            ) {
                                KLog.d("OrderPresenter", "user has a order=${item.name}")

                                // Slots are checked in order WA, WB, then WA+WB, by trimmed name
                                // or auth_item_id, and any other active order goes to orderOther.
                                // A later order in the list overwrites an earlier one in the same
                                // slot.
                                if (item.name.trim() == Wutsapper_WA_License
                                    || item.auth_item_id == Wutsapper_Old_Id
                                    || item.auth_item_id == Wutsapper_WA_License_Id_1 
									|| item.auth_item_id == Wutsapper_WA_License_Id_2
									|| item.auth_item_id == Wutsapper_WA_License_Id_3
									|| item.auth_item_id == Wutsapper_WA_License_Id_4
									|| item.auth_item_id == Wutsapper_WA_License_Id_5
									|| item.auth_item_id == Wutsapper_WA_License_Id_6
									|| item.auth_item_id == Wutsapper_WA_License_Id_7
									|| item.auth_item_id == Wutsapper_WA_License_Id_8
                                ) {
                                    orderWaDetail = item    
								} else if (item.name.trim() == Wutsapper_WB_License
                                    || item.auth_item_id == Wutsapper_WB_License_Id_1
                                ) {
                                    orderWbDetail = item
                                } else if (item.name.trim() == Wutsapper_WA_WB_License
                                    || item.auth_item_id == Wutsapper_WA_WB_License_Id_1
                                    || item.auth_item_id == Wutsapper_WA_WB_License_Id_2
                                ) {
                                    orderWaWbDetail = item
                                } else {
                                    orderOther = item
                                }
                            } else {
                                // Orders that fail the active filter are still placed by m_pid
                                // alone, with no status or expiry check. Either product id sets
                                // Pre_WaOrder, and other m_pid values are dropped.
                                when(item.m_pid) {
                                    Wutsapper_WA_P_Id ->{
										Pre_WaOrder=true								
										orderWaDetail = item
									}
									
                                    Wutsapper_WB_P_Id ->{
										Pre_WaOrder=true
										orderWbDetail = item
									}
								}
							}

                        }
                    }
                    // Worked states: WA alone gives 1, WB alone 2, WA with WB goes 2 then 0, any
                    // WA+WB order gives 0, orderOther alone 1, WB with orderOther 0, and nothing
                    // stays -1.
                    var isOrder = -1
                    if (orderWaWbDetail != null) {
                        isOrder = 0
                    }
                    if (orderWbDetail != null && isOrder != 0) {
                        //wa or wb license
                        isOrder = 2
                    }
                    // The condition isOrder != 0 && isOrder == 2 reduces to isOrder == 2. So a WA
                    // order turns a WB-only state into 0, otherwise it gives 1, unless the state
                    // is already 0.
                    if (orderWaDetail != null && isOrder != 0 && isOrder == 2) {
                        //wa or wb license
                        isOrder = 0
                    } else if (orderWaDetail != null && isOrder != 0) {
                        //wa or wb license
                        isOrder = 1
                    }

                    // orderOther is folded in exactly like a WA order.
                    if (orderOther != null && isOrder != 0 && isOrder == 2) {
                        isOrder = 0
                    } else if (orderOther != null && isOrder != 0) {
                        isOrder = 1
                    }

                    // An other-slot order takes the WA position in what is reported.
                    val outOrder = orderOther ?: orderWaDetail
                    // Every non-negative state is reported to the view as 0; isOrder only decides
                    // between this branch and the fallback.
                    if (isOrder >= 0) {
                        // 尝试添加设备
                        if (!SaveUtils.getInstance(UIUtils.getContext())
                                .getBoolean("user_had_auth_device", false)
                        ) {
                            // Not yet bound on this install, so bind first; attemptToAddDevice
                            // reports only after the server accepts the device with an unexpired
                            // result.
                            attemptToAddDevice(
                                0, outOrder, orderWbDetail, orderWaWbDetail,
								Pre_WaOrder
                            )
                        } else {
                            orderView?.setIsPurchase(
                                0,
                                outOrder,
                                orderWbDetail,
                                orderWaWbDetail
                            )
                        }
                    } else {

                        // Reached only when isOrder is -1, where every slot is null, so the
                        // feature-code check starts from hp -1 with no orders.
                        getUserOrderListFeature(
                            isOrder,
                            outOrder,
                            orderWbDetail,
                            orderWaWbDetail
                        )
                    }
                }

                override fun onError(errorMsg: String?, code: Int) {
                    // A failure of the order list clears stored user info through errorOnCode.
                    errorOnCode(errorMsg, code)

                }
            }, getScheduler()
        )
    }

    /**
     * Second source of entitlement: feature codes for the two product ids, used when no order was
     * found or when binding returned 211001. hp seeds the state, so -1 lets the codes decide and 0
     * keeps the state at 0.
     */
    fun getUserOrderListFeature(
        hp: Int,
        orderWaDetail: OrderBean?,
        orderWbDetail: OrderBean?,
        orderWaWbDetail: OrderBean?
    ) {
        RetrofitFactory.getInstance().parseResponseBean(model.getFeatureCodeList("${Wutsapper_WA_P_Id},${Wutsapper_WB_P_Id}"),
            object : RequestCallBack<List<FeatureCodeBean>> {
                override fun success(listFeature: List<FeatureCodeBean>?) {
                    KLog.d("OrderPresenter", "request FeatureCodeList success, list size:${listFeature?.size}")
                    var waFeature: FeatureCodeBean? = null
                    var wbFeature: FeatureCodeBean? = null

                    // Keeps the last code seen for each pid; codes for other pids are ignored.
                    listFeature?.let {
                        for (item in it) {
                                when (item.pid) {
                                    Wutsapper_WA_P_Id -> {

                                        waFeature = item                                
									}
                                    Wutsapper_WB_P_Id -> {

                                        wbFeature = item
                                    }
                                }
                        }
                    }

                    val outOrder: FeatureCodeBean? = waFeature
                    val newWbOrder: FeatureCodeBean? = wbFeature



                    // Uses the same folding as the order path. Example with hp -1: a WB code alone
                    // gives 2, a WA code alone gives 1, both go 2 then 0, and none stays -1.
                    var isOrder = hp
                    if (newWbOrder != null && isOrder != 0) {
                        //wa or wb license
                        isOrder = 2
                    }
                    if (outOrder != null && isOrder != 0 && isOrder == 2) {
                        //wa or wb license
                        isOrder = 0
                    } else if (outOrder != null && isOrder != 0) {
                        //wa or wb license
                        isOrder = 1
                    }
                    if (isOrder >= 0) {
                        // 尝试添加设备
                        if (!SaveUtils.getInstance(UIUtils.getContext())
                                .getBoolean("user_had_auth_device", false)
                        ) {
                            // Not yet bound, so the codes are consumed. If both codes are null,
                            // the list there is empty, no request is made and the view receives no
                            // call.
                            postConsumeCode(
                                0,
                                outOrder,
                                newWbOrder
                            )

                        } else {
                            // Already bound, so each code is turned into an OrderBean for the
                            // view. The pid fills auth_item_id, product_id and m_pid, feature_code
                            // becomes the name, and is_expired is copied into status.
                            var orderwaDetailNew: OrderBean? = null
                            var orderwbDetailNew: OrderBean? = null
                            outOrder?.let {
                                orderwaDetailNew = OrderBean().apply {
                                    id = outOrder.id
                                    name = outOrder.feature_code
                                    auth_item_id = outOrder.pid
                                    product_id = outOrder.pid
                                    m_pid=outOrder.pid
                                    expire_time = outOrder.expire_time
                                    status = outOrder.is_expired
                                    create_time = outOrder.create_time
                                }
                            }
                            newWbOrder?.let {
                                orderwbDetailNew = OrderBean().apply {
                                    id = newWbOrder.id
                                    name = newWbOrder.feature_code
                                    auth_item_id = newWbOrder.pid
                                    product_id = newWbOrder.pid
									m_pid=newWbOrder.pid
                                    expire_time = newWbOrder.expire_time
                                    status = newWbOrder.is_expired
                                    create_time = newWbOrder.create_time
                                }
                            }

                            // Orders passed in take precedence over the beans built from codes.
                            // From getUserOrderList they are all null, so the code beans are used.
                            var wsh = orderWaDetail ?: orderwaDetailNew
                            var twshth = orderWbDetail ?: orderwbDetailNew

                            orderView?.setIsPurchase(
                                0,
                                wsh,
                                twshth,
                                orderWaWbDetail
                            )
                        }
                    } else {
                        // State -1 means no orders and no codes: the this_account_not_purchased
                        // string is shown, stored user info is cleared, and -1 is passed on to the
                        // view.
                        ToastUtil.getInstance()
                            .show(UIUtils.getString(R.string.this_account_not_purchased))
                        UserUtils.clearUserInfo()
                        orderView?.setIsPurchase(
                            isOrder,
                            orderWaDetail,
                            orderWbDetail,
                            orderWaWbDetail
                        )
                    }
                }

                override fun onError(errorMsg: String?, code: Int) {
                    errorOnCode(errorMsg, code)
                }
            }, getScheduler()
        )
    }

    /**
     * Shared failure handling for the order and feature-code lists; stored user info is cleared
     * before the view shows the message.
     */
    internal fun errorOnCode(errorMsg: String?, code: Int) {
        UserUtils.clearUserInfo()
        orderView?.setNetError(errorMsg)
    }

    /**
     * Current order page. getUserOrderList sets it to 1, and loadMoreUserOrderList increments it
     * before its request.
     */
    private var page: Int = 1
    fun loadMoreUserOrderList() {
        page++
        RetrofitFactory.getInstance().parseResponseBean(model.getUserOrderList(page = page),
            object : RequestCallBack<OrderListBean> {
                override fun success(data: OrderListBean) {

                }

                override fun onError(errorMsg: String?, code: Int) {
                    orderView?.setNetError(errorMsg)
                }
            }, getScheduler()
        )
    }

    /**
     * Consumes each non-null feature code with its own request, without waiting between them. The
     * view is called once, after every code has been accepted with an unexpired result. At that
     * point the bound flag is saved and both codes are reported as OrderBeans, with no combined
     * order.
     */
    fun postConsumeCode(hadPurchase: Int, orderWADetail: FeatureCodeBean?, orderWBDetail: FeatureCodeBean?) {
        // resultList and errorNum are captured by every callback created in the loop and serve as
        // shared counters across the requests.
        val resultList = arrayListOf<FeatureCodeBean>()
        var errorNum = 0

        var list = arrayListOf<FeatureCodeBean>()
        orderWADetail?.let {
            list.add(it)
        }
        orderWBDetail?.let {
            list.add(it)
        }

        for (order in list) {
            val feature_code = order.feature_code

            val bean = ConsumeCodeBean()
            // The pid is narrowed to Int for the request bean.
            bean.pid = order.pid.toInt()
            bean.feature_code = feature_code

            RetrofitFactory.getInstance().parseResponseBean(
                model.postConsumeCode(bean),
                object : RequestCallBack<ConsumeCodeResultBean> {
                    override fun success(consumeCodeResultBean: ConsumeCodeResultBean?) {
                        val curTime = System.currentTimeMillis() / 1000
                        if (consumeCodeResultBean != null && (consumeCodeResultBean.expire_time == 0L || consumeCodeResultBean.expire_time > curTime)) {
                            resultList.add(order)
                            // Example with two codes: the first accepted result makes the size 1
                            // of 2 and nothing happens; the second makes it 2 and triggers the
                            // report. A code returned as expired never enters the list, so the
                            // report does not happen.
                            if (resultList.size == list.size) {
                                SaveUtils.getInstance(UIUtils.getContext())
                                    .putBoolean("user_had_auth_device", true)

                                var orderWaDetail: OrderBean? = null
                                var orderWbDetail: OrderBean? = null
                                var orderWaWbDetail: OrderBean? = null
                                orderWADetail?.let {
                                    orderWaDetail = OrderBean().apply {
                                        id = orderWADetail.id
                                        name = orderWADetail.feature_code
                                        auth_item_id = orderWADetail.pid
                                        product_id = orderWADetail.pid
                                        m_pid=orderWADetail.pid
                                        expire_time = orderWADetail.expire_time
                                        status = orderWADetail.is_expired
                                        create_time = orderWADetail.create_time
                                    }
                                }
                                orderWBDetail?.let {
                                    orderWbDetail = OrderBean().apply {
                                        id = orderWBDetail.id
                                        name = orderWBDetail.feature_code
                                        auth_item_id = orderWBDetail.pid
                                        product_id = orderWBDetail.pid
										m_pid=orderWBDetail.pid
                                        expire_time = orderWBDetail.expire_time
                                        status = orderWBDetail.is_expired
                                        create_time = orderWBDetail.create_time
                                    }
                                }

                                orderView?.setIsPurchase(
                                    hadPurchase!!,
                                    orderWaDetail,
                                    orderWbDetail,
                                    orderWaWbDetail
                                )
                            }
                        }
                    }

                    override fun onError(errorMsg: String?, code: Int) {
                        // Only the first failing request reaches the view: 211002 goes to
                        // fullAuthDevice and any other code to setNetError. Later failures only
                        // raise the count.
                        if (errorNum == 0) {
                            if (211002 == code) {
                                orderView?.fullAuthDevice()
                            } else {
                                orderView?.setNetError(errorMsg)
                            }
                        }
                        errorNum++
                    }
                }, getScheduler()
            )
        }
    }

    /**
     * On both outcomes, the removing-device id set by getAllAuthDeviceList is reset to an empty
     * string.
     */
    fun removeUserAuthDevice() {
        RetrofitFactory.getInstance()
            .parseResponseBean(model.removeUserAuthDevice(), object : RequestCallBack<String> {
                override fun success(data: String) {
                    RetrofitFactory.setRemovingDId("")
                    ToastUtil.getInstance().show(UIUtils.getString(R.string.successful))
                }

                override fun onError(errorMsg: String?, code: Int) {
                    RetrofitFactory.setRemovingDId("")
                    orderView?.setNetError(errorMsg)
                }
            }, getScheduler())
    }

    fun reportGoogleOrder(purchaseToken: String, listOnError: Boolean = false) {
        // The purchase of this app's sku, reported for the signed-in user; the order list then
        // shows the plan the server granted for it (also on an error, with [listOnError]).
        val bean = ReqReportGoogleOrderBean(purchaseToken, UserUtils.getUserIdOnDefault().toString(),
            TransAppUtil.getSkuPayItem(), Adjust.getAdid() ?: "")
        // The report is sent through a new login model, and an absent Adjust id is sent as an
        // empty string.
        RetrofitFactory.getInstance().parseResponseBean(CydaLinLoginModelImpl().trackAdjustEvent(bean),
            object : RequestCallBack<GoogleVerifyResponseBean> {
                override fun success(data: GoogleVerifyResponseBean) {
                    // Reloading restarts the whole getUserOrderList flow, including device binding
                    // when the stored flag is not set.
                    getUserOrderList()
                }

                override fun onError(errorMsg: String?, code: Int) {
                    orderView?.setNetError(errorMsg)
                    // With listOnError the orders are reloaded even after the error message has
                    // been shown.
                    if (listOnError) getUserOrderList()
                }
            }, getScheduler()
        )
    }
}
