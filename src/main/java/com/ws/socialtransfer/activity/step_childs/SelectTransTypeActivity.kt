/*
 * Lets the user choose between an OTG cable transfer and a desktop transfer. When the configured
 * SKU is pay-per-use, the desktop choice first goes through Google Play billing. setUIArguments
 * resets the page and derives isBuyTimeWA and isPurchasedWaOrWb from an encrypted remaining-use
 * count or from stored timestamps. A desktop click either continues directly or runs addSkuRows,
 * then showBillingDialog, onBuy and tryToBuyInGoogle. The purchase result comes back through
 * onPurchasesUpdated, which updates the shared flags, stores the bought use count and continues
 * into onDesktopApplet. onDesktopApplet only navigates when free space covers selectStore, which
 * fixWutsappSize computes in the background.
 */
package com.ws.socialtransfer.activity.step_childs

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.usb.Usbmuxd
import com.cydalin.userinfo.activity.LoginEnterMailActivity
import com.cydalin.userinfo.utils.AdjustHelper
import com.cydalin.userinfo.utils.UserUtils
import com.cydalin.wutsapper.billing.BillInfoBean
import com.cydalin.wutsapper.billing.BillingHelper
import com.cydalin.wutsapper.billing.BillingManager
import com.cydalin.wutsapper.billing.BillingManagerFactory
import com.cydalin.wutsapper.billing.PricePercent
import com.cydalin.wutsapper.billing.dialog.BillingBaseDialog
import com.cydalin.wutsapper.billing.dialog.BillingDialogFactory
import com.ws.socialtransfer.R
import com.ws.socialtransfer.activity.AllStepActivity
import com.ws.socialtransfer.util.AvailableSpace

import java.io.File

import kotlinx.android.synthetic.main.to_ios_activity_select_type.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import order.OrderManager

import mt.cydalin.baselibrary.base.BaseFragment
import mt.cydalin.baselibrary.config.AppKeyAndIdConfig
import mt.cydalin.baselibrary.utils.AppFlyerEventHelper
import mt.cydalin.baselibrary.utils.DataAnalyticsUtil
import mt.cydalin.baselibrary.utils.EncryptedFileUtil
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.GlobalExecutorService
import mt.cydalin.baselibrary.utils.JSONUtils
import mt.cydalin.baselibrary.utils.RequestCallBack
import mt.cydalin.baselibrary.utils.SaveInstanceUtil
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.StringUtils
import mt.cydalin.baselibrary.utils.ToastUtil
import mt.cydalin.baselibrary.utils.ToolUtil
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.firebase.FirebaseAnalyticsUtil
import mt.cydalin.baselibrary.utils.klog.KLog
import mt.cydalin.baselibrary.utils.sparrow.AppAnalytics
import mt.cydalin.baselibrary.utils.sparrow.SparrowAnalytics

/**
 * Acts as the billing listener only after setBillingUpdatesListener registers it under TAG, which
 * happens in setUIArguments and on the paid desktop path.
 */
class SelectTransTypeActivity : BaseFragment(), BillingManager.BillingUpdatesListener {
    /**
     * Created by the factory on first use and then reused, so later calls refresh its SKU data
     * instead of building a new dialog.
     */
    var billingDialog: BillingBaseDialog? = null
    /**
     * Set by tryToBuyInGoogle just before the purchase flow starts, and cleared by
     * purchaseFlowStatus or by handling a PURCHASED result. Purchases that arrive while it is
     * false, such as those from queryPurchases, never store a token, write a use count or
     * navigate.
     */
    var isBuyRightNow: Boolean = false
    /**
     * Assigned at the end of initView. requestServer runs from setUIArguments, and if initView has
     * not run yet, the uninitialised access is caught by requestServer's try block.
     */
    private lateinit var orderManager: OrderManager

    /**
     * Stays null until initPricePercentList parses the inline default or a successful
     * requestServer response replaces it.
     */
    private var pricePercentList: List<PricePercent>? = null
    /**
     * Built once per fragment with the application context and released in onLivePageCall under
     * TAG.
     */
    val mBillingManager: BillingManagerFactory
    /**
     * Defaults to the current yearly SKU and is overwritten by the dialog's onBuy. It is the key
     * used to look up product details for both the purchase and the success analytics.
     */
    var mPayItem: String = AppKeyAndIdConfig.getInstance().getSKU_CURRENT_YEARLY()
    /**
     * Keyed by productId. It is cleared and refilled only when a query returns a non-empty list,
     * so a failed query leaves the earlier entries in place.
     */
    var mSkuDetailsList: HashMap<String, ProductDetails> = HashMap()
    /**
     * Per the checks below: -1 means nothing bought yet, 1 means a wa-type SKU was bought, 2 means
     * a wb-type SKU was bought, and 0 means both are covered.
     */
    var isPurchasedWaOrWb = -1;
    /**
     * Becomes 1 when a pay-per-use "_number" SKU is bought or uses remain; it is reset to -1
     * before a new paid desktop attempt.
     */
    var isBuyTimeWA = -1;

    init {
        mBillingManager = BillingManagerFactory.newInstance(UIUtils.getContext())
    }


    override fun layoutId(): Int {
        return R.layout.to_ios_activity_select_type
    }

    override fun onLivePageCall() {
        super.onLivePageCall()
        // Detaches this page's listener from the billing manager when the page is left.
        mBillingManager.destroy(TAG)
    }

    override fun onPurchasesUpdated(purchases: List<Purchase>?) {
        // Runs on the main thread because this handler dismisses dialogs and may navigate to the
        // next page.
        launch(Dispatchers.Main) {
            if (purchases.isNullOrEmpty()) {
                return@launch
            }
            for (purchase in purchases) {
                KLog.e("Billing", "purchase：json: $purchase")
                KLog.e("Billing", "acc: ${purchase.accountIdentifiers?.obfuscatedAccountId}")
                // Only PURCHASED and UNSPECIFIED_STATE are handled; any other state, such as
                // pending, does nothing.
                when (purchase.purchaseState) {
                    Purchase.PurchaseState.PURCHASED -> {
                        billingDialog?.let {
                            if (it.isShowing())
                                it.dismissDialog()
                        }
                        SaveUtils.saveIsBuySku(true);
                        // Asks the manager to consume each purchased token before the SKU checks,
                        // so consumption happens even for SKUs that are skipped below.
                        mBillingManager.consumeAsync(purchase.purchaseToken)
                        val productList = purchase.skus
                        if (productList.size > 0) {
                            for (item in productList) {
                                // Only SKUs containing "wutsapper" or "whatsapp", or equal to the
                                // current yearly SKU, change any state.
                                if (item.contains("wutsapper") || item.contains("whatsapp") || item == AppKeyAndIdConfig.getInstance()
                                        .getSKU_CURRENT_YEARLY()
                                ) {
                                    // When the state is already 0, or the SKU is pay-per-use or
                                    // "gb_wutsapper", the wa/wb state is left as it is; only
                                    // "_number" SKUs set isBuyTimeWA.
                                    if (isPurchasedWaOrWb == 0 || item.contains("_number") || item.contains(
                                            "gb_wutsapper"
                                        )
                                    ) {
                                        if (item.contains("_number")) {
                                            isBuyTimeWA = 1
                                        }
                                    } else if ((item.contains("wb_") && !item.contains("wa_")) || item.contains(
                                            "wb_add_wa_"
                                        )
                                    ) {
                                        if (isPurchasedWaOrWb == 1) {   //表示已购买wa
                                            isPurchasedWaOrWb = 0
                                        } else {
                                            isPurchasedWaOrWb = 2
                                        }
                                    } else if (!item.contains("wb_") || item.contains("wa_add_wb_")) {
                                        if (isPurchasedWaOrWb == 2) {  //表示已购买wb
                                            isPurchasedWaOrWb = 0
                                        } else {
                                            isPurchasedWaOrWb = 1
                                        }
                                    }
                                    // A combined "wa_wb_" SKU forces the state to 0, whichever
                                    // branch ran above.
                                    if (item.contains("wa_wb_")) {
                                        isPurchasedWaOrWb = 0
                                    }

                                    // The upload and the success handling only run when the helper
                                    // accepts the current flag combination for the saved transfer
                                    // type.
                                    if (BillingHelper.isPurchaseSuccessOrFreeTime(
                                            isPurchasedWaOrWb, isBuyTimeWA, SaveUtils.getTransType()
                                        )
                                    ) {
                                        // Uploads every accepted purchase, restored ones included;
                                        // only the block below depends on isBuyRightNow.
                                        OrderManager.getInstance()
                                            .uploadPurchase(item, purchase.originalJson, purchase.signature)
                                        val billInfoBean = JSONUtils.parseObject(
                                            purchase.originalJson, BillInfoBean::class.java
                                        )
                                        UIUtils.setIsPurchased(true)
                                        // Cleared first, so a second callback for the same
                                        // purchase does not repeat the token save, use-count write
                                        // and navigation.
                                        if (isBuyRightNow) {
                                            isBuyRightNow = false
                                            SaveUtils.getInstance(UIUtils.getContext()).putString(
                                                "purchaseToken",
                                                billInfoBean?.purchaseToken
                                                    ?: ""
                                            )

                                            SaveUtils.saveLeaveCouponPercent(-1)
                                            val couponPercent =
                                                SaveUtils.hadReceiveCouponPercent()
                                            KLog.d("LeaveUserCouponDialog percent=$couponPercent")
                                            // A received coupon of 10, 20 or 30 sends the matching
                                            // success event; any other value sends none, and the
                                            // saved value is then reset to -1.
                                            when (couponPercent) {
                                                10 -> {
                                                    DataAnalyticsUtil.sendEvent("Purchase_90_Success")
                                                }
                                                20 -> {
                                                    DataAnalyticsUtil.sendEvent("Purchase_80_Success")
                                                }
                                                30 -> {
                                                    DataAnalyticsUtil.sendEvent("Purchase_70_Success")
                                                }
                                            }
                                            SaveUtils.saveHadReceiveCouponPercent(-1)
                                            // Takes the use count from the last "_"-separated part
                                            // of the SKU. For example, "..._number_5" gives 5, and
                                            // with purchase quantity 2 it writes "10". A
                                            // non-numeric tail makes toInt return -1, which falls
                                            // back to 1.
                                            if (item.contains("_number")) {
                                                KLog.d("use buy time sku:$item")
                                                var times = 1
                                                try {
                                                    val split = item.split("_")
                                                    if (split.isNotEmpty()) {
                                                        times = StringUtils.toInt(split.last(), -1)
                                                        if (times <= 0) {
                                                            times = 1
                                                        }
                                                    }
                                                } catch (e: Exception) {
                                                    e.printStackTrace()
                                                }
                                                EncryptedFileUtil.writeToEncryptedFile((times * purchase.quantity).toString())
                                            }
                                            StartTransferActivity.needGetDataSize = true
                                            //付费购买成功后上传相应信息
                                            mSkuDetailsList[mPayItem]?.let {
                                                AppFlyerEventHelper.addBuySuccessActionToFlyer(
                                                    requireContext(), it, purchase
                                                )
                                                AdjustHelper.uploadTrackEvent(purchase, it)
                                                FirebaseAnalyticsUtil.sendEvent("Yearly_subscribe_success", it)
                                                FirebaseAnalyticsUtil.sendEvent("In_app_purchase_success", it)
                                            }
                                            reportPoint(item)
                                            // Continues into the desktop path, which still checks
                                            // free storage before navigating.
                                            onDesktopApplet(btn_desktop_applet)
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An unspecified result is reported as a user cancel with failure code "1".
                    Purchase.PurchaseState.UNSPECIFIED_STATE -> {
                        SparrowAnalytics.getInstance().collectExperience(
                            AppAnalytics.Purchase_Judgment,
                            AppAnalytics.Go_To_Purchase,
                            AppAnalytics.Purchase_Result,
                            AppAnalytics.Purchase_Fail,
                            AppAnalytics.Purchase_Success_Type,
                            AppAnalytics.First_Time,
                            AppAnalytics.Purchase_Fail_Msg,
                            "User Cancled",
                            AppAnalytics.Purchase_Fail_Code,
                            "1",
                        )
                    }
                }
            }

        }
    }

    override fun onBillingClientSetupFinished() {

    }


    override fun purchaseFlowStatus(responseCode: Int) {
        // Any flow status clears the flag, whatever the response code is.
        isBuyRightNow = false
    }

    override fun onConsumeFinished(token: String?, result: Int) {
    }

    override fun initView() {
        KLog.e(TAG, "viewIncome initView")
        select_connect_title.text = UIUtils.getString(R.string.select_connect_title)
        select_connect_otg_description.text =
            UIUtils.getString(R.string.select_connect_otg_description)
        select_connect_desktop_description.text =
            UIUtils.getString(R.string.select_connect_desktop_description)
        btn_otg_cable.setOnClickListener {
            // Waits 200 ms, which is longer than the 120 ms press animation, and then handles the
            // click on the main thread.
            launch {
                delay(200)
                withContext(Dispatchers.Main) {
                    onOtgCable(it)
                }
            }
        }
        btn_desktop_applet.setOnClickListener {
            launch {
                delay(200)
                withContext(Dispatchers.Main) {
                    val needPay = AppKeyAndIdConfig.getInstance().getSKU_GOLD_YEARLY()
                    // The billing gate applies only when the gold yearly SKU is a "_number" SKU
                    // and the saved transfer business is 0; otherwise the click goes straight to
                    // onDesktopApplet.
                    if (needPay.contains("_number") && SaveUtils.isTransBusiness() == 0) {
                        val usedPayTimes =
                            StringUtils.toInt(EncryptedFileUtil.readEncryptedFile(), -1)

                        // Reads the time of the last desktop use, or -1 if none was stored. With
                        // -1, hadUseTime is the current time plus one, so the 12-hour check
                        // passes.
                        val lastUsbTime = SaveUtils.getInstance(UIUtils.getContext())
                            .getHashMapData(
                                "NUMBER_UUID_MAP",
                                Long::class.java
                            ).get("NUMBER_DESKTOP_TIME") ?: -1L
                        val curTime = SaveUtils.getServiceTime()
                        val hadUseTime = curTime - lastUsbTime
                        KLog.d("hadUseTime::: $hadUseTime")

                        // Billing is required only when no paid uses remain, at least 12 h
                        // (43,200,000 ms) have passed, and the state is not 1. Example: a last use
                        // 3 h ago gives 10,800,000 ms, so the user proceeds without paying.
                        if (usedPayTimes <= 0 && hadUseTime >= 12 * 60 * 60 * 1000 && isPurchasedWaOrWb != 1) {
                            isBuyTimeWA = -1
                            mBillingManager.setBillingUpdatesListener(
                                TAG, this@SelectTransTypeActivity
                            )
                            // SKUs are only queried on a connected billing service; otherwise the
                            // error dialog is shown at once.
                            if (mBillingManager.isServiceConnected) {
                                addSkuRows(
                                    BillingHelper.getSkuListByType(isPurchasedWaOrWb),
                                    BillingHelper.getInAppSkuListByType()
                                )
                            } else {
                                showErrDialog()
                            }
                        } else {
                            onDesktopApplet(it)
                        }
                    } else {
                        onDesktopApplet(it)
                    }
                }
            }
        }
        val tabOnTouchListener = TabOnTouchListener()
        btn_otg_cable.setOnTouchListener(tabOnTouchListener)
        btn_desktop_applet.setOnTouchListener(tabOnTouchListener)
        initPricePercentList()
        orderManager = OrderManager()
    }


    /**
     * Queries the two SKU lists, caches the returned details by productId, then decides on the
     * main thread. Because the decision checks the cached map rather than the returned list,
     * entries left from an earlier query still open the dialog.
     */
    fun addSkuRows(beforeSkuList: List<String>, afterSkuList: List<String>) {
        KLog.e("Billing", "addSkuRows:$beforeSkuList")
        mBillingManager.querySkuDetailsAsync(beforeSkuList, afterSkuList) { billingResult, list ->
            if (list.isNotEmpty()) {
                mSkuDetailsList.clear()
                for (item in list) {
                    KLog.e("Billing", "Adding sku:" + item + " ")
                    val sku = item.productId
                    mSkuDetailsList[sku] = item
                }
            } else {
                KLog.e("Billing", "addSkuRows: onErrorResponse--" + billingResult.debugMessage)
                sendReport("billing failed report","addSkuRows: onErrorResponse--" + billingResult.debugMessage)
            }
            launch(Dispatchers.Main) {
                if (!mSkuDetailsList.isEmpty()) {
                    showBillingDialog()
                } else {
                    showErrDialog()
                }
            }
        }
    }

    private fun animationScale(view: View) {
        // Shrinks the view to 97% over 120 ms; the repeated end values hold that size for the rest
        // of the animation.
        val scaleX = ObjectAnimator.ofFloat(view, "ScaleX", 1f, 0.97f, 0.97f, 0.97f)
        val scaleY = ObjectAnimator.ofFloat(view, "ScaleY", 1f, 0.97f, 0.97f, 0.97f)
        val animatorSet = AnimatorSet()
        animatorSet.playTogether(scaleX, scaleY)
        animatorSet.duration = 120
        animatorSet.start()
    }

    private fun animationScaleUp(view: View) {
        // Reverses the press animation, returning the view to full size over the same 120 ms.
        val scaleX = ObjectAnimator.ofFloat(view, "ScaleX", 0.97f, 1f, 1f, 1f)
        val scaleY = ObjectAnimator.ofFloat(view, "ScaleY", 0.97f, 1f, 1f, 1f)
        val animatorSet = AnimatorSet()
        animatorSet.playTogether(scaleX, scaleY)
        animatorSet.duration = 120
        animatorSet.start()
    }

    inner class TabOnTouchListener : View.OnTouchListener {
        /**
         * Returns false so the click listeners on the same buttons still receive the event.
         */
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> animationScale(v)
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> animationScaleUp(v)
            }
            return false
        }
    }

    /**
     * 修正wutsapper的每次都重新获取备份文件大小
     */
    private fun fixWutsappSize() {
        // Runs off the main thread. The required space is five times the combined size of the two
        // database files; for example, 200 MB plus 40 MB sets selectStore to 1,200 MB. Failures
        // are only logged, leaving the previous value.
        GlobalExecutorService.execute {
            try {
                var wutsappFileSize = FileUtils.getFileSize(
                    File(
                        SaveUtils.getNeedTransDataDb()
                    )
                ) + FileUtils.getFileSize(
                    File(
                        SaveUtils.getWssAppDbPath()
                    )
                )
                KLog.e(TAG, "fileSize--:$wutsappFileSize--Sdcard Size--:" + AvailableSpace.getAvailableSize())
                SaveUtils.getInstance(requireContext()).setSelectStore(wutsappFileSize * 5)
                SparrowAnalytics.getInstance().collectExperience(
                    AppAnalytics.Backup_WhatsApp,
                    AppAnalytics.Backup_Completed_Size,
                    AppAnalytics.WhatsApp_Backup_Size,
                    FileUtils.fileLengthFormat(wutsappFileSize)
                )
            } catch (e: Exception) {
                e.printStackTrace()
                KLog.e(TAG, "fixWutsappSize--Exception:$e")
            }
        }
    }

    /**
     * Parses the inline JSON default only while the list is null; a later requestServer success
     * can replace it.
     */
    private fun initPricePercentList() {
        if (pricePercentList == null) {
            pricePercentList = ArrayList()
            val jsonArray = "[{\"id\":29,\"name\":\"WutsApper\",\"old_value\":1,\"new_value\":1,\"percent\":65},{\"id\":38,\"name\":\"WutsApper\",\"old_value\":2,\"new_value\":1,\"percent\":0}]"
            pricePercentList = JSONUtils.parseArray(
                jsonArray,
                PricePercent::class.java
            )
        }
    }

    /**
     * Saves the connection log path and opens the OTG step with "is_can_connect" set to true.
     */
    fun onOtgCable(view: View) {
        sendEvent(AppAnalytics.Home_Action, "Connect_Choose", AppAnalytics.Click_OTG)
        FileUtils.saveConnLogPath()
        SparrowAnalytics.getInstance().collectExperience(
            AppAnalytics.OTG_Choose,
            AppAnalytics.Choose_Done,
            AppAnalytics.Choose_Connection_Method,
            AppAnalytics.Click_OTG
        )
        val bundle = Bundle()
        bundle.putBoolean("is_can_connect", true)
        toNextPage(AllStepActivity.StepPage.OTGConnect, bundle)
    }

    fun onDesktopApplet(view: View) {
        try {
            sendEvent(AppAnalytics.Home_Action, "Connect_Choose", AppAnalytics.Click_Desktop)

            SparrowAnalytics.getInstance().collectExperience(
                AppAnalytics.OTG_Choose,
                AppAnalytics.Choose_Done,
                AppAnalytics.Choose_Connection_Method,
                AppAnalytics.Click_Desktop
            )

            // Example: selectStore of 1,200 MB against 900 MB free shows a dialog reporting the
            // 300 MB shortfall instead of navigating.
            if (AvailableSpace.getAvailableSize() < SaveUtils.getInstance(requireContext()).selectStore) {
                KLog.e(TAG, "onDesktopApplet: NoEnoughStorage--need--${SaveUtils.getInstance(requireContext()).selectStore}--avaliable--${AvailableSpace.getAvailableSize()}")
                SparrowAnalytics.getInstance().collectExperience(
                    AppAnalytics.OTG_Choose,
                    AppAnalytics.Desktop_Backup_Completed_Capacity,
                    AppAnalytics.Android_Capacity_Judgment,
                    "NoEnough"
                )
                val needStore = SaveUtils.getInstance(requireContext()).selectStore - AvailableSpace.getAvailableSize()
                val format = UIUtils.getString(R.string.out_storage, FileUtils.fileLengthFormat(needStore).toString())
                KLog.e(TAG, "out_storage--$needStore--${FileUtils.fileLengthFormat(needStore)}")
                val btPos = UIUtils.getString(R.string.cancel)
                val btNeg = UIUtils.getString(R.string.try_again)
                // The second button only recomputes selectStore in the background; the user has to
                // tap the desktop button again to repeat the check.
                showDialog(format, btPos, btNeg, {
                    mDialog?.dismiss()
                }, {
                    fixWutsappSize()
                    mDialog?.dismiss()
                })
            } else {
                KLog.e(TAG, "onDesktopApplet: Have EnoughStorage")
                SparrowAnalytics.getInstance().collectExperience(
                    AppAnalytics.OTG_Choose,
                    AppAnalytics.Desktop_Backup_Completed_Capacity,
                    AppAnalytics.Android_Capacity_Judgment,
                    "Enough"
                )
                toNextPage(AllStepActivity.StepPage.Desktop, Bundle())
            }
        } catch (e: Exception) {
            e.printStackTrace()
            KLog.e(TAG, "onDesktopApplet: $Unit")
        }
    }

    /**
     * Clears the stored device UUID before asking Usbmuxd to remove it. An empty UUID does
     * nothing, and a removal error is only logged.
     */
    private fun removeDeviceFromJni() {
        val deviceUUid = SaveUtils.getInstance(UIUtils.getContext())
            .getString("deviceUUid", "")
        if (!TextUtils.isEmpty(deviceUUid)) {
            SaveUtils.getInstance(UIUtils.getContext()).putString("deviceUUid", "")
            try {
                Usbmuxd.removeDevice(deviceUUid)
            } catch (e: Exception) {
                KLog.e(TAG, "removeDeviceFromJni error: $e")
            }
        }
    }

    /**
     * Sends purchase-success analytics. The done event goes under the wb or wa key depending on
     * the saved transfer business.
     */
    fun reportPoint(sku: String) {
        SparrowAnalytics.getInstance().collectExperience(
            AppAnalytics.Purchase_Judgment,
            AppAnalytics.Go_To_Purchase,
            AppAnalytics.Purchase_Result,
            AppAnalytics.Purchase_Success,
            AppAnalytics.Purchase_Success_Type,
            AppAnalytics.First_Time
        )
        SparrowAnalytics.getInstance().collectExperience(
            AppAnalytics.Purchase_Judgment,
            AppAnalytics.HangUp_Purchase_Window,
            AppAnalytics.No_Trail_Buy_Success,
            ""
        )
        sendEvent("Subscribed_Sku", sku)
        sendEvent("Subscribed_User", "")
        // "wawb" only when the sku covers both businesses
        if (SaveUtils.isTransBusiness() == 1) {
            sendEvent(
                AppAnalytics.wb_Purchase_Done,
                if (!sku.contains("wa_") || !sku.contains("wb_")) "wb" else "wawb"
            )
        } else {
            sendEvent(
                AppAnalytics.wa_Purchase_Done,
                if (!sku.contains("wa_") || !sku.contains("wb_")) "wa" else "wawb"
            )
        }
    }

    /**
     * Shows or refreshes the purchase dialog from the cached SKU details. In debug builds the
     * first empty check is skipped, but the later check still shows the error dialog when the map
     * is empty.
     */
    fun showBillingDialog() {
        dismissLoadingDialog()
        if (pricePercentList == null) {
            initPricePercentList()
        }
        if ((mSkuDetailsList.isEmpty() && !UIUtils.isDebug())) {
            showErrDialog()
            return
        }

        if (billingDialog == null) {
            billingDialog = BillingDialogFactory.createBillingDialog(requireContext())
        }
        billingDialog?.initDialog(
            requireContext(),
            object : BillingBaseDialog.BillingDialogCallback {
                // Remembers the chosen SKU as mPayItem and passes the dialog's token on as the
                // account id for the purchase.
                override fun onBuy(buySku: String, token: String, tag: String) {
                    mPayItem = buySku
                    SparrowAnalytics.getInstance().collectExperience(
                        AppAnalytics.Purchase_Judgment,
                        AppAnalytics.HangUp_Purchase_Window,
                        AppAnalytics.HangUp_Success_Click,
                        AppAnalytics.Click_Buy_Now_In_HangUp
                    )
                    tryToBuyInGoogle(token)
                }

                fun onFree() {

                }

                override fun onCancel() {
                    KLog.e("Billing", "showBillingDailog--v_drag")

                    SparrowAnalytics.getInstance().collectExperience(
                        AppAnalytics.Purchase_Judgment,
                        AppAnalytics.HangUp_Purchase_Window,
                        AppAnalytics.HangUp_Success_Click,
                        AppAnalytics.Click_Cancel
                    )
                }

                override fun onLogin() {
                    KLog.e("Billing", "click login")
                    SparrowAnalytics.getInstance()
                        .collectExperience(AppAnalytics.WSID_Behaviour, AppAnalytics.Confirm_Ppopup_Page)
                }

                // Opens the mail login screen when the dialog reports that login is unsupported.
                override fun onUnsupportedLogin() {
                    startActivity(
                        Intent(
                            context,
                            LoginEnterMailActivity::class.java
                        )
                    )
                }
            },
            false
        )

        KLog.e("Billing", "showBillingDailog--isBillingAvaliable is true")
        if (mSkuDetailsList.isNotEmpty()) {
            billingDialog?.let {
                if (pricePercentList == null || SaveUtils.isListEmpty(pricePercentList)) {
                    initPricePercentList()
                    // The two derived flags are: first true when isPurchasedWaOrWb > 0 or
                    // isBuyTimeWA == 1, second when isPurchasedWaOrWb == 1 or isBuyTimeWA == 1.
                    // Example: state 2 with isBuyTimeWA -1 gives true, false.
                    billingDialog?.setSkuData(
                        pricePercentList!!,
                        mSkuDetailsList,
                        false,
                        isPurchasedWaOrWb > 0 || isBuyTimeWA == 1,
                        isPurchasedWaOrWb == 1 || isBuyTimeWA == 1,
                        isPurchasedWaOrWb
                    )
                } else {
                    billingDialog?.setSkuData(
                        pricePercentList!!,
                        mSkuDetailsList,
                        false,
                        isPurchasedWaOrWb > 0 || isBuyTimeWA == 1,
                        isPurchasedWaOrWb == 1 || isBuyTimeWA == 1,
                        isPurchasedWaOrWb
                    )
                }
            }
            // A dialog that is already visible gets its data pushed again instead of being shown a
            // second time.
            if (billingDialog!!.isShowing()) {
                initPricePercentList()
                billingDialog?.setSkuData(
                    pricePercentList!!,
                    mSkuDetailsList,
                    false,
                    isPurchasedWaOrWb > 0 || isBuyTimeWA == 1,
                    isPurchasedWaOrWb == 1 || isBuyTimeWA == 1,
                    isPurchasedWaOrWb
                )
            } else {
                billingDialog?.showDialog(
                    childFragmentManager, ""
                )
            }
            reportPointBuyDialog()
        } else {
            showErrDialog()
        }
    }


    /**
     * When the user is not logged in and WSID is available, the dialog offers a WSID sign-in.
     * Otherwise it offers the language-specific home page.
     */
    fun showErrDialog() {
        if (!UserUtils.isLogin() && AppKeyAndIdConfig.getInstance().isHasWsid) {
            val originMsgStr = UIUtils.getString(R.string.wutsapper_bill_error_dialog)
            val btPos = UIUtils.getString(R.string.got_it)
            val btNeg = UIUtils.getString(R.string.to_sign_in_wsid)
            showHtmlDialog(originMsgStr, btPos, btNeg, {
                mDialog?.dismiss()
            }) {
                mDialog?.dismiss()
                //wsid登陆
                val toLoginIntent = Intent(context, LoginEnterMailActivity::class.java)
                toLoginIntent.putExtra("to_login_from_title", true)
                startActivity(toLoginIntent)
            }
        } else {
            val originMsgStr = UIUtils.getString(R.string.wutsapper_bill_error_dialog)
            val msg = UIUtils.getString(R.string.desktop_app)
            val btPos = UIUtils.getString(R.string.got_it)
            showHtmlDialog(originMsgStr, msg, btPos, {
                try {
                    val viewIntent = Intent("android.intent.action.VIEW")
                    viewIntent.data = Uri.parse(ToolUtil.getMTHomeUrlByLanguage())
                    startActivity(viewIntent)
                } catch (e: ActivityNotFoundException) {
                    val cmb =
                        requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    cmb.setPrimaryClip(ClipData.newPlainText("", ToolUtil.getMTHomeUrlByLanguage()))
                    ToastUtil.getInstance()
                        .show(UIUtils.getString(R.string.complete))
                }
                mDialog?.dismiss()
            }) {
                mDialog?.dismiss()
            }
        }

    }

    /**
     * Reports that the purchase dialog appeared, together with the device's account count, account
     * name and stored key UUID.
     */
    private fun reportPointBuyDialog() {
        SparrowAnalytics.getInstance().collectExperience(
            AppAnalytics.Purchase_Judgment,
            AppAnalytics.HangUp_Purchase_Window,
            AppAnalytics.HangUp_Result,
            AppAnalytics.HangUp_Success,
            AppAnalytics.Accounts_Number,
            ToolUtil.getAccountsCount(requireContext()).toString(),
            AppAnalytics.If_Authorized,
            "Authorized",
            AppAnalytics.Account_Number,
            "" + AppAnalytics.Google_Account + ":" + ToolUtil.getAccountName(requireContext()) + "; " + AppAnalytics.Iphone_Equipment + ":" + SaveInstanceUtil.getInstance().getKeyUuid(
            )
        )

        SparrowAnalytics.getInstance()
            .collectExperience(
                AppAnalytics.Purchase_Judgment,
                AppAnalytics.HangUp_Purchase_Window,
                AppAnalytics.No_Trail_Buy_Page,
                ""
            )
    }


    /**
     * Starts a purchase only when mPayItem is non-empty and has loaded details; otherwise it shows
     * the error dialog. An IllegalStateException, such as from requireContext on a detached
     * fragment, is printed and ignored.
     */
    private fun tryToBuyInGoogle(accountId: String) {
        try {
            dismissLoadingDialog()
            SparrowAnalytics.getInstance().collectExperience(
                AppAnalytics.Purchase_Judgment,
                AppAnalytics.HangUp_Purchase_Window,
                AppAnalytics.HangUp_Success_Click,
                AppAnalytics.Click_Buy_Now
            )
            SparrowAnalytics.getInstance().collectExperience(
                AppAnalytics.Purchase_Judgment,
                AppAnalytics.HangUp_Purchase_Window,
                AppAnalytics.No_Trail_Click_Buy,
                ""
            )
            KLog.e("Billing", "showBillingDailog--btn_buy")

            val payItem: String = mPayItem
            KLog.e("Billing", "try to buy sku:$payItem")

            if (!TextUtils.isEmpty(payItem)) {
                val skuDetails = mSkuDetailsList[payItem]
                if (skuDetails != null) {
                    // Set before the flow starts so that onPurchasesUpdated treats the result as a
                    // purchase made on this page.
                    isBuyRightNow = true
                    AppFlyerEventHelper.addBuyActionToFlyer(requireContext(), skuDetails)
                    activity?.let { mBillingManager.initiatePurchaseFlow(it, skuDetails, accountId) }
                } else {
                    KLog.e("$payItem skuDetails is null")
                    showErrDialog()
                }
            } else {
                showErrDialog()
            }
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }

    }

    override fun lazyLoad(v: View) {
        KLog.e(TAG, "viewIncome lazyLoad")
    }

    override fun initData() {
        KLog.e(TAG, "viewIncome initData")
    }

    /**
     * Runs each time the page is entered, in this order: fetch price percents, send analytics,
     * reset the transfer status, remove the stored device, recompute the required storage, then
     * restore the pay-per-use state.
     */
    override fun setUIArguments(arguments: Bundle?) {
        super.setUIArguments(arguments)

        requestServer()
        KLog.d(TAG, "viewIncome setUIArguments")
        SparrowAnalytics.getInstance().collectExperience(AppAnalytics.OTG_Choose, AppAnalytics.Enter_OTG_Choose_Page)
        sendEvent(AppAnalytics.Home_Action, "Connect_Choose_Start")
        SaveUtils.saveTransStatus(false)
        removeDeviceFromJni() //移除UUID
        fixWutsappSize() //fix wutsapper
        if (AppKeyAndIdConfig.getInstance().getSKU_GOLD_YEARLY().contains(
                "_number"
            ) && SaveUtils.isTransBusiness() == 0
        ) {
            // Purchases already owned arrive in onPurchasesUpdated while isBuyRightNow is false,
            // so they only update the flags and upload.
            mBillingManager.setBillingUpdatesListener(TAG, this)
            if (mBillingManager.isServiceConnected) {
                mBillingManager.queryPurchases()
            }
            val currentHashMap = SaveUtils.getInstance(UIUtils.getContext())
                .getHashMapData("NUMBER_UUID_MAP", Long::class.java)

            //若还有次数，则设置为已经购买过用次数付费App业务
            if (StringUtils.toInt(EncryptedFileUtil.readEncryptedFile(), -1) > 0) {
                isBuyTimeWA = 1
                isPurchasedWaOrWb = 0
            } else if (currentHashMap != null && currentHashMap.isNotEmpty() && SaveUtils.isTransBusiness() == 0) {
                val currentMap = currentHashMap.filter { (_, value) ->
                    SaveUtils.getServiceTime() - value < 12 * 60 * 60 * 1000
                }
                //若12小时内有购买过用次数付费的，则设置 12小时内蓝牙重连为已经购买过用次数付费App业务
                if (currentMap.isNotEmpty()) {
                    isBuyTimeWA = 1
                }
            } else {
                //重新重置购买用次数的状态
                isBuyTimeWA = -1
            }
        }
    }

    /**
     * A successful response replaces pricePercentList; an error is only logged, which leaves the
     * inline default in use.
     */
    private fun requestServer() {
        KLog.e(TAG, "request start")
        try {
            orderManager.requestPricePercent(object : RequestCallBack<List<PricePercent>> {
                override fun onError(errorMsg: String, errorCode: Int) {
                    KLog.e(TAG, "request fail:$errorMsg")
                }

                override fun success(pricePercent: List<PricePercent>) {
                    try {
                        pricePercentList = pricePercent
                    } catch (e: Exception) {
                    }
                }
            }, lifecycle())
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


}
