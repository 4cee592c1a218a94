/*
 * Runs the USB connection step as a child-fragment host: it asks for USB permission, opens the
 * first device whose vendor id is 0x05ac, reads its UUID, starts the connection through the
 * application's connectManager and reacts to the ConnectJNI callbacks by swapping the wait, auth
 * and connect pages. Device attach, detach and permission-result events arrive over RxBus and feed
 * the same permission and open path. A 20-second retry loop feeds that path too. The flag
 * isConnectAvaliable lets one connect attempt run at a time, and connectSuccess stops all further
 * attempts once a device is connected. After a successful connection, showSuccess either moves on
 * to the next page or, when the billing configuration applies, queries Google Play Billing
 * products and shows a purchase dialog. setUIArguments must run first: it resets the flags and
 * registers the callbacks, and onLivePageCall or onDestroyView unregisters them again.
 */
package com.ws.socialtransfer.activity.step_childs

import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.connection.ConnectJNI
import com.trello.rxlifecycle3.android.FragmentEvent
import com.usb.Usbmuxd
import com.cydalin.userinfo.activity.LoginEnterMailActivity
import com.cydalin.userinfo.utils.UserUtils
import com.cydalin.wutsapper.billing.BillingHelper
import com.cydalin.wutsapper.billing.BillingManager
import com.cydalin.wutsapper.billing.BillingManagerFactory
import com.cydalin.wutsapper.billing.PricePercent
import com.cydalin.wutsapper.billing.dialog.BillingBaseDialog
import com.cydalin.wutsapper.billing.dialog.BillingDialogFactory
import com.ws.socialtransfer.R
import com.ws.socialtransfer.ToIosApplication
import com.ws.socialtransfer.fragment.BaseConnectFragment
import com.ws.socialtransfer.fragment.OtgAuthFragment
import com.ws.socialtransfer.util.DialogUtil
import com.ws.socialtransfer.util.PinyinUtil
import com.ws.transfercommon.util.DeviceConnectionStatus
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mt.cydalin.baselibrary.base.BaseFragment
import mt.cydalin.baselibrary.baseui.IBaseFragment
import mt.cydalin.baselibrary.bean.RestartAppEvent
import mt.cydalin.baselibrary.bean.events.DeviceAttachedEvent
import mt.cydalin.baselibrary.bean.events.DeviceDetachedEvent
import mt.cydalin.baselibrary.bean.events.DevicePermissionEvent
import mt.cydalin.baselibrary.config.AppKeyAndIdConfig
import mt.cydalin.baselibrary.utils.AppFlyerEventHelper
import mt.cydalin.baselibrary.utils.EncryptedFileUtil
import mt.cydalin.baselibrary.utils.JSONUtils
import mt.cydalin.baselibrary.utils.RxBus
import mt.cydalin.baselibrary.utils.SaveInstanceUtil
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.StringUtils
import mt.cydalin.baselibrary.utils.ToastUtil
import mt.cydalin.baselibrary.utils.ToolUtil
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog
import mt.cydalin.baselibrary.utils.sparrow.AppAnalytics
import mt.cydalin.baselibrary.utils.sparrow.SparrowAnalytics
import unnamed.OtgConnectFragment
import unnamed.OtgDeniedAuthFragment
import unnamed.OtgWaitDeviceFragment

/**
 * @Description:连接步骤，自己实现UI交互
 */
class ConnectActivity : BaseFragment(), ConnectJNI.IOnConnect,
    IBaseFragment.FragmentListener<ConnectActivity.ConnectionPage>,
    BillingManager.BillingUpdatesListener {

    /**
     * Set true only in onConnectResult on Success with a node id. It is reset to false on device
     * attach, on detach and in setUIArguments. While it is true, tryGetUsbPermission and
     * openUsbDevice return at once, so a connected device is never reopened.
     */
    private var connectSuccess: Boolean = false

    /**
     * setNewFragment maps only Auth, Connect, WaitDevice and DeniedAuth to a child fragment.
     * onFragmentCallback reacts only to WaitDevice, so the other values currently pick no new
     * page.
     */
    enum class ConnectionPage {
        NeedUSBPermission,
        DeniedAuth,
        Auth,
        Connect,
        Failure,
        Successful,
        WaitDevice,
    }

    /**
     * Set when a device is detached and cleared on attach and in setUIArguments. onResume uses it
     * to put the wait page back after the user returns.
     */
    internal var isDetachConnect = false
    /**
     * Holds the last child page built by setNewFragment. A page without a mapping leaves it
     * unchanged, so the previous instance is committed again.
     */
    private var currentFragment: BaseConnectFragment? = null
    /**
     * Starts at -1 and is set to 0 only when the encrypted file holds a positive number. It is
     * passed to BillingHelper and the dialog. With a value of 1, showSuccess skips the purchase
     * dialog; a value above 0 turns on the first setSkuData flag.
     */
    internal var isPurchasedWaOrWb = -1
    /**
     * Becomes 1 when the encrypted file holds a positive number or when NUMBER_UUID_MAP has an
     * entry younger than 12 hours. It is -1 otherwise, and showSuccess resets it to -1 just before
     * offering the purchase dialog.
     */
    internal var isBuyTimeWA = -1

    /**
     * Stays null until initPricePercentList parses it. showBillingDialog parses it again whenever
     * it might still be null.
     */
    private var pricePercentList: MutableList<PricePercent>? = null

    /**
     * tryGetUsbPermission and openUsbDevice both do nothing while this is null.
     */
    var mUsbManager: UsbManager? = null
    /**
     * Gate for a single connect attempt. openUsbDevice closes it when an attempt starts. It opens
     * again on an empty UUID, on an exception, on Fail, Timeout or Cancel, on a Success that is
     * not used, on detach, in showFailed and in setUIArguments. After a usable Success it stays
     * closed. While it is closed, permission events, the periodic retry and the delayed device
     * scan all do nothing.
     */
    private var isConnectAvaliable = true
    /**
     * Built once per fragment instance with the application context. Listeners are registered
     * under getTAG(), and onLivePageCall destroys the manager under the same tag.
     */
    internal val mBillingManager: BillingManagerFactory = BillingManagerFactory.newInstance(UIUtils.getContext())
    /**
     * Created lazily on the first showBillingDialog call and reused after that. initDialog runs
     * again on every show with a new callback object.
     */
    var billingDialog: BillingBaseDialog? = null

    /**
     * Lets getIosDeviceInfoAndReport run at most once per setUIArguments, even if the native layer
     * reports Success more than once.
     */
    private var isupdate = true

    /**
     * Defaults to the configured yearly SKU and is replaced by the SKU the user taps in the
     * dialog. tryToBuyInGoogle uses it as the key into mSkuDetailsList.
     */
    var mPayItem: String = AppKeyAndIdConfig.getInstance().getSKU_CURRENT_YEARLY()
    /**
     * purchaseFlowStatus clears this flag again, whatever count it receives.
     */
    var isBuyRightNow: Boolean = false       // 标记是否马上要进入订单页

    override fun layoutId(): Int {
        return R.layout.to_ios_activity_connect
    }

    /**
     * True means the page is not active. setUIArguments and initView set it to false, and
     * onLivePageCall and onDestroyView set it back to true. onDestroyView runs teardown only while
     * it is false, so teardown happens once. onResume skips the permission retry while it is true.
     */
    private var isIncome = true

    override fun initView() {
        KLog.e(getTAG(), "viewIncome initView")
        if (isIncome) {
            isIncome = false
        }
        // The storage-permission check runs in a coroutine and its result is handed to PinyinUtil.
        // The price list is parsed right away, before any dialog can need it.
        launch {
            PinyinUtil.setStoragePermission(hasStoragePermission())
        }
        initPricePercentList()
    }

    override fun lazyLoad(view: View) {
        KLog.e(getTAG(), "viewIncome lazyLoad")
    }

    /**
     * Each of the three RxBus subscriptions is bound to DESTROY_VIEW, so it stops delivering when
     * the view is destroyed and is registered anew when initData runs again.
     */
    override fun initData() {
        ToIosApplication.getInstance().connectManager.into(getTAG())
        KLog.d(getTAG(), "viewIncome initData")
        RxBus.getInstance().register(DeviceAttachedEvent::class.java, bindUntilEvent(FragmentEvent.DESTROY_VIEW)) {
            //消息被发现 做相应的处理
            isDetachConnect = false
            connectSuccess = false
            KLog.i(
                getTAG(),
                "mUsbPermissionActionReceiver--AttachedEvent:income currentState=${lifecycle.currentState}  isFragmentRunning = ${isFragmentRunning}"
            )
            // A device plugged in while the fragment is not running only clears the flags.
            // onResume or the retry loop later makes the permission attempt.
            if (isFragmentRunning) {
                tryGetUsbPermission()
            }
        }

        RxBus.getInstance().register(DeviceDetachedEvent::class.java, bindUntilEvent(FragmentEvent.DESTROY_VIEW)) {
            //消息被发现 做相应的处理
            KLog.i(getTAG(), "mUsbPermissionActionReceiver--DetachedEvent:income")
            // The gate is reopened and success is cleared first, so the next device can connect
            // whatever happens in the vendor check below.
            isDetachConnect = true
            isConnectAvaliable = true
            connectSuccess = false
            dismissLoadingDialog()
            try {
                val deviceRemove = it.usbDeviceInfo
                if (deviceRemove != null) {
                    KLog.i(getTAG(), "mUsbPermissionActionReceiver--ACTION_USB_DEVICE_DETACHED:deviceRemove != null")
                    // return@register leaves only this lambda. A removed device from another
                    // vendor therefore keeps the current page, although the flags above were
                    // already reset.
                    if (deviceRemove.vendorId != 0x05ac) {
                        KLog.i(
                            getTAG(),
                            "mUsbPermissionActionReceiver--ACTION_USB_DEVICE_DETACHED:deviceRemove.vendorId != 0x05ac"
                        )
                        return@register
                    }
                    // Only a detached device with the matching vendor drops the stored UUID from
                    // Usbmuxd.
                    removeDeviceFromJni()
                } else {
                    KLog.i(getTAG(), "mUsbPermissionActionReceiver--ACTION_USB_DEVICE_DETACHED:deviceRemove is null")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                KLog.i(getTAG(), "mUsbPermissionActionReceiver--ACTION_USB_DEVICE_DETACHED e:${e}")
            }
            // This is reached with a null device or after an exception too. It re-requests
            // permission for any device still attached and shows the wait page.
            onFragmentCallback(ConnectionPage.WaitDevice, "")
        }

        RxBus.getInstance().register(DevicePermissionEvent::class.java, bindUntilEvent(FragmentEvent.DESTROY_VIEW)) {
            //消息被发现 做相应的处理
            KLog.i(getTAG(), "mUsbPermissionActionReceiver:ACTION_USB_PERMISSION--isConnectAvaliable:${isConnectAvaliable}")

            // A permission result leads to openUsbDevice only when no attempt is running, the
            // device matches the vendor, permission was granted and no connection has succeeded
            // yet. A denied permission changes nothing.
            if (isConnectAvaliable) {
                val usbDevice: UsbDevice? = it.usbDeviceInfo
                if (usbDevice != null && usbDevice.vendorId == 0x05ac) {
                    if (it.hadPermission) {
                        if (!connectSuccess) {
                            KLog.i(getTAG(), "mUsbPermissionActionReceiver:ACTION_USB_PERMISSION--granted")
                            SparrowAnalytics.getInstance().collectExperience(
                                AppAnalytics.Device_Connect,
                                AppAnalytics.Connect_Usb_Device_Permission_OK
                            )
                            KLog.i(getTAG(), "mUsbPermissionActionReceiver:ACTION_USB_PERMISSION--null != usbDevice")
                            openUsbDevice(usbDevice)
                        }
                    }
                } else {
                    KLog.e(getTAG(), "mUsbPermissionActionReceiver:ACTION_USB_PERMISSION--usbDevice =$usbDevice")
                }
            }
        }
    }


    /**
     * The list is built only while it is null, by parsing a fixed two-element JSON array into
     * PricePercent objects, so calling this repeatedly is cheap.
     */
    private fun initPricePercentList() {
        if (pricePercentList == null) {
            pricePercentList = arrayListOf<PricePercent>()
            pricePercentList =
                JSONUtils.parseArray(
                    "[{\"id\":29,\"name\":\"WutsApper\",\"old_value\":1,\"new_value\":1,\"percent\":65},{\"id\":38,\"name\":\"WutsApper\",\"old_value\":2,\"new_value\":1,\"percent\":0}]",
                    PricePercent::class.java
                )
        }
    }

    /**
     * Queries subscription and in-app products asynchronously. A non-empty result replaces the
     * whole map, keyed by productId, so a later duplicate id overwrites an earlier one. An empty
     * result keeps the old map and sends a report. In both cases the dialog is then shown on Main.
     */
    private fun addSkuRows(skuList: List<String>, inAppSkuList: List<String>) {
        KLog.e("Billing", "addSkuRows:$skuList")
        mBillingManager.querySkuDetailsAsync(skuList, inAppSkuList) { billingResult, skuDetailsList ->
            if (skuDetailsList.isNotEmpty()) {
                mSkuDetailsList.clear()
                for (details in skuDetailsList) {
                    KLog.e("Billing", "Adding sku:$details ")
                    mSkuDetailsList[details.productId] = details
                }
            } else {
                KLog.e("Billing", "addSkuRows: onErrorResponse--" + billingResult.debugMessage)
                sendReport("billing failed report", "addSkuRows: onErrorResponse--" + billingResult.debugMessage)
            }
            launch(Dispatchers.Main) {
                showBillingDialog()
            }
        }
    }

    /**
     * With no product details and no debug build, only the error dialog appears. Otherwise the
     * dialog is built or reused and given a fresh callback. When details exist, the SKU data is
     * pushed and the dialog is either refreshed or shown, then the impression is reported. In a
     * debug build with an empty map, the dialog is initialised but the error dialog is still
     * shown.
     */
    internal fun showBillingDialog() {
        dismissLoadingDialog()
        if (pricePercentList == null) {
            initPricePercentList()
        }
        if (mSkuDetailsList.isEmpty() && !UIUtils.isDebug()) {
            showErrDialog()
        } else {
            if (billingDialog == null) {
                billingDialog =
                    BillingDialogFactory.createDialog(requireContext())
            }
            // onBuy records the chosen SKU before the purchase, because tryToBuyInGoogle looks
            // details up by mPayItem. The token is passed on as the purchase-flow argument.
            val billingDialogCallback = object : BillingBaseDialog.BillingDialogCallback {
                override fun onBuy(buySku: String, token: String, tag: String) {
                    mPayItem = buySku
                    SparrowAnalytics.getInstance()
                        .collectExperience(
                            AppAnalytics.Purchase_Judgment,
                            AppAnalytics.HangUp_Purchase_Window,
                            AppAnalytics.HangUp_Success_Click,
                            AppAnalytics.Click_Buy_Now_In_HangUp
                        )
                    tryToBuyInGoogle(token)
                }

                override fun onCancel() {
                    KLog.e("Billing", "showBillingDailog--v_drag")
                    SparrowAnalytics.getInstance()
                        .collectExperience(
                            AppAnalytics.Purchase_Judgment,
                            AppAnalytics.HangUp_Purchase_Window,
                            AppAnalytics.HangUp_Success_Click,
                            AppAnalytics.Click_Cancel
                        )
                }

                override fun onLogin() {
                    KLog.e("Billing", "click login")
                    SparrowAnalytics.getInstance()
                        .collectExperience(
                            AppAnalytics.WSID_Behaviour,
                            AppAnalytics.Confirm_Ppopup_Page
                        )
                }

                override fun onUnsupportedLogin() {
                    startActivity(Intent(context, LoginEnterMailActivity::class.java))
                }

                fun onFree() {
                }
            }
            billingDialog?.initDialog(requireContext(), billingDialogCallback, false)

            KLog.e("Billing", "showBillingDailog--isBillingAvaliable is true")
            if (mSkuDetailsList.isNotEmpty()) {
                billingDialog?.let {
                    // Example of the flags: with isPurchasedWaOrWb=0 and isBuyTimeWA=1, both flags
                    // are true. With -1 and -1, both are false. With 2 and -1, the first is true
                    // and the second false.
                    if (pricePercentList != null && !SaveUtils.isListEmpty(pricePercentList!!))
                        it.setSkuData(
                            pricePercentList!!,
                            mSkuDetailsList,
                            false,
                            isPurchasedWaOrWb > 0 || isBuyTimeWA == 1,
                            isPurchasedWaOrWb == 1 || isBuyTimeWA == 1,
                            isPurchasedWaOrWb
                        )
                    else {
                        initPricePercentList()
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
                // A dialog already on screen is updated in place. Otherwise it is shown through
                // childFragmentManager, so it is tied to this fragment's lifecycle.
                if (billingDialog!!.isDialogShowing()) {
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
                    billingDialog?.showDialog(childFragmentManager, "")
                }
                reportPointBuyDialog()
            } else {
                showErrDialog()
            }
        }
    }

    /**
     * A user who is not logged in, when WSID is enabled in the config, gets a button that opens
     * the email sign-in page with to_login_from_title set. Everyone else gets a button that opens
     * the localised home URL.
     */
    internal fun showErrDialog() {
        if (!UserUtils.isLogin() && (AppKeyAndIdConfig.getInstance().isHasWsid)
        ) {
            showHtmlDialog(UIUtils.getString(R.string.wutsapper_bill_error_dialog),
                UIUtils.getString(R.string.got_it),
                UIUtils.getString(R.string.to_sign_in_wsid), {
                    mDialog?.dismiss()
                }) {
                mDialog?.dismiss()
                val signInIn =
                    Intent(context, LoginEnterMailActivity::class.java)
                signInIn.putExtra("to_login_from_title", true)
                startActivity(signInIn)
            }
        } else {
            showHtmlDialog(UIUtils.getString(R.string.wutsapper_bill_error_dialog),
                UIUtils.getString(R.string.desktop_app),
                UIUtils.getString(R.string.got_it), {
                    try {
                        val viewIntent = Intent(
                            "android.intent.action.VIEW",
                            Uri.parse(ToolUtil.getMTHomeUrlByLanguage())
                        )
                        startActivity(viewIntent)
                    } catch (e: ActivityNotFoundException) {
                        // When no activity can handle the VIEW intent, the URL is copied to the
                        // clipboard instead and a completion toast is shown.
                        val clipboardManager =
                            requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        clipboardManager.setPrimaryClip(
                            ClipData.newPlainText(
                                "",
                                ToolUtil.getMTHomeUrlByLanguage()
                            )
                        )
                        ToastUtil.getInstance().show(UIUtils.getString(R.string.complete))
                    }
                    mDialog?.dismiss()
                }) {
                mDialog?.dismiss()
            }

        }
    }

    internal fun toNextPage() {
        val activity = activity
        // Dialogs and the toast touch views, so the work is posted to the UI thread. Loading and
        // shared dialogs are closed first so they don't stay over the next page.
        activity?.runOnUiThread {
            dismissLoadingDialog()
            DialogUtil.getInstance().dismissDialog()
            ToastUtil.getInstance().showSuccess(
                UIUtils.getString(R.string.connection_success_tips),
                Gravity.CENTER
            )
            // The success toast stays for 2000 ms before the next page. With no activity
            // attached, nothing happens.
            launch {
                ToNextPageDelayedAction(this@ConnectActivity).run()
            }
        }

    }

    /**
     * Only WaitDevice is acted on, and param is ignored. Showing the wait page also triggers a new
     * permission attempt, which returns at once if already connected.
     */
    override fun onFragmentCallback(page: ConnectionPage, param: Any) {
        if (page == ConnectionPage.WaitDevice) {
            KLog.i(getTAG(), "onFragmentCallback--WaitDevice")
            tryGetUsbPermission()
            setNewFragment(ConnectionPage.WaitDevice, "", DeviceConnectionStatus.Unplug)
        }
    }

    /**
     * Cancelling first returns to the wait page and stops the native attempt before the base class
     * handles the back press.
     */
    override fun onBackPress(): Boolean {
        cancelConnect()
        return super.onBackPress()
    }

    /**
     * @param param 连接传递的参数
     */
    override fun setUIArguments(param: Bundle?) {
        // Entry sequence for this step. It resets every connection flag and shows the wait page,
        // then registers this fragment as the connect callback. Next it initialises USB, drops any
        // UUID stored in the native library and starts the 20-second retry loop. Last comes an
        // immediate permission attempt. Billing state is computed afterwards, so it is ready by
        // the time showSuccess needs it.
        super.setUIArguments(param)
        KLog.e(getTAG(), "viewIncome setUIArguments")
        sendEvent(AppAnalytics.Home_Action, "Connect_OTG_Start")
        SparrowAnalytics.getInstance().collectExperience(
            AppAnalytics.Device_Connect,
            AppAnalytics.Enter_Connect_Page
        )
        SaveUtils.saveNeedMergeIosData(false)
        isDetachConnect = false
        isConnectAvaliable = true
        connectSuccess = false
        isIncome = false
        isupdate = true
        setNewFragment(ConnectionPage.WaitDevice, "", DeviceConnectionStatus.Unplug)

        ToIosApplication.getInstance().connectManager.into(getTAG())
        ToIosApplication.getInstance().connectManager.setmOnConnect(getTAG(), this)
        startUsbRequest()
        // 删除jni库中存储的设备对象
        removeDeviceFromJni()
        // 每20秒重试获取usb权限
        launch {
            // The loop ends when the coroutine is cancelled or the fragment stops running. A round
            // is skipped while an attempt holds the gate or a loading dialog is showing, so a
            // running connection is not disturbed.
            while (isActive && isFragmentRunning) {
                delay(20000)
                if (isConnectAvaliable && isFragmentRunning && !isLoadingShowing) {
                    tryGetUsbPermission()
                }
            }
        }
        tryGetUsbPermission()

        // Purchase tracking applies only when the gold yearly SKU contains "_number" and
        // isTransBusiness() is 0. Otherwise isBuyTimeWA and isPurchasedWaOrWb keep their current
        // values.
        if (AppKeyAndIdConfig.getInstance().getSKU_GOLD_YEARLY().contains("_number")
            && SaveUtils.isTransBusiness() == 0
        ) {
            // Purchases are queried only if the billing service is already connected. The listener
            // is registered either way, so onPurchasesUpdated can still arrive.
            mBillingManager.setBillingUpdatesListener(getTAG(), this)
            if (mBillingManager.isServiceConnected)
                mBillingManager.queryPurchases()
            val dataMap = SaveUtils.getInstance(UIUtils.getContext())
                .getHashMapData<Long>("NUMBER_UUID_MAP", Long::class.java)
            // StringUtils.toInt falls back to -1, so a missing or non-numeric file counts as no
            // purchase. Example: file content "3" gives 3 > 0, which sets isBuyTimeWA=1 and
            // isPurchasedWaOrWb=0.
            if (StringUtils.toInt(EncryptedFileUtil.readEncryptedFile(), -1) > 0) {
                isBuyTimeWA = 1
                isPurchasedWaOrWb = 0
            } else if (dataMap != null && dataMap.size > 0 && SaveUtils.isTransBusiness() == 0) {
                val newDataMap: MutableMap<String, Long> =
                    mutableMapOf<String, Long>()
                for ((k, v) in dataMap) {
                    // 12*60*60*1000 is 43,200,000 ms. Example: with a service time of 100,000,000
                    // and an entry of 60,000,000, the difference is 40,000,000, so the entry is
                    // kept. If no entry is fresh, isBuyTimeWA keeps its previous value.
                    if (SaveUtils.getServiceTime() - v < 12 * 60 * 60 * 1000) {
                        newDataMap[k] = v
                    }
                }
                if (newDataMap.isNotEmpty()) {
                    isBuyTimeWA = 1
                }
            } else {
                isBuyTimeWA = -1
            }
        }
    }

    /**
     * Maps productId to ProductDetails. addSkuRows fills it, and it is read by the dialog and by
     * tryToBuyInGoogle.
     */
    var mSkuDetailsList: HashMap<String, ProductDetails> = hashMapOf()

    override fun onBillingClientSetupFinished() {

    }

    override fun purchaseFlowStatus(count: Int) {
        isBuyRightNow = false
    }


    /**
     * Handled on Main. Only the first purchase is reported, under its first product id or the
     * fixed fallback SKU when it lists none. The inner try keeps an analytics failure from being
     * treated like a failure to read the purchase.
     */
    override fun onPurchasesUpdated(purchases: MutableList<Purchase>?) {
        launch(Dispatchers.Main) {
            if (!purchases.isNullOrEmpty() && AppKeyAndIdConfig.getInstance().getSKU_GOLD_YEARLY().contains("_number") && SaveUtils.isTransBusiness() == 0) {
                KLog.e("Billing", "onPurchasesUpdated--success")
                try {
                    val purchaseData = purchases[0]
                    var sku: String
                    if (purchaseData.products.size > 0) {
                        sku = purchaseData.products[0].toString()
                    } else {
                        sku = "single_pack_wa_year"
                    }

                    try {
                        reportPoint(sku)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                KLog.e("Billing", "onPurchasesUpdated--faile")
            }
        }
    }

    /**
     * Records two purchase-success experiences and the subscribed SKU, then one completion event.
     * The label is "wawb" only when the SKU contains both "wa_" and "wb_". Example:
     * "single_pack_wa_year" contains only "wa_", so with isTransBusiness() 0 the label is "wa".
     */
    internal fun reportPoint(sku: String) {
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
        if (SaveUtils.isTransBusiness() == 1) {
            sendEvent(
                AppAnalytics.wb_Purchase_Done,
                if (sku.contains("wa_") && sku.contains("wb_")) "wawb" else "wb"
            )
        } else {
            sendEvent(
                AppAnalytics.wa_Purchase_Done,
                if (sku.contains("wa_") && sku.contains("wb_")) "wawb" else "wa"
            )
        }
    }

    override fun onConsumeFinished(token: String?, result: Int) {
    }

    /**
     * Looks up details for mPayItem. An empty SKU or one without details shows the error dialog.
     * isBuyRightNow is set before the flow starts; without an activity no flow starts.
     * requireContext throws IllegalStateException once the fragment is detached, and that
     * exception is caught here.
     */
    private fun tryToBuyInGoogle(skuType: String) {
        try {
            dismissLoadingDialog()
            SparrowAnalytics.getInstance()
                .collectExperience(
                    AppAnalytics.Purchase_Judgment,
                    AppAnalytics.HangUp_Purchase_Window,
                    AppAnalytics.HangUp_Success_Click,
                    AppAnalytics.Click_Buy_Now
                )
            SparrowAnalytics.getInstance()
                .collectExperience(
                    AppAnalytics.Purchase_Judgment,
                    AppAnalytics.HangUp_Purchase_Window,
                    AppAnalytics.No_Trail_Click_Buy,
                    ""
                )
            KLog.e("Billing", "showBillingDailog--btn_buy")
            KLog.e("Billing", "try to buy sku:$mPayItem")
            if (!TextUtils.isEmpty(mPayItem)) {
                val skuDetails = mSkuDetailsList[mPayItem]
                if (null != skuDetails) {
                    isBuyRightNow = true
                    AppFlyerEventHelper.addBuyActionToFlyer(requireContext(), skuDetails)
                    getActivity()?.let { mBillingManager.initiatePurchaseFlow(it, skuDetails, skuType) }
                } else {
                    KLog.e("$mPayItem skuDetails is null")
                    showErrDialog()
                }
            } else {
                showErrDialog()
            }
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }

    private fun getIosDeviceInfoAndReport(uuid: String, id: Int) {
        // uuid and id are only logged. The loading dialog is shown on the UI thread, then
        // showSuccess is called from IO and switches back to Main itself.
        getActivity()?.runOnUiThread {
            showLoadingDialog()
            launch(Dispatchers.IO) {
                KLog.d(getTAG(), "getIosDeviceInfoAndReport--uuid:$uuid id:$id")
                showSuccess()
            }
        }
    }


    /**
     * 连接回调
     *
     * @param connectResult 连接状态
     */
    override fun onConnectResult(connectResult: ConnectJNI.ConnectResult) {
        // Only the loading dismissal is posted to Main. Everything else, including calls to
        // setNewFragment, runs on the thread that delivers the callback.
        launch(Dispatchers.Main) {
            dismissLoadingDialog()
        }
        KLog.d(getTAG(), "onConnectResult:$connectResult")
        when (connectResult.state) {
            //连接成功
            ConnectJNI.State.Success -> {
                KLog.d(getTAG(), "onConnectResult--Success")
                SparrowAnalytics.getInstance().collectExperience(
                    AppAnalytics.Device_Connect,
                    AppAnalytics.Connect_Done_Result,
                    AppAnalytics.Connect_Result,
                    AppAnalytics.Connect_Success
                )
                //如果isTransFinish为true就不再进行连接成功的回调
                if (!SaveUtils.getIsTransSuccess()) {
                    KLog.d(getTAG(), "onConnectResult--isTransFinish is false")
                    val node = connectResult.node
                    // The UUID and numeric id are saved under key_uuid and key_id, and
                    // connectSuccess is set, so later permission events and retries stop.
                    if (node != null && node.id != null) {
                        SaveUtils.getInstance(requireContext()).putString(
                            "key_uuid",
                            node.id.uuid
                        )
                        SaveUtils.getInstance(requireContext()).putInt("key_id", node.id.id)
                        connectSuccess = true
                        KLog.d(
                            getTAG(),
                            "onConnectResult:KEY_UUID---" + node.id.uuid + "--KEY_ID--" + node.id.id
                        )
                        if (isupdate) {
                            val uuid = node.id.uuid
                            getIosDeviceInfoAndReport(uuid, node.id.id)
                            isupdate = false
                        }
                    } else {
                        // Without a node id the success is not used, so the gate reopens and the
                        // next retry can try again.
                        isConnectAvaliable = true
                        KLog.d(
                            getTAG(),
                            "onConnectResult--node is null"
                        )
                    }
                } else {
                    isConnectAvaliable = true
                    KLog.d(
                        getTAG(),
                        "onConnectResult--isTransFinish is true"
                    )
                }
            }
            //连接失败、超时或取消
            ConnectJNI.State.Fail, ConnectJNI.State.Timeout, ConnectJNI.State.Cancel -> {
                isConnectAvaliable = true
                // The codes -20000 and -100 show the restart dialog whatever the failure state is.
                if ((connectResult.error.code.toString() == (-20000).toString()) || (connectResult.error.code.toString() == (-100).toString())) {
                    restartApp()
                }
                KLog.d(
                    getTAG(),
                    "ConnectResult--failCode:" + connectResult.error.code + "  desc:" + connectResult.error.errorDesc
                )
                // Fail sends a report and shows the restart dialog. Timeout sends a report and
                // shows the failed dialog, which leads to a restart. Cancel only reopens the gate
                // and records analytics.
                when (connectResult.state) {
                    ConnectJNI.State.Fail -> {
                        sendReport("connect failed report", "Fail")
                        restartApp()
                    }

                    ConnectJNI.State.Timeout -> {
                        sendReport("connect failed report", "Timeout")
                        showFailed()
                    }

                    else -> {}
                }
                SparrowAnalytics.getInstance().collectExperience(
                    AppAnalytics.Device_Connect,
                    AppAnalytics.Connect_Done_Result,
                    AppAnalytics.Connect_Result,
                    AppAnalytics.Connect_Fail,
                    AppAnalytics.Connect_Fail_Msg,
                    connectResult.error.errorDesc,
                    AppAnalytics.Connect_Fail_Code,
                    connectResult.error.code.toString()
                )
            }

            ConnectJNI.State.DeviceRemove -> {
                // Only logged here. Detach handling comes through the DeviceDetachedEvent
                // subscription.
                KLog.d(getTAG(), "onConnectResult--DeviceRemove")
            }

            else -> {
                // Any other state means the connection is in progress, so the connect page is
                // shown.
                KLog.i(getTAG(), "onConnectResult--Connect")
                setNewFragment(ConnectionPage.Connect, "", DeviceConnectionStatus.Unplug)
            }
        }
    }

    internal fun showSuccess() {
        launch(Dispatchers.Main) {
            // The purchase dialog is offered only when all of these hold: the billing condition
            // applies, the encrypted file holds no positive number, the device's NUMBER_UUID_MAP
            // entry is at least 43,200,000 ms older than the service time, and isPurchasedWaOrWb
            // is not 1. Example: an entry 36,000,000 ms old goes straight to the next page. A
            // missing entry reads as -1, so the difference is the service time plus one.
            if (AppKeyAndIdConfig.getInstance().getSKU_GOLD_YEARLY().contains("_number") && SaveUtils.isTransBusiness() == 0) {
                val dataMap = SaveUtils.getInstance(UIUtils.getContext())
                    .getHashMapData<Long>("NUMBER_UUID_MAP", Long::class.java)
                val timeNow =
                    dataMap[SaveInstanceUtil.getInstance().keyUuid] ?: -1L
                if (StringUtils.toInt(EncryptedFileUtil.readEncryptedFile(), -1) <= 0
                    && SaveUtils.getServiceTime() - timeNow >= 12 * 60 * 60 * 1000 && isPurchasedWaOrWb != 1
                ) {
                    isBuyTimeWA = -1
                    mBillingManager.setBillingUpdatesListener(getTAG(), this@ConnectActivity)
                    // Products are queried only while the billing service is connected. Otherwise
                    // the error dialog appears and the user stays on this page.
                    if (mBillingManager.isServiceConnected)
                        addSkuRows(BillingHelper.getSkuListByType(isPurchasedWaOrWb), BillingHelper.getInAppSkuListByType())
                    else {
                        showErrDialog()
                    }
                } else {
                    toNextPage()
                }
            } else {
                toNextPage()
            }
        }
    }

    /**
     * Records the purchase-window impression with the device account count, the account name and
     * the stored device key, then a second no-trial page event.
     */
    private fun reportPointBuyDialog() {
        SparrowAnalytics.getInstance()
            .collectExperience(
                AppAnalytics.Purchase_Judgment,
                AppAnalytics.HangUp_Purchase_Window,
                AppAnalytics.HangUp_Result,
                AppAnalytics.HangUp_Success,
                AppAnalytics.Accounts_Number,
                ToolUtil.getAccountsCount(requireContext()).toString(),
                AppAnalytics.If_Authorized,
                "Authorized",
                AppAnalytics.Account_Number,
                "${AppAnalytics.Google_Account}:${ToolUtil.getAccountName(requireContext())}; ${AppAnalytics.Iphone_Equipment}:${SaveInstanceUtil.getInstance().keyUuid}"
            )
        SparrowAnalytics.getInstance()
            .collectExperience(
                AppAnalytics.Purchase_Judgment,
                AppAnalytics.HangUp_Purchase_Window,
                AppAnalytics.No_Trail_Buy_Page,
                ""
            )
    }

    internal fun showFailed() {
        // The gate reopens on the calling thread at once. Only the dialog is posted to Main, and
        // confirming it leads to the restart dialog.
        isConnectAvaliable = true
        launch(Dispatchers.Main) {
            dismissLoadingDialog()
            DialogUtil.getInstance().showConnectFailedDialog(
                requireActivity()
            ) {
                restartApp()
            }
        }
    }

    private fun restartApp() {
        KLog.d(getTAG(), "restartApp--income")
        // Every other dialog is closed first. Only the restart button posts RestartAppEvent on
        // RxBus for its subscribers to act on.
        launch(Dispatchers.Main) {
            dismissLoadingDialog()
            DialogUtil.getInstance().dismissDialog()
            showDialog(
                UIUtils.getString(R.string.restart_app), "",
                UIUtils.getString(R.string.restart), null
            ) {
                mDialog?.dismiss()
                KLog.d(getTAG(), "restartApp finish click")
                RxBus.getInstance().post(RestartAppEvent(true, "AllStepActivity"))
            }
        }
    }

    override fun onStepChange(curStep: Int) {
        KLog.i(getTAG(), "onStepChange--:$curStep")
    }

    /**
     * 处理用户授权回调
     *
     * @param ci 用户操作
     */
    override fun onUserInteraction(ci: ConnectJNI.ConnectUserInteraction?) {
        // NeedPwd and NeedAuth both show the Auth page. A null or any other value leaves the page
        // as it is.
        when (ci) {
            ConnectJNI.ConnectUserInteraction.NeedPwd -> {
                KLog.i(getTAG(), "onUserInteraction--NeedPwd")
                setNewFragment(ConnectionPage.Auth, "", DeviceConnectionStatus.Unplug)
            }

            ConnectJNI.ConnectUserInteraction.NeedAuth -> {
                setNewFragment(ConnectionPage.Auth, "", DeviceConnectionStatus.Unplug)
                KLog.i(getTAG(), "onUserInteraction--NeedAuth")
            }

            else -> {
            }
        }
    }

    override fun onLivePageCall() {
        // Detaches the billing listener and both connect callbacks registered under this tag, so
        // late native or billing results no longer reach this fragment. Setting isIncome keeps
        // onDestroyView from repeating this.
        super.onLivePageCall()
        mBillingManager.destroy(getTAG())
        isIncome = true
        ToIosApplication.getInstance().connectManager.setmCallBack(getTAG(), null)
        ToIosApplication.getInstance().connectManager.setmOnConnect(getTAG(), null)
    }

    override fun onDestroyView() {
        // Teardown runs only when the page was entered and not yet released. Errors while closing
        // the shared dialog are logged, so super.onDestroyView still runs.
        if (!isIncome) {
            isIncome = true
            onLivePageCall()
            try {
                DialogUtil.getInstance().dismissDialog()
            } catch (e: Exception) {
                KLog.e(getTAG(), "onDestroy: ${e.localizedMessage}")
            }
        }
        super.onDestroyView()
    }

    private fun startUsbRequest() {
        KLog.d(getTAG(), "init usb")
        // Runs before the first permission attempt in setUIArguments.
        ToIosApplication.getInstance().connectManager.initUsb()
    }

    /**
     * 尝试申请与usb通信的权限
     */
    private fun tryGetUsbPermission() {
        // Nothing is done once connected. After a 1000 ms delay the device list is read on Main.
        // Only the first device with vendor id 0x05ac is considered. Without permission, only the
        // loading dialog is dismissed; the request went out first (TryGetUsbPermissionAction).
        if (connectSuccess) {
            KLog.e(getTAG(), "had connect success")
            return
        }
        TryGetUsbPermissionAction(this).run()
        launch {
            delay(1000)
            withContext(Dispatchers.Main) {
                val usbManager = mUsbManager
                // The gate is checked again after the delay because a permission event may have
                // started openUsbDevice in the meantime.
                if (usbManager != null && isConnectAvaliable) {
                    for (usbDevice in usbManager.deviceList.values) {
                        if (usbDevice != null && usbDevice.vendorId == 0x05ac) {
                            KLog.i(getTAG(), "try connect usb--:${usbDevice.productId}  ${usbDevice.vendorId}")
                            if (usbManager.hasPermission(usbDevice)) {
                                openUsbDevice(usbDevice)
                            } else {
                                dismissLoadingDialog()
                            }
                            break
                        }
                    }
                } else {
                    KLog.e(getTAG(), "mUsbManager == null or isConnectAvaliable == false")
                }
            }
        }
    }

    /**
     * 生成设置广播获取usb权限的管理类
     *
     * @param intent 需要启动的广播
     * @return 获取usb权限的广播管理类
     */
    internal fun createPendingIntent(intent: Intent): PendingIntent {
        // FLAG_MUTABLE lets the system add its result extras to the broadcast. From
        // UPSIDE_DOWN_CAKE on, a mutable PendingIntent with an implicit intent also needs
        // FLAG_ALLOW_UNSAFE_IMPLICIT_INTENT, or creating it throws. Request code 0 is used on
        // every call.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            PendingIntent.getBroadcast(
                context,
                0,
                intent,
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_ALLOW_UNSAFE_IMPLICIT_INTENT
            )
        } else {
            PendingIntent.getBroadcast(
                context,
                0,
                intent,
                PendingIntent.FLAG_MUTABLE
            )
        }
    }

    private fun openUsbDevice(usbDevice: UsbDevice) {
        // Returns early without a UsbManager, while an attempt holds the gate, or once connected.
        // Otherwise it closes the gate, shows loading and re-registers the connect callback before
        // reading the UUID.
        if (mUsbManager == null || !isConnectAvaliable) {
            KLog.i(getTAG(), "openUsbDevice--mUsbManager == null isConnectAvaliable=${isConnectAvaliable}")
            return
        }
        KLog.d("openUsbDevice:income")
        if (connectSuccess) {
            KLog.e(getTAG(), "openUsbDevice- had connect success")
            return
        }
        isConnectAvaliable = false
        mDialog?.dismiss()
        showLoadingDialog()
        ToIosApplication.getInstance().connectManager.setmOnConnect(getTAG(), this)
        launch {
            KLog.e(getTAG(), "openUsbDevice--connection != null")
            // A null result and a cancelled lookup are both treated as an empty UUID. An empty
            // UUID reopens the gate and only dismisses loading.
            val uUid = try {
                ToIosApplication.getInstance().connectManager.getUUid(mUsbManager, usbDevice) ?: ""
            } catch (e: CancellationException) {
                KLog.e(getTAG(), "uuidTask task canceled")
                ""
            }
            if (TextUtils.isEmpty(uUid)) {
                isConnectAvaliable = true
                KLog.e(getTAG(), "openUsbDevice--uuid is null")
                launch(Dispatchers.Main) {
                    dismissLoadingDialog()
                }
                return@launch
            }
            // The connection may have succeeded while the UUID lookup was suspended, so the check
            // is repeated before connecting.
            if (connectSuccess) {
                KLog.e(getTAG(), "openUsbDevice- had connect success")
                return@launch
            }
            KLog.i(getTAG(), "openUsbDevice:startConnect--" + uUid.trim())
            //用uuid进行判断，再决定是否移除设备，这样是为了防止uuid是一样的时候，就不再移除已连接成功的设备了
            val uuid: String =
                SaveUtils.getInstance(UIUtils.getContext()).getString("deviceUUid", "")
            // Example: stored "A" and read " B " trimmed to "B" differ, so "A" is removed from
            // Usbmuxd before the new UUID is saved. The same UUID is not removed again.
            if (!TextUtils.isEmpty(uuid) && !TextUtils.isEmpty(uUid) && uuid != uUid.trim()) {
                removeDeviceFromJni()
            }
            try {
                val vendorId = usbDevice.vendorId
                val productId = usbDevice.productId
                // Vendor id, product id and the trimmed UUID are saved before startConnect.
                // removeDeviceFromJni later reads deviceUUid to know what to remove.
                SaveUtils.getInstance(UIUtils.getContext()).putInt("vendorId", vendorId)
                SaveUtils.getInstance(UIUtils.getContext()).putInt("productId", productId)
                SaveUtils.getInstance(UIUtils.getContext()).putString("deviceUUid", uUid.trim())
                KLog.i(getTAG(), "startConnect--uuid:" + uUid.trim() + " vid:" + vendorId + "  pid:" + productId)
                if (!TextUtils.isEmpty(uUid)) {
                    SparrowAnalytics.getInstance().collectEvent(
                        AppAnalytics.Device_Connect,
                        AppAnalytics.Start_Connect
                    )
                    ToIosApplication.getInstance().connectManager.startConnect(
                        getTAG(),
                        uUid.trim(),
                        vendorId,
                        productId
                    )
                } else {
                    withContext(Dispatchers.Main) {
                        dismissLoadingDialog()
                    }
                    isConnectAvaliable = true
                }
            } catch (e: Exception) {
                // A failure to save or start reopens the gate, dismisses loading on Main and sends
                // a report. The retry loop or the next event can then try again.
                withContext(Dispatchers.Main) {
                    dismissLoadingDialog()
                }
                isConnectAvaliable = true
                KLog.i(getTAG(), "openUsbDevice-exception:$e")
                e.printStackTrace()
                sendReport("connect failed report", "ConnectJNI connect error:${e}")
            }
        }
    }

    /**
     * 删除jni库中保存的usb设备信息
     */
    internal fun removeDeviceFromJni() {
        // Does nothing when no UUID is stored. Clearing it afterwards makes repeated calls on
        // detach, on setUIArguments and before a new UUID harmless.
        val uUid = SaveUtils.getInstance(UIUtils.getContext()).getString("deviceUUid", "")
        if (!TextUtils.isEmpty(uUid)) {
            Usbmuxd.removeDevice(uUid)
            SaveUtils.getInstance(UIUtils.getContext()).putString("deviceUUid", "")
        }
    }

    /**
     * 取消连接
     */
    private fun cancelConnect() {
        // The wait page and a new permission attempt come first, then the native attempt is
        // cancelled for this tag.
        onFragmentCallback(ConnectionPage.WaitDevice, "")
        ToIosApplication.getInstance().connectManager.cancelConnect(getTAG())
    }

    private fun setNewFragment(page: ConnectionPage, param: String, status: DeviceConnectionStatus): Boolean {
        // Loading is dismissed before every page change. The page is committed into
        // fragment_container with its enum name as tag, after setStatus. When currentFragment is
        // still null, no transaction runs. The result is true on every path.
        dismissLoadingDialog()
        when (page) {
            ConnectionPage.Auth -> {
                KLog.i(getTAG(), "setNewFragment--Auth")
                currentFragment = OtgAuthFragment()
            }

            ConnectionPage.Connect -> {
                KLog.i(getTAG(), "setNewFragment--Connect")
                currentFragment = OtgConnectFragment()
            }

            ConnectionPage.WaitDevice -> {
                KLog.i(getTAG(), "setNewFragment--WaitDevice")
                currentFragment = OtgWaitDeviceFragment()
            }

            ConnectionPage.DeniedAuth -> {
                KLog.i(getTAG(), "setNewFragment--DeniedAuth")
                currentFragment = OtgDeniedAuthFragment()
            }

            else -> {

            }
        }
        currentFragment?.let {
            it.setStatus(status, param)
            childFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, it, page.toString())
                .commit()
        }
        return true
    }

    override fun onResume() {
        super.onResume()
        KLog.e(getTAG(), "viewIncome onResume")
        // A permission retry runs only after setUIArguments has entered the page. A detach that
        // happened while the page was away puts the wait page back.
        if (!isIncome) {
            tryGetUsbPermission()
        }
        if (isDetachConnect) {
            onFragmentCallback(ConnectionPage.WaitDevice, "")
        }
    }
}
