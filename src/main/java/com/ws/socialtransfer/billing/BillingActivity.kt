/*
 * Drives a fragment screen that counts the chat data found in a local message database, lets the
 * user pick categories and a time range to move, and puts moving behind a paid subscription
 * through Play Billing. Counting runs in searchDataFromDb on the IO dispatcher and caches counts
 * in dataMap per database path and range. Those counts, together with the check boxes, decide
 * whether the submit button is enabled. Pressing submit goes through launchPay, which either
 * queries product details (addSkuRows, then showBillDialogFirst) or checks the signed-in user's
 * server status (refreshUserBuyStatus, then the presenter callbacks ending in setIsPurchase).
 * These paths end in goNext, which acts only while isClickSubmit is set, in the billing dialog
 * whose buy button starts the purchase flow, or in an error message. setUIArguments clears the
 * interrupt flags and registers the billing listener, and onLivePageCall later sets the flags and
 * removes the listener.
 */
package com.ws.socialtransfer.billing

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.View
import androidx.core.content.ContextCompat
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.mosect.ashadow.ShadowLayout
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity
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
import com.ws.socialtransfer.R
import com.ws.socialtransfer.activity.AllStepActivity
import com.ws.socialtransfer.activity.contacts.ContactsListActivity
import com.ws.socialtransfer.activity.file_display.BigStickerListActivity
import com.ws.socialtransfer.activity.file_display.CallLogListActivity
import com.ws.socialtransfer.activity.file_display.ImageAndVideoListActivity
import com.ws.socialtransfer.util.CallLogLoader
import com.ws.socialtransfer.util.CryptDocChecker
import com.ws.socialtransfer.util.DbTableUtils
import com.ws.socialtransfer.util.PinyinUtil
import com.ws.socialtransfer.util.SelectTransDataPopupWindows
import com.ws.socialtransfer.util.SelectTransDataPopupWindows.TimeChooseListener
import com.ws.socialtransfer.util.StickerFileChecker
import com.ws.socialtransfer.util.ToIosDataUploadUtil
import contact.ContactManager
import docfile.CryptDocFile
import kotlinx.android.synthetic.main.to_ios_activity_bill_and_show_data.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mt.cydalin.baselibrary.R as BaseR
import mt.cydalin.baselibrary.base.BaseFragment
import mt.cydalin.baselibrary.baseui.IBaseActivity
import mt.cydalin.baselibrary.bean.billing.SkuDetailBean
import mt.cydalin.baselibrary.config.AppKeyAndIdConfig
import mt.cydalin.baselibrary.config.ConstantStatus
import mt.cydalin.baselibrary.utils.AppFlyerEventHelper
import mt.cydalin.baselibrary.utils.ClickUtil
import mt.cydalin.baselibrary.utils.CountryHelper
import mt.cydalin.baselibrary.utils.DocumentFileHelper
import mt.cydalin.baselibrary.utils.EncryptedFileUtil
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.JSONUtils
import mt.cydalin.baselibrary.utils.NetErrToastUtil
import mt.cydalin.baselibrary.utils.NetUtils
import mt.cydalin.baselibrary.utils.NumberUtils
import mt.cydalin.baselibrary.utils.RequestCallBack
import mt.cydalin.baselibrary.utils.SaveInstanceUtil
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.StringUtils
import mt.cydalin.baselibrary.utils.ToastUtil
import mt.cydalin.baselibrary.utils.ToolUtil
import mt.cydalin.baselibrary.utils.TransAppUtil
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.firebase.AppAnalyticsUtil
import mt.cydalin.baselibrary.utils.klog.KLog
import mt.cydalin.baselibrary.utils.sparrow.AppAnalytics
import mt.cydalin.baselibrary.utils.sparrow.SparrowAnalytics
import mt.cydalin.baselibrary.widget.FAQPopupWindows
import order.OrderManager
import org.json.JSONException
import org.json.JSONObject
import permission.PermissionCallback
import permission.PermissionRequest
import java.io.File

/**
 * Fragment that implements the billing update listener and the login and order views, so billing
 * and presenter results all arrive here. Several fields below are written inside coroutines and
 * read by click handlers on the main thread.
 */
@Suppress("DEPRECATION")
class BillingActivity : BaseFragment(),
    BillingManager.BillingUpdatesListener, ILoginView,
    IOrderView {

    /**
     * 购买中
     */
    var isClickSubmit = false

    /**
     * Selected time range: 0 all, 1 three years, 2 one year, 3 three months
     */
    var selectTimeTag = 0
    /**
     * Sum of all category counts plus call logs, captured only while the selected range is 0;
     * getNeedDeleteCount subtracts the current range's total from it.
     */
    private var allMessageCount: Long = 0
    /**
     * Total of the nine message categories plus callLogCount for the current range. Zero blocks
     * submit with a toast and makes prepareUserData show the loading spinners.
     */
    var messageCount: Long = 0


    /**
     * Set inside the IO coroutine of searchDataFromDb and cleared in its finally block. While it
     * is true, time-range changes are refused and prepareUserData returns early.
     */
    internal var isSearching = false
    /**
     * Job of the GlobalScope coroutine started by goNext. It is not tied to the fragment's own
     * scope, so onSubmit and onLivePageCall cancel it by hand.
     */
    private var dealDataJob: Job? = null
    /**
     * Assigned in initView; any use before that, such as the select call in setUIArguments, throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var selectTransDataPopupWindows: SelectTransDataPopupWindows

    /**
     * Help popup built on the first FAQ tap and reused afterwards; onPause dismisses it.
     */
    private var popup: FAQPopupWindows? = null
    /**
     * Call-log rows found by the last search. When it is 0 the call-log box counts as satisfied in
     * every all/none check, and the row is hidden.
     */
    var callLogCount: Long = 0
    /**
     * Whether stickers.db exists under the sticker parse path; the sticker box only counts toward
     * a selection when this is true.
     */
    var hasStickerDB = false
    /**
     * Purchase state read by showBillDialogFirst, refreshUserBuyStatus and goNext's callers.
     * setUIArguments resets it and then derives it again from the encrypted device count or the
     * bound-device map, and setIsPurchase and onPurchasesUpdated may set it later.
     */
    var isPurchased = false
    /**
     * Billing manager built once per fragment instance from the application context. Its
     * billingClientResponseCode decides between querying products and the error paths.
     */
    val mBillingManager: BillingManagerFactory =
        BillingManagerFactory.newInstance(UIUtils.getContext())

    /**
     * Product id to buy. initData replaces it with TransAppUtil.getSkuPayItem(), and the dialog's
     * onBuy replaces it with the tapped product; it is the key used to look up details in
     * mSkuDetailsList.
     */
    var mPayItem: String = AppKeyAndIdConfig.getInstance().getSKU_CURRENT_YEARLY()
    /**
     * Cleared by every error response and by launchPay when the client is not ready, and set again
     * when product details arrive. showBillDialogSecondStep uses it to choose between a toast and
     * the error dialog.
     */
    private var isBillingAvaliable = true
    /**
     * Product details keyed by productId. A query replaces the whole map only when it returns a
     * non-empty list, so an empty answer leaves the earlier map in place.
     */
    var mSkuDetailsList: HashMap<String, ProductDetails> = HashMap()

    /**
     * 是否是续约用户  1 用户 0 订阅用户 -1 不存在
     */
    var isPurchasedWaOrWb = -1

    /**
     * Cached message counts per database path
     */
    private val dataMap: HashMap<String, LongArray> = HashMap()

    /**
     * Set just before the purchase flow starts and cleared again by purchaseFlowStatus.
     */
    internal var isBuyRightNow = false

    /**
     * The three lateinit fields are assigned in initData. orderManager must exist before
     * requestServer runs, and onDestroyView releases it.
     */
    private lateinit var loginPresenter: LoginPresenter
    private lateinit var orderPresenter: OrderPresenter
    private lateinit var orderManager: OrderManager
    /**
     * Wall-clock millis of the last billing dialog show, -1 before any show; onCancel turns the
     * difference into seconds for analytics.
     */
    private var billDialogShowTime: Long = -1
    /**
     * Price-percent entries for the billing dialog, filled by requestServer's success callback or,
     * while still null, by the fixed list in initPricePercentList.
     */
    private var pricePercentList: List<PricePercent>? = null
    /**
     * Reused across showBillingDialog calls; onLivePageCall releases it and sets it to null, so
     * the next show builds a new one.
     */
    var billingDialog: BillingBaseDialog? = null
    /**
     * discountSkuTag from the last onBuy; the discount dialog passes skuTag != "Monthly" as its
     * third setSkuData argument.
     */
    private var skuTag: String = ""

    companion object {
        /**
         * Intent extra key under which toDataList passes the chosen data type to the list screen.
         */
        val Key_Data_Type = "dataType"
    }

    /**
     * Device-limit callback: shows an image dialog whose button closes it and then starts
     * launchPay when the billing client reports OK, or passes the current client code to
     * onErrorResponse otherwise.
     */
    override fun fullAuthDevice() {
        dismissLoadingDialog()
        (activity as IBaseActivity).showImageDialog(
            UIUtils.getString(R.string.device_bound_full),
            R.mipmap.img_more_than_five,
            "",
            UIUtils.getString(R.string.wuts_bill_now),
            null
        ) { view ->
            (activity as IBaseActivity).mDialog?.dismiss()
            if (mBillingManager.billingClientResponseCode != BillingClient.BillingResponseCode.OK) {
                onErrorResponse(mBillingManager.billingClientResponseCode)
            } else {
                launchPay()
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
        }
    }

    /**
     * Empty body, so the device list delivered here is not used on this screen.
     */
    override fun setUserAuthDeviceList(list: MutableList<RsqAuthDeviceDetailBean>) {
    }

    override fun initData() {
        KLog.e(TAG, "viewIncome initData")
        // orderManager has to be created before requestServer, which calls
        // orderManager.requestPricePercent. The presenters take the host activity's lifecycle, so
        // the host must be an RxAppCompatActivity or the casts throw.
        orderManager = OrderManager()
        requestServer()
        loginPresenter = LoginPresenter((activity as RxAppCompatActivity).lifecycle(), this)
        orderPresenter = OrderPresenter((activity as RxAppCompatActivity).lifecycle(), this)
        // Replaces the field's initial value with the stored pay item.
        mPayItem = TransAppUtil.getSkuPayItem()
    }


    /**
     * Runs the screen's setup. It registers for billing updates, checks stickers and contacts,
     * optionally resets the selection, and derives the purchase state from local data. It then
     * either refreshes the user's order status or re-checks purchases, and finally starts the data
     * count.
     */
    override fun setUIArguments(saveInstance: Bundle?) {
        super.setUIArguments(saveInstance)
        sendEvent(AppAnalytics.Home_Action, "BillingShow")
        // Clears the sticker-only flag; only goNext's general path sets it again.
        SaveUtils.saveOnlyTransStickerData(false)
        requestServer()
        // Registered under TAG; onLivePageCall removes the same key with destroy(TAG).
        mBillingManager.setBillingUpdatesListener(TAG, this)


        // The sticker and contact checks run one after the other in this coroutine, and each view
        // update is wrapped in withContext(Dispatchers.Main).
        launch {

            hasStickerDB =
                StickerFileChecker.exists(SaveUtils.getStickerParseDbPath() + "stickers.db")

            withContext(Dispatchers.Main) {

                viewWaBigGif.visibility = if (hasStickerDB) View.VISIBLE else View.GONE
                KLog.d("hasStickerDB:$hasStickerDB")
                if (!hasStickerDB) {
                    sendEvent("No_Sticker", "")
                }

            }
            // True when contact permission is missing, so the row stays visible for the user to
            // grant it, or when at least one contact exists. For example, permission granted with
            // zero contacts gives false and hides the row.
            val readContact =
                if (readContactPermission()) !ContactManager(UIUtils.getContext())
                    .getContacts(false).isNullOrEmpty() else true

            withContext(Dispatchers.Main) {
                viewTransContacts.visibility = if (readContact) View.VISIBLE else View.GONE
                cbCheckTransContacts.isChecked = readContact
            }

            CryptDocChecker.check(UIUtils.getContext(), SaveUtils.getWutsFilePath())
        }
        tvWAContactDetail.text = UIUtils.getString(R.string.whatsapp_contacts)
        tvWACallLogsDetail.text = UIUtils.getString(R.string.whatsapp_call_log)

        // When the stored has-order flag is false and the bundle carries refresh=true, every
        // category box is checked again, contacts are unchecked, cached counts are dropped and the
        // range is reset to all. The next search then counts again from the database.
        val isUserHasOrder = SaveUtils.getIsWsidUserHasOrder()

        if (!isUserHasOrder) {
            if (saveInstance?.getBoolean("refresh") == true) {
                dataMap.clear()
                cbCheckWaTxt.isChecked = true
                cbCheckWaPhoto.isChecked = true
                cbCheckWaAudios.isChecked = true
                cbCheckWaVideos.isChecked = true
                cbCheckWaFiles.isChecked = true
                cbCheckWaEmojis.isChecked = true
                cbCheckWaLocation.isChecked = true
                cbCheckWaGif.isChecked = true
                cbCheckWaVoice.isChecked = true
                cbCheckWaBigGif.isChecked = true
                cbCheckTransContacts.isChecked = false
                tvSelectAll.text =
                    UIUtils.getString(R.string.unselect_all)
                btn_submit.isEnabled = true
                tvChooseTime.text = getString(R.string.all)
                selectTimeTag = 0
                // Needs selectTransDataPopupWindows from initView.
                selectTransDataPopupWindows.select(selectTimeTag)
            }
        }


        tvChooseTime.setCompoundDrawablesRelativeWithIntrinsicBounds(
            0,
            0,
            R.drawable.wutsapper_ic_app_choose_draw_down,
            0
        )


        // Purchase state is rebuilt from scratch. A positive encrypted device count means 0 and
        // purchased. Otherwise, a device bound less than 12 hours (43,200,000 ms) before
        // SaveUtils.getServiceTime() means 1, which counts as purchased only when
        // isTransBusiness() is 0. With no bound devices, the state is -1.
        isPurchased = false
        isSearching = false
        if (pricePercentList == null) {
            requestServer()
        }
        val bindDevice = SaveUtils.getInstance(UIUtils.getContext())
            .getHashMapData(
                "NUMBER_UUID_MAP",
                Long::class.java
            )
        val deviceCount = EncryptedFileUtil.readEncryptedFile()
        // StringUtils.toInt falls back to -1, so an unreadable or empty value fails the > 0 test.
        if (StringUtils.toInt(deviceCount, -1) > 0) {
            isPurchasedWaOrWb = 0
            isPurchased = true
        } else if (bindDevice != null && bindDevice.size > 0) {
            // Keeps entries whose stored time is under 12 hours old. For example, a value 13 hours
            // before the service time is dropped; if every entry is dropped, isPurchasedWaOrWb
            // keeps its previous value.
            val deviceMap = bindDevice.filterValues {
                SaveUtils.getServiceTime() - it < 12 * 60 * 60 * 1000
            }
            if (deviceMap.isNotEmpty()) {
                isPurchasedWaOrWb = 1
                if (SaveUtils.isTransBusiness() == 0)
                    isPurchased = true
            }
        } else {
            isPurchasedWaOrWb = -1
        }

        // Stores the current range so later steps read the same limit as the counts shown.
        SaveUtils.saveToIosDataTimeLimit(selectTimeTag)

        KLog.e(TAG, "viewIncome setUIArguments")
        SparrowAnalytics.getInstance().collectExperience(AppAnalytics.Backup_Content,AppAnalytics.Enter_whatsapp_Data_Page)

        tv_wa_big_gif.text = UIUtils.getString(R.string.whatsapp_sticker)

        // A pending has-order flag is used once: it is cleared, then the user's buy status is
        // refreshed with the current client code. Otherwise purchases are queried and any saved
        // redirect-to-buy request is carried out.
        if (SaveUtils.getIsWsidUserHasOrder() == true) {
            SaveUtils.setIsWsidUserHasOrder(false)
            refreshUserBuyStatus(mBillingManager.billingClientResponseCode)
        } else {
            prepareOrCheckPayInfoAndTranslateData()
        }
        // refreshContinueBtn may enable submit from the database size alone; checkIsAllChecked
        // overrides that when the count finishes.
        refreshContinueBtn()
        prepareUserData(selectTimeTag)
        // Clears the interrupt flags that onLivePageCall sets, so file and thread work can run
        // again once the page is back.
        launch {
            DocumentFileHelper.setNeedInterrupt(false)
            ConstantStatus.threadTaskNeedInterrupted = false
        }
        KLog.d("pay item=$mPayItem " + "  current=${AppKeyAndIdConfig.getInstance().getSKU_CURRENT_YEARLY()}")
    }


    /**
     * Wires every click and check listener. The category box listeners all lead into
     * checkIsAllChecked, so the select-all label and the submit button follow the boxes.
     */
    override fun initView() {
        KLog.e(TAG, "viewIncome initView")
        // Grey used as the progress colour on every count spinner.
        val emptyAlphaColor = Color.parseColor("#cccccc")
        cp_trans_text.setProgressColor(emptyAlphaColor)
        cp_transfer_photo.setProgressColor(emptyAlphaColor)
        cp_transfer_audio.setProgressColor(emptyAlphaColor)
        cp_transfer_video.setProgressColor(emptyAlphaColor)
        cp_transfer_file.setProgressColor(emptyAlphaColor)
        cp_transfer_emoji.setProgressColor(emptyAlphaColor)
        cp_transfer_location.setProgressColor(emptyAlphaColor)
        cp_transfer_animated_gif.setProgressColor(emptyAlphaColor)
        cp_transfer_voice_notes.setProgressColor(emptyAlphaColor)

        // Submit is refused while messageCount is 0, which also covers the time before the first
        // search finishes. Otherwise onSubmit cancels pending work and starts launchPay.
        btn_submit.setOnClickListener { view ->
            if (messageCount == 0L) {
                ToastUtil.getInstance().show(UIUtils.getString(R.string.share_message_empty_tip))
                SensorsDataAutoTrackHelper.trackViewOnClick(view)
                return@setOnClickListener
            }
            onSubmit(view)
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
        }

        // Opens the sticker list only when the sticker database exists; the tap is tracked either
        // way.
        viewWaBigGif.setOnClickListener { view ->
            if (hasStickerDB) {
                sendEvent("Check_Sticker", "")
                startActivity(Intent(context, BigStickerListActivity::class.java))
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
        }

        // Opens the call-log list only when call logs were counted; the tap is tracked either way.
        viewTransCallLogs.setOnClickListener { view ->
            if (callLogCount > 0) {
                sendEvent("Click_Data", "CallLogs")
                startActivity(Intent(context, CallLogListActivity::class.java))
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
        }
        //全选
        tvSelectAll.setOnClickListener { view ->
            val al = !isAllBeCheck()
            // Toggles against isAllBeCheck, so a partial selection becomes fully checked. The
            // sticker and contact boxes keep their state, and each category assignment also fires
            // that box's own listener.
            cbCheckWaTxt.isChecked = al
            cbCheckWaPhoto.isChecked = al
            cbCheckWaAudios.isChecked = al
            cbCheckWaVideos.isChecked = al
            cbCheckWaFiles.isChecked = al
            cbCheckWaEmojis.isChecked = al
            cbCheckWaLocation.isChecked = al
            cbCheckWaGif.isChecked = al
            cbCheckWaVoice.isChecked = al
            cbCheckTransCallLogs.isChecked = al

            checkIsAllChecked()
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
        }

        //选择时间
        selectTransDataPopupWindows = SelectTransDataPopupWindows(object : TimeChooseListener {
            // Ignored while a search runs: the popup is pointed back at the old tag and a loading
            // toast shows. Otherwise the range is stored, the label follows timeTag and a new
            // search starts.
            override fun chooseTime(timeTag: Int) {
                if (isSearching) {
                    selectTransDataPopupWindows.select(selectTimeTag)
                    ToastUtil.getInstance().show(getString(R.string.loading))
                } else {
                    showMsgLoading()
                    selectTimeTag = timeTag
                    SaveUtils.saveToIosDataTimeLimit(timeTag)
                    tvChooseTime.text = getString(
                        when (timeTag) {
                            1 -> R.string.select_3_year
                            2 -> R.string.select_1_year
                            3 -> R.string.select_3_month
                            else -> R.string.all
                        }
                    )
                    KLog.d("SelectTransDataTime", "selectTimeTag:" + timeTag + "  = " + tvChooseTime.text)
                    tvChooseTime.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        0,
                        0,
                        R.drawable.wutsapper_ic_app_choose_draw_down,
                        0
                    )
                    // searchDataFromDb reuses cached counts for this path and range, so switching
                    // back to an earlier range needs no new database read.
                    searchDataFromDb(timeTag)
                }
            }

            // Restores the unfocused look and the down arrow that the click handler swapped.
            override fun onDismiss() {
                inputNoFocusedStatus(tvChooseTime)
                tvChooseTime.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    0,
                    0,
                    R.drawable.wutsapper_ic_app_choose_draw_down,
                    0
                )
            }
        })
        // Opening the popup flips the arrow up and applies the focused background; onDismiss
        // reverses both.
        tvChooseTime.setOnClickListener { view ->
            selectTransDataPopupWindows.showAt(view)
            tvChooseTime.setCompoundDrawablesRelativeWithIntrinsicBounds(
                0,
                0,
                R.drawable.wutsapper_ic_app_choose_draw_up,
                0
            )
            billingHasFocusedStatus(tvChooseTime)
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
        }

        //选中其中
        cbCheckWaTxt.setOnCheckedChangeListener { compoundButton, _ ->
            checkIsAllChecked()
            SensorsDataAutoTrackHelper.trackViewOnClick(compoundButton)
        }
        // Every category box runs checkIsAllChecked again on change, including changes made in
        // code by select-all or the refresh reset.
        cbCheckWaPhoto.setOnCheckedChangeListener { compoundButton, _ ->
            checkIsAllChecked()
            SensorsDataAutoTrackHelper.trackViewOnClick(compoundButton)
        }
        cbCheckWaAudios.setOnCheckedChangeListener { compoundButton, _ ->
            checkIsAllChecked()
            SensorsDataAutoTrackHelper.trackViewOnClick(compoundButton)
        }
        cbCheckWaVideos.setOnCheckedChangeListener { compoundButton, _ ->
            checkIsAllChecked()
            SensorsDataAutoTrackHelper.trackViewOnClick(compoundButton)
        }
        cbCheckWaFiles.setOnCheckedChangeListener { compoundButton, _ ->
            checkIsAllChecked()
            SensorsDataAutoTrackHelper.trackViewOnClick(compoundButton)
        }
        cbCheckWaEmojis.setOnCheckedChangeListener { compoundButton, _ ->
            checkIsAllChecked()
            SensorsDataAutoTrackHelper.trackViewOnClick(compoundButton)
        }
        cbCheckWaLocation.setOnCheckedChangeListener { compoundButton, _ ->
            checkIsAllChecked()
            SensorsDataAutoTrackHelper.trackViewOnClick(compoundButton)
        }
        cbCheckWaGif.setOnCheckedChangeListener { compoundButton, _ ->
            checkIsAllChecked()
            SensorsDataAutoTrackHelper.trackViewOnClick(compoundButton)
        }
        cbCheckWaVoice.setOnCheckedChangeListener { compoundButton, _ ->
            checkIsAllChecked()
            SensorsDataAutoTrackHelper.trackViewOnClick(compoundButton)
        }
        // The sticker box listener is the only place where a change to that box updates the
        // button, because select-all does not set it.
        cbCheckWaBigGif.setOnCheckedChangeListener { compoundButton, _ ->
            checkIsAllChecked()
            SensorsDataAutoTrackHelper.trackViewOnClick(compoundButton)
        }

        //查看数据
        viewPhotos.setOnClickListener { view ->
            sendEvent("Click_Data", "Photos")
            // toDataList may refuse with a toast when the cached count for this type is zero.
            toDataList(CallLogLoader.Data_Type_Photos)
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
        }
        viewAudios.setOnClickListener { view ->
            sendEvent("Click_Data", "Audios")
            toDataList(CallLogLoader.Data_Type_Audios)
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
        }
        viewVideos.setOnClickListener { view ->
            sendEvent("Click_Data", "Videos")
            toDataList(CallLogLoader.Data_Type_Videos)
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
        }
        viewFiles.setOnClickListener { view ->
            sendEvent("Click_Data", "Files")
            toDataList(CallLogLoader.Data_Type_Files)
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
        }
        viewEmojis.setOnClickListener { view ->
            sendEvent("Click_Data", "Emojis")
            toDataList(CallLogLoader.Data_Type_Emojis)
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
        }
        viewGif.setOnClickListener { view ->
            sendEvent("Click_Data", "GIF")
            toDataList(CallLogLoader.Data_Type_Gifs)
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
        }
        viewVoice.setOnClickListener { view ->
            sendEvent("Click_Data", "Vioce")
            toDataList(CallLogLoader.Data_Type_Voice)
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
        }


        // Sets the pressed-link background of the FAQ span to white.
        bill_tips.highlightColor = Color.WHITE
        val textSpan = UIUtils.getFAQImageDrawableSpan()
        // The span's click handler places the help popup next to the FAQ icon, using the view's
        // on-screen y, when the span reports an x offset of 0 or more. Otherwise it shows the
        // popup anchored to the tapped view.
        bill_tips.text = UIUtils.getFaqTxtSpan(R.string.bill_tips, textSpan) {
            sendEvent("Click_FAQ_Data_View", "")
            val location = IntArray(2)
            bill_tips.getLocationOnScreen(location)
            if (popup == null) {// 点击FAQ时显示帮助弹窗
                popup = FAQPopupWindows(
                    requireContext(),
                    "",
                    UIUtils.getString(R.string.billing_faq_detail)
                )
            }
            if (null != textSpan && textSpan.showX >= 0F && null != popup) {
                popup!!.showPopupWindowByXY(
                    it,
                    textSpan.showX + UIUtils.dip2Px(1),
                    UIUtils.dip2Px(41),
                    location[1],
                    textSpan.topX
                )
            } else {
                popup?.showPopupWindow(it)
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }
        // LinkMovementMethod is needed for the clickable span to receive taps.
        bill_tips.movementMethod = LinkMovementMethod.getInstance()

        // Tapping the contacts row always asks for contact permission; contactsPermissionCallback
        // applies the result to the check box.
        viewTransContacts.setOnClickListener { view ->
            PermissionRequest.with(this@BillingActivity)
                .permission(ContactsListActivity.CONTACT_PERMISSIONS)
                .request(contactsPermissionCallback())
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
        }

        // Checking the box without permission starts a request instead of a recount. onDenied then
        // unchecks the box, which calls this listener again with b false. With permission granted,
        // any change recounts.
        cbCheckTransContacts.setOnCheckedChangeListener { compoundButton, b ->
            if (b && !readContactPermission()) {
                PermissionRequest.with(this@BillingActivity)
                    .permission(ContactsListActivity.CONTACT_PERMISSIONS)
                    .request(contactsPermissionCallback())
            } else if (readContactPermission()) {
                checkIsAllChecked()
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(compoundButton)
        }
    }

    /**
     * Only a grant of every requested permission checks the box. A partial grant changes nothing,
     * while a denial unchecks it.
     */
    private fun contactsPermissionCallback(): PermissionCallback {
        return object : PermissionCallback {
            override fun onGranted(permissions: MutableList<String>, all: Boolean) {
                if (all) {
                    cbCheckTransContacts.isChecked = true
                    checkIsAllChecked()
                }
            }

            override fun onDenied(permissions: MutableList<String>, never: Boolean) {
                cbCheckTransContacts.isChecked = false
            }
        }
    }

    /**
     * A view tag of 0 marks the view as already focused, so the shadow and background are applied
     * only once. The cast requires the view's layout params to be ShadowLayout.LayoutParams.
     */
    private fun billingHasFocusedStatus(view: View) {
        if (view.tag == null || view.tag != 0) {
            val params = view.layoutParams as ShadowLayout.LayoutParams
            params.shadow.shadowColor = 858182004
            view.layoutParams = params
            view.setBackgroundResource(BaseR.drawable.wutsapper_shape_time_select_focused)
            view.tag = 0
        }
    }


    override fun layoutId(): Int {
        return R.layout.to_ios_activity_bill_and_show_data
    }

    override fun lazyLoad(view: View) {
        KLog.e(TAG, "viewIncome lazyLoad")
    }

    /**
     * Dismisses the billing dialog and releases orderManager before the base teardown. Because
     * orderManager is lateinit, this relies on initData having run.
     */
    override fun onDestroyView() {
        KLog.e(TAG, "viewIncome onDestroyView")
        KLog.e("Billing", "Destroying helper.")
        billingDialog?.dismissDialog()
        orderManager.release()
        super.onDestroyView()
    }

    /**
     * Order-view result. Unless isTransBusiness() is 2, it merges the server status with the local
     * one: 0 from either side wins, -1 takes the server value, 1 and 2 in either order become 0,
     * and equal values stay. Other pairs, such as local 1 with server 3, keep the local value.
     */
    override fun setIsPurchase(
        isSuStatus: Int,
        enBean: OrderBean?,
        sub: OrderBean?,
        sub2: OrderBean?
    ) {
        if (SaveUtils.isTransBusiness() != 2) {
            if (isSuStatus == 0) {
                isPurchasedWaOrWb = 0
            } else if (isPurchasedWaOrWb == 0) {
                isPurchasedWaOrWb = 0
            } else if (isPurchasedWaOrWb == -1) {
                isPurchasedWaOrWb = isSuStatus
            } else if (isPurchasedWaOrWb == 1 && isSuStatus == 2) {
                isPurchasedWaOrWb = 0
            } else if (isPurchasedWaOrWb == 2 && isSuStatus == 1) {
                isPurchasedWaOrWb = 0
            } else if (isPurchasedWaOrWb == 1 && isSuStatus == 1) {
                isPurchasedWaOrWb = 1
            } else if (isPurchasedWaOrWb == 2 && isSuStatus == 2) {
                isPurchasedWaOrWb = 2
            }

            // For example, merged 2 with isTransBusiness() 1 gives true, merged 1 with
            // isTransBusiness() 1 gives false, and merged -1 gives false.
            isPurchased = ((isPurchasedWaOrWb == 0 || (isPurchasedWaOrWb == 2 && SaveUtils.isTransBusiness() == 1)
                    || (isPurchasedWaOrWb == 1 && SaveUtils.isTransBusiness() != 1)))
        }

        dismissLoadingDialog()
        // Only a submit in progress acts on the result; any other status refresh just updates the
        // flags.
        if (isClickSubmit) {
            if (isPurchased) {
                goNext(false)
            } else {
                showBillDialogSecondStep()
            }
        }
    }

    /**
     * Closes the loading dialog in every case, but shows the network toast only when isNet is
     * true, using the server message when there is one.
     */
    override fun setNetError(msg: String?, isNet: Boolean) {
        dismissLoadingDialog()
        if (!isNet) return
        if (!TextUtils.isEmpty(msg)) {
            NetErrToastUtil.getInstance(requireContext()).show(msg)
        } else {
            NetErrToastUtil.getInstance(requireContext()).show()
        }
    }


    override fun onPause() {
        popup?.dismiss()
        super.onPause()
    }

    override fun onBillingClientSetupFinished() {
        KLog.e("Billing", "onBillingClientSetupFinished")
    }

    /**
     * After a successful login, a saved purchaseToken is reported to the server first; if there is
     * none, the user's order list is fetched.
     */
    override fun setUserLoginSuccess(data: UserInfoBean) {

        if (!TextUtils.isEmpty(SaveUtils.getInstance(UIUtils.getContext()).getString("purchaseToken", ""))) {
            orderPresenter.reportGoogleOrder(
                SaveUtils.getInstance(UIUtils.getContext()).getString("purchaseToken", ""), listOnError = true
            )
        } else orderPresenter.getUserOrderList()
    }

    /**
     * A non-normal account status revokes the purchase flag; a normal status never sets it.
     */
    override fun userStatusChange(isNormal: Boolean) {
        if (!isNormal && isPurchased) {
            isPurchased = false
        }
    }


    /**
     * Each resume re-checks purchases when the client is ready and carries out a stored
     * redirect-to-buy request.
     */
    override fun onResume() {
        super.onResume()
        KLog.e(TAG, "viewIncome onResume")
        prepareOrCheckPayInfoAndTranslateData()
    }

    /**
     * Purchases are queried only when the billing client reports OK. The redirect flag is cleared
     * before launchPay, so it causes one purchase attempt rather than one per resume.
     */
    private fun prepareOrCheckPayInfoAndTranslateData() {
        if (mBillingManager.billingClientResponseCode == BillingClient.BillingResponseCode.OK) {
            mBillingManager.queryPurchases()
        }

        KLog.e(TAG, "onResume: income")
        if (SaveUtils.getInstance(UIUtils.getContext()).getBoolean("redirect buy", false)) {
            SaveUtils.getInstance(UIUtils.getContext()).putBoolean("redirect buy", false)
            KLog.e(TAG, "onResume: lanchPay")
            launchPay()
        }
    }

    /**
     * Enables submit when the message database is larger than 6144 bytes. The length is read
     * through CryptDocFile for content URIs and through FileUtils for plain paths, and a content
     * file that cannot be opened counts as 0. The !! throws when no path is stored.
     */
    private fun refreshContinueBtn() {
        val mOutputPath = SaveUtils.getMsgStoreDbPath()!!
        btn_submit.isEnabled = if (mOutputPath.startsWith("content")) {
            NumberUtils.toLong(CryptDocFile.fromUri(requireContext(), Uri.parse(mOutputPath))?.length() ?: 0L) > 6144
        } else {
            FileUtils.getFileSize(File(mOutputPath)) > 6144L
        }
    }

    /**
     * Analytics is skipped for fast double taps, but the cancel and launchPay still run on every
     * tap.
     */
    fun onSubmit(view: View) {
        if (!ClickUtil.isFastDoubleClick()) {
            SparrowAnalytics.getInstance()
                .collectExperience(AppAnalytics.Purchase_Judgment, AppAnalytics.Click_Next)
        }
        // Cancels any earlier goNext job so it cannot navigate while a new pay check runs.
        dealDataJob?.cancel()
        launchPay()
    }

    /**
     * Looks up cached counts for the current path and range and blocks types whose count is zero
     * (index 1 photos, 2 audios, 3 videos, 4 files, 5 emojis, 7 GIFs, 8 voice). With no cached
     * entry yet, the list screen opens without this check.
     */
    private fun toDataList(type: String) {

        if (dataMap[SaveUtils.getMsgStoreDbPath() + selectTimeTag] != null) {
            val currentDataList = dataMap[SaveUtils.getMsgStoreDbPath() + selectTimeTag]!!
            if ((type == CallLogLoader.Data_Type_Photos && currentDataList[1] == 0L) ||
                (type == CallLogLoader.Data_Type_Audios && currentDataList[2] == 0L) ||
                (type == CallLogLoader.Data_Type_Videos && currentDataList[3] == 0L) ||
                (type == CallLogLoader.Data_Type_Files && currentDataList[4] == 0L) ||
                (type == CallLogLoader.Data_Type_Emojis && currentDataList[5] == 0L) ||
                (type == CallLogLoader.Data_Type_Gifs && currentDataList[7] == 0L) ||
                (type == CallLogLoader.Data_Type_Voice && currentDataList[8] == 0L)
            ) {
                ToastUtil.getInstance().show(getString(R.string.share_message_empty_tip))
                return
            }
        }
        val intent = Intent(context, ImageAndVideoListActivity::class.java)
        intent.putExtra(
            Key_Data_Type,
            type
        )
        startActivity(intent)
    }

    /**
     * Counts what the transfer will leave out: everything outside the range (allMessageCount minus
     * messageCount) plus every unchecked category inside it. For example, all-time 1000, range
     * total 400 and unchecked photos of 50 give 650. Returns -1 before counts are cached or when
     * the views are gone.
     */
    fun getNeedDeleteCount(): Long {
        val currentDataList = dataMap[SaveUtils.getMsgStoreDbPath() + selectTimeTag]
        if (currentDataList != null && cbCheckWaTxt != null) {
            return allMessageCount - messageCount +
                    (if (cbCheckWaTxt.isChecked) 0L else currentDataList[0]) +
                    (if (cbCheckWaPhoto.isChecked) 0L else currentDataList[1]) +
                    (if (cbCheckWaAudios.isChecked) 0L else currentDataList[2]) +
                    (if (cbCheckWaVideos.isChecked) 0L else currentDataList[3]) +
                    (if (cbCheckWaFiles.isChecked) 0L else currentDataList[4]) +
                    (if (cbCheckWaEmojis.isChecked) 0L else currentDataList[5]) +
                    (if (cbCheckWaLocation.isChecked) 0L else currentDataList[6]) +
                    (if (cbCheckWaGif.isChecked) 0L else currentDataList[7]) +
                    (if (cbCheckWaVoice.isChecked) 0L else currentDataList[8])
        }
        return -1L
    }

    /**
     * True when all nine category boxes are checked and the call-log box is checked or no call
     * logs exist; the sticker and contact boxes do not count. Returns true when the views are
     * gone.
     */
    private fun isAllBeCheck(): Boolean {
        return if (cbCheckWaTxt != null) {
            (cbCheckWaTxt.isChecked)
                    && (cbCheckWaPhoto.isChecked)
                    && (cbCheckWaAudios.isChecked)
                    && (cbCheckWaVideos.isChecked)
                    && (cbCheckWaFiles.isChecked)
                    && (cbCheckWaEmojis.isChecked)
                    && (cbCheckWaLocation.isChecked)
                    && (cbCheckWaGif.isChecked)
                    && (cbCheckWaVoice.isChecked)
                    && (cbCheckTransCallLogs.isChecked || callLogCount <= 0)
        } else true
    }

    /**
     * True when nothing is selected: no category, no contacts selection on a visible row, and no
     * call logs unless none exist. The sticker box is left to checkIsAllChecked.
     */
    private fun isAllNotCheck(): Boolean {
        return if (cbCheckWaTxt != null) {
            !(cbCheckWaTxt.isChecked)
                    && !(cbCheckWaPhoto.isChecked)
                    && !(cbCheckWaAudios.isChecked)
                    && !(cbCheckWaVideos.isChecked)
                    && !(cbCheckWaFiles.isChecked)
                    && !(cbCheckWaEmojis.isChecked)
                    && !(cbCheckWaLocation.isChecked)
                    && !(cbCheckWaGif.isChecked)
                    && !(cbCheckWaVoice.isChecked)
                    && !(viewTransContacts.visibility != View.GONE && cbCheckTransContacts.isChecked)
                    && (!(cbCheckTransCallLogs.isChecked) || callLogCount <= 0)
        } else false
    }

    /**
     * True only when the visible contacts box is the single selection: every category off, the
     * sticker choice off (when stickers exist), and call logs off or absent.
     */
    private fun isCheckTransContactOnly(): Boolean {
        return if (cbCheckWaTxt != null) {
            !(cbCheckWaTxt.isChecked)
                    && !(cbCheckWaPhoto.isChecked)
                    && !(cbCheckWaAudios.isChecked)
                    && !(cbCheckWaVideos.isChecked)
                    && !(cbCheckWaFiles.isChecked)
                    && !(cbCheckWaEmojis.isChecked)
                    && !(cbCheckWaLocation.isChecked)
                    && !(cbCheckWaGif.isChecked)
                    && !(cbCheckWaVoice.isChecked)
                    && !(cbCheckWaBigGif.isChecked && hasStickerDB)
                    && (viewTransContacts.visibility == View.VISIBLE
                    && cbCheckTransContacts.isChecked
                    && (!(cbCheckTransCallLogs.isChecked) || callLogCount <= 0))
        } else false
    }

    /**
     * True when the sticker box is checked, stickers exist, and everything else is off, including
     * contacts on a visible row and existing call logs.
     */
    fun isCheckTransStickerOnly(): Boolean {
        return if (cbCheckWaTxt != null) {
            !(cbCheckWaTxt.isChecked)
                    && !(cbCheckWaPhoto.isChecked)
                    && !(cbCheckWaAudios.isChecked)
                    && !(cbCheckWaVideos.isChecked)
                    && !(cbCheckWaFiles.isChecked)
                    && !(cbCheckWaEmojis.isChecked)
                    && !(cbCheckWaLocation.isChecked)
                    && !(cbCheckWaGif.isChecked)
                    && !(cbCheckWaVoice.isChecked)
                    && (cbCheckWaBigGif.isChecked && hasStickerDB)
                    && !(viewTransContacts.visibility != View.GONE && cbCheckTransContacts.isChecked)
                    && (!(cbCheckTransCallLogs.isChecked) || callLogCount <= 0)
        } else false
    }

    /**
     * Updates the select-all label and enables submit when anything is selected; when stickers
     * exist, the sticker box alone also enables it. For example, every box off except stickers,
     * with hasStickerDB true, gives an enabled button.
     */
    fun checkIsAllChecked() {
        if (isAllBeCheck()) {
            tvSelectAll.text = UIUtils.getString(R.string.unselect_all)
        } else {
            tvSelectAll.text = UIUtils.getString(R.string.select_all)
        }
        btn_submit.isEnabled = if (hasStickerDB) {
            !isAllNotCheck() || cbCheckWaBigGif.isChecked
        } else !isAllNotCheck()
    }

    /**
     * With product details loaded, shows the billing dialog. Otherwise a missing network gives the
     * net-error toast, unavailable billing gives the error dialog, and anything else gives the
     * toast.
     */
    private fun showBillDialogSecondStep() {
        dismissLoadingDialog()
        if (mSkuDetailsList.isNotEmpty()) {
            KLog.e("Billing", "handleMessage: showBillingDailog--")
            showBillingDialog()
        } else {
            KLog.e("Billing", "handleMessage: mSkuDetailsList is null")
            if (isBillingAvaliable && !NetUtils.isNetworkAvailable(requireContext())) {
                showErrTips()
                KLog.e("Billing", "handleMessage: net_err")
            } else if (!NetUtils.isNetworkAvailable(requireContext())) {
                showErrTips()
                KLog.e("Billing", "handleMessage: internet error")
            } else if (!isBillingAvaliable) {
                showErrDialog()
                KLog.e("Billing", "handleMessage: isBillingAvaliable is false")
            } else {
                showErrTips()
            }
        }
    }

    /**
     * Runs on Main after a product query. An already purchased user goes straight on. A client OK
     * with query code 0 leads to the user's server status check. Any other case marks billing
     * available only if the client is OK, and passes on the query code (client OK) or the client
     * code (otherwise).
     */
    fun showBillDialogFirst(responseCode: Int) {
        if (isPurchased) {
            KLog.e("Billing", "handleMessage: goNextTest--$isPurchased")
            dismissLoadingDialog()
            goNext(false)
        } else {
            if (mBillingManager.billingClientResponseCode == BillingClient.BillingResponseCode.OK && responseCode == 0) {
                KLog.d("Billing", "check user info ")
                refreshUserBuyStatus(0)
            } else {
                KLog.e(
                    "Billing",
                    "handleMessage: onErrorResponse--${mBillingManager.billingClientResponseCode}"
                )
                isBillingAvaliable =
                    (mBillingManager.billingClientResponseCode == BillingClient.BillingResponseCode.OK)
                // For business type 1 outside debug builds, an unpurchased user goes straight to
                // the error response; otherwise a signed-in user's server status is checked.
                if (!isPurchased &&
                    (SaveUtils.isTransBusiness() == 1) && !UIUtils.isDebug()
                ) {
                    onErrorResponse(if (mBillingManager.billingClientResponseCode == BillingClient.BillingResponseCode.OK) responseCode else mBillingManager.billingClientResponseCode)
                } else if (UserUtils.getLocalUserInfo() != null) {
                    refreshUserBuyStatus(
                        if (mBillingManager.billingClientResponseCode == BillingClient.BillingResponseCode.OK) responseCode else mBillingManager.billingClientResponseCode
                    )
                } else {
                    onErrorResponse(if (mBillingManager.billingClientResponseCode == BillingClient.BillingResponseCode.OK) responseCode else mBillingManager.billingClientResponseCode)
                }
                onErrorResponse(if (mBillingManager.billingClientResponseCode == BillingClient.BillingResponseCode.OK) responseCode else mBillingManager.billingClientResponseCode)
            }
        }
    }

    /**
     * Entry point of the pay check. It stops with a message when offline, then shows loading and
     * sets isClickSubmit so that later callbacks may navigate. A client code of OK queries product
     * details. Any other code marks billing unavailable and falls back to the signed-in user's
     * status, to the dialog in debug builds, or to an error.
     */
    private fun launchPay() {
        if (NetUtils.isNetworkErrThenShowMsg(requireContext())) {
            return
        }

        showLoadingDialog()
        isClickSubmit = true
        // Negative library codes such as SERVICE_DISCONNECTED, FEATURE_NOT_SUPPORTED and
        // SERVICE_TIMEOUT fail this test and take the init-error branch.
        if (mBillingManager.billingClientResponseCode > BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
            KLog.e("Billing", "mBillingManager!!.getBillingClientResponseCode():" + mBillingManager.billingClientResponseCode)
            if (mBillingManager.billingClientResponseCode != BillingClient.BillingResponseCode.OK) {
                isBillingAvaliable = false
                KLog.e("Billing", "handleMessage: onErrorResponse--" + mBillingManager.billingClientResponseCode)
                if (UserUtils.getLocalUserInfo() != null) {
                    refreshUserBuyStatus(mBillingManager.billingClientResponseCode)
                } else if (UIUtils.isDebug()) {
                    showBillingDialog()
                } else {
                    onErrorResponse(mBillingManager.billingClientResponseCode)
                }
            } else {
                addSkuRows(
                    getSkuListCanBuy(),
                    BillingHelper.getInAppSkuListByType()
                )
            }
        } else {
            isBillingAvaliable = false
            KLog.e("Billing", "handleMessage: mBillingManager init error:" + mBillingManager.billingClientResponseCode)
            if (UserUtils.getLocalUserInfo() != null) {
                refreshUserBuyStatus(mBillingManager.billingClientResponseCode)
            } else if (UIUtils.isDebug()) {
                showBillingDialog()
            } else {
                onErrorResponse(mBillingManager.billingClientResponseCode)
            }
        }
    }

    /**
     * The purchasable product ids depend on isPurchasedWaOrWb, so the merged purchase state
     * decides which products the query asks for.
     */
    private fun getSkuListCanBuy(): List<String> {
        return BillingHelper.getSkuListByType(
            isPurchasedWaOrWb
        )
    }

    /**
     * Asks the billing manager for subscription and in-app details. A non-empty answer replaces
     * mSkuDetailsList and marks billing available, while an empty one is reported and the old map
     * is kept. Either way showBillDialogFirst then runs on Main with the query's response code.
     */
    private fun addSkuRows(skuList: List<String>, inAppList: List<String>) {
        KLog.e("Billing", "addSkuRows:$skuList")
        mBillingManager.querySkuDetailsAsync(skuList, inAppList) { billingResult, skuDetailsList ->
            if (skuDetailsList.isNotEmpty()) {
                mSkuDetailsList.clear()
                for (skuDetails in skuDetailsList) {
                    mSkuDetailsList[skuDetails.productId] = skuDetails
                }
                isBillingAvaliable = true
            } else {
                KLog.e("Billing", "addSkuRows: onErrorResponse--" + billingResult.responseCode)
                sendReport(
                    "billing failed report",
                    "addSkuRows: onErrorResponse--" + billingResult.responseCode
                )
            }
            launch(Dispatchers.Main) {
                showBillDialogFirst(billingResult.responseCode)
            }
        }
    }

    /**
     * Builds or reuses the billing dialog, wires its callbacks and fills it with price percentages
     * and product details. Outside debug builds, an empty product map shows the error dialog
     * instead. A dialog that is already showing only has its data refreshed; otherwise it is shown
     * and the show time is recorded.
     */
    private fun showBillingDialog() {
        dismissLoadingDialog()
        // A null list triggers a server request and loads the built-in fallback, so the setSkuData
        // calls below have data.
        if (pricePercentList == null) {
            requestServer()
            initPricePercentList()
        }
        if (mSkuDetailsList.isEmpty() && !UIUtils.isDebug()) {
            showErrDialog()
            return
        }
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
            AppAnalytics.Google_Account + ":" + ToolUtil.getAccountName(requireContext()) + "; " + AppAnalytics.Iphone_Equipment + ":" + SaveInstanceUtil.getInstance()
                .getKeyUuid()
        )
        if (billingDialog == null) {
            billingDialog = BillingDialogFactory.createBillingDialog(requireContext())
        }

        billingDialog?.initDialog(
            requireContext(),
            object : BillingBaseDialog.BillingDialogCallback {
                // Trial path: logs the trial for the current pay item when its details are loaded,
                // then goNext(true) saves the trial flag and moves on.
                fun onFree() {
                    KLog.e("Billing", "showBillingDailog--btn_free")
                    SparrowAnalytics.getInstance().collectExperience(
                        AppAnalytics.Purchase_Judgment,
                        AppAnalytics.HangUp_Purchase_Window,
                        AppAnalytics.HangUp_Success_Click,
                        AppAnalytics.Click_Trial
                    )
                    mSkuDetailsList[mPayItem]?.let {
                        AppFlyerEventHelper.addTrailActionToFlyer(
                            requireContext(),
                            it
                        )
                    }

                    KLog.e("Billing", "handleMessage: goNextTest--btn_free")
                    goNext(true)
                }

                // Closing the dialog ends the submit, so later purchase callbacks no longer
                // navigate through goNext. The time shown is logged in whole seconds with a floor
                // of 1 (400 ms gives 1, 4500 ms gives 4), and then the discount dialog may follow.
                override fun onCancel() {
                    isClickSubmit = false
                    KLog.e("Billing", "showBillingDailog--v_drag")
                    SparrowAnalytics.getInstance().collectExperience(
                        AppAnalytics.Purchase_Judgment,
                        AppAnalytics.HangUp_Purchase_Window,
                        AppAnalytics.HangUp_Success_Click,
                        AppAnalytics.Click_Cancel
                    )
                    val showTime =
                        if (System.currentTimeMillis() - billDialogShowTime < 1000) 1L else (System.currentTimeMillis() - billDialogShowTime) / 1000
                    AppAnalyticsUtil.getInstance()
                        .collectEvent("SubscribePageClose", showTime.toString())
                    showDiscountBillingDialog()
                }

                // Records the tapped product and discount tag, counts the tap in DiscountNumber,
                // logs the cart event and starts the purchase with prePrice.
                override fun onBuy(skuDetails: String, prePrice: String, discountSkuTag: String) {
                    skuTag = discountSkuTag

                    // showDiscountBillingDialog shows nothing until this counter reaches 2.
                    val discountNumber =
                        SaveUtils.getInstance().getInt("DiscountNumber", 0)
                    SaveUtils.getInstance().putInt("DiscountNumber", discountNumber + 1)

                    // Must be set before tryToBuyInGoogle, which looks this id up in
                    // mSkuDetailsList.
                    mPayItem = skuDetails

                    SparrowAnalytics.getInstance().collectExperience(
                        AppAnalytics.Purchase_Judgment,
                        AppAnalytics.HangUp_Purchase_Window,
                        AppAnalytics.HangUp_Success_Click,
                        AppAnalytics.Click_Buy_Now_In_HangUp
                    )

                    // Analytics label taken from the transfer type: 2, 1 and 3 map to fixed keys,
                    // and any other value maps to the default key.
                    val premiumDesc: String = when {
                        SaveUtils.getTransType() == 2 -> {
                            "GB"
                        }

                        SaveUtils.getTransType() == 1 -> {
                            "WB_A2I"
                        }
                        SaveUtils.getTransType() == 3 -> {
                            "GoogleDrive"
                        }
                        else -> {
                            "WA_A2I"
                        }
                    }

                    // When prePrice is not empty, BasePlanID is the basePlanId of the offer whose
                    // offerIdToken equals prePrice, and no match leaves it unset. When prePrice is
                    // empty, the tapped product id is used instead.
                    try {
                        val argsMap = JSONObject()
                        if (!StringUtils.isEmpty(prePrice)) {
                            mSkuDetailsList[mPayItem]?.let {
                                val skuDetail: SkuDetailBean =
                                    SkuDetailBean.jsonToSkuDetail(it.toString())
                                skuDetail.subscriptionOfferDetails.asSequence().forEach {
                                    if (it.offerIdToken == prePrice) {

                                        argsMap.put("BasePlanID", it.basePlanId)
                                    }
                                }
                            }
                        } else {
                            argsMap.put("BasePlanID", skuDetails)
                        }
                        argsMap.put(
                            "Campaign",
                            EventManager.getInstance(UIUtils.getContext()).testPlanTitle
                        )
                        argsMap.put("SkuID", skuDetails)
                        argsMap.put(premiumDesc, "")

                        AppAnalyticsUtil.getInstance()
                            .collectEvent("SubscribeCart", argsMap)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    tryToBuyInGoogle(prePrice)
                }

                // A login tap opens a confirm dialog that offers either buying now or signing in.
                override fun onLogin() {
                    KLog.e("Billing", "click login")
                    SparrowAnalytics.getInstance().collectExperience(
                        AppAnalytics.WSID_Behaviour,
                        AppAnalytics.Confirm_Ppopup_Page
                    )
                    showLoginConfirmDialog()
                }

                // Opens mail login directly, without the confirm step.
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
        // When the price list is still null, initPricePercentList fills it before the !! in the
        // else branch.
        if (mSkuDetailsList.isNotEmpty()) {
            if (billingDialog != null) {
                if (pricePercentList != null && !SaveUtils.isListEmpty(pricePercentList)) {
                    billingDialog!!.setSkuData(
                        pricePercentList!!,
                        mSkuDetailsList,
                        UserUtils.getLocalUserInfo() != null,
                        isPurchasedWaOrWb > 0,
                        isPurchasedWaOrWb == 1,
                        isPurchasedWaOrWb,
                    )
                } else {
                    initPricePercentList()
                    billingDialog?.setSkuData(
                        pricePercentList!!,
                        mSkuDetailsList,
                        UserUtils.getLocalUserInfo() != null,
                        isPurchasedWaOrWb > 0,
                        isPurchasedWaOrWb == 1,
                        isPurchasedWaOrWb,
                    )
                    requestServer()
                }
            }
            // A dialog that is already visible gets its data refreshed in place instead of being
            // shown a second time.
            if (billingDialog!!.isDialogShowing()) {
                initPricePercentList()
                billingDialog?.setSkuData(
                    pricePercentList!!,
                    mSkuDetailsList,
                    UserUtils.getLocalUserInfo() != null,
                    isPurchasedWaOrWb > 0,
                    isPurchasedWaOrWb == 1,
                    isPurchasedWaOrWb,
                )
            } else {
                billingDialog?.showDialog(
                    childFragmentManager,
                    ""
                )
            }
            // Start of the timing that onCancel reports.
            billDialogShowTime = System.currentTimeMillis()
            val premiumDesc: String = when {
                SaveUtils.getTransType() == 2 -> {
                    "GB"
                }

                SaveUtils.getTransType() == 1 -> {
                    "WB_A2I"
                }

                SaveUtils.getTransType() == 3 -> {
                    "GoogleDrive"
                }

                else -> {
                    "WA_A2I"
                }
            }

            // Russia gets its own view event carrying the transfer-type label; elsewhere the page
            // view carries the campaign title and a key chosen by business type.
            if (CountryHelper.isRussiaCountry()) {
                AppAnalyticsUtil.getInstance()
                    .collectEvent("HangUp_Purchase_Window_Russia", premiumDesc)
            } else {
                try {
                    val argsMap = JSONObject()
                    argsMap.put(
                        "Campaign",
                        EventManager.getInstance(UIUtils.getContext()).testPlanTitle
                    )
                    argsMap.put(
                        if (SaveUtils.isTransBusiness() == 1) "WB_A2I" else "WA_A2I",
                        ""
                    )

                    AppAnalyticsUtil.getInstance()
                        .collectEvent("SubscribePageView", argsMap)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            SparrowAnalytics.getInstance().collectExperience(
                AppAnalytics.Purchase_Judgment,
                AppAnalytics.HangUp_Purchase_Window,
                AppAnalytics.No_Trail_Buy_Page,
                ""
            )
        } else {
            // An empty product map reaches the error path as FEATURE_NOT_SUPPORTED.
            onErrorResponse(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED)
        }
    }

    /**
     * Reports the failure, marks billing unavailable and maps the code to feedback. Disconnection
     * also resets the billing manager before showing the dialog. Unavailable service or billing,
     * item not owned and unsupported features show the error dialog. Unavailable items, developer
     * errors, timeouts and unknown codes show the toast, while user cancel and already-owned only
     * log. OK falls into the default branch and does nothing, and the loading dialog is closed for
     * every code.
     */
    private fun onErrorResponse(errorCode: Int) {
        AppAnalyticsUtil.getInstance().collectOneEvent("SubscribePage_Neterror")
        isBillingAvaliable = false
        KLog.e("Billing", "onErrorResponse: $errorCode")
        when (errorCode) {
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                KLog.e("Billing", "Play Store service is not connected now, Retry Please")
                billErrResponse("SERVICE_DISCONNECTED", BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)
                mBillingManager.resetInit(UIUtils.getContext())
                showErrDialog()
            }

            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> {
                billErrResponse("SERVICE_UNAVAILABLE", BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE)
                KLog.e("Billing", "Network connection is down, Update Service, Retry Please")
                showErrDialog()
            }

            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                billErrResponse("BILLING_UNAVAILABLE", BillingClient.BillingResponseCode.BILLING_UNAVAILABLE)
                KLog.e("Billing", "Billing API version is not supported for the type requested, Update Service Please")
                showErrDialog()
            }

            BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> {
                billErrResponse("ITEM_NOT_OWNED", BillingClient.BillingResponseCode.ITEM_NOT_OWNED)
                KLog.e("Billing", "Failure to consume since item is not owned")
                showErrDialog()
            }

            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                billErrResponse("ITEM_ALREADY_OWNED", BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
                KLog.e("Billing", "Failure to purchase since item is already owned")
            }

            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> {
                billErrResponse("ITEM_UNAVAILABLE", BillingClient.BillingResponseCode.ITEM_UNAVAILABLE)
                KLog.e("Billing", "Invalid arguments provided to the API, Retry Please")
                showErrTips()
            }

            BillingClient.BillingResponseCode.USER_CANCELED -> {
                billErrResponse("USER_CANCELED", BillingClient.BillingResponseCode.USER_CANCELED)
                KLog.e("Billing", "User pressed back or canceled a dialog, Retry Please")
            }

            BillingClient.BillingResponseCode.DEVELOPER_ERROR -> {
                billErrResponse("DEVELOPER_ERROR", BillingClient.BillingResponseCode.DEVELOPER_ERROR)
                KLog.e("Billing", "Fatal error during the API action")
                showErrTips()
            }

            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> {
                KLog.e("Billing", "FEATURE_NOT_SUPPORTED")
                billErrResponse("FEATURE_NOT_SUPPORTED", BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED)
                showErrDialog()
            }

            BillingClient.BillingResponseCode.SERVICE_TIMEOUT -> {
                KLog.e("Billing", "SERVICE_TIMEOUT")
                billErrResponse("SERVICE_TIMEOUT", BillingClient.BillingResponseCode.SERVICE_TIMEOUT)
                showErrTips()
            }

            else -> {
                if (errorCode != BillingClient.BillingResponseCode.OK) {
                    billErrResponse("Un know", errorCode)
                    KLog.e("Billing", "unknow error ")
                    showErrTips()
                }
            }
        }
        dismissLoadingDialog()
    }

    /**
     * Sends the failure report, then an analytics event carrying the message, the code, the
     * account name and the device key.
     */
    private fun billErrResponse(errMsg: String, errCode: Int) {
        sendReport("billing failed report", "HangUp_Fail_Msg--$errMsg")
        SparrowAnalytics.getInstance().collectExperience(
            AppAnalytics.Purchase_Judgment,
            AppAnalytics.HangUp_Purchase_Window,
            AppAnalytics.HangUp_Result,
            AppAnalytics.HangUp_Fail,
            AppAnalytics.HangUp_Fail_Msg,
            errMsg,
            AppAnalytics.HangUp_Fail_Code,
            "$errCode",
            AppAnalytics.If_Authorized,
            "No_Authorized",
            AppAnalytics.Account_Number,
            AppAnalytics.Google_Account + ":" + ToolUtil.getAccountName(requireContext()) + "; " + AppAnalytics.Iphone_Equipment + ":" + SaveInstanceUtil.getInstance()
                .getKeyUuid()
        )
    }

    private fun showErrTips() {
        ToastUtil.getInstance()
            .show(
                UIUtils.getString(R.string.wutsapper_net_err)
            )
    }

    /**
     * Signed-out users in builds with the account feature get a sign-in option. Everyone else gets
     * a button that opens the localized home page; when no app can open it, the link is copied to
     * the clipboard and a toast confirms the copy.
     */
    private fun showErrDialog() {
        if (!UserUtils.isLogin() && AppKeyAndIdConfig.getInstance().isHasWsid) {
            showHtmlDialog(
                UIUtils.getString(R.string.wutsapper_bill_error_dialog),
                UIUtils.getString(R.string.got_it),
                UIUtils.getString(R.string.to_sign_in_wsid), {
                    mDialog?.dismiss()
                    SensorsDataAutoTrackHelper.trackViewOnClick(it)
                }, {
                    mDialog?.dismiss()
                    val intent = Intent(context, LoginEnterMailActivity::class.java)
                    intent.putExtra("to_login_from_title", true)
                    startActivity(intent)
                    SensorsDataAutoTrackHelper.trackViewOnClick(it)
                })
        } else
            showHtmlDialog(
                UIUtils.getString(R.string.wutsapper_bill_error_dialog),
                UIUtils.getString(R.string.desktop_app),
                UIUtils.getString(R.string.got_it), {
                    try {
                        val intent = Intent("android.intent.action.VIEW")
                        intent.data = Uri.parse(ToolUtil.getMTHomeUrlByLanguage())
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        //没有浏览器
                        val cbm =
                            requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        cbm.setPrimaryClip(
                            ClipData.newPlainText(
                                "", ToolUtil.getMTHomeUrlByLanguage()
                            )
                        )
                        ToastUtil.getInstance()
                            .show(
                                UIUtils.getString(R.string.complete)
                            )
                    }
                    mDialog?.dismiss()
                    SensorsDataAutoTrackHelper.trackViewOnClick(it)
                }, {
                    mDialog?.dismiss()
                    SensorsDataAutoTrackHelper.trackViewOnClick(it)
                })
    }


    /**
     * Only clears isBuyRightNow; the result code is not used.
     */
    override fun purchaseFlowStatus(resultCode: Int) {
        isBuyRightNow = false
    }

    /**
     * Switches to Main. Any purchased entry sets isPurchased and calls goNext(false), which moves
     * on only if a submit is in progress. Lists with no purchased entry change nothing.
     */
    override fun onPurchasesUpdated(purchaseList: MutableList<Purchase>) {
        launch(Dispatchers.Main) {
            if (purchaseList.any { it.purchaseState == Purchase.PurchaseState.PURCHASED }) {
                isPurchased = true
                goNext(false)
            }
        }
    }

    override fun onConsumeFinished(token: String?, result: Int) {
        KLog.e("Billing", "token$token  result:$result")
    }

    /**
     * Counts the data in the message database for the given range on IO. Counts are cached in
     * dataMap under path plus range, so "/x/a.db" with range 2 becomes "/x/a.db2", while the
     * second database is cached under its path alone. Analytics is sent per category, messageCount
     * is summed and the UI is updated on Main; any exception only hides the spinners.
     */
    private fun searchDataFromDb(timeTag: Int = 0) {
        launch(Dispatchers.IO) {
            // Set inside the coroutine, so it turns true only once the IO dispatcher starts it;
            // the finally block clears it on success, error or cancellation.
            isSearching = true
            delay(200)
            try {
                try {
                    val msgDbPath =
                        SaveUtils.getMsgStoreDbPath()
                    val wssAppDbName =
                        SaveUtils.getWssAppDbPath()
                    KLog.d("read $msgDbPath ")
                    var currentCounts = dataMap[msgDbPath + timeTag]
                    // An empty cached array is treated as missing, and the counts are read again.
                    if (currentCounts == null || currentCounts.isEmpty()) {
                        currentCounts = DbTableUtils.getMessageCounts(msgDbPath, timeTag)
                    }
                    // The !! throws when the reader returns null; that lands in the catch, which
                    // only hides the spinners.
                    dataMap[msgDbPath + timeTag] = currentCounts!!
                    KLog.d("read $wssAppDbName ")
                    var wssCounts = dataMap[wssAppDbName]
                    if (wssCounts == null || wssCounts.isEmpty()) {
                        wssCounts = DbTableUtils.getWssCounts(wssAppDbName)
                    }
                    dataMap[wssAppDbName!!] = wssCounts!!
                    // Call logs are counted on every search, and the count is not given the range.
                    callLogCount = CallLogLoader.getCallLogCount(SaveUtils.getMsgStoreDbPath())
                    KLog.d("read finish ")
                    // Entries 1, 3, 5 and 7 of the second database's counts are reported below as
                    // video, audio, photo and file sizes.
                    val db_webview_message_t = wssCounts[1]
                    val db_webview_message_s = wssCounts[3]
                    val db_webview_message_r = wssCounts[5]
                    val db_webview_attachments = wssCounts[7]
                    KLog.e(
                        "Billing",
                        "gendbcount--BillingActivity--" + "tv_transfer_text:" + currentCounts[0] +
                                "--tv_transfer_photo--" + currentCounts[1] +
                                "--tv_transfer_audio--" + currentCounts[2] +
                                "--tv_transfer_video--" + currentCounts[3] +
                                "--tv_transfer_file--" + currentCounts[4] +
                                "--tv_transfer_emoji--" + currentCounts[5] +
                                "--tv_transfer_location--" + currentCounts[6] +
                                "--tv_transfer_git--" + currentCounts[7] +
                                "--tv_transfer_voice--" + currentCounts[8] +
                                "--tv_transfer_call--" + callLogCount
                    )

                    SparrowAnalytics.getInstance().collectExperience(
                        AppAnalytics.Backup_Content, AppAnalytics.Texts,
                        AppAnalytics.Texts_Amount, currentCounts[0].toString()
                    )
                    SparrowAnalytics.getInstance().collectExperience(
                        AppAnalytics.Backup_Content, AppAnalytics.Photos,
                        AppAnalytics.Photos_Amount, currentCounts[1].toString(),
                        AppAnalytics.Photos_Texts_Size, FileUtils.fileLengthFormat(db_webview_message_r)
                    )
                    SparrowAnalytics.getInstance().collectExperience(
                        AppAnalytics.Backup_Content, AppAnalytics.Audios,
                        AppAnalytics.Audios_Amount, currentCounts[2].toString(),
                        AppAnalytics.Audios_Size, FileUtils.fileLengthFormat(db_webview_message_s)
                    )
                    SparrowAnalytics.getInstance().collectExperience(
                        AppAnalytics.Backup_Content, AppAnalytics.Videos,
                        AppAnalytics.Videos_Amount, currentCounts[3].toString(),
                        AppAnalytics.Videos_Size, FileUtils.fileLengthFormat(db_webview_message_t)
                    )
                    SparrowAnalytics.getInstance().collectExperience(
                        AppAnalytics.Backup_Content, AppAnalytics.Files,
                        AppAnalytics.Files_Amount, currentCounts[4].toString(),
                        AppAnalytics.Files_Size, FileUtils.fileLengthFormat(db_webview_attachments)
                    )
                    SparrowAnalytics.getInstance().collectExperience(
                        AppAnalytics.Backup_Content, "CallLogs", "CallLogs_Size",
                        callLogCount.toString(), "CallLogs_Amount", callLogCount.toString()
                    )
                    // Nine categories plus call logs. For example, counts 100, 20, 5, 3, 2, 10, 1,
                    // 4, 6 with 7 call logs give 158.
                    messageCount =
                        (currentCounts[0] + currentCounts[1]
                                + currentCounts[2] + currentCounts[3]
                                + currentCounts[4] + currentCounts[5] + currentCounts[6] + currentCounts[7] + currentCounts[8] + callLogCount)
                    // Reads the field, not timeTag; chooseTime and prepareUserData both search
                    // with the value the field holds.
                    if (selectTimeTag == 0) {
                        allMessageCount = messageCount
                    }
                    KLog.d(TAG, "messageCount:$messageCount")
                    withContext(Dispatchers.Main) {
                        searchDataFinishMain(currentCounts)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    KLog.e(Unit)
                    withContext(Dispatchers.Main) {
                        searchDataFailMain()
                    }
                }
            } finally {
                isSearching = false
            }
        }
    }

    /**
     * Fills the nine counters, shows the call-log row only when call logs exist, and checks the
     * selection again, which finally enables or disables submit.
     */
    private fun searchDataFinishMain(counts: LongArray) {
        hideMsgLoading()
        tv_trans_text.text = counts[0].toString()
        tv_transfer_photo.text = counts[1].toString()
        tv_transfer_audio.text = counts[2].toString()
        tv_transfer_video.text = counts[3].toString()
        tv_transfer_file.text = counts[4].toString()
        tv_transfer_emoji.text = counts[5].toString()
        tv_transfer_location.text = counts[6].toString()
        tv_transfer_animated_gif.text = counts[7].toString()
        tv_transfer_voice_notes.text = counts[8].toString()
        viewTransCallLogs.visibility = if (callLogCount > 0) View.VISIBLE else View.GONE
        checkIsAllChecked()
    }

    /**
     * On failure the counters stay blank; only the spinners are hidden.
     */
    private fun searchDataFailMain() {
        hideMsgLoading()
    }

    private fun hideMsgLoading() {
        cp_trans_text.visibility = View.GONE
        cp_transfer_photo.visibility = View.GONE
        cp_transfer_audio.visibility = View.GONE
        cp_transfer_video.visibility = View.GONE
        cp_transfer_file.visibility = View.GONE
        cp_transfer_emoji.visibility = View.GONE
        cp_transfer_location.visibility = View.GONE
        cp_transfer_animated_gif.visibility = View.GONE
        cp_transfer_voice_notes.visibility = View.GONE
    }

    /**
     * Moves on to the connect step only while isClickSubmit is set, and clears that flag at once
     * so repeated callbacks do nothing. It saves the trial flag, reports the selection and stores
     * the contact and sticker choices. It then takes one of three routes: full selection over all
     * time, contacts only, or anything else.
     */
    fun goNext(isTry: Boolean) {
        // The trial flag is saved even when no submit is pending.
        SaveUtils.setIsTry(isTry)
        if (isClickSubmit) {
            val isTransTxt = cbCheckWaTxt.isChecked
            val isTransPhoto = cbCheckWaPhoto.isChecked
            val isTransAudio = cbCheckWaAudios.isChecked
            val isTransVideo = cbCheckWaVideos.isChecked
            val isTransFile = cbCheckWaFiles.isChecked
            val isTransEmoji = cbCheckWaEmojis.isChecked
            val isTransLocation = cbCheckWaLocation.isChecked
            val isTransGif = cbCheckWaGif.isChecked
            val isTransVoice = cbCheckWaVoice.isChecked
            val isTransBigGif = cbCheckWaBigGif.isChecked
            // Call logs count as selected when their box is checked or none exist. For example,
            // unchecked with 12 call logs gives false, and unchecked with 0 gives true.
            val isTransCalls =
                (!cbCheckTransCallLogs.isChecked && callLogCount > 0).not()
            // Contacts count only when their row is visible, which requires missing permission or
            // at least one contact.
            val isTransContacts =
                viewTransContacts.visibility == View.VISIBLE && cbCheckTransContacts.isChecked
            isClickSubmit = false
            KLog.e(TAG, "goNextTest: $isTry")
            ToIosDataUploadUtil.reportSelectedTimeRange(selectTimeTag)
            ToIosDataUploadUtil.reportDataSelection(
                isTransTxt, isTransPhoto, isTransAudio,
                isTransVideo, isTransFile, isTransEmoji,
                isTransLocation, isTransGif, isTransVoice,
                isTransBigGif && hasStickerDB, isTransCalls
            )
            SaveUtils.saveIsTransContacts(isTransContacts)
            val isContactOnly = isCheckTransContactOnly()
            SaveUtils.saveIsTransContactOnly(isContactOnly)
            KLog.d("isCheckTransContactOnly = $isContactOnly")
            SaveUtils.saveNeedTransStickerData(isTransBigGif && hasStickerDB)
            sendEvent(
                "Select_Contact", if (cbCheckTransContacts.isChecked) {
                    "Yes"
                } else {
                    "No"
                }
            )


            // A full selection over all time stores the message database path for the transfer;
            // when contacts are included, contact data is prepared first.
            if (isAllBeCheck() && selectTimeTag == 0) {
                SaveUtils.saveNeedTransDataDb(SaveUtils.getMsgStoreDbPath())
                if (isTransContacts) {
                    launch {
                        // More than 200 contacts shows a preparing dialog while PinyinUtil.prepare
                        // runs. A failure there is logged and the flow still continues.
                        if (ContactManager(UIUtils.getContext()).getContacts(false).size > 200) {
                            withContext(Dispatchers.Main) {
                                showLoadingDialog(getString(R.string.preparing_data))
                            }
                        }
                        try {
                            PinyinUtil.prepare()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        // Stops here if this coroutine was cancelled during preparation, so no
                        // navigation happens afterwards.
                        ensureActive()
                        withContext(Dispatchers.Main) {
                            dismissLoadingDialog()
                            toNextPage(AllStepActivity.StepPage.ConnectSelect, Bundle())
                        }
                    }
                } else {
                    dismissLoadingDialog()
                    toNextPage(AllStepActivity.StepPage.ConnectSelect, Bundle())
                }
            } else {
                // Contacts alone also store the database path and prepare contacts the same way.
                if (isContactOnly) {
                    launch {
                        SaveUtils.saveNeedTransDataDb(SaveUtils.getMsgStoreDbPath())
                        if (ContactManager(UIUtils.getContext()).getContacts(false).size > 200) {
                            withContext(Dispatchers.Main) {
                                showLoadingDialog(getString(R.string.preparing_data))
                            }
                        }
                        try {
                            PinyinUtil.prepare()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        ensureActive()
                        withContext(Dispatchers.Main) {
                            dismissLoadingDialog()
                            toNextPage(AllStepActivity.StepPage.ConnectSelect, Bundle())
                        }
                    }
                } else {
                    dismissLoadingDialog()
                    showLoadingDialog(getString(R.string.preparing_data))
                    // Any other selection runs in GlobalScope and is kept in dealDataJob, so
                    // onSubmit and onLivePageCall can cancel it. On Main it stores the
                    // sticker-only flag and navigates.
                    dealDataJob = GlobalScope.launch {
                        withContext(Dispatchers.Main) {
                            SaveUtils.saveOnlyTransStickerData(isCheckTransStickerOnly())
                            dismissLoadingDialog()
                            toNextPage(AllStepActivity.StepPage.ConnectSelect, Bundle())
                        }
                    }

                }
            }

        }
    }

    /**
     * Buy-now leads to showLoginConfirmDone, and sign-in leads to showLoginConfirmSign.
     */
    private fun showLoginConfirmDialog() {
        showDialog(
            UIUtils.getString(R.string.to_login_page_remind),
            UIUtils.getString(R.string.wuts_bill_now),
            UIUtils.getString(R.string.to_sign_in_wsid),
            {
                showLoginConfirmDone(it)
            }, {
                showLoginConfirmSign(it)
            })
    }

    private fun showLoginConfirmSign(view: View?) {
        KLog.e("Billing", "to login")
        SparrowAnalytics.getInstance().collectExperience(
            AppAnalytics.WSID_Behaviour,
            AppAnalytics.Confirm_Ppopup_Page_Select_Done,
            AppAnalytics.Confirm_Ppopup_Page_Click_Sign,
            ""
        )
        startActivity(
            Intent(
                context,
                LoginEnterMailActivity::class.java
            )
        )
        mDialog?.dismiss()
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    /**
     * Buy-now from the confirm dialog queries products again when the client is OK. Otherwise it
     * shows the billing dialog in debug builds or goes to the error response.
     */
    private fun showLoginConfirmDone(view: View?) {
        SparrowAnalytics.getInstance().collectExperience(
            AppAnalytics.WSID_Behaviour,
            AppAnalytics.Confirm_Ppopup_Page_Select_Done,
            AppAnalytics.Confirm_Ppopup_Page_Click_Buy_Now,
            ""
        )
        if (mBillingManager.billingClientResponseCode == BillingClient.BillingResponseCode.OK) {
            isBillingAvaliable = true
            addSkuRows(
                getSkuListCanBuy(),
                BillingHelper.getInAppSkuListByType()
            )
        } else {
            if (UIUtils.isDebug()) {
                showBillingDialog()
            } else
                onErrorResponse(mBillingManager.billingClientResponseCode)
        }
        mDialog?.dismiss()
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    /**
     * Checks the signed-in user's server status before billing. A needAutoLogin() value of 1
     * refreshes the login with the refresh token, and 2 logs in again with the email and
     * auto-login token. Missing credentials fall back to the billing dialog when responseCode is
     * OK, or to an error. Any other value fetches the order list unless the user is already
     * purchased. Without a local user or the account feature, only the billing code decides.
     */
    private fun refreshUserBuyStatus(responseCode: Int) {
        val localUserInfo = UserUtils.getLocalUserInfo()
        if (localUserInfo != null && AppKeyAndIdConfig.getInstance().isHasWsid) {
            when (UserUtils.needAutoLogin()) {
                1 -> {
                    KLog.d(TAG, "login status need refresh ")
                    if (!TextUtils.isEmpty(localUserInfo.refresh_token)) {
                        loginPresenter.refreshUserLoginStatus()
                    } else {
                        if (responseCode == BillingClient.BillingResponseCode.OK) {
                            showBillDialogSecondStep()
                        } else {
                            onErrorResponse(responseCode)
                        }
                    }
                }

                2 -> {
                    KLog.d(TAG, "login status need auto login")
                    if (!TextUtils.isEmpty(localUserInfo.email) && !TextUtils.isEmpty(localUserInfo.auto_login_token)) {
                        loginPresenter.userAutoLogin(
                            localUserInfo.email,
                            localUserInfo.auto_login_token, localUserInfo.uid
                        )
                    } else {
                        if (responseCode == BillingClient.BillingResponseCode.OK) {
                            showBillDialogSecondStep()
                        } else {
                            onErrorResponse(responseCode)
                        }
                    }
                }

                else -> {
                    KLog.d(TAG, "login status is ok isPurchased=$isPurchased")
                    if (!isPurchased) {
                        showLoadingDialog()
                        orderPresenter.getUserOrderList()
                    } else {
                        goNext(false)
                    }
                }
            }
        } else {
            if (responseCode == BillingClient.BillingResponseCode.OK) {
                showBillDialogSecondStep()
            } else {
                onErrorResponse(responseCode)
            }
        }
    }

    /**
     * Skips when a search is running. Spinners appear only while no count exists yet, so later
     * refreshes keep the old numbers visible until new ones arrive.
     */
    private fun prepareUserData(timeTag: Int = 0) {
        if (isSearching) return
        if (messageCount == 0L) {
            showMsgLoading()
        }
        searchDataFromDb(timeTag)
    }

    /**
     * Blanks the counters and shows indeterminate spinners. It also shows the call-log row and
     * checks its box; the finished search hides the row again when there are no call logs.
     */
    private fun showMsgLoading() {
        cp_trans_text.setIntermediateMode(true)
        cp_transfer_photo.setIntermediateMode(true)
        cp_transfer_audio.setIntermediateMode(true)
        cp_transfer_video.setIntermediateMode(true)
        cp_transfer_file.setIntermediateMode(true)
        cp_transfer_emoji.setIntermediateMode(true)
        cp_transfer_location.setIntermediateMode(true)
        cp_transfer_animated_gif.setIntermediateMode(true)
        cp_transfer_voice_notes.setIntermediateMode(true)

        viewTransCallLogs.visibility = View.VISIBLE
        cbCheckTransCallLogs.isChecked = true
        cp_trans_text.visibility = View.VISIBLE
        cp_transfer_photo.visibility = View.VISIBLE
        cp_transfer_audio.visibility = View.VISIBLE
        cp_transfer_video.visibility = View.VISIBLE
        cp_transfer_file.visibility = View.VISIBLE
        cp_transfer_emoji.visibility = View.VISIBLE
        cp_transfer_location.visibility = View.VISIBLE
        cp_transfer_animated_gif.visibility = View.VISIBLE
        cp_transfer_voice_notes.visibility = View.VISIBLE
        tv_trans_text.text = ""
        tv_transfer_photo.text = ""
        tv_transfer_audio.text = ""
        tv_transfer_video.text = ""
        tv_transfer_file.text = ""
        tv_transfer_emoji.text = ""
        tv_transfer_location.text = ""
        tv_transfer_animated_gif.text = ""
        tv_transfer_voice_notes.text = ""
    }

    /**
     * Teardown paired with setUIArguments. It removes the billing listener registered under TAG,
     * cancels the GlobalScope job, sets both interrupt flags so running file and thread tasks can
     * stop, and drops the billing dialog so the next show creates a new one.
     */
    override fun onLivePageCall() {
        super.onLivePageCall()
        mBillingManager.destroy(TAG)
        dealDataJob?.cancel()
        dismissLoadingDialog()
        DocumentFileHelper.setNeedInterrupt(true)
        ConstantStatus.threadTaskNeedInterrupted = true
        billingDialog?.release()
        billingDialog = null
    }


    /**
     * An IllegalStateException from these calls, for example requireContext() after the fragment
     * is detached, is caught and only logged.
     */
    private fun tryToBuyInGoogle(prePrice: String) {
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
            showGooglePayTypeDialog(prePrice)
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }

    /**
     * Fallback used only while the list is null; it parses a fixed two-entry JSON array, and a
     * later server success replaces it.
     */
    private fun initPricePercentList() {
        if (pricePercentList == null) {

            pricePercentList = ArrayList()
            pricePercentList = JSONUtils.parseArray(
                "[{\"id\":29,\"name\":\"WutsApper\",\"old_value\":1,\"new_value\":1," +
                        "\"percent\":65},{\"id\":38,\"name\":\"WutsApper\",\"old_value\":2," +
                        "\"new_value\":1,\"percent\":0}]",
                PricePercent::class.java
            )

        }
    }

    /**
     * Requests price percentages bound to this fragment's lifecycle. Success replaces
     * pricePercentList, and the loop only logs when an entry has old_value 4. Failures and
     * exceptions thrown while starting the request are only logged.
     */
    private fun requestServer() {
        KLog.e(TAG, "request start")
        try {
            orderManager.requestPricePercent(object :
                RequestCallBack<List<PricePercent>> {
                override fun success(pricePercent: List<PricePercent>) {
                    try {
                        pricePercentList = pricePercent
                        for (value in pricePercent) {
                            if (value.old_value == 4) {
                                KLog.d(
                                    "isTransferChatSetting:" + SaveUtils.isTransferChatSetting()
                                )
                            }
                        }
                    } catch (e: Exception) {
                    }
                }

                override fun onError(errorMsg: String, errorCode: Int) {
                    KLog.e(TAG, "request fail:$errorMsg")
                }
            }, lifecycle())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Tests only READ_CONTACTS, against the application context.
     */
    private fun readContactPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            UIUtils.getContext(),
            Manifest.permission.READ_CONTACTS
        ) == PackageManager.PERMISSION_GRANTED
    }


    /**
     * Shows the discount dialog after the main dialog is cancelled, unless the fragment is not
     * running, the user bought before while signed out, the country is Russia, or fewer than two
     * buy taps are counted. For example, one buy tap and then a cancel gives a count of 1 and
     * nothing shows; a second tap and cancel shows it.
     */
    private fun showDiscountBillingDialog() {
        if (!isFragmentRunning)
            return
        val isBuyHistory = SaveUtils.isBuyHistorySku()
        var buyHistoryPage = if (isBuyHistory && !UserUtils.isLogin()) {
            true
        } else false
        KLog.d("showDiscountBillingDialog", "isBuyHistorySku $buyHistoryPage")
        if (buyHistoryPage)
            return

        if (CountryHelper.isRussiaCountry()) {
            KLog.d("showDiscountBillingDialog", "isRussiaCountry ")
            return
        }

        val discountNumber = SaveUtils.getInstance().getInt("DiscountNumber", 0)
        KLog.d("showDiscountBillingDialog", "hasDiscountSku $discountNumber ")
        if (discountNumber < 2) {
            return
        }

        val discountDialog = BillingDialogFactory.createDiscountDialog(requireContext())
        discountDialog.initDialog(
            requireContext(),
            object : BillingBaseDialog.BillingDialogCallback {
                fun onFree() {}

                override fun onCancel() {}

                override fun onBuy(skuDetails: String, prePrice: String, discountSkuTag: String) {

                    SparrowAnalytics.getInstance().collectExperience(
                        AppAnalytics.Purchase_Judgment,
                        AppAnalytics.HangUp_Purchase_Window,
                        AppAnalytics.HangUp_Success_Click,
                        AppAnalytics.Click_Buy_Now_In_HangUp
                    )
                    tryToBuyInGoogle(prePrice)
                }

                override fun onLogin() {}

                override fun onUnsupportedLogin() {}
            }, false
        )
        // Passes an empty price list; the third argument is true unless the last main-dialog
        // choice was tagged Monthly.
        discountDialog.setSkuData(
            listOf(),
            mSkuDetailsList,
            skuTag != "Monthly",
            isPurchasedWaOrWb > 0,
            isPurchasedWaOrWb == 1,
            isPurchasedWaOrWb,
        )
        if (!discountDialog.isDialogShowing()) {
            discountDialog.showDialog(
                childFragmentManager,
                ""
            )
        }
    }

    /**
     * Starts the store purchase for mPayItem, passing oriSkuDetails to initiatePurchaseFlow; for
     * analytics it is matched against each offer's offerIdToken. An empty pay item, or one without
     * loaded details, shows the error dialog. The flow starts only while the fragment has an
     * activity, and the payment event is sent right after the launch call.
     */
    private fun showGooglePayTypeDialog(oriSkuDetails: String) {
        KLog.e("Billing", "try to buy sku:$mPayItem")
        if (!TextUtils.isEmpty(mPayItem)) {
            val skuDetails = mSkuDetailsList[mPayItem]
            if (skuDetails == null) {
                KLog.e("$mPayItem skuDetails is null")
                showErrDialog()
                return
            }
            // Cleared again by purchaseFlowStatus.
            isBuyRightNow = true
            AppFlyerEventHelper.addBuyActionToFlyer(requireContext(), skuDetails)
            activity?.let {
                mBillingManager.initiatePurchaseFlow(it, skuDetails, oriSkuDetails)

                val premiumDesc: String = when {
                    SaveUtils.getTransType() == 2 -> {
                        "GB"
                    }

                    SaveUtils.getTransType() == 1 -> {
                        "WB_A2I"
                    }

                    SaveUtils.getTransType() == 3 -> {
                        "GoogleDrive"
                    }

                    else -> {
                        "WA_A2I"
                    }
                }

                try {
                    val argsMap = JSONObject()
                    if (!StringUtils.isEmpty(oriSkuDetails)) {
                        val skuDetail: SkuDetailBean = SkuDetailBean.jsonToSkuDetail(
                            skuDetails.toString()
                        )
                        skuDetail.subscriptionOfferDetails.asSequence().forEach {
                            if (it.offerIdToken == oriSkuDetails) {

                                argsMap.put("BasePlanID", it.basePlanId)
                            }
                        }
                    } else {
                        argsMap.put("BasePlanID", mPayItem)
                    }

                    argsMap.put(
                        "Campaign",
                        EventManager.getInstance(UIUtils.getContext()).testPlanTitle
                    )
                    argsMap.put("SkuID", mPayItem)
                    argsMap.put(premiumDesc, "")
                    AppAnalyticsUtil.getInstance()
                        .collectEvent("SubscribePayment", argsMap)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        } else {
            showErrDialog()
        }
    }

}
