/*
 * Runs the user center screen: it shows login state, membership layout and bound-device counts,
 * and drives a Google Play subscription purchase. initData wires the RxBus login event, the
 * presenters and the billing listener, seeds membershipStatus from an encrypted trial count, then
 * calls refreshLoginState. That call picks auto-login, a token refresh or an order list request,
 * and the results come back through the ILoginView and IOrderView callbacks that redraw the UI. A
 * purchase runs from a buy trigger through querySkuDetails and onSkuDetailsResponse, which fills
 * productDetailsMap, then showBillingDialog, onBuy and launchPurchaseFlow; Play results return
 * through onPurchasesUpdated into parseGoogleOrderInfo. membershipStatus, skuId, productDetailsMap
 * and pricePercents are the state these paths share, so their write order matters.
 */
package com.cydalin.userinfo.activity

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.gyf.immersionbar.ImmersionBar
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented
import com.trello.rxlifecycle3.android.ActivityEvent
import com.cydalin.userinfo.R
import com.cydalin.userinfo.beans.OrderBean
import com.cydalin.userinfo.beans.RsqAuthDeviceDetailBean
import com.cydalin.userinfo.beans.UserInfoBean
import com.cydalin.userinfo.mvp.login.ILoginView
import com.cydalin.userinfo.mvp.login.LoginPresenter
import com.cydalin.userinfo.mvp.order.IOrderView
import com.cydalin.userinfo.mvp.order.OrderPresenter
import com.cydalin.userinfo.utils.UserDataUploadUtil
import com.cydalin.userinfo.utils.UserUtils
import com.cydalin.wutsapper.billing.BillingHelper
import com.cydalin.wutsapper.billing.BillingManager
import com.cydalin.wutsapper.billing.BillingManagerFactory
import com.cydalin.wutsapper.billing.PricePercent
import com.cydalin.wutsapper.billing.dialog.BillingBaseDialog
import com.cydalin.wutsapper.billing.dialog.BillingDialogFactory
import com.cydalin.wutsapper.billing.event.EventManager
import kotlinx.android.synthetic.main.user_activity_user_center.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import order.OrderManager
import mt.cydalin.baselibrary.base.BaseActivity
import mt.cydalin.baselibrary.bean.LoginEvent
import mt.cydalin.baselibrary.bean.RestartAppEvent
import mt.cydalin.baselibrary.bean.billing.SkuDetailBean
import mt.cydalin.baselibrary.config.AppKeyAndIdConfig
import mt.cydalin.baselibrary.dialog.BaseDialogs
import mt.cydalin.baselibrary.utils.AppFlyerEventHelper
import mt.cydalin.baselibrary.utils.CountryHelper
import mt.cydalin.baselibrary.utils.DataAnalyticsUtil
import mt.cydalin.baselibrary.utils.EncryptedFileUtil
import mt.cydalin.baselibrary.utils.JSONUtils
import mt.cydalin.baselibrary.utils.LanguageUtil
import mt.cydalin.baselibrary.utils.NetErrToastUtil
import mt.cydalin.baselibrary.utils.RequestCallBack
import mt.cydalin.baselibrary.utils.RxBus
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.StringUtils
import mt.cydalin.baselibrary.utils.TimeUtil
import mt.cydalin.baselibrary.utils.ToastUtil
import mt.cydalin.baselibrary.utils.ToolUtil
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.firebase.AppAnalyticsUtil
import mt.cydalin.baselibrary.utils.klog.KLog
import mt.cydalin.baselibrary.utils.sparrow.AppAnalytics
import mt.cydalin.baselibrary.utils.sparrow.SparrowAnalytics
import org.json.JSONException
import org.json.JSONObject
import language.LanguageDialog
import mt.cydalin.baselibrary.network_report.UidUtil
import java.util.Locale

/**
 * Receives billing updates from the shared billing manager and result callbacks from both
 * presenters; every callback only edits fields and views of this activity.
 */
class UserCenterActivity : BaseActivity(), BillingManager.BillingUpdatesListener,
    ILoginView, IOrderView {

    /**
     * 起购Sku
     */
    private var skuId: String = AppKeyAndIdConfig.getInstance().getSKU_GOLD_YEARLY()

    //是否购买过
    private var purchased = false

    //是否有有效期，包括免费的
    private var hasMembership = false

    //拉起支付时置为true，支付流程回调后置为false
    private var purchaseFlowInProgress = false

    //已绑定上限
    private var boundDeviceFull = false

    //点击五次绑定设备信息，获取全部授权设备列表
    private var clickCount = 0

    /**
     * Starts true and is cleared by refreshLoginState when there is no local user or no wsid;
     * fullAuthDevice reads it to decide whether to prompt, then always clears it.
     */
    private var localLoginValid = true

    /**
     * Starts true and is set again by checkRedirectPurchase on a redirect; fullAuthDevice uses it
     * to choose between the device-full dialog and the billing error path, then clears it.
     */
    private var redirectBuyPending = true

    /**
     * Holds -1 when membership is unknown, 0 for a trial or a merged membership, or a status taken
     * from setIsPurchase. At 0, showBillingDialog only re-checks purchases. The value picks the
     * SKU list and sets the plan flags.
     */
    private var membershipStatus = -1

    /**
     * Gives no feedback when the user is already logged in or the app has no wsid, because
     * showLoginRequiredDialog then does nothing.
     */
    @SensorsDataInstrumented
    private fun onUserEmailClick(view: View) {
        showLoginRequiredDialog()
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    /**
     * Assigned in initData before any price-percent request, so nothing may call
     * requestPricePercents earlier.
     */
    private lateinit var orderManager: OrderManager

    /**
     * Created on first use and reused on later opens, with setup re-run each time; onDestroy
     * releases it.
     */
    private var billingDialog: BillingBaseDialog? = null

    /**
     * Stays null until a server response or loadDefaultPricePercents fills it; showBillingDialog
     * relies on that null to decide when to use the defaults.
     */
    private var pricePercents: List<PricePercent>? = null

    /**
     * Time in milliseconds when the billing dialog last reached its show step. onCancel turns it
     * into whole seconds open, with a floor of 1: shown at 10000 and closed at 10400 gives 1,
     * closed at 13500 gives 3500 / 1000 = 3.
     */
    private var lastShowTime = -1L

    /**
     * Tag of the plan picked last in the billing dialog; showDiscountDialog passes billingPlan !=
     * "Monthly" as a plan flag.
     */
    private var billingPlan = ""

    /**
     * 语言切换选择框
     */
    private lateinit var languageDialog: LanguageDialog
    /**
     * Both presenters are bound to the activity lifecycle and created in initData before
     * refreshLoginState, which calls them.
     */
    private lateinit var loginPresenter: LoginPresenter
    private lateinit var orderPresenter: OrderPresenter

    /**
     * Non-null from the time a ticker starts until onPause, so onResume cannot stack a second
     * delayed job.
     */
    private var aiChatTimerJob: Job? = null

    /**
     * Built once from the application context; initData registers this activity as its listener
     * under TAG, and onDestroy removes it under the same TAG.
     */
    private val billingManagerFactory = BillingManagerFactory.newInstance(UIUtils.getContext())

    /**
     * Set false by handleBillingError, even for OK or a user cancel, and true after a successful
     * product query or a buy-dialog confirm.
     */
    private var billingReady: Boolean = true

    /**
     * Keyed by productId and filled only by onSkuDetailsResponse. Entries add up across queries
     * and are never removed; launchPurchaseFlow looks up skuId here.
     */
    private var productDetailsMap = hashMapOf<String, ProductDetails>()

    /**
     * Maps lowercase language or language-country keys to the numeric language id used in the
     * customer service URL. Several keys share an id ("zh-tw" and "zh-rtw", "id" and "in"), and
     * getLanguageId falls back to 1 for any key not listed.
     */
    private val languageCodeMap = mapOf(
        "en" to 1,
        "zh-cn" to 2,
        "pt" to 3,
        "ja" to 4,
        "ko" to 5,
        "es" to 8,
        "de" to 10,
        "fr" to 11,
        "it" to 12,
        "zh-tw" to 15,
        "zh-rtw" to 15,
        "ru" to 18,
        "id" to 27,
        "in" to 27,
        "ar" to 28
    )

    /**
     * Resets and shows the dialog only when it is hidden, so a repeat tap does not reset a dialog
     * that is already open.
     */
    @SensorsDataInstrumented
    private fun onLanguageClick(view: View) {
        UserDataUploadUtil.changeLanguageClickUpload()
        if (!languageDialog.isShowing) {
            languageDialog.reset()
            languageDialog.show()
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    /**
     * Opens the tracking link in any app that can view it; when no activity can handle the VIEW
     * intent, it falls back to the store detail page for the given package. The event name is
     * built as "<s>_Click".
     */
    @SensorsDataInstrumented
    private fun onWaLastseenClick(view: View) {

        try {
            val s = "WaLastseen"
            sendEvent("${s}_Click", "")
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("https://app.adjust.com/1io0olpc")
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            UIUtils.launchAppDetail(this, "com.walastseen.app")
        }

        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    /**
     * Works the same way as the handler above, with its own link, event prefix and fallback
     * package.
     */
    @SensorsDataInstrumented
    private fun onMobileTransClick(view: View) {

        try {
            val s = "MobileTrans"
            sendEvent("${s}_Click", "")
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("https://app.adjust.com/1iokyivc")
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        } catch (e:ActivityNotFoundException) {
            UIUtils.launchAppDetail(this, "com.cydalin.mobiletrans")
        }

        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    /**
     * Logs the click, then opens the customer service web page built by openCustomerService.
     */
    @SensorsDataInstrumented
    private fun onCustomerServiceClick(view: View) {
        // 在线客服
        DataAnalyticsUtil.sendEvent("Customer_Service_Click")
        openCustomerService()
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }


    /**
     * Starts whatever activity is declared for the app's package name plus ".action.FEEDBACK"; the
     * About and Toolkit handlers use the same implicit-action pattern.
     */
    @SensorsDataInstrumented
    private fun onFeedbackClick(view: View) {

        DataAnalyticsUtil.sendEvent("Feedback_Click")
        val intent = Intent(UIUtils.getPackageName() + ".action.FEEDBACK")
        startActivity(intent)
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    @SensorsDataInstrumented
    private fun onAboutClick(view: View) {

        val intent = Intent(UIUtils.getPackageName() + ".action.ABOUT")
        startActivity(intent)
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    /**
     * Shows the loading dialog before the logout request; the presenter's result callbacks, such
     * as setNetError, dismiss it.
     */
    @SensorsDataInstrumented
    private fun onSignOutClick(view: View) {

        showLoadingDialog()
        loginPresenter.userLogout()
        SensorsDataAutoTrackHelper.trackViewOnClick(view)

    }

    /**
     * Opens the tutorial video in the in-app web view, titled with the video tutorial string.
     */
    @SensorsDataInstrumented
    private fun onVideoClick(view: View) {

        openWithWeb(this@UserCenterActivity, R.string.video_tutorial, "https://youtu.be/Qi7QUA4CSMo")
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    @SensorsDataInstrumented
    private fun onToolkitClick(view: View) {
        val intent = Intent(UIUtils.getPackageName() + ".action.TOOLKIT")
        startActivity(intent)
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    /**
     * Shares its gate with startPurchase, but without refreshing login state first. A connected
     * client queries product details; a debug build with billing down opens the dialog directly,
     * and a release build reports the response code.
     */
    @SensorsDataInstrumented
    private fun onBuyNowClick(view: View) {

        if (billingManagerFactory.billingClientResponseCode == BillingClient.BillingResponseCode.OK) {
            querySkuDetails(getSkuListForType(), BillingHelper.getInAppSkuListByType())
        } else {
            if (UIUtils.isDebug()) {
                showBillingDialog()
            } else {
                handleBillingError(billingManagerFactory.billingClientResponseCode)
            }
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    /**
     * Loads the full authorized device list only on exactly the fifth tap, because the counter is
     * never reset: the fifth tap requests it, the sixth and later do nothing.
     */
    @SensorsDataInstrumented
    private fun onBoundTimeClick(view: View) {

        clickCount++
        if (clickCount == 5) {
            orderPresenter.getAllAuthDeviceList()
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    /**
     * Same login prompt as tapping the email text.
     */
    @SensorsDataInstrumented
    private fun onHeadClick(view: View) {
        showLoginRequiredDialog()
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }


    /**
     * Refreshes the login views first, which may start an auto-login or order request, then runs
     * the same billing gate as the buy button.
     */
    private fun startPurchase() {
        refreshLoginState()
        if (billingManagerFactory.billingClientResponseCode == BillingClient.BillingResponseCode.OK) {
            querySkuDetails(getSkuListForType(), BillingHelper.getInAppSkuListByType())
        } else {
            if (UIUtils.isDebug()) {
                showBillingDialog()
            } else {
                handleBillingError(billingManagerFactory.billingClientResponseCode)
            }
        }
    }

    /**
     * Maps a Play Billing response code to user feedback: a network toast, the billing error
     * dialog, or nothing for a user cancel or OK. Every branch ends in dismissLoadingDialog, so
     * callers may leave a loading dialog up before calling it.
     */
    private fun handleBillingError(responseCode: Int) {
        AppAnalyticsUtil.getInstance().collectOneEvent("SubscribePage_Neterror")
        billingReady = false
        KLog.e("Billing", "onErrorResponse: $responseCode")
        when (responseCode) {
            BillingClient.BillingResponseCode.SERVICE_TIMEOUT -> {
                KLog.e("Billing", "SERVICE_TIMEOUT")
                showNetErrorToast()
            }
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> {
                KLog.e("Billing", "FEATURE_NOT_SUPPORTED")
                showBillingErrorDialog()
            }
            // A lost Play Store connection resets the billing client, so the next purchase attempt
            // can connect again before the error dialog shows.
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                KLog.e("Billing", "Play Store service is not connected now, Retry Please")
                val context = UIUtils.getContext()
                billingManagerFactory.resetInit(context)
                showBillingErrorDialog()
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                KLog.e("Billing", "User pressed back or canceled a dialog, Retry Please")
            }
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> {
                KLog.e("Billing", "Network connection is down, Update Service, Retry Please")
                showBillingErrorDialog()
            }
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                KLog.e(
                    "Billing",
                    "Billing API version is not supported for the type requested, Update Service Please"
                )
                showBillingErrorDialog()
            }
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> {
                KLog.e("Billing", "Invalid arguments provided to the API, Retry Please")
                showNetErrorToast()
            }
            BillingClient.BillingResponseCode.DEVELOPER_ERROR -> {
                KLog.e("Billing", "Fatal error during the API action")
                showNetErrorToast()
            }
            // An already-owned item is treated as a purchase: the trial flag is cleared, purchased
            // is set, and purchases are queried again so onPurchasesUpdated redraws the member
            // layout.
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                KLog.e(
                    "Billing",
                    "Failure to purchase since item is already owned"
                )
                SaveUtils.setIsTry(false)
                KLog.d("Billing", "purchase：true")
                UIUtils.setIsPurchased(true)
                purchased = true
                queryPurchasesIfReady()
            }
            BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> {
                KLog.e("Billing", "Failure to consume since item is not owned")
                showBillingErrorDialog()
            }
            BillingClient.BillingResponseCode.OK -> {
            }
            else -> {
                KLog.e("Billing", "unknow error ")
                showNetErrorToast()
            }
        }
        dismissLoadingDialog()
    }

    /**
     * Switches to the member layout for every reported purchase, before the state check. Only the
     * PURCHASED state sets the purchased flags, the logged-in avatar and the email line. A
     * logged-in wsid user sees their email, or the generic Google user label when the email is
     * empty; everyone else gets that label and no sign-out button.
     */
    private fun parseGoogleOrderInfo(googlePaySuccessState: Purchase) {
        launch(Dispatchers.Main) {
            updateMemberLayout(true)
            if (googlePaySuccessState.purchaseState == Purchase.PurchaseState.PURCHASED) {
                SaveUtils.setIsTry(false)
                KLog.d("Billing", "purchase：true")
                UIUtils.setIsPurchased(true)
                purchased = true
                ivUserCenterHead.setImageResource(R.mipmap.icon_user_head_had_login)
                val localUserInfo = UserUtils.getLocalUserInfo()
                if (localUserInfo != null && AppKeyAndIdConfig.getInstance().isHasWsid()) {
                    tvSignOut.visibility = View.VISIBLE
                    if (!TextUtils.isEmpty(localUserInfo.email)) {
                        tvUserEmail.text = localUserInfo.email
                    } else {
                        tvUserEmail.text = getString(R.string.google_user)
                    }
                } else {
                    tvUserEmail.text = getString(R.string.google_user)
                    tvSignOut.visibility = View.GONE
                }
            }
        }
    }

    /**
     * With a local user and a wsid, this shows the signed-in header and picks a request from
     * needAutoLogin: 2 auto-logs in, 1 refreshes the token, anything else loads the order list.
     * Each request shows the loading dialog, and its result arrives in setUserLoginSuccess,
     * setIsPurchase or setNetError.
     */
    private fun refreshLoginState() {
        val userInfo = UserUtils.getLocalUserInfo()
        if (userInfo != null && AppKeyAndIdConfig.getInstance().isHasWsid()) {
            tvSignOut.visibility = View.VISIBLE
            ivUserCenterHead.setImageResource(R.mipmap.icon_user_head_had_login)
            if (!TextUtils.isEmpty(userInfo.email)) {
                tvUserEmail.text = userInfo.email
            }
            when (UserUtils.needAutoLogin()) {
                // An empty email or an empty auto-login token skips the request, and no loading
                // dialog is shown.
                2 -> {
                    KLog.d(TAG, "login status need auto login")
                    if (!TextUtils.isEmpty(userInfo.email)
                        && !TextUtils.isEmpty(userInfo.auto_login_token)
                    ) {
                        showLoadingDialog()
                        loginPresenter.userAutoLogin(
                            userInfo.email,
                            userInfo.auto_login_token,
                            userInfo.uid
                        )
                    }
                }
                // Without a refresh token, nothing is requested and the header stays as already
                // drawn.
                1 -> {
                    KLog.d(TAG, "login status need refresh ")
                    if (!TextUtils.isEmpty(userInfo.refresh_token)) {
                        showLoadingDialog()
                        loginPresenter.refreshUserLoginStatus()
                    }
                }
                else -> {
                    showLoadingDialog()
                    orderPresenter.getUserOrderList()
                }
            }
        } else {
            // Without a usable login, this marks the local login invalid for fullAuthDevice and
            // falls back to the device name as the header text.
            localLoginValid = false
            KLog.d(TAG, "login local is empty")
            tvSignOut.visibility = View.GONE
            tvUserEmail.text = ToolUtil.getDeviceName()
            tvBoundTime.visibility = View.GONE
            // A Play purchase seen earlier in this session keeps the member layout instead of
            // being reset to the non-member view.
            if (!purchased) {
                updateMemberLayout(false)
            }
        }
    }

    /**
     * Queries only while the client reports OK; results arrive later in onPurchasesUpdated.
     */
    private fun queryPurchasesIfReady() {
        if (billingManagerFactory.billingClientResponseCode == BillingClient.BillingResponseCode.OK) {
            billingManagerFactory.queryPurchases()
        }
    }

    /**
     * Stores the server price percents on success. A failure is only logged and leaves
     * pricePercents as it was, so showBillingDialog falls back to the defaults.
     */
    private fun requestPricePercents() {
        KLog.e(TAG, "request start")
        orderManager.requestPricePercent(object : RequestCallBack<List<PricePercent>> {
            override fun success(pricePercent: List<PricePercent>) {
                try {
                    pricePercents = pricePercent
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onError(errorMsg: String, code: Int) {
                KLog.e(TAG, "request fail:$errorMsg")
            }
        }, lifecycle())
    }

    /**
     * Hides the assistant view on each resume, then starts a single job that waits 15 * 1000 =
     * 15000 ms and shows it on the main thread. If a job already exists the method returns, and
     * onPause clears it.
     */
    private fun startAiChatTicker() {
        viewAIChat.visibility = View.GONE
        if (null != aiChatTimerJob) {
            return
        }

        aiChatTimerJob = launch {
            delay(15 * 1000)
            withContext(Dispatchers.Main) {
                // 用户中心在线助手弹框
                showAIChatViewTimeTicker(this@UserCenterActivity)
            }
        }
    }

    /**
     * Builds and shows the subscription dialog from productDetailsMap and pricePercents; callers
     * normally reach it through onSkuDetailsResponse after the map is filled.
     */
    private fun showBillingDialog() {
        dismissLoadingDialog()
        // At status 0 the user already has a trial or merged membership, so it confirms the order
        // check and re-queries purchases instead of offering a purchase.
        if (membershipStatus == 0) {
            ToastUtil.getInstance().show(getString(R.string.user_order_check_success))
            queryPurchasesIfReady()
            return
        }
        // Uses the built-in defaults now and refreshes from the server in the background; the
        // refreshed list only affects later openings.
        if (pricePercents == null) {
            loadDefaultPricePercents()
            requestPricePercents()
        }

        // Without product details, a release build shows the error dialog and stops, while a debug
        // build goes on with an empty map.
        if (productDetailsMap.isEmpty()) {
            if (!UIUtils.isDebug()) {
                showBillingErrorDialog()
                return
            }
        }

        if (billingDialog == null) {
            billingDialog = BillingDialogFactory.createBillingDialog(this)
        }
        billingDialog?.setup(this, object : BillingBaseDialog.BillingDialogCallback {
            // Stores the chosen plan tag and SKU for launchPurchaseFlow and adds one to the stored
            // DiscountNumber counter. The first buy tap takes it from 0 to 1 and the second to 2,
            // which lets showDiscountDialog appear after a later cancel.
            override fun onBuy(buySku: String, token: String, tag: String) {
                billingPlan = tag
                skuId = buySku
                val discountNumber = SaveUtils.getInstance().getInt("DiscountNumber", 0)
                SaveUtils.getInstance().putInt("DiscountNumber", discountNumber + 1)
                try {
                    val jsonObject = JSONObject()
                    // With an offer token, the base plan id comes from the subscription offer
                    // whose token matches, found in the parsed product details; without a token,
                    // the SKU itself is logged as the base plan.
                    if (!StringUtils.isEmpty(token)) {
                        val productDetails = productDetailsMap[skuId]
                        productDetails?.let {
                            val skuDetailBean = SkuDetailBean.jsonToSkuDetail(productDetails.toString())
                            val subscriptionOfferDetails = skuDetailBean.subscriptionOfferDetails
                            subscriptionOfferDetails.forEach {
                                if (it.offerIdToken.equals(token)) {
                                    jsonObject.put("BasePlanID",it.getBasePlanId())
                                }
                            }
                        }
                    } else {
                        jsonObject.put("BasePlanID", buySku)
                    }
                    jsonObject.put("Campaign", EventManager.getInstance(UIUtils.getContext()).testPlanTitle)
                    jsonObject.put("SkuID", buySku)
                    jsonObject.put("Me", "")

                    AppAnalyticsUtil.getInstance().collectEvent("SubscribeCart", jsonObject)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                launchPurchaseFlow(token)
            }

            // Logs how long the dialog stayed open, in seconds, then tries the discount dialog,
            // which has its own gating.
            override fun onCancel() {
                KLog.d("Billing","showBillingDailog--v_drag")
                val time =
                    if (System.currentTimeMillis() - lastShowTime < 1000) 1L else (System.currentTimeMillis() - lastShowTime) / 1000
                AppAnalyticsUtil.getInstance().collectEvent("SubscribePageClose",time.toString())
                showDiscountDialog()
            }

            override fun onLogin() {
                KLog.e("Billing", "click login")
                showLoginRequiredDialog()
            }

            override fun onUnsupportedLogin() {
                startActivity(Intent(getContext(), LoginEnterMailActivity::class.java))
            }
        }, false)
        billingDialog?.prepare()
        KLog.e(
            "Billing",
            "showBillingDailog--isBillingAvaliable is true"
        )
        // setupPlans gets the price percents, product details, whether a local user exists,
        // whether membershipStatus is positive and not 3, whether it equals 1, and the raw status.
        if (productDetailsMap.isNotEmpty()) {
            billingDialog?.let {
                // An empty or missing list still sets up the plans, with the defaults when null,
                // then requests fresh percents for next time.
                if (pricePercents == null || SaveUtils.isListEmpty(pricePercents)) {
                    if (pricePercents == null) {
                        loadDefaultPricePercents()
                    }
                    it.setupPlans(pricePercents!!, productDetailsMap, UserUtils.getLocalUserInfo() != null, membershipStatus > 0 && membershipStatus != 3, membershipStatus == 1, membershipStatus)
                    orderManager.requestPricePercent(object : RequestCallBack<List<PricePercent>> {
                        override fun success(pricePercent: List<PricePercent>) {
                            pricePercents = pricePercent
                        }
                        override fun onError(errorMsg: String, code: Int) {}
                    }, lifecycle())
                } else {
                    it.setupPlans(pricePercents!!, productDetailsMap, UserUtils.getLocalUserInfo() != null, membershipStatus > 0 && membershipStatus != 3, membershipStatus == 1, membershipStatus)
                }
            }
            // When setup produced no prices, the defaults are applied and setupPlans runs again,
            // but the dialog is not shown in this call; otherwise it is shown.
            if (billingDialog?.isPricesEmpty() == true) {
                loadDefaultPricePercents()
                billingDialog?.setupPlans(pricePercents!!, productDetailsMap,
                    UserUtils.getLocalUserInfo() != null,
                    membershipStatus > 0 && membershipStatus != 3, membershipStatus == 1, membershipStatus)
            } else {
                billingDialog?.showIn(supportFragmentManager, "")
            }
            // Records the time read by onCancel to work out how long the dialog stayed open.
            lastShowTime = System.currentTimeMillis()
            if (CountryHelper.isRussiaCountry()) {
                AppAnalyticsUtil.getInstance().collectEvent("HangUp_Purchase_Window_Russia", "Me")
            } else {
                try {
                    val jsonObject = JSONObject()
                    jsonObject.put("Campaign", EventManager.getInstance(UIUtils.getContext()).testPlanTitle)
                    jsonObject.put("Me", "")
                    AppAnalyticsUtil.getInstance().collectEvent("SubscribePageView", jsonObject)
                } catch (e:JSONException){
                    e.printStackTrace()
                }
            }
            UserDataUploadUtil.noFreeBtnBuyDialogShowUpload()
        } else {
            // After all the checks there are still no product details, so the defaults are loaded
            // and the FEATURE_NOT_SUPPORTED path shows the billing error dialog.
            loadDefaultPricePercents()
            handleBillingError(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED)
        }

    }

    /**
     * Offers a second purchase dialog after the main one is dismissed. It does nothing when the
     * activity is finishing, when the user has a purchase history but is not logged in, in Russia,
     * or when fewer than two buy taps have been counted. It builds a new dialog each time and
     * shows it only when setup produced prices.
     */
    private fun showDiscountDialog() {
        if (isFinishing || isDestroyed)
            return

        //已有购买记录且没有登录，则不再进行挂路弹窗
        val isBuyHistorySku = SaveUtils.isBuyHistorySku()
        val isNotLogin = isBuyHistorySku && !UserUtils.isLogin()
        KLog.d("showDiscountBillingDialog", "isBuyHistorySku $isNotLogin")
        if (isNotLogin) {
            return
        }

        //  俄罗斯特殊处理
        if (CountryHelper.isRussiaCountry()) {
            KLog.d("showDiscountBillingDialog", "isRussiaCountry ")
            return
        }

        val hasDiscountSku = SaveUtils.getInstance().getInt("DiscountNumber", 0)
        KLog.d("showDiscountBillingDialog", "hasDiscountSku $hasDiscountSku")
        if (hasDiscountSku < 2)
            return

        val discountDialog = BillingDialogFactory.createDiscountDialog(this)
        discountDialog.setup(this, object : BillingBaseDialog.BillingDialogCallback {
            override fun onBuy(buySku: String, token: String, tag: String) {

                // 挂路弹窗->购买付款
                SparrowAnalytics.getInstance().collectExperience(
                    AppAnalytics.Purchase_Judgment,
                    AppAnalytics.HangUp_Purchase_Window,
                    AppAnalytics.HangUp_Success_Click,
                    AppAnalytics.Click_Buy_Now_In_HangUp
                )

                // Buys with the skuId field, which this callback does not change, so it is either
                // the default yearly SKU or the SKU picked last in the main dialog.
                launchPurchaseFlow(token)
            }

            override fun onCancel() {
            }

            override fun onLogin() {
            }

            override fun onUnsupportedLogin() {
            }
        }, false)
        // The discount dialog gets no price percents, only the product details and the status
        // flags.
        val plans = emptyList<PricePercent>()
        discountDialog.setupPlans(
            plans,
            productDetailsMap,
            billingPlan != "Monthly",
            membershipStatus > 0, membershipStatus == 1, membershipStatus
        )

        if (!discountDialog.isPricesEmpty()) {
            discountDialog.showIn(supportFragmentManager, "")
        }
    }

    /**
     * A logged-in user, or an app without wsid, sees a desktop-app link and a dismiss button; a
     * user who could still sign in sees got-it and a sign-in button.
     */
    private fun showBillingErrorDialog() {
        dismissLoadingDialog()
        if (UserUtils.isLogin() || !AppKeyAndIdConfig.getInstance().isHasWsid()) {
            showHtmlDialog(
                getString(R.string.wutsapper_bill_error_dialog),
                getString(R.string.desktop_app),
                getString(R.string.got_it),
                { onDesktopAppClick(it) },
                { onDialogCancelClick(it) })
        } else {
            showHtmlDialog(
                getString(R.string.wutsapper_bill_error_dialog),
                getString(R.string.got_it),
                getString(R.string.to_sign_in_wsid),
                { onDialogGotItClick(it) },
                { onSignInDialogConfirmClick(it) })
        }
    }

    /**
     * Opens the language-specific homepage; without a browser it copies that URL to the clipboard
     * and shows a toast. The dialog is dismissed on both paths.
     */
    @SensorsDataInstrumented
    private fun onDesktopAppClick(view: View) {
        val intent: Intent

        try {
            intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(ToolUtil.getMTHomeUrlByLanguage())
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            val clipboard: ClipboardManager =
                getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clipData: ClipData =
                ClipData.newPlainText("", ToolUtil.getMTHomeUrlByLanguage())
            clipboard.setPrimaryClip(clipData)
            ToastUtil.getInstance().show(getString(R.string.complete))
        }
        mDialog?.dismiss()
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    @SensorsDataInstrumented
    private fun onDialogCancelClick(view: View) {
        mDialog?.dismiss()
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    @SensorsDataInstrumented
    private fun onDialogGotItClick(view: View) {
        mDialog?.dismiss()
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    @SensorsDataInstrumented
    private fun onSignInDialogConfirmClick(view: View) {
        mDialog?.dismiss()
        val intent = Intent(getContext(), LoginEnterMailActivity::class.java)
        intent.putExtra("to_login_from_title", true)
        startActivity(intent)
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    private fun showNetErrorToast() {
        ToastUtil.getInstance().show(getString(R.string.wutsapper_net_err))
    }

    /**
     * Buys the product stored under the skuId field, passing the offer token through to the
     * billing manager. purchaseFlowInProgress is set before the flow starts and cleared by
     * purchaseFlowStatus. A blank SKU or missing details shows the billing error dialog and starts
     * no flow.
     */
    private fun launchPurchaseFlow(token: String) {
        dismissLoadingDialog()
        KLog.e("Billing", "try to buy sku:$skuId")

        if (!TextUtils.isEmpty(skuId)) {
            val productId = productDetailsMap[skuId]
            if (productId != null) {
                purchaseFlowInProgress = true
                AppFlyerEventHelper.addBuyActionToFlyer(UIUtils.getContext(), productId)
                billingManagerFactory.initiatePurchaseFlow(this, productId, token)
                // Analytics are sent after the flow starts, with the base plan id found the same
                // way onBuy finds it.
                try {
                    val jsonObject = JSONObject()
                    if (!StringUtils.isEmpty(token)) {
                        val skuDetailBean = SkuDetailBean.jsonToSkuDetail(productId.toString())
                        val subscriptionOfferDetails = skuDetailBean.subscriptionOfferDetails
                        subscriptionOfferDetails.forEach {
                            if (it.offerIdToken.equals(token)) {
                                jsonObject.put("BasePlanID",it.getBasePlanId())
                            }
                        }
                    } else {
                        jsonObject.put("BasePlanID", skuId)
                    }
                    jsonObject.put("Campaign", EventManager.getInstance(UIUtils.getContext()).testPlanTitle)
                    jsonObject.put("SkuID", skuId)
                    jsonObject.put("Me", "")
                    AppAnalyticsUtil.getInstance().collectEvent("SubscribePayment", jsonObject)
                } catch (e: JSONException){
                    e.printStackTrace()
                }

            } else {
                KLog.e("$skuId skuDetails is null")
                showBillingErrorDialog()
            }
        } else {
            KLog.e("mPayItem  is null")
            showBillingErrorDialog()
        }
    }

    /**
     * Shown only for a wsid app with no logged-in user, offering to buy without signing in or to
     * sign in; it does nothing in every other case.
     */
    private fun showLoginRequiredDialog() {
        if (AppKeyAndIdConfig.getInstance().isHasWsid() && !UserUtils.isLogin()) {
            showDialog(
                getString(R.string.to_login_page_remind),
                getString(R.string.wuts_bill_now),
                getString(R.string.to_sign_in_wsid),
                { onBuyDialogConfirmClick(it) },
                { onSignDialogConfirmClick(it) })
        }
    }

    /**
     * Sets billingReady before the query, then runs the same billing gate as the buy button.
     */
    @SensorsDataInstrumented
    private fun onBuyDialogConfirmClick(view: View) {
        UserDataUploadUtil.dialogBuyBtnClickUpload()
        mDialog?.dismiss()
        if (billingManagerFactory.billingClientResponseCode == BillingClient.BillingResponseCode.OK) {
            billingReady = true
            querySkuDetails(getSkuListForType(), BillingHelper.getInAppSkuListByType())
        } else {
            if (UIUtils.isDebug()) {
                showBillingDialog()
            } else {
                handleBillingError(billingManagerFactory.billingClientResponseCode)
            }
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    /**
     * Opens the email login screen marked with to_login_from_title, then closes the prompt.
     */
    @SensorsDataInstrumented
    private fun onSignDialogConfirmClick(view: View) {
        KLog.e("Billing", "to login")
        UserDataUploadUtil.dialogSignBtnClickUpload()
        val intent = Intent(getContext(), LoginEnterMailActivity::class.java)
        intent.putExtra("to_login_from_title", true)
        startActivity(intent)
        mDialog?.dismiss()
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    /**
     * Adds to the support URL the app version, device id, app id, the id from getLanguageId and
     * fixed display options; the user id is added only when UserUtils returns one.
     */
    private fun openCustomerService() {
        //客服机器人
        var customerStr = "https://support-chat.example/crm-sdk/sdk.html?botkey=YOUR_BOT_KEY&pver="
        customerStr += ToolUtil.getVersionName() + "&did=" + UidUtil.getDeviceId(UIUtils.getContext()) + "&pid=" + AppKeyAndIdConfig.getInstance().getAPP_ID() + "&theme=light&bubble=false&embed=app&langId=" + getLanguageId() + "&showHeader=false"
        if (UserUtils.getUserId() != null) {
            customerStr += "&userId=" + UserUtils.getUserId()
        }
        openWithWeb(this, R.string.blank, customerStr)
    }

    /**
     * 用户中心在线助手弹框
     */
    private fun showAIChatViewTimeTicker(activity: UserCenterActivity) {
        // Called only from the ticker, on the main thread, after the 15 s delay.
        activity.viewAIChat.visibility = View.VISIBLE
    }

    /**
     * Opens the FAQ page bundled in the app's assets.
     */
    @SensorsDataInstrumented
    private fun onFaqClick(view: View) {
        UserDataUploadUtil.toFAQClickUpload()
        openWithWeb(
            this,
            R.string.menu_faq,
            "file:////android_asset/faq_to_android.html"
        )
        SensorsDataAutoTrackHelper.trackViewOnClick(view)

    }

    /**
     * Called by the order presenter when the device limit is reached. It reloads the bound-device
     * list, then prompts only when refreshLoginState marked the local login invalid. With no
     * redirect pending it offers the device-full purchase dialog; with a redirect pending and
     * billing down it reports the billing error.
     */
    override fun fullAuthDevice() {
        dismissLoadingDialog()
        if (!purchased) {
            updateMemberLayout(false)
        }
        orderPresenter.getUserAuthDeviceList()
        if (!localLoginValid) {
            if (!redirectBuyPending) {
                showImageDialog(
                    getString(R.string.device_bound_full),
                    R.mipmap.img_more_than_five,
                    "",
                    getString(R.string.wuts_bill_now),
                    null,
                    { onDeviceFullBuyClick(it) })
            } else if (billingManagerFactory.billingClientResponseCode != BillingClient.BillingResponseCode.OK) {
                handleBillingError(billingManagerFactory.billingClientResponseCode)
            }
        }
        // Both flags end false, so the first call after a valid login shows nothing, while any
        // later call shows the device-full dialog.
        localLoginValid = false
        redirectBuyPending = false
    }

    /**
     * Closes the device-full dialog, then runs the same billing gate as the buy button.
     */
    @SensorsDataInstrumented
    private fun onDeviceFullBuyClick(view: View) {
        if (mDialog != null) {
            mDialog!!.dismiss()
        }
        if (billingManagerFactory.billingClientResponseCode == BillingClient.BillingResponseCode.OK) {
            querySkuDetails(getSkuListForType(), BillingHelper.getInAppSkuListByType())
        } else {
            if (UIUtils.isDebug()) {
                showBillingDialog()
            } else {
                handleBillingError(billingManagerFactory.billingClientResponseCode)
            }
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    /**
     * Order matters: the login event subscription, lasting until DESTROY, and both presenters must
     * exist before refreshLoginState makes requests through them.
     */
    override fun initData() {

        RxBus.getInstance().register(LoginEvent::class.java,
            this.bindUntilEvent(ActivityEvent.DESTROY),
            {
                onLoginEvent(it)
            })

        orderManager = OrderManager()

        loginPresenter = LoginPresenter(lifecycle(), this)
        orderPresenter = OrderPresenter(lifecycle(), this)
        requestPricePercents()

        billingManagerFactory.setBillingUpdatesListener(TAG, this)

        val wsidTrialTimes = EncryptedFileUtil.readEncryptedFile()
        // A stored trial count above zero marks a trial membership: "3" gives 0, while "0", an
        // empty value or non-numeric text gives -1, since toInt falls back to -1.
        membershipStatus = if (StringUtils.toInt(wsidTrialTimes, -1) > 0) {
            0
        } else {
            -1
        }
        orderPresenter.getWsidSkuInfo()

        tvUserEmail.text = ToolUtil.getDeviceName()
        refreshLoginState()

    }

    /**
     * After a login, membership is unknown again, so the status is reset and purchases are queried
     * without checking the client's response code.
     */
    private fun onLoginEvent(loginEvent: LoginEvent?) {
        // 登录后不知道有没有购买
        membershipStatus = -1
        billingManagerFactory.queryPurchases()
        dismissLoadingDialog()
        refreshLoginState()
    }

    /**
     * Applies only while pricePercents is null, so it never overwrites a list from the server; the
     * two entries come from embedded JSON.
     */
    private fun loadDefaultPricePercents() {
        if (pricePercents == null) {
            pricePercents = ArrayList()
            pricePercents = JSONUtils.parseArray(
                "[{\"id\":29,\"name\":\"WutsApper\",\"old_value\":1,\"new_value\":1,\"percent\":65}," +
                        "{\"id\":38,\"name\":\"WutsApper\",\"old_value\":2,\"new_value\":0,\"percent\":0}]",
                PricePercent::class.java)
        }
    }

    /**
     * Sets up a transparent status bar with dark icons and places the toolbar below it with a 3 dp
     * gap. It then binds the click handlers, restores the language label, builds the language
     * dialog and checks for a pending redirect purchase.
     */
    override fun initView() {
        val immersionBar = ImmersionBar.with(this)
            .statusBarColor(R.color.color_transparent)
            .statusBarDarkFont(true)
            .fitsSystemWindows(false)
            .fullScreen(false)
        this.immersionBar = immersionBar
        this.immersionBar.init()
        initToolBar(this, "")

        val toolbarParams = toolbar.layoutParams as ConstraintLayout.LayoutParams
        toolbarParams.topMargin = UIUtils.statusbarheight + UIUtils.dip2Px(3)
        toolbar.layoutParams = toolbarParams

        tvFaq.setOnClickListener {
            onFaqClick(it)
        }

        tvFeedBack.setOnClickListener {
            onFeedbackClick(it)
        }

        tvAbout.setOnClickListener {
            onAboutClick(it)
        }

        tvSignOut.setOnClickListener {
            onSignOutClick(it)
        }

        tvVideo.setOnClickListener {
            onVideoClick(it)
        }


        tvToolkit.setOnClickListener {
            onToolkitClick(it)
        }

        btnBuyNow.setOnClickListener {
            onBuyNowClick(it)
        }

        tvBoundTime.setOnClickListener {
            onBoundTimeClick(it)
        }
        ivUserCenterHead.setOnClickListener {
            onHeadClick(it)
        }
        tvUserEmail.setOnClickListener {
            onUserEmailClick(it)
        }
        // "-1" means the system language is followed, so the label is only replaced when the user
        // picked one; traditional Chinese uses a string resource instead of the locale's display
        // name.
        val userLanguageStr = SaveUtils.getInstance(this).getString("user_choose_language", "-1")
        if (userLanguageStr != "-1") {
            val userLanguageLocale = LanguageUtil.getLocaleByLanguage(userLanguageStr)
            if (userLanguageLocale != Locale.TRADITIONAL_CHINESE) {
                // 繁体中文这里不用默认的语言名称
                tvLanguage.text = userLanguageLocale.displayName
            } else tvLanguage.text = getString(R.string.language_chinese)
        }
        viewLanguageChoose.setOnClickListener {
            onLanguageClick(it)
        }

        languageDialog = LanguageDialog(getContext(), object :
            BaseDialogs.OnConfirmListener<String> {
            // applyLanguageChange restarts the main screen and finishes this one; the label is
            // then set from userLanguageStr, the value read when the view was built.
            override fun onConfirm(t: String?) {
                t?.let {
                    val unselectLanguage = userLanguageStr
                    applyLanguageChange(it)
                    val unselectLocale = LanguageUtil.getLocaleByLanguage(unselectLanguage)
                    if (unselectLocale != Locale.TRADITIONAL_CHINESE) {
                        tvLanguage.text = unselectLocale.displayName
                    } else {
                        tvLanguage.text = getString(R.string.language_chinese)
                    }
                }
            }
        })

        // A redirect flag set elsewhere starts a purchase right after the views are ready.
        checkRedirectPurchase()

        viewRecommendLS.setOnClickListener { onWaLastseenClick(it) }
        viewRecommendMT.setOnClickListener { onMobileTransClick(it) }
        viewAIChat.setOnClickListener { onCustomerServiceClick(it) }
    }

    override fun layoutId() = R.layout.user_activity_user_center

    override fun onBillingClientSetupFinished() {
        KLog.d("Billing", "onBillingClientSetupFinished")
    }

    /**
     * Detaches this listener under TAG and releases the dialog before the base class tears down.
     */
    override fun onDestroy() {
        billingManagerFactory.destroy(TAG)
        billingDialog?.release()

        super.onDestroy()
    }

    /**
     * A reused instance re-checks the redirect flag, so a new redirect can still start a purchase.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        checkRedirectPurchase()
    }

    /**
     * Cancelling and nulling the job lets the next onResume start a fresh 15 s ticker.
     */
    override fun onPause() {
        super.onPause()
        aiChatTimerJob?.cancel()
        aiChatTimerJob = null
    }

    /**
     * A null list is ignored; each purchase goes to parseGoogleOrderInfo, which itself switches to
     * the main thread.
     */
    override fun onPurchasesUpdated(purchases: List<Purchase>?) {

        launch(Dispatchers.Main) {
            purchases?.forEach { purchase ->
                parseGoogleOrderInfo(purchase)
            }
        }
    }

    override fun onResume() {
        super.onResume()

        startAiChatTicker()
    }

    /**
     * Any status ends the in-progress state.
     */
    override fun purchaseFlowStatus(status: Int) {
        purchaseFlowInProgress = false
    }

    /**
     * Merges the status from each order result into membershipStatus. From -1 it takes the status;
     * 1 then 2, or 2 then 1, gives 0; a repeat keeps the value; a status of 0 forces 0, and once
     * at 0 it stays there. A status such as 3 reported after 1 leaves 1 unchanged.
     */
    override fun setIsPurchase(
        status: Int,
        myMemberBean: OrderBean?, subscribeBean: OrderBean?, permanentBean: OrderBean?) {

        dismissLoadingDialog()

        // 获取了多个会员订单逻辑判断status
        if (status != 0) {
            if (membershipStatus != 0) {
                if (membershipStatus == -1) {
                    membershipStatus = status
                } else if (membershipStatus == 1 && status == 2) {
                    membershipStatus = 0
                } else if (membershipStatus == 2 && status == 1) {
                    membershipStatus = 0
                } else if (membershipStatus == 1 && status == 1) {
                    membershipStatus = 1
                } else if (membershipStatus == 2 && status == 2) {
                    membershipStatus = 2
                }
            } else {
                membershipStatus = 0
            }
        } else {
            membershipStatus = 0
        }
        // Any status of 0 or more counts as membership, including free ones; this shows the member
        // layout and sign-out, and loads the bound-device list.
        hasMembership = status >= 0
        if (status >= 0) {
            updateMemberLayout(true)
            tvSignOut.visibility = View.VISIBLE
            orderPresenter.getUserAuthDeviceList()
        } else {
            if (!purchased) {
                updateMemberLayout(false)
            }
        }
    }

    /**
     * Always dismisses the loading dialog; a toast appears only when the caller asks for it, with
     * the server text or a default message.
     */
    override fun setNetError(errorMsg: String?, isNeedShow: Boolean) {
        dismissLoadingDialog()
        if (!isNeedShow) {
            return
        }
        if (!TextUtils.isEmpty(errorMsg)) {
            NetErrToastUtil.getInstance(this).show(errorMsg)
        } else {
            NetErrToastUtil.getInstance(this).show()
        }
    }

    /**
     * Only the first entry is used. expire_time is in seconds, multiplied by 1000 for formatting,
     * with 0 meaning forever and a negative value hiding the line. Bound devices show as
     * used/total: 5/5 turns red and sets boundDeviceFull, while 0/0 stays in the normal color
     * because a total of 0 is excluded.
     */
    override fun setUserAuthDeviceList(authList: MutableList<RsqAuthDeviceDetailBean>) {
        if (!authList.isEmpty()) {
            val authBean = authList[0]
            if (authBean.expire_time > 0) {
                tvInvalidTime.text = String.format(
                    getString(R.string.valid_time),
                    TimeUtil.transferLongToDateBySystem(
                        authBean.expire_time * 1000,
                        "yyyy-MM-dd"
                    )
                )
            } else if (authBean.expire_time == 0L) {
                tvInvalidTime.text =
                    String.format(getString(R.string.valid_time), getString(R.string.forever))
            } else {
                tvInvalidTime.text = ""
                tvInvalidTime.visibility = View.GONE
            }
            tvBoundTime.visibility = View.VISIBLE
            tvBoundTime.text =String.format(getString(R.string.bound_device),authBean.attribute_used_val.toString() +"/"+ authBean.attribute_val)
            if (authBean.attribute_used_val == authBean.attribute_val && authBean.attribute_val != 0) {
                tvBoundTime.setTextColor(Color.RED)
                boundDeviceFull = true
            } else {
                tvBoundTime.setTextColor(
                    ResourcesCompat.getColor(
                        resources,
                        R.color.wutsapper_enable_color,
                        null
                    )
                )
            }
        } else {
            tvBoundTime.visibility = View.GONE
        }
    }

    /**
     * A purchase token saved earlier means a Google order still has to be reported for the new
     * login; without one, the order list is loaded.
     */
    override fun setUserLoginSuccess(data: UserInfoBean) {
        //登录成功回调中上报谷歌订单
        if (!TextUtils.isEmpty(
                SaveUtils.getInstance(UIUtils.getContext()).getString("purchaseToken", "")
                )
        ) {
            dismissLoadingDialog()
            orderPresenter.reportGoogleOrder(
                SaveUtils.getInstance(UIUtils.getContext()).getString("purchaseToken", ""), listOnError = true
            )
        } else orderPresenter.getUserOrderList()
    }

    /**
     * false keeps the base class from setting up the status bar, since initView sets ImmersionBar
     * itself.
     */
    override fun isInitStatusBar(): Boolean {
        return false
    }

    override fun onConsumeFinished(token: String?, result: Int) {}

    /**
     * Switches between the purchased and non-purchased header panels, using INVISIBLE so the
     * hidden one keeps its space. The menu padding is set in a post so viewUserCenterNoBuy has
     * been measured first.
     */
    private fun updateMemberLayout(hasMember: Boolean) {
        if (hasMember) {
            viewUserCenterNoBuy.visibility = View.INVISIBLE
            viewUserCenterHadBuy.visibility = View.VISIBLE
            ivUserCenterHead.setImageResource(R.mipmap.icon_user_head_had_login)
            viewHeader.gravity = Gravity.CENTER_VERTICAL
            viewHeader.orientation = LinearLayout.HORIZONTAL
            viewHeader.setPadding(0, UIUtils.dip2Px(24), 0, 0)
            val headerParams = viewHeader.layoutParams as ConstraintLayout.LayoutParams
            headerParams.topMargin = -UIUtils.dip2Px(12)
            viewHeader.layoutParams = headerParams
            viewUserCenterNoBuy.post {
                setMenuPaddingSmall()
            }
        } else {
            viewUserCenterNoBuy.visibility = View.VISIBLE
            viewUserCenterHadBuy.visibility = View.INVISIBLE
            ivUserCenterHead.setImageResource(R.mipmap.icon_user_head_un_login)
            viewHeader.gravity = Gravity.CENTER_HORIZONTAL
            viewHeader.orientation = LinearLayout.VERTICAL
            viewHeader.setPadding(0, 0, 0, 0)
            val headerParams = viewHeader.layoutParams as ConstraintLayout.LayoutParams
            headerParams.topMargin = -UIUtils.dip2Px(24)
            viewHeader.layoutParams = headerParams
            viewUserCenterMenu.setPadding(0, UIUtils.dip2Px(37), 0, 0)
            tvInvalidTime.visibility = View.GONE
            viewUserCenterNoBuy.post {
                setMenuPaddingFromHeight()
            }
        }
    }

    private fun setMenuPaddingSmall() {
        viewUserCenterMenu.setPadding(0, UIUtils.dip2Px(12), 0, 0)
    }

    /**
     * Uses half the panel height as the menu's top padding, but only when that is larger than the
     * 37 dp already set. With 37 dp at 111 px, a height of 200 gives 100 and keeps 111, while a
     * height of 300 gives 150 and applies.
     */
    private fun setMenuPaddingFromHeight() {
        val height = viewUserCenterNoBuy.height
        if (height > 0) {
            val paddingTop = height / 2
            if (paddingTop > UIUtils.dip2Px(37)) {
                viewUserCenterMenu.setPadding(0, paddingTop, 0, 0)
            }
        }
    }

    /**
     * Saves and applies the language only when it changed, with "-1" meaning the system default.
     * It then always relaunches the main screen in a cleared task and finishes; if that launch
     * throws, it posts a global app-restart event.
     */
    private fun applyLanguageChange(s: String) {
        val choose =
            SaveUtils.getInstance(getContext()).getString("user_choose_language", "-1")
        if (choose != s) {
            val instance = SaveUtils.getInstance(this)
            instance.putString("user_choose_language", s)
            if ("-1" == s) {
                //使用系统默认语言
                LanguageUtil.setLanguageDefault(this)
            } else {
                LanguageUtil.setLanguage(this)
            }
        }
        try {
            val intent = Intent(UIUtils.getPackageName() + ".action.MAIN")
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
            finish()
        } catch (ignore: Exception) {
            //无法启动主界面时，发送全局事件重启App
            RxBus.getInstance()
                .post(RestartAppEvent(true, AppKeyAndIdConfig.getInstance().getAPP_HOME_NAME()))
        }
    }

    /**
     * The redirect flag is used once: it is cleared before the purchase starts, so a later resume
     * or new intent only re-queries purchases.
     */
    private fun checkRedirectPurchase() {
        val isRedirect = SaveUtils.getInstance(UIUtils.getContext()).getBoolean("redirect_buy_user_center",false)
        if (isRedirect) {
            redirectBuyPending = true
            SaveUtils.getInstance(UIUtils.getContext()).putBoolean("redirect_buy_user_center",false)
            KLog.e(TAG, "onResume: lanchPay")
            startPurchase()
        } else {
            queryPurchasesIfReady()
        }
    }

    /**
     * Builds the key from the user's choice or the system language, adding the country for "zh":
     * system zh with TW gives "zh-tw" and 15, a stored "zh-CN" lowercases to "zh-cn" and 2, and an
     * unknown language gives 1.
     */
    private fun getLanguageId(): Int {
        val chooseLanguage = SaveUtils.getInstance(this).getString("user_choose_language", "-1")
        return if (chooseLanguage == "-1") {
            var language = ToolUtil.getLanguage().lowercase(Locale.US)
            if (language == "zh") {
                val country = ToolUtil.getCountry().lowercase(Locale.US)
                language = "$language-$country"
            }
            languageCodeMap[language] ?: 1
        } else {
            languageCodeMap[chooseLanguage.lowercase(Locale.US)] ?: 1
        }
    }

    private fun getSkuListForType(): List<String> {
        // The SKU list depends on membershipStatus, so the offered plans change once setIsPurchase
        // has merged a status.
        return BillingHelper.getSkuListByType(membershipStatus, true)
    }

    private fun querySkuDetails(
        skuList: List<String>,
        skuTypeList: List<String>
    ) {
        KLog.d(
            "Billing",
            "addSkuRows:$skuList"
        )
        // The query runs asynchronously; its result goes to onSkuDetailsResponse, which moves to
        // the main thread.
        billingManagerFactory.querySkuDetailsAsync(skuList, skuTypeList) { billingResult, skuDetailsList ->
            onSkuDetailsResponse(billingResult, skuDetailsList)
        }
    }

    private fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: List<ProductDetails>) {
        // On OK, the returned products are merged into productDetailsMap by productId before the
        // dialog reads the map; any other code goes to handleBillingError.
        launch (Dispatchers.Main) {
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                skuDetailsList.forEach {
                    productDetailsMap[it.productId] = it
                }
                billingReady = true
                showBillingDialog()
            } else {
                handleBillingError(billingResult.responseCode)
            }
        }
    }

}
