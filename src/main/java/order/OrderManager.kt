package order

import com.cydalin.userinfo.utils.UserUtils
import com.cydalin.wutsapper.billing.PricePercent
import com.trello.rxlifecycle3.android.ActivityEvent
import com.trello.rxlifecycle3.android.FragmentEvent
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import mt.cydalin.baselibrary.config.AppKeyAndIdConfig
import mt.cydalin.baselibrary.network_report.ApiConstant
import mt.cydalin.baselibrary.network_report.ApiService
import mt.cydalin.baselibrary.network_report.BuildFactory
import mt.cydalin.baselibrary.network_report.HttpParamUtils
import mt.cydalin.baselibrary.network_report.ResponseBean
import mt.cydalin.baselibrary.network_report.UidUtil
import mt.cydalin.baselibrary.utils.RequestCallBack
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog
import org.json.JSONObject
import retrofit2.http.GET
import retrofit2.http.QueryMap

/**
 * Orders and plan discounts on the report API (host ApiConstant.getAppHost()): every Google Play
 * purchase is sent to POST /v1/subscription/purchase (ApiService), and the purchase dialogs get
 * their discount list (PricePercent) from GET /v1/subscription/price-percent. Both requests carry
 * the signed query of HttpParamUtils.createVcV2.
 */
class OrderManager {

    /**
     * The price-percent list of the report API.
     */
    internal interface PricePercentService {
        @GET("/v1/subscription/price-percent")
        fun getPricePercent(@QueryMap options: Map<String, String>): Observable<ResponseBean<List<PricePercent>>>
    }

    private val disposables = CompositeDisposable()

    /**
     * Fetches the discount list. The answer is dropped once the screen behind lifecycle is destroyed
     * or release() was called. A failure (no host, no network, a code other than 0, no list) reaches
     * onError; the callers then keep their built-in list.
     */
    fun <E> requestPricePercent(callBack: RequestCallBack<List<PricePercent>>, lifecycle: Observable<E>) {
        try {
            val service = BuildFactory.getInstance()
                .create(PricePercentService::class.java, ApiConstant.getAppHost())
            val destroyed = lifecycle.filter { it == ActivityEvent.DESTROY || it == FragmentEvent.DESTROY }
            disposables.add(
                service.getPricePercent(signedOptions())
                    .takeUntil(destroyed)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ rsp ->
                        val list = rsp.data
                        if (rsp.code == ApiConstant.CODE_SUCCESS && list != null) {
                            callBack.success(list)
                        } else {
                            callBack.onError(rsp.msg ?: rsp.code.toString(), rsp.code)
                        }
                    }, { t ->
                        callBack.onError(t.localizedMessage ?: t.toString(), -1)
                    })
            )
        } catch (e: Exception) {
            // No report host set: Retrofit refuses the base URL.
            KLog.e(TAG, "price percent request failed: ${e.message}")
            callBack.onError(e.message ?: e.toString(), -1)
        }
    }

    /**
     * The same request as requestPricePercent.
     */
    fun <E> getPricePercent(callBack: RequestCallBack<List<PricePercent>>, lifecycle: Observable<E>) {
        requestPricePercent(callBack, lifecycle)
    }

    /**
     * Sends a Google Play purchase (its product id, the purchase JSON and Google's signature of it)
     * with this device's id and the signed-in user, if any. The answer is only logged.
     */
    fun saveOrder(sku: String, purchaseJson: String, signature: String) {
        try {
            val body = JSONObject()
            body.put("sku", sku)
            body.put("purchase_data", purchaseJson)
            body.put("signature", signature)
            body.put("package_name", UIUtils.getPackageName())
            body.put("client_sign", UidUtil.getDeviceId())
            body.put("uid", UserUtils.getUserIdOnDefault())
            disposables.add(
                ApiService.Builder.getApiServer()
                    .postSubscription(signedOptions(), HttpParamUtils.getInstance().getPostBody(body.toString()))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ rsp -> KLog.d(TAG, "order of $sku saved: $rsp") },
                        { t -> KLog.e(TAG, "order of $sku not saved: ${t.localizedMessage}") })
            )
        } catch (e: Exception) {
            KLog.e(TAG, "order of $sku not saved: ${e.message}")
        }
    }

    /**
     * The same as saveOrder.
     */
    fun recordPurchase(sku: String, purchaseJson: String, signature: String) {
        saveOrder(sku, purchaseJson, signature)
    }

    /**
     * The same as saveOrder.
     */
    fun uploadPurchase(sku: String, purchaseJson: String, signature: String) {
        saveOrder(sku, purchaseJson, signature)
    }

    /**
     * Drops the answers of the requests still running.
     */
    fun release() {
        disposables.clear()
    }

    private fun signedOptions(): Map<String, String> {
        val options = HashMap<String, String>()
        options["app_key"] = ApiConstant.APP_KEY
        options["platform"] = ApiConstant.KEY_PLATFORM_ANDROID
        options["pid"] = AppKeyAndIdConfig.getInstance().getAPP_ID()
        options["timestamp"] = (System.currentTimeMillis() / 1000).toString()
        options["vc"] = HttpParamUtils.createVcV2(options)
        return options
    }

    companion object {
        private const val TAG = "OrderManager"

        private val shared: OrderManager by lazy { OrderManager() }

        /**
         * The instance shared by the purchase handlers that save orders.
         */
        @JvmStatic
        fun getInstance(): OrderManager = shared
    }
}
