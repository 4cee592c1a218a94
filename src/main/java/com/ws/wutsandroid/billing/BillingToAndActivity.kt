/*
 * Gates a transfer screen behind a purchase check. It shows counts of backed-up data, and when the
 * user submits it either moves on to PhoneToAndActivity or opens a billing dialog. Control runs
 * from startBuyFlow, to handler message 292, to querySkuRows, to handler message 291, to
 * showBillDialog, and then to handleLoggedInErrorCode. That last step refreshes the login, fetches
 * the order list (answered in setIsPurchase) or opens the dialog. The purchaseStatus, purchased,
 * purchaseStarted and skuDetailsMap fields carry state between these callbacks. initData must run
 * before any of this, because it creates the presenters and orderManager and seeds the purchase
 * state.
 */
package com.ws.wutsandroid.billing

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import com.android.billingclient.api.BillingClient
import androidx.lifecycle.lifecycleScope
import com.android.billingclient.api.BillingResult
import com.cydalin.userinfo.utils.AdjustHelper
import com.cydalin.wutsapper.billing.BillInfoBean
import mt.cydalin.baselibrary.utils.DataAnalyticsUtil
import mt.cydalin.baselibrary.utils.firebase.FirebaseAnalyticsUtil
import mt.cydalin.baselibrary.utils.sparrow.SparrowAnalytics
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.cydalin.userinfo.activity.LoginEnterMailActivity
import com.cydalin.userinfo.beans.OrderBean
import com.cydalin.userinfo.beans.RsqAuthDeviceDetailBean
import com.cydalin.userinfo.beans.UserInfoBean
import com.cydalin.userinfo.mvp.login.ILoginView
import com.cydalin.userinfo.mvp.login.LoginPresenter
import com.cydalin.userinfo.mvp.order.IOrderView
import com.cydalin.userinfo.mvp.order.OrderPresenter
import com.cydalin.userinfo.utils.UserUtils
import com.cydalin.wutsapper.billing.BillingHelper
import com.cydalin.wutsapper.billing.BillingManager
import com.cydalin.wutsapper.billing.BillingManagerFactory
import com.cydalin.wutsapper.billing.PricePercent
import com.cydalin.wutsapper.billing.dialog.BillingBaseDialog
import com.cydalin.wutsapper.billing.dialog.BillingDialogFactory
import com.cydalin.wutsapper.billing.event.EventManager
import com.ws.wutsandroid.R
import com.ws.wutsandroid.activity.AppToAndBaseActivity
import com.ws.wutsandroid.activity.CallLogListActivity
import com.ws.wutsandroid.activity.PhoneToAndActivity
import com.ws.wutsandroid.util.ToAndroidDatabaseUtil
import com.ws.wutsandroid.util.genWsappDb
import com.ws.wutsandroid.widget.PageType
import com.ws.wutsandroid.widget.ToAndroidStepView
import order.OrderManager
import tracking.AnalyticsTracker

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import mt.cydalin.baselibrary.bean.billing.SkuDetailBean
import mt.cydalin.baselibrary.config.AppKeyAndIdConfig
import mt.cydalin.baselibrary.utils.AppFlyerEventHelper
import mt.cydalin.baselibrary.utils.CountryHelper
import mt.cydalin.baselibrary.utils.EncryptedFileUtil
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.JSONUtils
import mt.cydalin.baselibrary.utils.NetErrToastUtil
import mt.cydalin.baselibrary.utils.NetUtils
import mt.cydalin.baselibrary.utils.RequestCallBack
import mt.cydalin.baselibrary.utils.SaveInstanceUtil
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.StringUtils
import mt.cydalin.baselibrary.utils.ToastUtil
import mt.cydalin.baselibrary.utils.ToolUtil
import mt.cydalin.baselibrary.utils.TransAppUtil
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.WBNameHelper
import mt.cydalin.baselibrary.utils.firebase.AppAnalyticsUtil
import mt.cydalin.baselibrary.utils.klog.KLog
import mt.cydalin.baselibrary.widget.FAQPopupWindows
import mt.cydalin.baselibrary.widget.VerticalImageSpan

import org.json.JSONException
import org.json.JSONObject

/**
 * Acts as the billing listener, login view and order view at once, so presenters and the billing
 * manager report back through the override methods below rather than through return values.
 */
class BillingToAndActivity : AppToAndBaseActivity(),
    BillingManager.BillingUpdatesListener, ILoginView, IOrderView {
    /**
     * Created in initData; any callback that arrives before then would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var loginPresenter: LoginPresenter
    private lateinit var orderPresenter: OrderPresenter
    /**
     * Stays null until the server answers or loadPricePercentList fills in the built-in list.
     * Every updatePrices call uses !! on it, so a fill-in step is placed before each one.
     */
    private var pricePercentList: List<PricePercent>? = null
    /**
     * True when access is already granted. initData sets it from the local expiry data,
     * setIsPurchase recomputes it, and userStatusChange clears it. When it is true, startBuyFlow
     * and startPurchase skip billing entirely.
     */
    private var purchased = false
    /**
     * Marks that the user started the flow in this session. goNextTest navigates only while it is
     * true and resets it afterwards, so an order check that finishes without a user start never
     * opens the next screen.
     */
    private var purchaseStarted = false
    /**
     * Set when the Play purchase UI is launched. It is cleared by onSubmit, onFullAuthDialogClick
     * and purchaseFlowStatus, which onPurchasesUpdated calls on every update.
     */
    private var purchaseFlowActive = false
    private lateinit var orderManager: OrderManager
    /**
     * Built once, on the first showBillingDialog, and reused afterwards. It is released in
     * onDestroy.
     */
    private var billingDialog: BillingBaseDialog? = null
    private var faqPopupWindows: FAQPopupWindows? = null
    /**
     * The product id that startPurchase looks up in skuDetailsMap. It starts as the configured
     * yearly id, initData overwrites it with TransAppUtil.getSkuPayItem(), and the main dialog's
     * onBuy overwrites it again.
     */
    var sku: String = AppKeyAndIdConfig.getInstance().getSKU_CURRENT_YEARLY()

    /**
     * Built at construction with the context from UIUtils. initData registers this activity as its
     * listener under TAG, and onDestroy removes it with destroy(TAG).
     */
    private val billingManager: BillingManagerFactory = BillingManagerFactory.newInstance(UIUtils.getContext())
    /**
     * Product details keyed by productId. querySkuRows only adds or overwrites entries and never
     * clears, so ids from earlier queries remain. An empty map makes showBillingDialog report
     * FEATURE_NOT_SUPPORTED instead of opening the dialog.
     */
    private val skuDetailsMap = HashMap<String, ProductDetails>()
    /**
     * Count from the call-log database. It stays 0 until refreshUserDataCount finds a non-empty
     * file, and while it is 0 the call-log row is hidden, disabled and ignores clicks.
     */
    private var callLogCount: Long = 0

    /**
     * Wires the FAQ tip text and the call-log row; called once from initView.
     */
    private fun start() {
        AnalyticsTracker.onTransferPageShown()
        val faqImageDrawableSpan = UIUtils.getFAQImageDrawableSpan()
        val tvTips = findViewById<TextView>(R.id.bill_tips_to_android)
        @Suppress("Deprecation")
        tvTips.highlightColor = Color.WHITE
        // The span is passed along with the clicked view so onFaqClick can place the popup at the
        // inline image's recorded position.
        tvTips.text = UIUtils.getFaqTxtSpan(R.string.bill_tips_to_android,faqImageDrawableSpan){
            onFaqClick(faqImageDrawableSpan,it)
        }

        // Without LinkMovementMethod the clickable span inside the text would not receive taps.
        tvTips.movementMethod = LinkMovementMethod.getInstance()
        findViewById<TextView>(R.id.tvWACallLogsDetail).text = UIUtils.getString(R.string.whatsapp_call_log)
        findViewById<RelativeLayout>(R.id.viewTransCallLogs).setOnClickListener {
            // A second guard besides the hidden or disabled state: while the count is 0, a click
            // does nothing.
            if(callLogCount > 0){
                sendEvent("Click_Data","CallLogs")
                startActivity(Intent(this, CallLogListActivity::class.java))
            }
        }
    }

    /**
     * Only logs. No product query is triggered here, so products load only when startBuyFlow posts
     * message 292.
     */
    override fun onBillingClientSetupFinished() {
        KLog.e("Billing", "onBillingClientSetupFinished")
    }

    /**
     * Consume results are only logged; no state in this activity changes.
     */
    override fun onConsumeFinished(token: String?, result: Int) {
        KLog.e("Billing", "token" + token + "  result:" + result);
    }

    /**
     * A new intent only leads to the log line in onBillingClientSetupFinished; products, purchase
     * state and the UI are not reloaded.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        onBillingClientSetupFinished()

    }

    /**
     * Handles the bill dialog (291) and billing start (292) messages.
     */
    private val handler = object: Handler(Looper.getMainLooper()){
        // Runs on the main looper, so the dialog, toast and error handling reached from here all
        // run on the UI thread.
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                // Posted by querySkuRows after the product query, with that query's response code
                // in arg1.
                291 -> {
                    showBillDialog(msg.arg1)
                }
                // Posted by startBuyFlow after the loading dialog is shown; it checks the client
                // setup code before any product query.
                292 -> {
                    if (billingManager != null) {
                        // Only codes above -1 enter this block. SERVICE_DISCONNECTED (-1) and the
                        // other negative library codes fall through to the init-error branch
                        // below.
                        if (billingManager.billingClientResponseCode > -1) {
                            KLog.e("Billing", "mBillingManager!!.getBillingClientResponseCode():" + billingManager.billingClientResponseCode)
                            // For a non-OK setup code, logged-in users go through
                            // handleLoggedInErrorCode, which can still reach the order list.
                            // Anonymous users get the error handling, except debug builds, which
                            // open the dialog anyway.
                            if ( BillingClient.BillingResponseCode.OK != billingManager.billingClientResponseCode) {
                                KLog.e("Billing","handleMessage: onErrorResponse--" + billingManager.billingClientResponseCode)

                                if (UserUtils.getLocalUserInfo() != null) {
                                    handleLoggedInErrorCode(billingManager.billingClientResponseCode)
                                } else {
                                    if (UIUtils.isDebug()) {
                                        showBillingDialog()
                                    } else {
                                        handleBillingErrorCode(billingManager.billingClientResponseCode)
                                    }
                                }
                            } else {
                                // Setup is OK, so the products for the current purchaseStatus are
                                // queried; the answer comes back as message 291.
                                querySkuRows(getSkuListForType(),BillingHelper.getInAppSkuListByType())
                            }
                            // Ends the 292 case so an OK or positive setup code never reaches the
                            // init-error branch.
                            return
                        }
                    }

                    // Reached for setup codes of -1 or lower. It repeats the split between
                    // logged-in, debug and anonymous users used above.
                    KLog.e("Billing", "handleMessage: mBillingManager init error:" + billingManager.billingClientResponseCode )
                    if (UserUtils.getLocalUserInfo() != null) {
                        handleLoggedInErrorCode(billingManager.billingClientResponseCode)
                    } else {
                        if (UIUtils.isDebug()) {
                            showBillingDialog()
                        } else {
                            handleBillingErrorCode(billingManager.billingClientResponseCode)
                        }
                    }
                }
            }
        }
    }

    /**
     * Queries the billing library asynchronously. The callback moves to the main dispatcher before
     * writing into the HashMap, so every write to skuDetailsMap happens on the UI thread. It then
     * posts message 291 instead of opening anything itself.
     */
    private fun querySkuRows(skuList: List<String>, skuTypeList: List<String>) {
        KLog.e("Billing", "addSkuRows:$skuList")  //sku 逗号分割
        billingManager.querySkuDetailsAsync(skuList, skuTypeList) { billingResult, skuDetailsList ->
            launch(Dispatchers.Main) {
                for (productDetails in skuDetailsList) {
                    skuDetailsMap[productDetails.productId] = productDetails
                }
                val message = handler.obtainMessage(291)
                // arg1 lets showBillDialog tell a failed query from a failed setup. For example,
                // setup OK with a query answer of ITEM_UNAVAILABLE (4) is handled as code 4.
                message.arg1 = billingResult.responseCode
                handler.sendMessage(message)
            }
        }
    }

    /**
     * Folds the name and the code into one report line; SERVICE_TIMEOUT gives
     * "HangUp_Fail_Msg--SERVICE_TIMEOUT code---3".
     */
    private fun sendBillingFailReport(message: String, code: Int) {
        sendReportToAnd("billing failed report", "HangUp_Fail_Msg--$message code--$code")
    }

    /**
     * Every call logs the net-error event, hides loading and clears billingAvailable, whatever the
     * code. The when then picks the feedback. FEATURE_NOT_SUPPORTED, SERVICE_DISCONNECTED,
     * SERVICE_UNAVAILABLE, BILLING_UNAVAILABLE and ITEM_NOT_OWNED get the error dialog. Timeout,
     * ITEM_UNAVAILABLE, DEVELOPER_ERROR and unknown codes get a toast. User cancel and
     * ITEM_ALREADY_OWNED only send a report.
     */
    private fun handleBillingErrorCode(responseCode: Int) {
        AppAnalyticsUtil.getInstance().collectOneEvent("SubscribePage_Neterror")
        dismissLoadingDialog()
        billingAvailable = false
        KLog.e("Billing", "onErrorResponse: $responseCode")
        when (responseCode) {
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> {
                KLog.e("Billing", "FEATURE_NOT_SUPPORTED")
                sendBillingFailReport("FEATURE_NOT_SUPPORTED",
                    BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED
                )
                showErrorDialog()
            }
            BillingClient.BillingResponseCode.SERVICE_TIMEOUT -> {
                KLog.e("Billing", "SERVICE_TIMEOUT")
                sendBillingFailReport("SERVICE_TIMEOUT",
                    BillingClient.BillingResponseCode.SERVICE_TIMEOUT)
                showNetErrorToast()
            }
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                KLog.e("Billing", "Play Store service is not connected now, Retry Please")
                sendBillingFailReport("SERVICE_DISCONNECTED",
                    BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)
                // Re-initialises the billing client so that a later submit can connect again; the
                // error dialog is still shown for this attempt.
                billingManager.resetInit(context)
                showErrorDialog()
            }
            // A user cancel gets a report but no dialog or toast, so the screen just returns to
            // its previous state.
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                KLog.e("Billing", "User pressed back or canceled a dialog, Retry Please")
                sendBillingFailReport("USER_CANCELED",
                    BillingClient.BillingResponseCode.USER_CANCELED)
            }
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> {
                sendBillingFailReport("SERVICE_UNAVAILABLE",
                    BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE)
                KLog.e("Billing", "Network connection is down, Update Service, Retry Please")
                showErrorDialog()
            }
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                sendBillingFailReport("BILLING_UNAVAILABLE",
                    BillingClient.BillingResponseCode.BILLING_UNAVAILABLE)
                KLog.e("Billing", "Billing API version is not supported for the type requested, Update Service Please")
                showErrorDialog()
            }
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> {
                sendBillingFailReport("ITEM_UNAVAILABLE",
                    BillingClient.BillingResponseCode.ITEM_UNAVAILABLE)
                KLog.e("Billing", "Invalid arguments provided to the API, Retry Please")
                showNetErrorToast()
            }
            BillingClient.BillingResponseCode.DEVELOPER_ERROR -> {
                sendBillingFailReport("DEVELOPER_ERROR",
                    BillingClient.BillingResponseCode.DEVELOPER_ERROR)
                KLog.e("Billing", "Fatal error during the API action")
                showNetErrorToast()
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                sendBillingFailReport("ITEM_ALREADY_OWNED",
                    BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
                KLog.e("Billing", "Failure to purchase since item is already owned")
            }
            BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> {
                sendBillingFailReport("ITEM_NOT_OWNED",
                    BillingClient.BillingResponseCode.ITEM_NOT_OWNED)
                KLog.e("Billing", "Failure to consume since item is not owned")
                showErrorDialog()
            }
            // OK adds nothing beyond the shared steps above, which still include clearing
            // billingAvailable.
            BillingClient.BillingResponseCode.OK -> {}
            else -> {
                // Any code not listed above is reported under "Un know" with its numeric value.
                sendBillingFailReport("Un know", responseCode)
                KLog.e("Billing", "unknow error ")
                showNetErrorToast()
            }
        }
    }

    /**
     * Starts true. handleBillingErrorCode clears it, onBuyNowClick sets it when the client is OK,
     * and showBillDialog recomputes it from the setup code. handleSkuUnavailable reads it to
     * choose between the error dialog and code-specific handling.
     */
    private var billingAvailable = true

    /**
     * The product list depends on purchaseStatus, so the products queried change as order results
     * update that field.
     */
    private fun getSkuListForType () : List<String>{
        return BillingHelper.getSkuListByType(purchaseStatus)
    }

    /**
     * Entry point of the submit button; the View argument is not read. purchaseFlowActive is
     * cleared before the flow starts again.
     */
    fun onSubmit(@Suppress("UNUSED_PARAMETER") view: View) {
        purchaseFlowActive = false
        AnalyticsTracker.onSubmitClicked()
        startBuyFlow()
    }
    /**
     * Purchase state merged from order results; -1 means nothing is known yet. Once 0 is reached
     * it never changes in setIsPurchase, and initData sets 0 directly when local entitlement is
     * found.
     */
    private var purchaseStatus: Int = -1
    override fun setIsPurchase(status: Int, n2iOrder: OrderBean?,w2iOrder: OrderBean?,r2iOrder: OrderBean?) {
        //判断是否有购买
        if (SaveUtils.isTransBusiness() != 2) {
            // A reported status of 0 forces 0. A non-zero status is merged with the current value:
            // -1 takes the new status, and 1 and 2 combine to 0 in either order. For example,
            // current 1 with reported 2 gives 0, and current -1 with reported 2 gives 2.
            if(status!=0){
                if (purchaseStatus == 0) {
                } else if (purchaseStatus == -1) {
                    purchaseStatus = status
                } else if (purchaseStatus == 1 && status == 2) {
                    purchaseStatus = 0
                } else if (purchaseStatus == 2 && status == 1) {
                    purchaseStatus = 0
                } else if (purchaseStatus == 1 && status == 1) {
                    purchaseStatus = 1
                } else if (purchaseStatus == 2 && status == 2) {
                    purchaseStatus = 2
                }
            }else{
                purchaseStatus = 0
            }

            // 0 always counts as purchased, 2 counts only when isTransBusiness() is 1, and 1
            // counts only when it is not 1. For example, status 2 with isTransBusiness() of 0 is
            // not purchased, so handleSkuUnavailable runs next. When isTransBusiness() is 2, this
            // whole block is skipped and purchased keeps its earlier value.
            purchased = purchaseStatus == 0 ||
                    (purchaseStatus == 2 && SaveUtils.isTransBusiness() == 1) ||
                    (purchaseStatus == 1 && SaveUtils.isTransBusiness() != 1)
        }
        dismissLoadingDialog()
        // The purchased branch only navigates if the user started the flow (see goNextTest). The
        // other branch opens the billing dialog, or one of the error paths when no products are
        // loaded.
        if (purchased) {
            goNextTest(false)
        } else {
            handleSkuUnavailable()
        }
    }

    /**
     * Device list results are not used on this screen.
     */
    override fun setUserAuthDeviceList(authList: MutableList<RsqAuthDeviceDetailBean>) {
    }

    /**
     * 设备授权已满
     */
    override fun fullAuthDevice() {
        dismissLoadingDialog()
        // Tells the user the device limit is reached and offers the buy button, which leads to
        // onFullAuthDialogClick.
        showImageDialog(UIUtils.getString(R.string.device_bound_full),R.mipmap.img_more_than_five,"",UIUtils.getString(R.string.wuts_bill_now),null) {
            onFullAuthDialogClick(it)
        }
    }

    private fun onFullAuthDialogClick(view: View?) {
        mDialog?.dismiss()
        // Restarts the buy flow only when the client setup is OK; otherwise the setup code goes
        // through the error handling.
        if (billingManager.billingClientResponseCode != BillingClient.BillingResponseCode.OK) {
            handleBillingErrorCode(billingManager.billingClientResponseCode)
        } else {
            purchaseFlowActive = false
            startBuyFlow()
        }
    }

    override fun setNetError(msg: String?, showToast: Boolean) {
        // Loading is hidden even when no toast is wanted, so a failed request never leaves the
        // spinner up.
        dismissLoadingDialog()
        if (!showToast) return
        // A null or empty message falls back to the toast's default text.
        if (!TextUtils.isEmpty(msg)) {
            NetErrToastUtil.getInstance(this).show(msg)
        } else {
            NetErrToastUtil.getInstance(this).show()
        }
    }

    /**
     * 账号登录成功
     *
     * @param data 用户信息
     */
    override fun setUserLoginSuccess(data: UserInfoBean) {
        //账号登录成功--提交谷歌订单
        if (!TextUtils.isEmpty(SaveUtils.getInstance(UIUtils.getContext()).getString("purchaseToken", ""))
        ){
            // A token saved by onPurchasesUpdated is reported now that the account exists, linking
            // the purchase to it. Without a token, the order list is fetched instead, and its
            // result arrives in setIsPurchase.
            dismissLoadingDialog()
            orderPresenter.reportGoogleOrder(SaveUtils.getInstance(UIUtils.getContext()).getString("purchaseToken", ""), listOnError = true)
        } else orderPresenter.getUserOrderList()
    }

    /**
     * 账号状态冲突
     */
    override fun userStatusChange(needLogout: Boolean) {
        // Only a forced logout revokes access here; purchaseStatus is left as is, so the next
        // setIsPurchase merges with the old value.
        if (needLogout && purchased){
            purchased = false
        }
    }


    /**
     * Time of the last dialog show, used by onCancel to measure how long the page was viewed; -1
     * before the first show.
     */
    private var lastShowTime: Long = -1
    /**
     * Reuses one dialog object but calls setup on every show, so the callbacks are rebuilt each
     * time. It exits through the error handling when no products are loaded, makes sure prices
     * exist, and then shows the dialog or refreshes it if already visible. A page-view event is
     * logged at the end.
     */
    private fun showBillingDialog() {
        dismissLoadingDialog()
        AnalyticsTracker.onBillingDialogShown()
        if(billingDialog == null){
            billingDialog = BillingDialogFactory.billingDialog(this)
        }
        billingDialog?.setup(this,object : BillingBaseDialog.BillingDialogCallback{
            override fun onLogin() {
                KLog.e("Billing", "click login")
                sendEvent("WSID_Behaviour","Confirm_Ppopup_Page")
                showLoginDialog()
            }

            override fun onCancel() {
                purchaseStarted = false
                // Seconds on the page, using integer division with a floor of 1: closing after 400
                // ms gives 1, and after 7,500 ms gives 7.
                val pageViewTime = if (System.currentTimeMillis() - lastShowTime < 1000) {
                    1L
                } else {
                    (System.currentTimeMillis() - lastShowTime) / 1000
                }
                AppAnalyticsUtil.getInstance().collectEvent("SubscribePageClose",pageViewTime.toString())
                // Closing the main dialog may lead to the discount dialog, which applies its own
                // gates.
                showDiscountBillingDialog()

            }

            override fun onBuy(buySku: String, token: String,tag:String) {
                // sku and billingTag are written first, because startPurchase and a later
                // showDiscountBillingDialog read these fields.
                sku = buySku
                billingTag = tag
                // DiscountNumber is stored, so it counts buy taps across sessions;
                // showDiscountBillingDialog needs at least 2.
                var time = SaveUtils.getInstance().getInt("DiscountNumber",0)
                SaveUtils.getInstance().putInt("DiscountNumber",time+1)
                val json = JSONObject()
                try {
                    // With an offer token, BasePlanID comes from the offer whose token matches; if
                    // none matches, the key is left out. Without a token, the sku itself is used
                    // as BasePlanID.
                    if (!StringUtils.isEmpty(token)) {  //offertoken 不为空，说明是promotion/base plan订阅
                        val skuDetails = skuDetailsMap[sku]
                        if (skuDetails != null) {
                            for (detail in SkuDetailBean.jsonToSkuDetail(skuDetails.toString()).subscriptionOfferDetails) {
                                if (detail.offerIdToken == token) {
                                    json.put("BasePlanID", detail.basePlanId)
                                }
                            }
                        }
                    } else {
                        json.put("BasePlanID", buySku)
                    }
                    json.put("Campaign", EventManager.getInstance(UIUtils.getContext()).testPlanTitle)
                    json.put("SkuID", buySku)
                    // Only the key's name carries meaning: which of the two keys is present shows
                    // the business type, and the value is always empty.
                    json.put(if (SaveUtils.isTransBusiness() == 1) "WB_I2A" else "WA_I2A" , "")
                    AppAnalyticsUtil.getInstance().collectEvent("SubscribeCart", json)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                AnalyticsTracker.setPending(false)
                dismissLoadingDialog()
                AnalyticsTracker.onBuyClicked()
                KLog.e("Billing", "showBillingDailog--btn_buy")
                // Events are sent and loading is hidden before the purchase UI starts, so the cart
                // event is logged even if startPurchase ends in the error dialog.
                startPurchase(token)
            }

            override fun onUnsupportedLogin() {
                // Used when the dialog cannot offer its own login; the email login screen is
                // opened directly.
                startActivity(Intent(context, LoginEnterMailActivity::class.java))
            }
        },false)
        // Any way of closing the dialog also removes the loading spinner.
        billingDialog?.setOnDismissListener {
            KLog.d(TAG, "billingDialog dismiss ")
            dismissLoadingDialog()
        }


        KLog.e("Billing", "showBillingDailog--isBillingAvaliable is true")
        // No product details at this point is handled as FEATURE_NOT_SUPPORTED: a report and the
        // error dialog, and the billing dialog is not shown.
        if (skuDetailsMap.isEmpty()) {
            handleBillingErrorCode(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED)
            return
        }

        if(billingDialog != null){
            // A non-empty list is used directly. A null list is first replaced by the built-in
            // list so the !! holds. A non-null empty list is passed through unchanged.
            if (pricePercentList != null  && !SaveUtils.isListEmpty(pricePercentList)) {
                billingDialog?.updatePrices(pricePercentList!!,skuDetailsMap, UserUtils.getLocalUserInfo() != null, purchaseStatus > 0, purchaseStatus == 1, purchaseStatus)
            }else{
                if (pricePercentList == null) {
                    loadPricePercentList()
                }
                billingDialog?.updatePrices(pricePercentList!!,skuDetailsMap, UserUtils.getLocalUserInfo() != null, purchaseStatus > 0, purchaseStatus == 1, purchaseStatus)
                // The server list only replaces the field for later shows; the prices already
                // pushed to the dialog are not refreshed when it arrives.
                orderManager.getPricePercent(object : RequestCallBack<List<PricePercent>> {
                    override fun success(pricePercent: List<PricePercent>) {
                        pricePercentList = pricePercent
                    }

                    override fun onError(errorMsg: String, code: Int) {}
                },lifecycle())
            }
        }


        // Makes sure the list is non-null before the updatePrices call below.
        if (pricePercentList == null) {
            loadPricePercentList()
        }
        // An open dialog only gets new prices; a closed one is shown through the fragment manager.
        if (billingDialog!!.isShowing()){
            billingDialog?.updatePrices(pricePercentList!!,skuDetailsMap, UserUtils.getLocalUserInfo() != null, purchaseStatus > 0, purchaseStatus == 1, purchaseStatus)
        }else{
            billingDialog?.show(supportFragmentManager,"")
        }
        lastShowTime = System.currentTimeMillis()

        // Russia-region users get a separate window event; everyone else gets SubscribePageView
        // with the campaign title.
        if(CountryHelper.isRussiaCountry()){
            AppAnalyticsUtil.getInstance().collectEvent("HangUp_Purchase_Window_Russia",if (SaveUtils.isTransBusiness() == 1) "WB_I2A" else "WA_I2A")
        }else{
            try {
                val json = JSONObject()
                json.put("Campaign", EventManager.getInstance(UIUtils.getContext()).testPlanTitle)
                json.put(if (SaveUtils.isTransBusiness() == 1) "WB_I2A" else "WA_I2A" , "")
                AppAnalyticsUtil.getInstance().collectEvent("SubscribePageView",json )
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

    }
    /**
     * Tag of the last main-dialog buy; the discount dialog receives billingTag != "Monthly" where
     * the main dialog receives the login state.
     */
    private var billingTag : String = ""
    /**
     * Opens only if the activity is alive, the user is not an anonymous buyer of a history sku,
     * the region is not Russia, and DiscountNumber is at least 2. For example, a cancel after a
     * single buy tap (count 1) returns without showing anything.
     */
    private fun showDiscountBillingDialog(){
        if(isFinishing || isDestroyed){
            return
        }
        val isBuyHistorySku: Boolean = SaveUtils.isBuyHistorySku() && !UserUtils.isLogin()
        KLog.d("showDiscountBillingDialog", "isBuyHistorySku $isBuyHistorySku")
        if (isBuyHistorySku){
            return
        }

        if(CountryHelper.isRussiaCountry()){
            KLog.d("showDiscountBillingDialog", "isRussiaCountry ")
            return
        }

        val time = SaveUtils.getInstance().getInt("DiscountNumber",0)
        if (time < 2){
            return
        }
        // A new dialog object is built on every call, unlike billingDialog.
        val discountDialog = BillingDialogFactory.discountDialog(this)
                discountDialog.setup(this,object : BillingBaseDialog.BillingDialogCallback{
                    override fun onLogin() {
                    }

                    override fun onCancel() {
                        purchaseStarted = false


                    }

                    // This callback leaves sku and billingTag unchanged, so the BasePlanID lookup
                    // and startPurchase both use the sku last set by the main dialog or initData.
                    override fun onBuy(buySku: String,token: String,tag:String) {
                            val json = JSONObject()
                            try {
                                if (!StringUtils.isEmpty(token)) {  //offertoken 不为空，说明是promotion/base plan订阅
                                    val skuDetails = skuDetailsMap[sku]
                                    if (skuDetails != null) {
                                        for (detail in SkuDetailBean.jsonToSkuDetail(skuDetails.toString()).subscriptionOfferDetails) {
                                            if (detail.offerIdToken == token) {
                                                json.put("BasePlanID", detail.basePlanId)
                                            }
                                        }
                                    }
                                } else {
                                    json.put("BasePlanID", buySku)
                                }
                                json.put("Campaign", EventManager.getInstance(UIUtils.getContext()).testPlanTitle)
                                json.put("SkuID", buySku)
                                json.put(if (SaveUtils.isTransBusiness() == 1) "WB_I2A" else "WA_I2A" , "")
                                AppAnalyticsUtil.getInstance().collectEvent("SubscribeCart", json)
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                            AnalyticsTracker.setPending(false)
                            dismissLoadingDialog()
                            AnalyticsTracker.onBuyClicked()
                            KLog.e("Billing", "showBillingDailog--btn_buy")
                            startPurchase(token)
                    }

                    override fun onUnsupportedLogin() {
                    }
                },false)

        if (pricePercentList == null) {
            loadPricePercentList()
        }
        // The same null fill-in as in showBillingDialog runs just before, so the !! holds here.
        discountDialog.updatePrices(pricePercentList!!,skuDetailsMap, billingTag !="Monthly", purchaseStatus > 0, purchaseStatus == 1, purchaseStatus)
        if (!discountDialog.isShowing()){
            discountDialog.show(supportFragmentManager,"")
        }

    }

    /**
     * The message is the same in both branches. Anonymous users of a build with the account system
     * get "got it" and "sign in" buttons. Everyone else gets a desktop-app link and "got it".
     */
    private fun showErrorDialog() {
        if (!UserUtils.isLogin() && AppKeyAndIdConfig.getInstance().isHasWsid) {
            val strMessage = UIUtils.getString(R.string.wutsapper_bill_error_dialog)
            val strNegative = UIUtils.getString(R.string.got_it)
            val strPositive = UIUtils.getString(R.string.to_sign_in_wsid)
            showHtmlDialog(strMessage,
                strNegative,
                strPositive,
                {
                    dismissSignInDialog()
                }) {
                openLoginFromDialog()
            }
        } else {
            val strMessage = UIUtils.getString(R.string.wutsapper_bill_error_dialog)
            val strNegative = UIUtils.getString(R.string.desktop_app)
            val strPositive = UIUtils.getString(R.string.got_it)
            showHtmlDialog(strMessage,
                strNegative,
                strPositive,
                {
                    openHomeUrl()
                }) {
                dismissErrorDialog()
            }
        }
    }

    /**
     * These helpers close mDialog, the dialog the base class keeps for showHtmlDialog and
     * showDialog.
     */
    private fun dismissSignInDialog() {
        mDialog?.dismiss()
    }

    private fun openLoginFromDialog() {
        mDialog?.dismiss()
        // The extra marks that the login screen was opened from this dialog.
        val intent = Intent(context, LoginEnterMailActivity::class.java)
        intent.putExtra("to_login_from_title", true)
        startActivity(intent)
    }

    /**
     * If no app can open the home URL, the URL is copied to the clipboard and a confirmation toast
     * is shown. The dialog is dismissed in both cases.
     */
    private fun openHomeUrl() {
        try {
            val intent0 = Intent(Intent.ACTION_VIEW)
            intent0.data = Uri.parse(ToolUtil.getMTHomeUrlByLanguage())
            startActivity(intent0)
        } catch (e: ActivityNotFoundException) {
            val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("", ToolUtil.getMTHomeUrlByLanguage()))
            ToastUtil.getInstance().show(UIUtils.getString(R.string.complete))
        }
        mDialog?.dismiss()
    }

    private fun dismissErrorDialog() {
        mDialog?.dismiss()
    }

    /**
     * Purchases are queried again only when the client is set up; their results arrive in
     * onPurchasesUpdated.
     */
    override fun onResume() {
        super.onResume()
        KLog.e(TAG, "onResume: income")
        if (billingManager.billingClientResponseCode == BillingClient.BillingResponseCode.OK) {
            billingManager.queryPurchases()
        }
        KLog.e(TAG, "onResume: isPurchased--$purchased")
        // Uses purchased as it is at this moment, so a purchase confirmed later in this resume
        // does not keep the file from being deleted.
        deleteIosBackup(purchased)
        // A one-shot flag from another screen. It is cleared before handling, so the order check
        // runs once.
        if (SaveUtils.getIsWsidUserHasOrder()){
            SaveUtils.setIsWsidUserHasOrder(false)
            handleLoggedInErrorCode(billingManager.billingClientResponseCode)
        }
        if (SaveUtils.getInstance(UIUtils.getContext())
                .getBoolean("redirect buy", false)
        ) {//是否跳转支付
            // The redirect flag is cleared before startBuyFlow, so a later resume does not start
            // the flow again.
            SaveUtils.getInstance(UIUtils.getContext()).putBoolean("redirect buy", false)
            KLog.e(TAG, "onResume: lanchPay")
            startBuyFlow()
        }
    }

    override fun onStart() {
        super.onStart()
        // Counts are read again each time the activity becomes visible, so the call-log row
        // follows the current backup.
        refreshUserDataCount()
    }

    override fun onPause() {
        // The FAQ popup is closed so it is not left open when the activity leaves the foreground.
        if (null != faqPopupWindows) {
            faqPopupWindows!!.dismiss()
        }
        super.onPause()
    }

    override fun onDestroy() {
        KLog.e("Billing", "Destroying helper.")
        // The listener registered in initData is removed under the same TAG, and the dialog is
        // released before the base class tears down.
        billingManager.destroy(TAG)
        billingDialog?.release()
        super.onDestroy()
    }

    /**
     * Lets the user choose between buying without an account and signing in first.
     */
    private fun showLoginDialog(){
        val strMessage = UIUtils.getString(R.string.to_login_page_remind)
        val strNegative = UIUtils.getString(R.string.wuts_bill_now)
        val strPositive = UIUtils.getString(R.string.to_sign_in_wsid)
        showDialog(strMessage,strNegative,strPositive,{
            onBuyNowClick()
        }){
            onLoginClick()
        }
    }

    private fun onLoginClick() {
        KLog.e("Billing", "to login")
        sendEvent("WSID_Behaviour","Select_Done","Click_Sign")
        startActivity(Intent(context, LoginEnterMailActivity::class.java))
        mDialog?.dismiss()
    }

    private fun onBuyNowClick() {
        sendEvent("WSID_Behaviour","Select_Done","Click_Buy_Now")
        mDialog?.dismiss()
        // A ready client leads to a new product query and back into the message 291 flow.
        // Otherwise debug builds open the dialog and release builds handle the setup error.
        if (billingManager.billingClientResponseCode == BillingClient.BillingResponseCode.OK) {
            billingAvailable = true
            querySkuRows(getSkuListForType(),BillingHelper.getInAppSkuListByType())
        } else {
            if (UIUtils.isDebug()) {
                showBillingDialog()
            } else {
                handleBillingErrorCode(billingManager.billingClientResponseCode)
            }

        }
    }

    override fun showSignAction(): Boolean {
        // The sign action is hidden only for a purchased user without a local account; for
        // example, purchased and logged out gives false.
        return !purchased || UserUtils.getLocalUserInfo() != null
    }

    override fun purchaseFlowStatus(responseCode: Int) {
        // The response code is not read; any purchase update simply ends the active flow.
        purchaseFlowActive = false
    }


    /**
     * Despite its name, this also handles the OK case. Without a local user or the account system,
     * OK opens the dialog path and any other code goes to error handling. Otherwise needAutoLogin
     * decides: 1 refreshes the login if a refresh token exists, and 2 auto-logs in if email and
     * token exist. Missing credentials fall back to the code-based choice. Any other value means
     * the login is usable, so an unpurchased user gets the order list and a purchased one goes to
     * goNextTest.
     */
    private fun handleLoggedInErrorCode(responseCode: Int) {
        val userInfo = UserUtils.getLocalUserInfo()
        if (userInfo == null || !AppKeyAndIdConfig.getInstance().isHasWsid) {
            if (responseCode == BillingClient.BillingResponseCode.OK) {
                handleSkuUnavailable()
            } else {
                handleBillingErrorCode(responseCode)
            }
            return
        }
        when (UserUtils.needAutoLogin()) {
            1 -> {
                KLog.d(TAG, "login status need refresh ")
                if (!TextUtils.isEmpty(userInfo.refresh_token)) {
                    loginPresenter.refreshUserLoginStatus()
                } else {
                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        handleSkuUnavailable()
                    } else {
                        handleBillingErrorCode(responseCode)
                    }
                }
            }
            2 -> {
                KLog.d(TAG, "login status need auto login")
                if (!TextUtils.isEmpty(userInfo.email) && !TextUtils.isEmpty(userInfo.auto_login_token)) {
                    loginPresenter.userAutoLogin(
                        userInfo.email, userInfo.auto_login_token, userInfo.uid
                    )
                } else {
                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        handleSkuUnavailable()
                    } else {
                        handleBillingErrorCode(responseCode)
                    }
                }
            }
            else -> {
                KLog.d(TAG, "login status is ok isPurchased=$purchased")
                if (!purchased) {
                    // The order list result arrives in setIsPurchase, which hides the loading
                    // dialog and decides between navigating and the billing dialog.
                    showLoadingDialog()
                    orderPresenter.getUserOrderList()
                } else {
                    goNextTest(false)
                }
            }
        }
    }


    /**
     * Stores the try flag (every caller passes false) and closes the billing dialog. It moves to
     * PhoneToAndActivity only if the user started the flow and the activity is not paused. When
     * paused, the flag is consumed without navigating, so the user must submit again.
     */
    private fun goNextTest(onlyTest: Boolean) {
        dismissLoadingDialog()
        SaveUtils.setIsTry(onlyTest)
        billingDialog?.dismissDialog()
        KLog.e(TAG, "goNextTest: $onlyTest")
        if (purchaseStarted && !activityOnPause) {
            startActivity(Intent(this, PhoneToAndActivity::class.java))
            purchaseStarted = false
        } else if (purchaseStarted && activityOnPause) {
            KLog.e(TAG, "goNextTest: activityOnPause")
            purchaseStarted = false
        }
    }

    /**
     * Fills the list only when it is null, parsing a fixed JSON literal as PricePercent items; a
     * list loaded from the server is never replaced.
     */
    private fun loadPricePercentList() {
        if (pricePercentList == null) {
            pricePercentList = ArrayList()
            val text = "[{\"id\":29,\"name\":\"WutsApper\",\"old_value\":1,\"new_value\":1,\"percent\":65},{\"id\":38,\"name\":\"WutsApper\",\"old_value\":2,\"new_value\":0,\"percent\":0}]"
            pricePercentList = JSONUtils.parseArray(text, PricePercent::class.java)
        }
    }


    private fun showBillDialog(responseCode: Int) {
        // Both the setup code and the query code must be OK (0) for the normal path. An
        // unpurchased user then goes to handleLoggedInErrorCode(0), which leads to the order check
        // or the dialog, and a purchased one goes straight to goNextTest.
        launch(Dispatchers.Main) {
            val initResponseCode: Int = billingManager.billingClientResponseCode
            if (initResponseCode == BillingClient.BillingResponseCode.OK && responseCode == 0) {
                if (!purchased) {
                    handleLoggedInErrorCode(0)
                } else {
                    KLog.e("Billing", "handleMessage: goNextTest--isPurchased")
                    goNextTest(false)
                }
            }else{
                KLog.e("Billing", "handleMessage: onErrorResponse--" + billingManager.billingClientResponseCode)

                // billingAvailable follows the setup code alone, so a failed query after a good
                // setup leaves it true.
                billingAvailable = billingManager.billingClientResponseCode ==
                        BillingClient.BillingResponseCode.OK
                if (!purchased) {
                    if (UserUtils.getLocalUserInfo() != null) {
                        // The code passed on is the setup code if setup failed, otherwise the
                        // query code. For example, setup OK with query SERVICE_UNAVAILABLE (2)
                        // passes 2. A logged-in user with a usable login still reaches the order
                        // list whatever the code.
                        handleLoggedInErrorCode(if(billingManager.billingClientResponseCode == BillingClient.BillingResponseCode.OK) responseCode else billingManager.billingClientResponseCode)
                    } else {
                        handleBillingErrorCode(if(billingManager.billingClientResponseCode == BillingClient.BillingResponseCode.OK) responseCode else billingManager.billingClientResponseCode)
                    }
                }else{
                    handleBillingErrorCode(if(billingManager.billingClientResponseCode == BillingClient.BillingResponseCode.OK)responseCode else billingManager.billingClientResponseCode)
                }
            }
        }
    }


    private fun showNetErrorToast() {
        ToastUtil.getInstance().show(UIUtils.getString(R.string.wutsapper_net_err))
    }

    private fun handleSkuUnavailable() {
        // Loaded products always open the dialog. With none, debug builds still call
        // showBillingDialog, which then reports FEATURE_NOT_SUPPORTED. Release builds choose
        // between the offline toast, the error dialog when billing was marked unavailable, or the
        // handling for the current setup code.
        if(skuDetailsMap!=null && !skuDetailsMap.isEmpty()){
            KLog.e("Billing", "handleMessage: showBillingDailog--")
            showBillingDialog()
        }else{
            if(UIUtils.isDebug()){
                showBillingDialog()
            }else{
                KLog.e("Billing", "handleMessage: mSkuDetailsList is null")
                if(!NetUtils.isNetworkAvailable(this)){
                    KLog.e("Billing", "handleMessage: internet error")
                    showNetErrorToast()
                }else if(!billingAvailable){
                    KLog.e("Billing", "handleMessage: isBillingAvaliable is false")
                    showErrorDialog()
                }else{
                    handleBillingErrorCode(billingManager.billingClientResponseCode)
                }
            }

        }
    }

    /**
     * delete the iOS backup file when the user has not purchased.
     */
    private fun deleteIosBackup(isPurchased: Boolean) {
        // File work runs on the IO dispatcher and is scoped to the activity lifecycle.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // The backup file is kept for purchased users and deleted otherwise. Any exception
                // is reported and logged, not thrown.
                val iosBackUp = File(FileUtils.getToAndAppHomeDir() + "/log/whutsapper_log/iOSBackup.txt")
                if (iosBackUp.exists()) {
                    if (!isPurchased) {
                        KLog.e(TAG, "onResume: not purchased! delete the iosBackup file")
                        FileUtils.redirectDelete(iosBackUp)
                    }
                }
            } catch (e: Exception) {
                sendReportToAnd("DELETE_EXCEPTION", "delete the iosBackup failed")
                KLog.e(TAG, "onResume: " + e.localizedMessage)
            }
        }
    }


    private fun onFaqClick(span : VerticalImageSpan?,view: View?) {
        // The popup is built once and reused; later clicks only move it.
        sendEvent("Click_FAQ_Data_View", "")
        val location = IntArray(2)
        // location[1] is the tip text's on-screen y coordinate, used for the popup's vertical
        // position.
        findViewById<TextView>(R.id.bill_tips_to_android).getLocationOnScreen(location)
        if (faqPopupWindows == null) {
            val strDescription = StringBuilder()
            strDescription.append(UIUtils.getString(R.string.billing_faq_detail))
            faqPopupWindows = FAQPopupWindows(context, "", strDescription.toString())
        }

        // A span with a recorded x of 0 or more places the popup at the image's coordinates;
        // otherwise it is anchored to the clicked view.
        if(span !=null && span.showX >=0f){
            faqPopupWindows?.showPopupWindowByXY(view!!,span.showX, UIUtils.dip2Px(42),location[1],span.topX)
        }else{
            faqPopupWindows?.showPopupWindow(view!!)
        }
    }

    override fun layoutId(): Int {
        return R.layout.activity_to_and_transfer
    }

    override fun initData() {
        // orderManager and the listener are set up before any request, because the price request
        // below and later billing callbacks depend on them.
        orderManager = OrderManager()
        billingManager.setBillingUpdatesListener(TAG, this)
        try {
            // The price list result only fills the field; errors and exceptions are ignored, and
            // the built-in list covers a failure.
            orderManager.getPricePercent(object : RequestCallBack<List<PricePercent>> {
                override fun success(pricePercent: List<PricePercent>) {
                    try {
                        pricePercentList = pricePercent
                    } catch (e: Exception) {
                    }
                }

                override fun onError(errorMsg: String, code: Int) {}
            },lifecycle())
        } catch (ignored: Exception) {
        }
        loginPresenter = LoginPresenter(lifecycle(),this)
        orderPresenter = OrderPresenter(lifecycle(),this)
        // Overwrites the configured default, so the initial product comes from TransAppUtil.
        sku = TransAppUtil.getSkuPayItem()
        val nbrUuidTimeMap = SaveUtils.getInstance(UIUtils.getContext())
            .getHashMapData(
                "NUMBER_UUID_MAP",
                Long::class.java
            )
        // Time stored for the current uuid, or -1 when there is none, which never passes the check
        // below.
        val Num: Long = nbrUuidTimeMap[SaveInstanceUtil.getInstance().keyUuid] ?: -1L

        // The local expiry value from the encrypted file, or -1 when it cannot be parsed.
        val expireTime = StringUtils.toInt(EncryptedFileUtil.readEncryptedFile(), -1)
        // && binds before ||, so either a positive expiry or a recorded time within 12 hours
        // grants access. 12*60*60*1000 is 43,200,000, the 12 hours in milliseconds. For example, a
        // value recorded 5 hours before the service time gives purchaseStatus 0 and purchased
        // true.
        if (expireTime > 0 || Num > 0 && (SaveUtils.getServiceTime() - Num < 12 * 60 * 60 * 1000)) {
            purchaseStatus = 0
            purchased = true
        } else {
            purchaseStatus = -1
        }
    }

    override fun initView() {

        val toolbarTitle = UIUtils.getString(R.string.whats_data)
        initToolBar(this,toolbarTitle)
        val toAndroidStepView: ToAndroidStepView = findViewById(R.id.viewStep)
        // The step indicator shows the Transfer page before the rest of the screen is wired in
        // start().
        toAndroidStepView.changePage(PageType.Transfer)
        start()
    }

    private fun startBuyFlow() {
        // Stops when the network check reports an error; that check shows its own message.
        if (NetUtils.isNetworkErrThenShowMsg(this)) return
        // purchaseStarted is set before either branch, so goNextTest is allowed to navigate. A
        // purchased user moves on at once; otherwise loading is shown and message 292 checks the
        // billing client.
        purchaseStarted = true
        if (purchased) {
            goNextTest(false)
        } else {
            showLoadingDialog()
            handler.sendEmptyMessage(292)
        }
    }

    private fun startPurchase(token: String) {
        // Access already granted skips billing and goes through goNextTest.
        if (purchased) {
            goNextTest(false)
            return
        }
        KLog.e("Billing", "try to buy sku:$sku")
        // An empty sku or a sku missing from skuDetailsMap both end in the error dialog without
        // starting a purchase.
        if (TextUtils.isEmpty(sku)) {
            KLog.e("mPayItem is null", *emptyArray<Any>())
            showErrorDialog()
            return
        }
        val skuDetails = skuDetailsMap[sku]
        skuDetails?.let {
            purchaseStarted = true
            purchaseFlowActive = true
            AppFlyerEventHelper.addBuyActionToFlyer(context,it)  //记录购买动作到appflyer

            // Opens the Play purchase UI with the offer token (empty when none was given); the
            // outcome arrives in onPurchasesUpdated.
            billingManager.initiatePurchaseFlow(this,it,token)
            val json = JSONObject()
            try {
                // BasePlanID is chosen the same way as in the cart events: the matching offer's
                // base plan when a token is given, otherwise the sku.
                if (!StringUtils.isEmpty(token)) {  //offertoken 不为空，说明是promotion/base plan订阅
                    for (detail in SkuDetailBean.jsonToSkuDetail(it.toString()).subscriptionOfferDetails) {
                        if (detail.offerIdToken == token) {
                            json.put("BasePlanID", detail.basePlanId)
                        }
                    }
                } else {
                    json.put("BasePlanID", sku)
                }
                json.put("Campaign", EventManager.getInstance(UIUtils.getContext()).testPlanTitle)
                json.put("SkuID", sku)
                json.put(if (SaveUtils.isTransBusiness() == 1) "WB_I2A" else "WA_I2A" , "")
                AppAnalyticsUtil.getInstance().collectEvent("SubscribePayment", json)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }  ?: run {
            KLog.e("$sku skuDetails is null", *emptyArray<Any>())
            showErrorDialog()
        }

    }

    private fun refreshUserDataCount() {
        // Counts are read in a coroutine and pushed to the UI on the main thread. Any exception is
        // logged and leaves the displayed counts as they were.
        launch {
            try {
                val backupDb =  ToAndroidDatabaseUtil.getBackDb()
                val dataLongArray = async {
                    // Nine slots, one for each text view in the array overload of
                    // refreshUserDataCount, in the order that method reads them.
                    val tagNumArray = LongArray(9)
                    genWsappDb.genIosDbCount(backupDb, tagNumArray)
                }.await()
                // The call-log database path is the backup path with the data file name replaced
                // by the call-log file name.
                val callLogsDbPath = backupDb.replace(
                    WBNameHelper.getIosDataName(),
                    WBNameHelper.getCallLogIosDataName()
                )
                // A missing or empty call-log file leaves callLogCount at its previous value.
                if(File(callLogsDbPath).exists() && FileUtils.getFileSize(callLogsDbPath) > 0){
                    callLogCount = genWsappDb.genIosCallLogDbCount(callLogsDbPath)
                }
                KLog.e("Billing", "gendbcount--BillingToAndActivity--tv_transfer_text:" + dataLongArray[0] + "--tv_transfer_photo--" + dataLongArray[1]
                        + "--tv_transfer_audio--" + dataLongArray[2] + "--tv_transfer_video--" + dataLongArray[3] + "--tv_transfer_file--" +
                        dataLongArray[4] + "--tv_transfer_emoji--" + dataLongArray[5] + "--tv_transfer_location--" + dataLongArray[6] +
                        "--tv_transfer_git--" + dataLongArray[7] + "--tv_transfer_voice--" + dataLongArray[8] +"--tv_transfer_call_log--" + callLogCount)

                sendEvent("WhatsApp_Data", "Texts_Amount", dataLongArray[0].toString())
                sendEvent("WhatsApp_Data", "Photos_Amount", dataLongArray[1].toString())
                sendEvent("WhatsApp_Data", "Audios_Amount", dataLongArray[2].toString())
                sendEvent("WhatsApp_Data", "Videos_Amount", dataLongArray[3].toString())
                sendEvent("WhatsApp_Data", "Files_Amount", dataLongArray[4].toString())
                sendEvent("WhatsApp_Data", "CallLogs_Amount", callLogCount.toString())

                withContext(Dispatchers.Main) {
                    // The row's enabled state is changed on the main thread because this coroutine
                    // may not run there.
                    findViewById<RelativeLayout>(R.id.viewTransCallLogs).isEnabled = callLogCount > 0
                }
                // The overload with the array writes the nine counts and sets the visibility of
                // the call-log views.
                refreshUserDataCount(dataLongArray)
            } catch (e: Exception) {
                e.printStackTrace()
                KLog.e(e.printStackTrace())
            }
        }
    }

    override fun onPurchasesUpdated(purchaseList:MutableList<Purchase>) {
        // Runs on the main dispatcher. purchaseFlowStatus is called first, so the active flag
        // clears even for failed or empty updates.
        launch(Dispatchers.Main) {
            purchaseFlowStatus(billingManager.billingClientResponseCode)
            // A non-OK setup code or an empty list only hides loading; no order check follows.
            if (billingManager.billingClientResponseCode != BillingClient.BillingResponseCode.OK || purchaseList.isEmpty()) {
                dismissLoadingDialog()
                return@launch
            }
            // Only the first purchase in the list is used.
            val purchase = purchaseList[0]
            if (TextUtils.isEmpty(purchase.purchaseToken)) {
                // A purchase without a token returns before loading is hidden.
                return@launch
            }
            dismissLoadingDialog()
            // The token is saved so setUserLoginSuccess can report it after a later login.
            SaveUtils.getInstance(UIUtils.getContext())
                .putString("purchaseToken", purchase.purchaseToken)
            //ios to android订阅状态刷新，获取订单信息
            if (UserUtils.getLocalUserInfo() != null) {
                orderPresenter.reportGoogleOrder(purchase.purchaseToken)
            } else {
                orderPresenter.getUserOrderList()
            }
        }
    }

    /**
     * handle when billing sdk init finish callback.
     *
     * @param skuDetailsList  -> product details
     * @param billingResult   -> result of the api.
     */
    private fun addSkuRows(skuDetailsList: List<ProductDetails>?, billingResult: BillingResult) {
        lifecycleScope.launch(Dispatchers.Main) {
            val skuDetailsMap = skuDetailsMap
            if (skuDetailsList != null && skuDetailsList.isNotEmpty()) {
                skuDetailsMap.clear()
                for (skuDetails in skuDetailsList) {
                    skuDetailsMap[skuDetails.productId] = skuDetails
                }
                billingAvailable = true
            } else {
                KLog.e("Billing", "addSkuRows: onErrorResponse--" + billingResult.responseCode)
            }

            //可在此处统一进行商品详情回调，取得商品详情
            val resultMessage = handler.obtainMessage(291)
            resultMessage.what = 291
            resultMessage.arg1 = billingResult.responseCode
            handler.sendMessage(resultMessage)
        }
    }

    /**
     * handle when sku purchased success call.
     * (The other version's purchase handler: consumes the purchase, keeps the use counter of
     * "_number" and "lifetime" SKUs and records the order. Not called: called from
     * onPurchasesUpdated it would clear purchaseStarted before the order check navigates.)
     * @param purchaseList -> purchases.
     */
    private fun recordPurchases(purchaseList: List<Purchase>) {
        lifecycleScope.launch(Dispatchers.Main) {
            if (purchaseList.isNotEmpty()) {
                for (purchase in purchaseList) {
                    KLog.e("Billing", "purchase：json: $purchase")
                    KLog.e("Billing", "acc: " + purchase.accountIdentifiers?.obfuscatedAccountId)
                    if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                        val skuList = purchase.skus
                        if (skuList.size > 0) {
                            SaveUtils.saveIsBuySku(true)
                            for (sku in skuList) {
                                billingDialog?.apply {
                                    if (this.isShowing()) {
                                        dismiss()
                                    }
                                }
                                billingManager.consumeAsync(purchase.purchaseToken)
                                val transType = SaveUtils.getTransType()
                                val purchaseStatus = BillingHelper.getPurchaseStatus(sku, this@BillingToAndActivity.purchaseStatus, transType)
                                this@BillingToAndActivity.purchaseStatus = purchaseStatus
                                if (BillingHelper.isPurchaseSuccess(this@BillingToAndActivity.purchaseStatus, transType)) {
                                    OrderManager.getInstance().recordPurchase(sku, purchase.originalJson, purchase.signature)
                                    val billInfoBean = JSONUtils.parseObject(purchase.originalJson, BillInfoBean::class.java)
                                    UIUtils.setIsPurchased(true)
                                    purchased = true
                                    KLog.e("Billing", "goNext--onPurchasesUpdated: $sku")
                                    if (purchaseFlowActive) {
                                        purchaseFlowActive = false
                                        SaveUtils.saveLeaveCouponPercent(-1)

                                        val percent = SaveUtils.hadReceiveCouponPercent()
                                        KLog.d("LeaveUserCouponDialog percent=$percent")
                                        when (percent) {
                                            10 -> DataAnalyticsUtil.sendEvent("Purchase_90_Success")
                                            20 -> DataAnalyticsUtil.sendEvent("Purchase_80_Success")
                                            30 -> DataAnalyticsUtil.sendEvent("Purchase_70_Success")
                                        }
                                        SaveUtils.saveHadReceiveCouponPercent(-1)

                                        sendEvent("Subscribed_User", "")
                                        sendEvent("Subscribed_Sku", sku)

                                        val skuDetails = skuDetailsMap[this@BillingToAndActivity.sku]
                                        skuDetails?.apply {
                                            AppFlyerEventHelper.addBuySuccessActionToFlyer(context, skuDetails, purchase)
                                            AdjustHelper.uploadTrackEvent(purchase, skuDetails)

                                            FirebaseAnalyticsUtil.sendEvent("Yearly_subscribe_success", skuDetails)
                                            FirebaseAnalyticsUtil.sendEvent("In_app_purchase_success", skuDetails)
                                        }
                                        SaveUtils.getInstance(UIUtils.getContext())
                                            .putString("purchaseToken", billInfoBean?.purchaseToken ?: "")

                                        var sku2 = sku
                                        if (sku.contains("_number")) {
                                            KLog.d("use buy time sku:$sku")
                                            // the count is taken from the sku name, falling back to 1
                                            var buyTomes = 1
                                            try {
                                                buyTomes = sku.split("_").last().let {
                                                    StringUtils.toInt(it, -1).takeIf { it > 0 } ?: 1
                                                }
                                            } catch (e: Exception) {
                                                e.printStackTrace()
                                            }
                                            val qty = purchase.quantity
                                            EncryptedFileUtil.writeToEncryptedFile("${buyTomes * qty}")
                                        }
                                        if (sku == "lifetime") {
                                            KLog.d("use all time sku:$sku2")
                                            EncryptedFileUtil.writeToEncryptedFile("${Int.MAX_VALUE}")
                                        }
                                        AnalyticsTracker.instance.onPurchaseSuccess()
                                    }

                                    if (purchaseStarted) {
                                        KLog.e("Billing", "handleMessage: goNextTest--isClickSubmit")
                                        try {
                                            val jsonObject = JSONObject().apply {
                                                if (!StringUtils.isEmpty(SaveUtils.getBuySkuPlanId())) {
                                                    put("BasePlanID", SaveUtils.getBuySkuPlanId())
                                                } else {
                                                    put("BasePlanID", purchase.products[0])
                                                }
                                                put("Campaign", EventManager.getInstance(UIUtils.getContext()).testPlanTitle)
                                                put("SkuID", purchase.products[0])
                                                put("order_num", purchase.orderId)
                                                put(if (SaveUtils.isTransBusiness() != 1) "WA_I2A" else "WB_I2A", "")
                                                put("action", if (SaveUtils.isTransBusiness() == 1) "WB_I2A" else "WA_I2A")
                                            }
                                            SparrowAnalytics.getInstance().collect("PurchaseSuccess", jsonObject)
                                        } catch (e: JSONException) {
                                            e.printStackTrace()
                                        }

                                        AppAnalyticsUtil.getInstance().collectEvent(
                                            "PurchaseTimes", SaveUtils.getBillDialogShowCount().toString())
                                        purchaseStarted = false
                                    }
                                }
                            }
                        }
                    }
                }
            }
            dismissLoadingDialog()
        }
    }

    /**
     * refresh user data ui visibility.
     */
    private fun refreshUserDataCount(gendbcount: LongArray) {
        // Runs on the main dispatcher because it writes views. The call-log label and row are
        // visible only when callLogCount is above 0, matching the click guard in start().
        lifecycleScope.launch(Dispatchers.Main) {
            val tvTransAllSection = findViewById<TextView>(R.id.tv_trans_text)
            tvTransAllSection.text = gendbcount[0].toString() + ""

            val tvPhoto = findViewById<TextView>(R.id.tv_transfer_photo)
            tvPhoto.text = gendbcount[1].toString() + ""
            val tvAudio = findViewById<TextView>(R.id.tv_transfer_audio)
            tvAudio.text = gendbcount[2].toString() + ""
            val tvVideo = findViewById<TextView>(R.id.tv_transfer_video)
            tvVideo.text = gendbcount[3].toString() + ""
            val tvFile = findViewById<TextView>(R.id.tv_transfer_file)
            tvFile.text = gendbcount[4].toString() + ""
            val tvEmoji = findViewById<TextView>(R.id.tv_transfer_emoji)
            tvEmoji.text = gendbcount[5].toString() + ""
            val tvLocation = findViewById<TextView>(R.id.tv_transfer_location)
            tvLocation.text = gendbcount[6].toString() + ""
            val tvAnim = findViewById<TextView>(R.id.tv_transfer_animated_gif)
            tvAnim.text = gendbcount[7].toString() + ""
            val tvVoice = findViewById<TextView>(R.id.tv_transfer_voice_notes)
            tvVoice.text = gendbcount[8].toString() + ""
            val tvWaOtherDatabase: TextView = findViewById(R.id.tvWaOtherDatabase)
            tvWaOtherDatabase.visibility = if (callLogCount > 0) View.VISIBLE else View.GONE
            val viewTransCallLogs: RelativeLayout = findViewById(R.id.viewTransCallLogs)
            viewTransCallLogs.visibility = if (callLogCount > 0) View.VISIBLE else View.GONE
        }
    }

    companion object

}
