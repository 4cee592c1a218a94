/*
 * Keeps the server-driven promotion and pricing configuration for billing in memory and in a
 * private SharedPreferences file, and answers SKU, price, alert and A/B test questions from it.
 * The constructor restores the last cached EventBean. updateConfig fetches a fresh one, and
 * dealEventData replaces the cache, resetting the alert show count, stored prices and cached
 * header image whenever the alert id changes. showEventDialog builds the dialog lazily through
 * loadEventDialog and shows it only while the stored show count is below the alert's
 * start_alert_count. Every config result, success or failure, also settles the monthly A/B group
 * through initMonthAbTest, which isMonthTestA and isMonthTestB then read.
 */
package com.cydalin.wutsapper.billing.event

import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import androidx.fragment.app.FragmentManager
import com.cydalin.wutsapper.billing.R
import com.cydalin.wutsapper.billing.event.EventBean.ABTestInfo
import com.cydalin.wutsapper.billing.event.EventBean.NewVersionBean
import com.cydalin.wutsapper.billing.event.EventBean.SkuBean
import com.cydalin.wutsapper.billing.event.EventBean.SkuInfo
import java.io.File
import mt.cydalin.baselibrary.config.AppKeyAndIdConfig
import mt.cydalin.baselibrary.network_report.HttpParamUtils
import mt.cydalin.baselibrary.network_report.ResponseBean
import mt.cydalin.baselibrary.utils.ABTestUtils
import mt.cydalin.baselibrary.utils.GlobalExecutorService
import mt.cydalin.baselibrary.utils.JSONUtils
import mt.cydalin.baselibrary.utils.NetUtils
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.ToolUtil
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject

/**
 * getInstance keeps a single instance, so the cached bean, the dialog fragment and the show count
 * are shared by all callers that go through it.
 */
class EventManager(private val context: Context) {

    /**
     * Holds the cached config JSON, the alert show count, the two alert prices and the per-test
     * A/B values; all keys come from the companion object except the ones suffixed to a test id.
     */
    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences(CACHE_NAME, Context.MODE_PRIVATE)

    /**
     * Current config; null until a cache is restored or a successful response carries data, and
     * set back to null when a successful response has no data. Most getters fall back to fixed
     * defaults while it is null.
     */
    private var mEventBean: EventBean? = null

    /**
     * Created by loadEventDialog once all display checks pass, and dropped by dealEventData when
     * the alert changes so that the next show rebuilds it.
     */
    private var eventDialogFragment: EventDialogFragment? = null

    /**
     * Extra gate read only by showEventDialog; while it is false the dialog is never shown and the
     * show count is not incremented.
     */
    var billServiceSupport = true

    init {
        // Restoring here lets the getters answer before the network call in updateConfig returns.
        val cacheJsonInfo = sharedPreferences.getString(CACHE_KEY, "")

        if (!cacheJsonInfo.isNullOrEmpty()) {
            mEventBean = JSONUtils.parseObject(cacheJsonInfo, EventBean::class.java)
            KLog.d("EventManager", "user CacheOK$cacheJsonInfo")
        }
    }

    /**
     * Fixed file in the app cache directory, used by downloadEventImage and deleted when the alert
     * changes; an empty string on failure tells callers to skip the file work.
     */
    private val cacheImagePath: String
        get() = try {
            UIUtils.getContext().cacheDir.path.toString() + "/advert.png"
        } catch (e: Exception) {
            KLog.e("downloadEventImage", e.message)
            ""
        }

    private val originalPrice: String
        get() {
            // Written by updateAlertSkuPrice; when it is absent or empty, the fixed fallback
            // string below is returned instead.
            val price_original = sharedPreferences.getString(ALERT_PRICE_ORIGINAL, "")

            return if (!price_original.isNullOrEmpty()) {
                price_original
            } else {
                "$29.98"
            }
        }

    private val price: String
        get() {
            val price_original = sharedPreferences.getString(ALERT_PRICE, "")

            return if (!price_original.isNullOrEmpty()) {
                price_original
            } else {
                "$14.99"
            }
        }

    /**
     * Fetches the buy section's header image on the shared executor into cacheImagePath; with no
     * header image configured, it deletes any earlier file so a previous image is not left in
     * place.
     */
    fun downloadEventImage() {
        try {
            val original = cacheImagePath
            if (TextUtils.isEmpty(original)) return
            val header_img = mEventBean?.buy?.header_img
            if (!TextUtils.isEmpty(header_img)) {
                GlobalExecutorService.execute(FileDownloadRunnable(header_img!!, File(original)))
            } else {
                File(original).delete()
            }
        } catch (e: Exception) {
            KLog.e("downloadEventImage", e.message)
        }
    }

    /**
     * Stores the two prices used in alertUrl; each put is applied separately, and both are removed
     * again by dealEventData when the alert id changes or the data is empty.
     */
    fun updateAlertSkuPrice(price: String, priceOriginal: String) {
        KLog.i(TAG, "updateAlertSkuPrice $price $priceOriginal")

        sharedPreferences.edit().putString(EventManager.ALERT_PRICE, price).apply()
        sharedPreferences.edit().putString(EventManager.ALERT_PRICE_ORIGINAL, priceOriginal).apply()
    }

    /**
     * Posts the token and the first-open flag; the response and any error are only logged, and
     * nothing is retried.
     */
    fun updateFirebaseToken(firebaseToken: String, isFirstOpen: Boolean) {
        val jsonObject = JSONObject()
        try {
            jsonObject.put("firebase_token", firebaseToken)
            jsonObject.put("first_open", isFirstOpen)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        EventApiService.Builder.getApiServer()
            .postUserFirebaseToken(HttpParamUtils.getInstance().getPostBody(jsonObject.toString()))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { t -> KLog.d(TAG, "firebase_token upload result:$t") },
                Consumer<Throwable> { t ->
                    if (!TextUtils.isEmpty(t.localizedMessage)) {
                        KLog.e(t.localizedMessage)
                    } else {
                        KLog.e("net error ")
                    }
                }
            )
    }

    /**
     * Picks the yearly entry from the buy section through getSkuInfo; with no config or no
     * matching entry, it builds a default from the configured yearly SKU id, with a sku_off of
     * 0.35 and string resources for the texts.
     */
    val yearSku: SkuInfo
        get() {
            if (null != mEventBean) {
                val skuInfo = getSkuInfo(mEventBean!!.buy, 0)
                if (skuInfo != null) {
                    return skuInfo
                }
            }
            val skuInfo = SkuInfo()
            skuInfo.sku = AppKeyAndIdConfig.getInstance().SKU_GOLD_YEARLY
            skuInfo.button_text = UIUtils.getString(R.string.wuts_bill_now)
            skuInfo.tag = UIUtils.getString(R.string.bill_title)
            skuInfo.sku_off = 0.35
            return skuInfo
        }

    /**
     * testABFrontBuy returns true, so this yields an empty list; the single "lifetime" id is
     * returned only when that flag is false.
     */
    val lifeTimeSku: List<String>
        get() {
            if (testABFrontBuy) {
                return arrayListOf()
            }
            return listOf("lifetime")
        }

    /**
     * Returns the cached buy section as it is when a config exists; otherwise returns a bean whose
     * list holds only the same default yearly entry that yearSku builds.
     */
    val skuBean: SkuBean
        get() {
            mEventBean?.let {
                return it.buy
            }

            val skuBean = SkuBean()
            val yearSku = SkuInfo()
            yearSku.sku = AppKeyAndIdConfig.getInstance().SKU_GOLD_YEARLY
            yearSku.button_text = UIUtils.getString(R.string.wuts_bill_now)
            yearSku.tag = UIUtils.getString(R.string.bill_title)
            yearSku.sku_off = 0.35
            skuBean.sku_list = ArrayList<SkuInfo>().apply {
                add(yearSku)
            }

            return skuBean
        }

    /**
     * Defaults to 1.0 when there is no config or no alert section, and a configured sku_off of 0.0
     * is also turned into 1.0, while a value such as 0.7 is returned unchanged.
     */
    val alertSkuOff: Double
        get() = if (null != mEventBean && null != mEventBean?.alert) {
            var off = mEventBean?.alert?.sku_off
            if (off == 0.0) {
                off = 1.0
            }
            off!!
        } else {
            1.0
        }

    /**
     * Empty string when there is no config or no alert section.
     */
    val alertSku: String
        get() = if (null != mEventBean && null != mEventBean?.alert) {
            mEventBean?.alert?.sku!!
        } else {
            ""
        }

    /**
     * Appends platform, both stored prices and the current language as query parameters to the
     * alert's base URL; with no prices stored, original_price and discount_price take the getters'
     * fallback strings. Returns an empty string when there is no alert.
     */
    val alertUrl: String
        get() {
            mEventBean?.alert?.let {
                val url = "${it.alert_url}?platform=1&original_price=$originalPrice&discount_price=$price&lang=${ToolUtil.getLanguage()}"
                KLog.i(TAG, "url=$url")
                return url
            }
            return ""
        }

    /**
     * Scans the whole list and keeps the last entry whose id contains either brand word or equals
     * the configured yearly SKU, so with entries [a, wutsapper_year, gold_yearly] the third one
     * wins. The type argument is not read.
     */
    private fun getSkuInfo(skuBean: SkuBean?, type: Int): SkuInfo? {
        var skuInfo: SkuInfo? = null
        skuBean?.sku_list?.let {
            for (sku in it) {
                if (sku.sku.contains("wutsapper") || sku.sku.contains("whatsapp") || sku.sku == AppKeyAndIdConfig.getInstance().SKU_GOLD_YEARLY) {
                    skuInfo = sku
                }
            }
        }
        return skuInfo
    }

    /**
     * Runs the same gates as showEventDialog but only creates the fragment, without touching the
     * show count; eventDialogFragment stays unchanged when any gate fails.
     */
    fun loadEventDialog() {

        if (null == mEventBean || null == mEventBean?.alert) {
            return
        }
        if (!NetUtils.isNetworkAvailable(context)) {
            KLog.i(TAG, "network error")
            return
        }
        if (price.isEmpty()) {
            return
        }

        // isLogin ends up false only when SaveUtils.getIsTry() is true and the device-auth flag is
        // not set; every other combination counts as logged in.
        var isLogin: Boolean = true

        KLog.d(TAG, SaveUtils.getInstance(UIUtils.getContext())
            .getBoolean("user_had_auth_device", false))
        KLog.d(TAG, !SaveUtils.getIsTry())
        if (SaveUtils.getIsTry()) {
            if (SaveUtils.getInstance(UIUtils.getContext())
                    .getBoolean("user_had_auth_device", false))
                isLogin = true
            else
                isLogin = false
        } else {
            isLogin = true
        }
        val alert = mEventBean!!.alert
        // check_purchased 2 suppresses the dialog for logged-in users and 1 suppresses it for the
        // others; any other value lets both through.
        if (alert!!.check_purchased == 2 && isLogin) {
            return
        } else if (alert.check_purchased == 1 && !isLogin) {
            return
        }

        val count = sharedPreferences.getInt(EventManager.SHOW_COUNT, 0)
        KLog.i(TAG, "showEventDialog " + alert.start_alert_count + " " + count)
        // The stored count caps the number of shows at start_alert_count; once the count reaches
        // it, no fragment is created.
        if (alert.start_alert_count <= count) {
            return
        }

        eventDialogFragment = EventDialogFragment()
    }

    /**
     * Builds the fragment lazily through loadEventDialog, then repeats the network, price, login
     * and count gates, because the fragment may have been created on an earlier call when those
     * conditions differed.
     */
    fun showEventDialog(manager: FragmentManager) {
        if (null == mEventBean || null == mEventBean?.alert) {
            return
        }
        if (eventDialogFragment == null) {
            loadEventDialog()
            if (null == eventDialogFragment) {
                return
            }
        }
        if (!NetUtils.isNetworkAvailable(context)) {
            KLog.i(TAG, "network error")
            return
        }
        if (price.isEmpty()) {
            return
        }
        var isLogin: Boolean

        KLog.d(TAG, SaveUtils.getInstance(UIUtils.getContext())
            .getBoolean("user_had_auth_device", false))
        KLog.d(TAG, !SaveUtils.getIsTry())
        if (SaveUtils.getIsTry()) {
            if (SaveUtils.getInstance(UIUtils.getContext())
                    .getBoolean("user_had_auth_device", false))
                isLogin = true
            else
                isLogin = false
        } else {
            isLogin = true
        }
        val alert = mEventBean!!.alert
        if (alert!!.check_purchased == 2 && isLogin) {
            return
        } else if (alert.check_purchased == 1 && !isLogin) {
            return
        }

        val count = sharedPreferences.getInt(EventManager.SHOW_COUNT, 0)
        KLog.i(TAG, "showEventDialog " + alert.start_alert_count + " " + count)

        // The count is written before the isAdded check, so a call made while the dialog is
        // already showing still counts as one show. For example, with start_alert_count 2 and
        // count 0, this passes twice, writing 1 and then 2, and the third call stops here.
        if (alert.start_alert_count > count && billServiceSupport) {
            sharedPreferences.edit().putInt(SHOW_COUNT, count + 1).apply()
            if (eventDialogFragment?.isAdded == true)
                return
            eventDialogFragment?.show(
                manager,
                ""
            )
        }
    }

    /**
     * Sends an empty JSON body. The image path is read once here, before the asynchronous request,
     * and handed to dealEventData. A network error initialises the local monthly A/B group and
     * passes false to the callback.
     */
    fun updateConfig(callback: (Boolean) -> Unit) {
        val requestParams = JSONObject()
        val imgPath = cacheImagePath
        EventApiService.Builder.getApiServer()
            .requestActivity(HttpParamUtils.getInstance()
                .getPostBody(requestParams.toString()))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                Consumer { t -> dealEventData(t, imgPath) { b -> callback(b) } },
                Consumer<Throwable> { t ->
                    if (!t.localizedMessage.isNullOrEmpty())
                        KLog.e(t.localizedMessage)
                    else
                        KLog.e("net error ")
                    initMonthAbTest(false)
                    callback.invoke(false)
                })
    }

    /**
     * 处理event数据
     */
    private fun dealEventData(eventBean: ResponseBean<EventBean>, imgPath: String, callback: (Boolean) -> Unit) {

        KLog.d(TAG, if (eventBean.data != null) eventBean.data else "empty")
        // Only code 0 counts as success; any other code leaves the cached bean and the preferences
        // untouched and reports false.
        if (eventBean.code == 0) {
            if (eventBean.data != null) {
                // A first config or a changed alert id starts over: the dialog, show count, stored
                // prices and cached image are reset, so the new alert gets its full
                // start_alert_count.
                if (null == mEventBean
                    || eventBean.data?.alert?.id != mEventBean?.alert?.id) {
                    eventDialogFragment = null
                    sharedPreferences.edit().remove(EventManager.SHOW_COUNT).apply()
                    sharedPreferences.edit().remove(EventManager.ALERT_PRICE).apply()
                    sharedPreferences.edit().remove(EventManager.ALERT_PRICE_ORIGINAL)
                        .apply()
                    if (!TextUtils.isEmpty(imgPath)) {
                        File(imgPath).delete()
                    }
                }
                // The data is cached even when the alert id is unchanged, so SKU and A/B fields
                // update without resetting the show count.
                mEventBean = eventBean.data
                val toJsonInfo = JSONUtils.toJSONString(eventBean.data)
                sharedPreferences.edit().putString(EventManager.CACHE_KEY, toJsonInfo).apply()
                KLog.d("EventManager", "set CacheOK$toJsonInfo")
            } else {
                // A successful response without data removes the whole configuration, including
                // the cached JSON, so the constructor restores nothing on the next start.
                eventDialogFragment = null
                mEventBean = null
                sharedPreferences.edit().remove(EventManager.SHOW_COUNT).apply()
                sharedPreferences.edit().remove(EventManager.ALERT_PRICE).apply()
                sharedPreferences.edit().remove(EventManager.ALERT_PRICE_ORIGINAL).apply()
                sharedPreferences.edit().remove(EventManager.CACHE_KEY).apply()
                KLog.d("EventManager", "Clear Cache")
                if (!TextUtils.isEmpty(imgPath)) {
                    File(imgPath).delete()
                }
            }
            KLog.i(TAG, "updateConfig success")
            // Called only after the bean is replaced, so initMonthAbTest reads the new
            // serverAbTestMonth entry.
            initMonthAbTest(true)
            callback.invoke(true)
        } else {
            initMonthAbTest(false)
            callback.invoke(false)
        }

    }

    /**
     * The result depends on the stored switch for testId. A switch of 1 means plan A and 2 means
     * plan B. A switch of 0 draws a random plan once and stores it as 1 or -1, so later calls
     * repeat it. The default of -1, or any other value, means plan A.
     */
    private fun getABTestChoose(testId: String): Boolean {

        var plan: Boolean
        when (getTestSwitch(testId)) {
            0 -> {
                val random = getTestRandomValue(testId)
                if (random == 0) {
                    plan = Math.random() > 0.5

                    setTestRandomValue(testId, if (plan) 1 else -1)
                } else {
                    plan = random == 1

                }
                KLog.d("AB_Test: random mode ,user is plan ${if (plan) "A" else "B"}")
            }
            1 -> {
                KLog.d("AB_Test: A mode ,user is plan A")
                plan = true
            }
            2 -> {
                KLog.d("AB_Test: B mode ,user is plan B")
                plan = false
            }
            else -> {
                KLog.d("AB_Test: unknown,user is plan A")
                plan = true
            }
        }
        return plan
    }

    /**
     * Each of these test getters returns the first ab_test entry with its fixed test id, or null
     * when there is no config, no list or no match.
     */
    val abTestInfo: ABTestInfo?
        get() {
            if (null != mEventBean && null != mEventBean?.ab_test) {
                for (value in mEventBean!!.ab_test) {
                    if (value.test_id == "WUTSAPPER_PRICE_202201") {
                        return value
                    }
                }
            }
            return null
        }

    val abTest2Info: ABTestInfo?
        get() {
            if (null != mEventBean && null != mEventBean?.ab_test) {
                for (value in mEventBean!!.ab_test) {
                    if (value.test_id == "WUTSAPPER_PRICE_202202") {
                        return value
                    }
                }
            }
            return null
        }

    val abTest3Info: ABTestInfo?
        get() {
            if (null != mEventBean && null != mEventBean?.ab_test) {
                for (value in mEventBean!!.ab_test) {
                    if (value.test_id == "WUTSAPPER_PRICE_202203") {
                        return value
                    }
                }
            }
            return null
        }

    val abTest5Info: ABTestInfo?
        get() {
            if (null != mEventBean && null != mEventBean?.ab_test) {
                for (value in mEventBean!!.ab_test) {
                    if (value.test_id == "WUTSAPPER_ACTIVITY_221115") {
                        return value
                    }
                }
            }
            return null
        }

    /**
     * Null unless both activity and its new_alert are present.
     */
    val newVersionInfo: NewVersionBean?
        get() {
            if (null != mEventBean && null != mEventBean?.activity && null != mEventBean?.activity?.new_alert) {
                return mEventBean?.activity?.new_alert?.new_version
            }
            return null
        }

    /**
     * Does nothing until a dialog fragment has been created.
     */
    fun reloadUrl() {
        eventDialogFragment?.reloadUrl()
    }

    /**
     * Chooses between two fixed ids by the debug flag from UIUtils.
     */
    private val testPlanId: String
        get() {
            return if (UIUtils.isDebug()) {
                "AB_TEST_ID240306"
            } else {
                "MS_Lifetime_TestAB"
            }
        }

    /**
     * Because testABFrontBuy returns true, this getter and the two plan-id getters below return
     * their first branch.
     */
    val testPlanTitle: String
        get() {
            return if (testABFrontBuy) {
                "4712ComparisonGroup"
            } else {
                "4712TestGroup"
            }
        }

    val testABFrontBuy: Boolean
        get() {
            return true
        }

    val testQuarterPlanId: String
        get() {
            return if (testABFrontBuy) {
                "region-b-quarter"
            } else {
                "region-c-quarter"
            }
        }

    val testMonthPlanId: String
        get() {
            return if (testABFrontBuy) {
                "region-b-month"
            } else {
                "region-c-month"
            }
        }

    /**
     * Stored per test under testId plus "RANDOM": 0 means not drawn yet, 1 means plan A and -1
     * means plan B.
     */
    private fun getTestRandomValue(testId: String): Int {
        return sharedPreferences.getInt(testId + "RANDOM", 0)
    }

    private fun setTestRandomValue(testId: String, value: Int) {
        sharedPreferences.edit().putInt(testId + "RANDOM", value).apply()
    }

    /**
     * Stored under testId plus "SWITCH"; it is -1 when never set, which getABTestChoose treats as
     * plan A.
     */
    private fun getTestSwitch(testId: String): Int {
        return sharedPreferences.getInt(testId + "SWITCH", -1)
    }

    private fun setTestSwitch(testId: String, value: Int) {
        sharedPreferences.edit().putInt(testId + "SWITCH", value).apply()
    }

    /**
     * Reads the server-side group once initMonthAbTest has run after a successful config, and the
     * local group before that; isMonthTestB is always its negation.
     */
    val isMonthTestA: Boolean
        get() {
            return if (SaveUtils.getHasInitServerMontAbTest()) {
                ABTestUtils.isServerMonthAbTestA()
            } else {
                ABTestUtils.isLocalMonthAbTestA()
            }
        }
    val isMonthTestB: Boolean
        get() {
            return if (SaveUtils.getHasInitServerMontAbTest()) {
                !ABTestUtils.isServerMonthAbTestA()
            } else {
                !ABTestUtils.isLocalMonthAbTestA()
            }
        }

    /**
     * Test entry that initMonthAbTest reads to take a fixed monthly group from the server.
     */
    val serverAbTestMonth: ABTestInfo?
        get() {
            if (null != mEventBean && null != mEventBean?.ab_test) {
                for (value in mEventBean!!.ab_test) {
                    if (value.test_id == "Wutsapper_PriceAB_TEST_ID240806") {
                        return value
                    }
                }
            }
            return null
        }

    /**
     * On success the server flag is set first, so isMonthTestA uses the server group from then on.
     * A plan of 1 forces group A and any other non-zero plan forces group B, and the random flag
     * is cleared so that a later plan of 0 draws again. With no entry or a plan of 0, a random
     * group is drawn once and kept across later successes.
     */
    private fun initMonthAbTest(abCheckSucceed: Boolean) {
        if (abCheckSucceed) {
            SaveUtils.setHasInitServerMontAbTest(true)
            //服务器数据 随机ab
            serverAbTestMonth?.let {
                if (it.plan != 0) {
                    when (it.plan) {
                        1 -> {
                            ABTestUtils.setServerMonthAbTestA(true)
                        }

                        else -> {
                            ABTestUtils.setServerMonthAbTestA(false)
                        }
                    }
                    SaveUtils.setHasRandomInitServerMontAbTest(false)
                    return
                }
                //随机ab
            }

            if (!SaveUtils.getHasRandomInitServerMontAbTest()) {
                ABTestUtils.RandomServerMonthAbTest()
                SaveUtils.setHasRandomInitServerMontAbTest(true)
            }

        } else {
            //check结果失败或者没网
            //如果没有获取服务器的ab 走本地ab
            if (!SaveUtils.getHasInitLocalMontAbTest()) {
                // On failure the local group is drawn only once; isMonthTestA keeps using it until
                // a successful config sets the server flag.
                ABTestUtils.RandomLocalMonthAbTest()
                SaveUtils.setHasInitLocalMontAbTest(true)
            }
        }
    }

    companion object {
        const val TAG = "Event_Manager"

        /**
         * Preference file name; the entry under CACHE_KEY inside it holds the serialized
         * EventBean.
         */
        private const val CACHE_NAME = "event_cache_name"

        private const val CACHE_KEY = "event_cache_key"

        private const val SHOW_COUNT = "show_count"

        private const val ALERT_PRICE_ORIGINAL = "alert_price_original"

        private const val ALERT_PRICE = "alert_price"

        private var mInstance: EventManager? = null

        /**
         * Synchronized so that concurrent first calls create one instance; the context from the
         * first call is kept and later contexts are ignored.
         */
        @Synchronized
        fun getInstance(context: Context): EventManager {
            if (mInstance == null) {
                mInstance = EventManager(context)
            }
            return mInstance!!
        }

    }

}
