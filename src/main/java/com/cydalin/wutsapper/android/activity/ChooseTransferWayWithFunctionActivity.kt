/*
 * Runs the start screen and its start-up chain: a licence and privacy gate, consent and storage
 * permission, analytics and remote-config setup, then a subscription offer dialog followed by a
 * discount offer. Control passes from initView through requestStoragePermission into loadInitData,
 * while onResume calls showNewVersionDialog, which leads to showSplashBuyDialog once remote config
 * has finished its first fetch. Purchase results come back through the BillingUpdatesListener
 * callbacks, and onPurchasesUpdated records events, stores use counts in an encrypted file and
 * closes open offer dialogs. The flags isFirstStart, splashDialogShown and isLicencePassed live in
 * the companion object, so all instances share them and they survive a relaunch within the
 * process.
 */
package com.cydalin.wutsapper.android.activity

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.adapter.FragmentStateAdapter
import cmp.CmpHelper
import cn.cydalin.whatsstatus.beans.WhatsStatusWaWbChangeEvent
import cn.cydalin.whatsstatus.utils.CopyStatusFileRunnable
import cn.cydalin.whatsstatus.utils.WhatsStatusFileObserver
import cn.cydalin.whatsstatus.utils.WhatsStatusesUtil
import com.adjust.sdk.Adjust
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.appsflyer.AppsFlyerLib
import com.connection.R
import com.google.android.gms.tasks.Task
import com.google.android.material.tabs.TabLayout
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.remoteconfig.ConfigUpdate
import com.google.firebase.remoteconfig.ConfigUpdateListener
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigException
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import com.trello.rxlifecycle3.android.ActivityEvent
import com.cydalin.userinfo.utils.AdjustHelper
import com.cydalin.userinfo.utils.UserUtils
import com.cydalin.wutsapper.android.MyApplication
import com.cydalin.wutsapper.android.view.NewFunctionDialog
import com.cydalin.wutsapper.billing.BillingManager
import com.cydalin.wutsapper.billing.BillingManagerFactory
import com.cydalin.wutsapper.billing.dialog.BillingBaseDialog
import com.cydalin.wutsapper.billing.dialog.BillingDialogFactory
import com.cydalin.wutsapper.billing.event.EventManager
import com.android.billingclient.api.BillingResult
import dialogs.BillingDialog
import loading.LoadingHelper.LoadingListener
import mt.cydalin.baselibrary.osslog.taskimpl.LogUploadTask
import mt.cydalin.baselibrary.utils.klog.LogFileUtil
import mt.cydalin.baselibrary.bean.billing.SubscriptionOfferDetail
import ossconfig.OssCallback
import com.ws.socialtransfer.ToIosApplication
import com.ws.socialtransfer.activity.AppBaseActivity
import com.ws.socialtransfer.util.DialogUtil
import tracking.TrackingHelper
import order.OrderManager
import runner.ActivityRunner
import ossconfig.OssUploadType
import java.io.File
import java.util.Locale
import kotlinx.android.synthetic.main.vwutsapper_activity_choose_way.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mt.cydalin.baselibrary.BaseApplication
import mt.cydalin.baselibrary.bean.RestartAppEvent
import mt.cydalin.baselibrary.bean.billing.SkuDetailBean
import mt.cydalin.baselibrary.config.AppKeyAndIdConfig
import mt.cydalin.baselibrary.dialog.BaseDialogs
import mt.cydalin.baselibrary.dialog.BasevbFragmentDialog
import mt.cydalin.baselibrary.dialog.NoResultDialog
import mt.cydalin.baselibrary.network_report.UidUtil
import mt.cydalin.baselibrary.utils.ABTestUtils
import mt.cydalin.baselibrary.utils.AppFlyerEventHelper
import mt.cydalin.baselibrary.utils.CountryHelper
import mt.cydalin.baselibrary.utils.DataAnalyticsUtil
import mt.cydalin.baselibrary.utils.DeviceID
import mt.cydalin.baselibrary.utils.DocumentFileHelper
import mt.cydalin.baselibrary.utils.EncryptedFileUtil
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.GlobalExecutorService
import mt.cydalin.baselibrary.utils.NumberUtils
import mt.cydalin.baselibrary.utils.PermissionListener
import mt.cydalin.baselibrary.utils.RxBus
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.StringUtils
import mt.cydalin.baselibrary.utils.TimeUtil
import mt.cydalin.baselibrary.utils.ToastUtil
import mt.cydalin.baselibrary.utils.ToolUtil
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.firebase.AppAnalyticsUtil
import mt.cydalin.baselibrary.utils.firebase.FirebaseAnalyticsUtil
import mt.cydalin.baselibrary.utils.klog.KLog
import mt.cydalin.baselibrary.utils.sparrow.AppAnalytics
import mt.cydalin.baselibrary.utils.sparrow.SparrowAnalytics
import org.json.JSONException
import org.json.JSONObject

/**
 * Remote config settings block that sets the minimum fetch interval; 30 * 60.toLong() multiplies
 * an Int by a Long, giving the Long value 1800 seconds (30 minutes) that the builder property
 * takes.
 */
class MinFetchIntervalSettings: (FirebaseRemoteConfigSettings.Builder) -> Unit {
    override fun invoke(settings: FirebaseRemoteConfigSettings.Builder) {
        settings.minimumFetchIntervalInSeconds = 30 * 60.toLong()
    }
}

/**
 * Acts as the billing manager's listener so that setup, purchase, consume and purchase-flow
 * results reach this screen; it registers itself under TAG in loadInitData, onStart and
 * showSplashBuyDialog.
 */
class ChooseTransferWayWithFunctionActivity : AppBaseActivity(), BillingManager.BillingUpdatesListener {

    /**
     * Built on first use, which is the init() call in initData; the later isConsentRequired and
     * requestConsent calls in initView and showNoResultDialog share this instance.
     */
    private val cmpHelper: CmpHelper by lazy {
        CmpHelper(this)
    }
    /**
     * tabTitles and fragments are parallel lists whose index 0 backs the only tab; initData fills
     * both and initView reads tabTitles[0], so initView throws an index error if it runs before
     * initData has added the title.
     */
    private var tabTitles: MutableList<String> = mutableListOf()
    private val fragments = mutableListOf<Fragment>()
    private var noResultDialog: NoResultDialog? = null
    private lateinit var newFuncDialog: NewFunctionDialog
    /**
     * One dialog is kept so showSplashBuyDialogResult can reuse it and skip when it is already
     * showing, and so onPurchasesUpdated can dismiss it; restartWithSource sets it to null so that
     * a fresh instance is created.
     */
    private var billingDialog: BasevbFragmentDialog<*>? = null
    private var billingManager: BillingManagerFactory? = null
    /**
     * Set to true when the user confirms a plan in either offer dialog, and cleared after each
     * non-null purchase update and in purchaseFlowStatus; onPurchasesUpdated runs its success
     * bookkeeping for a purchased item only while this is true.
     */
    private var isPurchasing = false
    /**
     * The product offered or chosen most recently; showDiscountBillingDialog returns while it is
     * null, and onPurchasesUpdated skips the AppsFlyer, Adjust and Firebase success reports in
     * that case.
     */
    private var selectedProduct: ProductDetails? = null
    /**
     * Maps product id to details for the discount dialog; entries are added and never removed, so
     * products from earlier queries stay in the map.
     */
    private var productDetailsMap = hashMapOf<String, ProductDetails>()
    /**
     * Held so that onResume can cancel the previous delayed check before it starts a new one,
     * which leaves at most one check pending after several quick resumes.
     */
    private var resumeJob: Job? = null
    private var waStatusObserver: WhatsStatusFileObserver? = null
    private var wbStatusObserver: WhatsStatusFileObserver? = null
    private var discountDialog: BillingBaseDialog? = null
    /**
     * Becomes true when the first fetchAndActivate completes, whether or not it succeeded; until
     * then onResume sets pendingVersionCheck instead of showing the version dialog, and the fetch
     * callback runs that deferred check and clears the flag.
     */
    private var isRemoteConfigReady = false
    private var pendingVersionCheck = false
    /**
     * Both status observers share this callback, which passes the two strings it receives on to
     * copyFileToDir in the same order; the second string is asserted non-null, so a null value
     * throws inside the observer callback.
     */
    private val fileCreateCallback =
        WhatsStatusFileObserver.OnFileCreateCallBack { fileDir, fileName ->
            copyFileToDir(fileDir, fileName!!)
        }
    /**
     * Set by showSplashBuyDialog just before products are queried, and used as a JSON key in the
     * discount dialog's analytics; it stays empty until an offer has been requested.
     */
    private var fromSource: String = ""
    /**
     * Time in milliseconds when the offer dialog opened; it is -1 until a product query succeeds
     * and is set again right after the dialog is shown, so the close event measures from that
     * moment.
     */
    private var launchTime: Long = -1
    /**
     * Tag returned when a plan is confirmed in the offer dialog; the discount dialog receives
     * planPeriod != "Monthly", which is also true while no plan has been confirmed and the tag is
     * still empty.
     */
    private var planPeriod: String = ""

    /**
     * Label for where the purchase began: fromSource when an offer has set it, otherwise
     * "FirstStart" on a first start and "Start" after that. For example, an empty fromSource with
     * isFirstStart false gives "Start".
     */
    private val startSource: String
        get() = if (!TextUtils.isEmpty(fromSource)) {
            fromSource
        } else if (isFirstStart) "FirstStart" else "Start"

    override fun layoutId(): Int {
        return R.layout.vwutsapper_activity_choose_way
    }

    /**
     * Prepares the state that initView reads: the consent helper, the version dialog, the tab
     * title and fragment, the notification channel and FCM token, and remote config.
     */
    override fun initData() {
        cmpHelper.init()
        newFuncDialog = NewFunctionDialog(this)
        SaveUtils.setIsToIos(true)
        UIUtils.init(
            application,
            876,
            "4.7.14.876",
            ToolUtil.isTestChannel(MyApplication.getContext())
        )
        // The connection flag is reset on each start, so no later screen reads a value left over
        // from an earlier run.
        SaveUtils.setIsConnected(false)
        val isFirstIn = SaveUtils.getInstance(this).getBoolean("isFirstIn", true)
        // A first start needs both stored flags to be true, and both default to true when absent.
        // showSplashBuyDialogResult clears "is_first_open_bill" and trackFirstInstall clears
        // "isFirstIn", so after either one has run, later starts are labelled "Start".
        isFirstStart =
            SaveUtils.getBooleanValue("is_first_open_bill", true) && isFirstIn
        KLog.d("isFirstShowBill:$isFirstStart    isFirstIn:$isFirstIn")
        tabTitles.add(getString(R.string.wuts_tab1))
        fragments.clear()
        fragments.add(ChooseTransferWayFragment.newInstance())

        initNotificationAndFcm()
        ToIosApplication.isDebug = false
        initRemoteConfig()
    }

    /**
     * Creates the notification channel where supported, turns on Firebase Analytics collection and
     * requests the FCM token. An exception thrown synchronously is logged so that start-up goes
     * on; a failure of the asynchronous token task is handled inside its own listener.
     */
    private fun initNotificationAndFcm() {
        try {
            // Notification channels exist only from API 26 (O); older versions skip the channel
            // and still go on to request the token.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Create channel to show notifications.
                val channelId = getString(R.string.default_notification_channel_id)
                val channelName = getString(R.string.default_notification_channel_name)
                val notificationManager =
                    getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                val soundUri =
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                val notificationChannel = NotificationChannel(
                    channelId,
                    channelName, NotificationManager.IMPORTANCE_HIGH
                )
                notificationChannel.setSound(
                    soundUri, AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build()
                )
                notificationChannel.enableVibration(true)
                notificationChannel.lockscreenVisibility =
                    Notification.VISIBILITY_PUBLIC
                notificationChannel.enableLights(true)
                notificationChannel.setShowBadge(true)
                notificationManager.createNotificationChannel(
                    notificationChannel
                )
            }
            val firebaseAnalytics = FirebaseAnalytics.getInstance(applicationContext)
            firebaseAnalytics.setAnalyticsCollectionEnabled(true)
            // The token arrives asynchronously. On failure it is only logged and the listener
            // returns, so neither EventManager nor Adjust gets it. On success it is passed on with
            // !isLicencePassed, which reads the shared companion flag as it stands when the
            // callback runs.
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task: Task<String?> ->
                if (!task.isSuccessful) {
                    Log.w(
                        TAG,
                        "Firebase Fetching FCM registration token failed",
                        task.exception
                    )
                    return@addOnCompleteListener
                }
                val token = task.result
                EventManager.getInstance(UIUtils.getContext()).updateFirebaseToken(token!!, !isLicencePassed)
                val msg = "Firebase token:$token"
                KLog.d(TAG, msg)
                Adjust.setPushToken(token, UIUtils.getContext())
            }
        } catch (e: Exception) {
            KLog.e(TAG, "Firebase Message error:$e")
        }
    }

    /**
     * Sets a one-hour minimum fetch interval and registers the XML defaults, then fetches and
     * activates. The completion listener runs on success and on failure alike, so the saved plan
     * ids are either fetched values or the values already active or in the defaults.
     */
    private fun initRemoteConfig() {
        val remoteConfig = Firebase.remoteConfig
        val configSettings = remoteConfigSettings {
            minimumFetchIntervalInSeconds = 3600
        }
        remoteConfig.setConfigSettingsAsync(configSettings)
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
        remoteConfig.fetchAndActivate()
            .addOnCompleteListener { task ->
                isRemoteConfigReady = true
                if (task.isSuccessful) {
                    val updated = task.result
                    KLog.d("remoteConfig", "Config params updated: $updated")
                } else {
                    KLog.d("remoteConfig", "Config params fail")
                }
                val value1 = remoteConfig.getString("month_plan_id")
                val value2 = remoteConfig.getString("quarter_plan_id")
                KLog.d("remoteConfig", "value1=$value1 value2=$value2 ")
                saveTestPlanIds(
                    value1,
                    value2
                )
                // The deferred check runs only when onResume has asked for it and "isFirstIn" is
                // false; the pending flag is then cleared whether or not the dialog ran.
                if (pendingVersionCheck && !SaveUtils.getInstance(this).getBoolean("isFirstIn", true)) {
                    showNewVersionDialog()
                }
                pendingVersionCheck = false
            }
        // Real-time updates activate the new values and save both plan ids again, separately from
        // the one-time fetch above; an update error is only logged.
        remoteConfig.addOnConfigUpdateListener(object : ConfigUpdateListener {
            override fun onUpdate(configUpdate: ConfigUpdate) {
                remoteConfig.activate().addOnCompleteListener {
                    saveTestPlanIds(
                        remoteConfig.getString("month_plan_id"),
                        remoteConfig.getString("quarter_plan_id")
                    )
                }
            }

            override fun onError(error: FirebaseRemoteConfigException) {
                KLog.d("remoteConfig", "Config update fail: $error")
            }
        })
    }

    /**
     * Sets up the single non-swipeable tab, then branches on the stored licence acceptance.
     * Without it, the licence panel, the privacy text and the no-result dialog are shown. With it,
     * storage permission is requested and the consent flow runs before the in-app update check.
     */
    override fun initView() {
        viewPage.adapter = TabPagerAdapter(this)
        viewPage.isUserInputEnabled = false
        viewPage.offscreenPageLimit = 2
        addTab(tabTitles[0], R.drawable.vwutsapper_selector_tab1)
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                if (tab != null) {
                    viewPage.setCurrentItem(tab.position, false)
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {}
            override fun onTabReselected(tab: TabLayout.Tab?) {}
        })
        viewBottom.visibility = View.GONE

        // Stored in the companion object, so loadInitData, the FCM callback and the purchase
        // tracking read the value set here on each initView.
        isLicencePassed =
            SaveUtils.getInstance(this).getBoolean("licence_pass_240228", false)
        if (!isLicencePassed) {
            licenceDialog.visibility = View.VISIBLE
            initPrivacyText()
        } else {
            requestStoragePermission()
            licenceDialog.visibility = View.GONE
            // While consent is requested, a loading dialog covers the screen. Success and error
            // both go on to the update check, while onOpen only removes the loading dialog because
            // the consent form is then on screen.
            if (cmpHelper.isConsentRequired()) {
                showLoadingDialog()
                cmpHelper.requestConsent(object : CmpHelper.Callback {
                    override fun onSuccess() {
                        dismissLoadingDialog()
                        checkInAppUpdate()
                    }

                    override fun onError() {
                        dismissLoadingDialog()
                        checkInAppUpdate()
                    }

                    override fun onOpen() {
                        dismissLoadingDialog()
                    }
                })
            } else {
                checkInAppUpdate()
            }
        }
        // The start button is enabled only while the licence box is ticked; onLinceseOk checks the
        // box again on its own.
        cb_licence.setOnCheckedChangeListener { clickView, isChecked ->
            btn_start.setEnabled(isChecked)
        }
        // Listens until DESTROY for restart requests. Each event posts an exit event naming the
        // activity to keep open, or an empty name when there is none, and only events with
        // isCloseApp relaunch this screen after a short delay.
        RxBus.getInstance().register(
            RestartAppEvent::class.java,
            bindUntilEvent(ActivityEvent.DESTROY)
        ) { event: RestartAppEvent ->
            BaseApplication.getAppContext()
                .postExitEvent(event.noCloseActName ?: "")
            if (event.isCloseApp) {
                launch {
                    restartActivityAfterDelay()
                }
            }
        }
        // On Android 11 and later, a missing all-files access clears the stored storage flag on
        // every start; a grant is recorded through onActivityResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
            SaveUtils.saveHasStoragePermission(false)
        }
        // AppsFlyer starts here, and the Adjust upload check follows in a coroutine after its own
        // one-second delay.
        initAppsFlyer()
        launch {
            checkAdjustUpload()
        }
    }

    /**
     * AppsFlyer is started only when the app config says it has AppsFlyer; OAID collection is
     * turned on before start is called.
     */
    private fun initAppsFlyer() {
        if (AppKeyAndIdConfig.getInstance().isHasAppsflyer) {
            AppsFlyerLib.getInstance().setCollectOaid(true)
            AppsFlyerLib.getInstance().start(this)
        }
    }

    /**
     * Runs after storage permission is granted. It starts application init, migrates older data on
     * Android 11+, refreshes saved document URI permissions, sends device and A/B events on a
     * background executor, schedules the discount dialog, starts the status observers when enabled
     * and connects the billing manager. A repeated successful permission callback runs it again,
     * adding the RxBus registration and the billing listener once more.
     */
    private fun loadInitData() {
        MyApplication.getInstance().startInitTask()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val hadInit = SaveUtils.getInstance(UIUtils.getContext()).getBoolean("init_to_android11", false)
            // Migration happens once, only on Android 11+, without all-files access, with a known
            // phone number and when it has not been done yet. Example: no access, a non-empty
            // number and the flag false lead to migrating; any other combination sets the flag, so
            // the check is not repeated even if a number shows up later.
            val isExternal = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()
            val hasNumber = !TextUtils.isEmpty(getPhoneNumber())
            val needResetPath =  isExternal && hasNumber && !hadInit
            KLog.d(
                TAG,
                "needResetPath--" + needResetPath + " isExternal--" + isExternal + "   Number--" + hasNumber + "   hadInit--" + !hadInit
            )
            if (needResetPath) {
                migrateOldAppData()
            } else {
                SaveUtils.getInstance(UIUtils.getContext()).putBoolean("init_to_android11", true)
            }
        }
        // When refreshing the saved URI permission throws a SecurityException, the stored
        // permission is released instead of letting start-up fail.
        try {
            DocumentFileHelper.refreshUriPermission(context)
        } catch (e: SecurityException) {
            DocumentFileHelper.releaseUriPermission(context)
        }
        // Device logging, Sparrow and tracking setup, directory creation and A/B grouping run on
        // the shared executor, off the main thread.
        GlobalExecutorService.execute(Runnable {
            Log.e(
                TAG,
                "initDataApi: VersionCode--" + ToolUtil.getVersionCode(this@ChooseTransferWayWithFunctionActivity) + "  device info:" + ToolUtil.getDeviceName() +
                        " " + ToolUtil.getChannel(UIUtils.getContext()) + " " +
                        UidUtil.getDeviceId(UIUtils.getContext()) +
                        " osVersion:" + ToolUtil.getBuildVersion()
            )
            SparrowAnalytics.getInstance()
                .init()
            SparrowAnalytics.getInstance()
                .collectBaseInfo()
            TrackingHelper.setReturningUser(isLicencePassed)
            TrackingHelper.initialize()
            TrackingHelper.trackAppStart()
            TrackingHelper.trackDeviceInfo()
            FileUtils.saveIosBackupDir()
            FileUtils.createDir(
                BaseApplication.getAppContext().getWhatsAppDataPath()
            )

            val country = ToolUtil.getCountryByIms()
            KLog.d("CountryByIms", "Country:$country")
            // Within the time-price test, a user goes to group A ("A_Sub_User") only when the
            // stored setting does not require bought time and the test flag is on; every other
            // user in the test is reported as group B.
            if (ABTestUtils.isOpenTimePriceABTest) {
                if (!SaveUtils.isFromNetNeedBuyTime() && ABTestUtils.timePriceFlag) {
                    sendEvent("A_Sub_User", "")
                } else {
                    sendEvent("B_Times_User", "")
                }
            }

        })

        // Users who accepted the licence get the discount check 400 ms later, switched to the main
        // thread; showDiscountBillingDialog itself decides whether anything appears.
        if (isLicencePassed) {
            launch {
                delay(400)
                withContext(Dispatchers.Main) { showDiscountBillingDialog() }
            }
        }

        // Each WA/WB change event rebuilds the observers; startWhatsStatusObservers stops the old
        // pair first, so each directory keeps a single observer.
        RxBus.getInstance()
            .register(
                WhatsStatusWaWbChangeEvent::class.java,
                bindUntilEvent(ActivityEvent.DESTROY)
            ) { event: WhatsStatusWaWbChangeEvent? ->
                KLog.d("WhatsStatusWaWbChangeEvent")
                startWhatsStatusObservers()
            }
        val enabledWe = SaveUtils.isOpenWhatsStatus()
        if (enabledWe) {
            startWhatsStatusObservers()
        }

        // 初始化订阅管理
        billingManager = MyApplication.getInstance().billingManager
        // The listener is registered before queryPurchases is called, so whatever the query
        // reports through it is handled in onPurchasesUpdated.
        if (billingManager != null) {
            billingManager!!.setBillingUpdatesListener(TAG, this)
        }
        if (billingManager != null) {
            billingManager!!.queryPurchases()
        }

    }

    /**
     * Builds the "accept privacy and user agreement" text with two blue, tappable links, shows it
     * and then opens the no-result dialog. The link row is laid out horizontally only when the
     * policy URL is the bundled asset page, and vertically for any other URL.
     */
    private fun initPrivacyText() {
        if (ToolUtil.getPolicyUrlByLanguage() == "file:////android_asset/to_ios_privacy_policy.html") {
            linePo.orientation = LinearLayout.HORIZONTAL
        } else {
            linePo.orientation = LinearLayout.VERTICAL
        }

        val content1 = UIUtils.getString(R.string.i_accept) + " "
        val content2 = " " + UIUtils.getString(R.string.and) + " "
        val content3 = UIUtils.getString(R.string.privacy_agreement)
        val content4 = UIUtils.getString(R.string.user_agreement)
        val totalStr = content1 + content3 + content2 + content4
        // Span ranges come from the lengths of the pieces. With content1 at 9 characters, content3
        // at 14 and content2 at 5, the privacy link covers 9 to 23 and the user-agreement link
        // starts at 9 + 14 + 5 = 28 and runs for the length of content4.
        val spannableString = SpannableString(totalStr)
        try {

            spannableString.setSpan(
                ForegroundColorSpan(
                    ContextCompat.getColor(
                        applicationContext,
                        R.color.color_338DFC
                    )
                ), content1.length, content1.length + content3.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            spannableString.setSpan(
                UnderlineSpan(),
                content1.length,
                content1.length + content3.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            spannableString.setSpan(
                object : ClickableSpan() {
                    // Each link opens its agreement page through openWithWeb, with a URL picked
                    // for the current language, under the matching title string.
                    override fun onClick(widget: View) {
                        this@ChooseTransferWayWithFunctionActivity.openWithWeb(this@ChooseTransferWayWithFunctionActivity,
                            R.string.privacy_agreement,
                            ToolUtil.getPolicyUrlByLanguage()
                        )
                    }

                    override fun updateDrawState(ds: TextPaint) {
                        ds.color = ContextCompat.getColor(
                            this@ChooseTransferWayWithFunctionActivity.applicationContext,
                            R.color.color_338DFC)
                        //去掉下划线
                        ds.isUnderlineText = false
                        //underline 下划线，false为不显示
                    }
                },
                content1.length,
                content1.length + content3.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            spannableString.setSpan(
                ForegroundColorSpan(
                    ContextCompat.getColor(
                        applicationContext,
                        R.color.color_338DFC
                    )
                ),
                content1.length + content3.length + content2.length,
                content1.length + content3.length + content2.length + content4.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            spannableString.setSpan(
                UnderlineSpan(),
                content1.length + content3.length + content2.length,
                content1.length + content3.length + content2.length + content4.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            spannableString.setSpan(
                object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        this@ChooseTransferWayWithFunctionActivity.openWithWeb(this@ChooseTransferWayWithFunctionActivity,
                            R.string.user_agreement,
                            ToolUtil.getUserUrlByLanguage()
                        )
                    }

                    override fun updateDrawState(ds: TextPaint) {
                        ds.color = ContextCompat.getColor(
                            this@ChooseTransferWayWithFunctionActivity.applicationContext,
                            R.color.color_338DFC)
                        //去掉下划线
                        ds.isUnderlineText = false
                        //underline 下划线，false为不显示
                    }
                },
                content1.length + content3.length + content2.length,
                content1.length + content3.length + content2.length + content4.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

        } catch (e: Exception) {
            // A span error is logged and the text is still set below, so the dialog appears even
            // if some styling is missing.
            e.printStackTrace()
            KLog.e("e:$e")
        }
        tv_privacy.text = spannableString
        tv_privacy.movementMethod = LinkMovementMethod.getInstance()
        showNoResultDialog()
    }

    /**
     * Writes the done flag before the coroutine starts, so migration is attempted at most once,
     * even if copying fails or the app closes midway. The key file for the phone number and the
     * old data folder are copied from fixed paths under the SD card directory; each copy is
     * skipped when its source does not exist, and nothing is copied for an empty number.
     */
    private fun migrateOldAppData() {
        SaveUtils.getInstance(UIUtils.getContext()).putBoolean("init_to_android11", true)
        launch {
            val phoneNumber = this@ChooseTransferWayWithFunctionActivity.getPhoneNumber()
            if (!TextUtils.isEmpty(phoneNumber)) {
                val oldKeyPath =
                    File(FileUtils.getSDCardDir().path + "/examplesoft/whutsapper/key_wutsapper_$phoneNumber")
                val oldDataPath =
                    File(FileUtils.getSDCardDir().path + "/wutstoandroid/whutsapper")
                if (oldKeyPath.exists()) {
                    FileUtils.copyDescFile(oldKeyPath, FileUtils.getPathKeyToIos(phoneNumber))
                }
                if (oldDataPath.exists()) {
                    FileUtils.copyFolder(oldDataPath, File(FileUtils.getToAndStorageDir()))
                }
            }
        }
    }

    /**
     * Routes results by request code: one code records whether storage access was granted, another
     * requests permissions again, and any other result goes to the fragment on the current page,
     * but only when the index is in range and that fragment is added, attached and visible.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 900121) {
            SaveUtils.saveHasStoragePermission(resultCode == Activity.RESULT_OK)
        } else if (2020 == requestCode) {
            requestStoragePermission()
        } else if (viewPage.currentItem < fragments.size) {
            val fragment = fragments[viewPage.currentItem]
            if (fragment.isAdded && !fragment.isDetached && fragment.isVisible) {
                @Suppress("DEPRECATION")
                fragment.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    /**
     * The crash-log upload check starts only when OSS upload is enabled, and it waits 500 ms
     * before reading its flag.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (OssUploadType.isEnabled()) {
            launch {
                checkOssUpload()
            }
        }
    }

    /**
     * Handles the licence button. The tap is tracked even when the box is not ticked. When ticked,
     * acceptance is stored, the panel gives way to the main layout, the event dialog and image
     * download start, and then the update check and the version and offer flow run. Otherwise a
     * dialog asks the user to tick the box, and its button only dismisses it.
     */
    fun onLinceseOk(view: View) {
        TrackingHelper.trackLicenceAccepted()
        if (cb_licence.isChecked) {
            SaveUtils.getInstance(this)
                .putBoolean("licence_pass_240228", true)
            licenceDialog.visibility = View.GONE
            mainLayout.visibility = View.VISIBLE
            EventManager.getInstance(context)
                .showEventDialog(supportFragmentManager)
            EventManager.getInstance(UIUtils.getContext()).downloadEventImage()
            checkInAppUpdate()
            showNewVersionDialog()
        } else {
            showDialog(
                UIUtils.getString(R.string.wutsapper_license_check),
                "",
                UIUtils.getString(R.string.ok),
                null
            ) { v: View? ->
                if (mDialog != null) {
                    mDialog!!.dismiss()
                }
            }
        }
    }

    override fun onBillingClientSetupFinished() {}

    /**
     * A null list changes nothing, not even isPurchasing or the dialogs. An empty list stores "not
     * purchased" and sends non_purchased. For a non-empty list, each item in state 1, which is the
     * billing library's PURCHASED state, is reported; the full success handling runs only while
     * isPurchasing is true.
     */
    override fun onPurchasesUpdated(purchases: List<Purchase>?) {
        if (purchases != null) {
            // The purchased flags turn true as soon as the list has any entry, whatever its state.
            UIUtils.setIsPurchased(purchases.size > 0)
            SaveUtils.saveIsBuySku(purchases.size > 0)
            if (purchases.isNotEmpty()) {
                for (purchase in purchases) {
                    if (purchase.purchaseState == 1) {
                        if (!TextUtils.isEmpty(purchase.orderId)) {
                            val mOrderId = purchase.orderId
                            // An order id containing ".." counts as a re-purchase; any other order
                            // id, and an empty one, counts as a first purchase.
                            if (mOrderId.contains("..")) {
                                sendEvent("purchased", "re_purchsed")
                            } else {
                                sendEvent("purchased", "first_purchased")
                            }
                        } else {
                            sendEvent("purchased", "first_purchased")
                        }
                        // Each purchased item that is not auto-renewing sends unsubscribe_user,
                        // even outside a purchase started here.
                        if (!purchase.isAutoRenewing) {
                            sendEvent("unsubscribe_user", "")
                        }
                        if (isPurchasing) {
                            sendEvent("Subscribed_User", "")
                            sendEvent("Open_Screen_Buy_Success", "")
                            sendEvent("Subscribed_Sku", purchase.products[0])
                            // The leave-coupon percent is cleared, and the received coupon percent
                            // maps 10 to Purchase_90_Success, 20 to Purchase_80_Success and 30 to
                            // Purchase_70_Success, with no event for other values; it is then
                            // reset to -1, so the coupon is counted for one purchase only.
                            SaveUtils.saveLeaveCouponPercent(-1)
                            val percent: Int = SaveUtils.hadReceiveCouponPercent()
                            KLog.d("LeaveUserCouponDialog percent=$percent")
                            when (percent) {
                                10 ->
                                    DataAnalyticsUtil.sendEvent("Purchase_90_Success")

                                20 ->
                                    DataAnalyticsUtil.sendEvent("Purchase_80_Success")

                                30 ->
                                    DataAnalyticsUtil.sendEvent("Purchase_70_Success")

                                else -> {}
                            }
                            SaveUtils.saveHadReceiveCouponPercent(-1)


                            // The label comes from the first product id. For "wa_wb_year" it is
                            // "wawb" in both modes. For "wa_year", and for ids without "wa_", it
                            // is "wb" in business mode and "wa" otherwise.
                            if (SaveUtils.isTransBusiness() == 1) {
                                sendEvent(
                                    AppAnalytics.wb_Purchase_Done,
                                    if (purchase.products[0].contains("wa_"))
                                        if (purchase.products[0].contains("wb_")) "wawb" else "wb"
                                    else "wb"
                                )
                            } else {
                                sendEvent(
                                    AppAnalytics.wa_Purchase_Done,
                                    if (purchase.products[0].contains("wa_")) {
                                        if (purchase.products[0].contains("wb_")) {
                                            "wawb"
                                        } else {
                                            "wa"
                                        }
                                    } else "wa"
                                )
                            }
                            SaveUtils.getInstance(UIUtils.getContext())
                                .putString(
                                    "purchaseToken", purchase.purchaseToken
                                )
                            // Each purchase completed in this flow has its token passed to
                            // consumeAsync when a billing manager is present; the purchase token
                            // is also stored under "purchaseToken".
                            if (billingManager != null) {
                                billingManager!!.consumeAsync(purchase.purchaseToken)

                            }
                            val skuName = purchase.products[0].toString()
                            // Use counts are multiplied by the purchase quantity: "x_number_3"
                            // bought with quantity 2 writes "6" to the encrypted file.
                            if (skuName.contains("_number")) {
                                KLog.d("use buy time sku:$skuName")
                                var day = 1
                                try {
                                    val list = skuName.split("_")
                                    if (list.isNotEmpty()) {
                                        day = StringUtils.toInt(list.last(), -1)
                                        if (day <= 0){
                                            day = 1
                                        }
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                    day = 1
                                }
                                // The use count is the last "_"-separated token of the SKU id, so
                                // "x_number_3" gives 3. A token that does not parse falls back to
                                // -1, and that, like any value of zero or below, is forced to 1.
                                // An exception during the split also gives 1.
                                EncryptedFileUtil.writeToEncryptedFile((day * purchase.quantity).toString())
                            }
                            // The product id "lifetime" writes 2147483647, the largest Int, as the
                            // use count; showSplashBuyDialog treats any count above zero as a
                            // reason not to show the offer.
                            if (skuName == "lifetime") {
                                KLog.d("use all time sku:$skuName")
                                EncryptedFileUtil.writeToEncryptedFile("2147483647")
                            }
                            // Skipped when no product was selected, so purchases without a prior
                            // offer query are not reported to these trackers.
                            selectedProduct?.let {
                                AppFlyerEventHelper.addBuySuccessActionToFlyer(
                                    UIUtils.getContext(),
                                    it,
                                    purchase
                                )
                                AdjustHelper.uploadTrackEvent(purchase, it)
                                FirebaseAnalyticsUtil.sendEvent("In_app_purchase_success", it)
                            }

                            OrderManager.getInstance().saveOrder(
                                purchase.products[0], purchase.originalJson, purchase.signature
                            )

                            // BasePlanID prefers the stored plan id and falls back to the first
                            // product id. startSource is used both as a key with an empty value
                            // and as the value of "action".
                            try {
                                val json = JSONObject()
                                if (!StringUtils.isEmpty(SaveUtils.getBuySkuPlanId())) {
                                    json.put("BasePlanID", SaveUtils.getBuySkuPlanId())
                                } else {
                                    json.put("BasePlanID", purchase.products[0])
                                }
                                json.put("Campaign", EventManager.getInstance(UIUtils.getContext()).testPlanTitle)
                                json.put("SkuID", purchase.products[0])
                                json.put("order_num", purchase.orderId)
                                json.put(startSource, "")
                                json.put("action", startSource)
                                SparrowAnalytics.getInstance()
                                    .collect("PurchaseSuccess", json)
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                            // PurchaseTimes records how often the buy dialog had been shown up to
                            // this purchase.
                            val count = SaveUtils.getBillDialogShowCount()
                            AppAnalyticsUtil.getInstance()
                                .collectEvent("PurchaseTimes",  count.toString())

                        }
                    }
                }
            } else {
                sendEvent("non_purchased", "")
            }
            isPurchasing = false
        }
        // Any non-empty update closes the open offer dialogs, even one that holds no purchased
        // item.
        if (purchases != null && purchases.isNotEmpty()) {
            if (billingDialog != null && billingDialog!!.isDialogShowing()) {
                if (billingDialog != null) billingDialog!!.dismiss()
            }
            if (discountDialog != null && discountDialog!!.isDialogShowing()) {
                if (discountDialog != null) discountDialog!!.dismissDialog()
            }
        }
    }

    /**
     * The no-result dialog is dismissed before super.onDestroy, so it is not left attached to a
     * closing window; the billing manager is then told to destroy under TAG.
     */
    override fun onDestroy() {
        if (noResultDialog != null) {
            noResultDialog!!.dismiss()
        }
        if (billingManager != null) {
            billingManager!!.destroy(TAG)
        }
        super.onDestroy()
    }

    /**
     * Any flow state clears isPurchasing, so a later purchase update is not treated as one started
     * from this screen.
     */
    override fun purchaseFlowStatus(state: Int) {
        isPurchasing = false
    }

    override fun onConsumeFinished(paramString: String, paramInt: Int) {}

    /**
     * Once "isFirstIn" is false, each resume starts the version and offer flow, either at once or,
     * while remote config is not ready, through pendingVersionCheck.
     */
    override fun onResume() {
        super.onResume()
        val isFirstIn = SaveUtils.getInstance(this).getBoolean("isFirstIn", true)
        if (!isFirstIn) {
            if (isRemoteConfigReady) showNewVersionDialog()
            else pendingVersionCheck = true
        }
        // Cancelling first means several quick resumes leave one check; after 500 ms the check
        // shows the Google dialog only if the job is still active and the stored
        // "kGoogleClickCloseReShowHome" flag is true.
        resumeJob?.cancel()
        resumeJob = this@ChooseTransferWayWithFunctionActivity.lifecycleScope.launch {
            delay(500)
            if (isActive && SaveUtils.getInstance(this@ChooseTransferWayWithFunctionActivity).getBoolean(
                    "kGoogleClickCloseReShowHome",
                    false
                )
            ) {
                KLog.d("--------showGoogleDialog-Home")

                ActivityRunner.showGoogleDialog(
                    this@ChooseTransferWayWithFunctionActivity
                ) {
                }
            }
        }

    }

    /**
     * onStart registers this activity under TAG again, after onStop has called destroy(TAG) on the
     * same manager.
     */
    override fun onStart() {
        super.onStart()
        if (billingManager != null) {
            billingManager!!.setBillingUpdatesListener(TAG, this)
        }
    }

    override fun onStop() {
        super.onStop()
        if (billingManager != null) {
            billingManager!!.destroy(TAG)
        }
    }

    /**
     * Asks with request code 1 for the permission set that fits the API level. On success the
     * grant is saved, device info is reported and loadInitData runs; on failure only the denial
     * and device info are recorded, so billing, observers and the discount check are not set up.
     */
    fun requestStoragePermission() {
        requestPermission(1, object : PermissionListener {
            override fun permissionSuccess() {
                SaveUtils.getInstance(this@ChooseTransferWayWithFunctionActivity)
                    .putBoolean("permission_granted", true)
                reportDeviceInfo()
                loadInitData()
            }

            override fun permissionFail() {
                SaveUtils.getInstance(this@ChooseTransferWayWithFunctionActivity).putBoolean("permission_granted", false)
                reportDeviceInfo()
            }
        }, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) mediaPermissions else basicPermissions)
    }

    /**
     * Checks run in this order: the activity is still alive, no history SKU bought without login,
     * not Russia, at least two confirms stored, and a selected product. The chosen product is
     * added to the map, and the dialog is built, wired to start purchases and shown.
     */
    private fun showDiscountBillingDialog() {
        if (isFinishing || isDestroyed) return
        val isBuyHistorySku = SaveUtils.isBuyHistorySku()
        var showBill = isBuyHistorySku && !UserUtils.isLogin()
        KLog.d("showDiscountBillingDialog", "isBuyHistorySku $showBill")
        if (showBill) {
            return
        } else if (CountryHelper.isRussiaCountry()) {
            KLog.d("showDiscountBillingDialog", "isRussiaCountry ")
            return
        }
        val serialNumber = SaveUtils.getInstance().getInt("DiscountNumber", 0)
        // DiscountNumber counts confirms in the main offer dialog, so the discount appears only
        // from the second confirm on: after one confirm the stored value is 1 and this returns.
        if (serialNumber < 2) return

        selectedProduct?:return
        productDetailsMap[selectedProduct!!.productId] = selectedProduct!!
        val dialog = BillingDialogFactory.createDiscountDialog(
            this@ChooseTransferWayWithFunctionActivity
        )
        discountDialog = dialog
        // onBuy always sends Open_Screen_Buy and sets isPurchasing. Only with a selected product
        // and a non-empty token does it record SubscribeCart, notify AppsFlyer, start the purchase
        // flow and record SubscribePayment.
        dialog.setup(this@ChooseTransferWayWithFunctionActivity, object : BillingBaseDialog.BillingDialogCallback {
            override fun onBuy(buySkuId: String, newSkuToken: String, percent: String) {
                sendEvent("Open_Screen_Buy", "")
                isPurchasing = true
                if (selectedProduct != null && newSkuToken.isNotEmpty()) {
                    try {
                        val json = JSONObject()
                        //根据newSkuToken的值获取对应的BaseId
                        val data =
                            SkuDetailBean.jsonToSkuDetail(selectedProduct.toString())
                        // The base plan is found by matching newSkuToken against the offer tokens
                        // parsed from selectedProduct's string form; when nothing matches,
                        // BasePlanID is left out of the event.
                        val list = data.subscriptionOfferDetails
                        for (item in list!!) {
                            if (item.getOfferIdToken() == newSkuToken) {
                                json.put("BasePlanID", item.getBasePlanId())
                            }
                        }
                        json.put("Campaign", EventManager.getInstance(UIUtils.getContext()).testPlanTitle)
                        json.put("SkuID", selectedProduct!!.productId)
                        json.put(fromSource, "")
                        AppAnalyticsUtil.getInstance()
                            .collectEvent("SubscribeCart", json)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    AppFlyerEventHelper.addBuyActionToFlyer(
                        UIUtils.getContext(),
                        selectedProduct!!
                    )
                    billingManager?.initiatePurchaseFlow(
                        this@ChooseTransferWayWithFunctionActivity,
                        selectedProduct!!,
                        newSkuToken
                    )
                    try {
                        val json = JSONObject()
                        val data =
                            SkuDetailBean.jsonToSkuDetail(selectedProduct.toString())
                        val list = data.subscriptionOfferDetails
                        for (item in list!!) {
                            if (item.getOfferIdToken() == newSkuToken) {
                                json.put("BasePlanID", item.getBasePlanId())
                            }
                        }
                        json.put("Campaign", EventManager.getInstance(UIUtils.getContext()).testPlanTitle)
                        json.put("SkuID", selectedProduct!!.productId)
                        json.put(fromSource, "")
                        AppAnalyticsUtil.getInstance()
                            .collectEvent("SubscribePayment",  json)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }

            override fun onCancel() {}
            override fun onLogin() {}
            override fun onUnsupportedLogin() {}
        }, false)
        // Only the product map is passed; the product list argument is empty.
        dialog.setProductData(listOf(), productDetailsMap, planPeriod != "Monthly", false, false,0)
        dialog.showDialog(supportFragmentManager, "")
    }

    /**
     * Confirm dismisses the dialog and then either runs the consent flow, which ends in the update
     * check, or requests storage permission. Cancel finishes the activity, and so does the back
     * key; the key listener returns false, so normal key handling still follows.
     */
    private fun showNoResultDialog() {
        noResultDialog = NoResultDialog(this)
        noResultDialog!!.setOnNoResultListener(object : BaseDialogs.NoResultListener {
            override fun onConfirm() {
                if (noResultDialog != null) {
                    noResultDialog!!.dismiss()
                }
                if (cmpHelper.isConsentRequired()) {
                    showLoadingDialog()
                    cmpHelper.requestConsent(object : CmpHelper.Callback {
                        override fun onSuccess() {
                            dismissLoadingDialog()
                            checkInAppUpdate()
                        }

                        override fun onError() {
                            dismissLoadingDialog()
                            checkInAppUpdate()
                        }

                        override fun onOpen() {
                            dismissLoadingDialog()
                        }
                    })
                } else {
                    requestStoragePermission()
                }
            }

            override fun onCancel() {
                finish()
            }
        })
        if (noResultDialog != null) {
            noResultDialog!!.setOnKeyListener { dialog: DialogInterface, keyCode: Int, event: KeyEvent? ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    finish()
                }
                false
            }
        }
        if (noResultDialog != null) {
            noResultDialog!!.show()
        }
    }

    /**
     * Public entry that clears the shared shown flag and the cached dialog, so the offer can open
     * again with the given source.
     */
    fun restartWithSource(from: String) {
        splashDialogShown = false
        billingDialog = null
        showSplashBuyDialog(from)
    }

    /**
     * Returns while the licence panel is visible, after a purchase, once the offer has been shown
     * in this process, when logged in, or when the encrypted use count is above zero. Example: a
     * stored "6" returns here, while an unreadable file gives -1 and goes on to the product query.
     */
    private fun showSplashBuyDialog(from: String) {
        if (licenceDialog.visibility == View.VISIBLE) return
        KLog.e(
            TAG,
            "initDataApi: VersionCode--" + ToolUtil.getVersionCode(this@ChooseTransferWayWithFunctionActivity) + "  device info:" + ToolUtil.getDeviceName() +
                    " " + ToolUtil.getChannel(UIUtils.getContext()) + " " + UidUtil.getDeviceId(
                UIUtils.getContext()
            ) +
                    " osVersion: " + ToolUtil.getBuildVersion()
        )
        val totalTime = StringUtils.toInt(EncryptedFileUtil.readEncryptedFile(), -1)
        val buySku = SaveUtils.isBuySku().toString()
        val hadShow = splashDialogShown
        val isLogin = UserUtils.isLogin()
        KLog.d("isBuySku=$buySku hadShow=$hadShow  useTime=$totalTime isLogin=$isLogin")
        if (SaveUtils.isBuySku() || splashDialogShown || UserUtils.isLogin() || totalTime > 0) {
            return
        }
        fromSource = from
        if (splashDialogShown) return
        billingManager = MyApplication.getInstance().billingManager

        if (billingManager != null) {
            billingManager!!.setBillingUpdatesListener(TAG, this)
        }
        if (billingManager != null) {
            // Queries the yearly gold SKU and the event's lifetime SKU. An empty result does
            // nothing and leaves splashDialogShown false, so a later call can try again; otherwise
            // the first product is selected and the flag is set before the dialog runs.
            billingManager!!.querySkuDetailsAsync(
                listOf(AppKeyAndIdConfig.getInstance().getSKU_GOLD_YEARLY()),
                EventManager.getInstance(this).lifeTimeSku
            ) { billingResult, skuDetailsList ->
                launch {
                    if (skuDetailsList.isNotEmpty()) {
                        val product = skuDetailsList[0] as ProductDetails
                        selectedProduct = product
                        productDetailsMap[product.productId] = product
                        launchTime = System.currentTimeMillis()
                        splashDialogShown = true
                        runSplashBuyDialog(skuDetailsList, from, billingResult)
                    }
                }
            }
        }
    }

    /**
     * Watches two status directories with the shared callback; the old observers are stopped
     * first, so repeated calls do not leave duplicates.
     */
    private fun startWhatsStatusObservers() {
        waStatusObserver?.stopWatching()
        wbStatusObserver?.stopWatching()
        waStatusObserver = WhatsStatusFileObserver(
            WhatsStatusesUtil.android11BelowOldDirPath,
            fileCreateCallback
        )
        wbStatusObserver = WhatsStatusFileObserver(
            WhatsStatusesUtil.android11BelowNewDirPath,
            fileCreateCallback
        )
        KLog.d("whatsStatusFileObserver starObserver")

        waStatusObserver?.startWatching()
        wbStatusObserver?.startWatching()
    }

    /**
     * Storage permission is read on the calling thread when the copy is scheduled; the copy itself
     * runs on the shared executor with that flag.
     */
    private fun copyFileToDir(filePath: String, destDir: String) {
        // 判断权限
        val hasPermission: Boolean = hasStoragePermission()
        GlobalExecutorService.execute(
            CopyStatusFileRunnable(
                filePath, destDir, hasPermission
            )
        )
    }

    /**
     * Builds one JSON of app, device and user properties, registers it as Sensors super properties
     * and tracks the install, then records the first install. All exceptions are caught, so a
     * failure here does not stop the permission callback from going on to loadInitData.
     */
    private fun reportDeviceInfo() {
        try {
            val json = JSONObject()
            json.put("DownloadChannel", ToolUtil.getChannel(this))
            json.put("project", AppKeyAndIdConfig.getInstance().shenCeProjectName)
            json.put("tid", AppKeyAndIdConfig.getInstance().getSPARROW_TRACKID())
            json.put(
                "pid",
                NumberUtils.toLong(StringUtils.toLong(AppKeyAndIdConfig.getInstance().getAPP_ID()))
            )
            json.put("time", System.currentTimeMillis())
            json.put("distinct_id", DeviceID.get_client_id())
            json.put("pver", UIUtils.versionName)
            json.put("oszone", ToolUtil.getCurrentTimeZone())
            json.put("pbrand", "Wutsapper")
            json.put(
                "psource",
                ToolUtil.getChannel(this).lowercase(Locale.ROOT)
            )
            json.put("plang", ToolUtil.getLanguage())
            json.put("osbit", 64)
            json.put("ostype", "Android")
            json.put("oslang", ToolUtil.getDeviceDefaultLanguage())
            // "tinstall" is read before trackFirstInstall stores the install time, so on the very
            // first run it falls back to the current time.
            json.put(
                "tinstall", SaveUtils.getInstance(UIUtils.getContext()).getLong(
                    "firstInstallTime", System.currentTimeMillis()
                )
            )
            json.put("tstart", System.currentTimeMillis())
            val info = UserUtils.getLocalUserInfo()
            if (info != null) {
                json.put("uid", info.uid)
            }
            SensorsDataAPI.sharedInstance().registerSuperProperties(json)
            SensorsDataAPI.sharedInstance().trackAppInstall(json)
            TrackingHelper.trackInstall()
            // trackFirstInstall runs on every report, not only the first, and clears "isFirstIn".
            trackFirstInstall()
            val profileInfo = UserUtils.getLocalUserInfo()
            if (profileInfo != null) {
                try {
                    val profileJson = JSONObject()
                    profileJson.put("uid", profileInfo.uid)
                    SensorsDataAPI.sharedInstance().profileSet(profileJson)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Inflates a custom tab view with icon and name, then inserts it at position 0 and selects it.
     */
    private fun addTab(name: String?, resourceId: Int) {
        val view = View.inflate(this, R.layout.vwutsapper_view_tab_layout, null)
        val ivLog = view.findViewById<ImageView>(R.id.iv_logo)
        ivLog.setImageResource(resourceId)
        val tvName = view.findViewById<TextView>(R.id.tv_tab_name)
        tvName.text = name
        val tab = tabLayout.newTab()
        tab.customView = view
        tabLayout.addTab(tab, 0, true)
    }

    /**
     * Adds every returned product to the map, waits 200 ms and shows the dialog on the main
     * thread.
     */
    private suspend fun runSplashBuyDialog(skuDetailsList: List<ProductDetails>, from: String, billingResult: BillingResult) {
        for (skuDetail in skuDetailsList) {
            productDetailsMap[skuDetail.productId] = skuDetail
        }
        delay(200L)
        withContext(Dispatchers.Main) {
            showSplashBuyDialogResult(skuDetailsList, from, billingResult)
        }
    }


    /**
     * Creates the dialog once, fills it with the products, wires confirm and cancel, shows it and
     * records a page-view event; it finally clears the first-open flag read by initData.
     */
    private fun showSplashBuyDialogResult(
        skuDetailsList: List<ProductDetails>,
        from: String,
        billingResult: BillingResult
    ) {
        if (billingDialog == null) {
            billingDialog = BillingDialog.newInstance(this)
        }
        // An empty list and a dialog already on screen both stop here, and both record
        // SubscribePage_Neterror with the billing response code.
        if (skuDetailsList.isEmpty() || billingDialog!!.isDialogShowing()) {
            AppAnalyticsUtil.getInstance().collectOneEvent("SubscribePage_Neterror")
            KLog.e("Billing", "addSkuRows: onErrorResponse--" + billingResult.responseCode)
            return
        }
        // The first product starts as the selection and is used for the page-view event below;
        // confirm may replace it later.
        var skuDetails: ProductDetails? = skuDetailsList[0]
        selectedProduct = skuDetails
        setSplashDialogShown(true)
        billingDialog!!.onProductDetailsLoaded(skuDetailsList)
        billingDialog!!.setResultListener(object : BaseDialogs.Callback2<String, String>() {
            override fun onConfirm(value: String, tag: String) {
                KLog.e("---BillingCouponDialogV2 ", "tag $tag")
                planPeriod = tag
                // Each confirm raises DiscountNumber by one, for example 0 to 1, and
                // showDiscountBillingDialog reads that count.
                val sharePreference: Int = SaveUtils.getInstance().getInt("DiscountNumber", 0)
                SaveUtils.getInstance().putInt("DiscountNumber", sharePreference + 1)
                sendEvent("Open_Screen_Buy", "")
                isPurchasing = true
                // Subscriptions pass their offer token as the value; a matched lifetime product has none
                var offerToken = value
                // A "lifetime" value selects the product with that id and clears the offer token.
                // Any other value selects the last product whose id is not "lifetime": for a list
                // of yearly then lifetime, that is the yearly product.
                if ("lifetime" == value) {
                    for (skuDetail in skuDetailsList) {
                        if (skuDetail.productId == value) {
                            skuDetails = skuDetail
                            offerToken = ""
                        }
                    }
                } else {
                    for (skuDetail in skuDetailsList) {
                        if (skuDetail.productId != "lifetime") {
                            skuDetails = skuDetail
                        }
                    }
                }
                selectedProduct = skuDetails
                val subsMap: JSONObject = JSONObject()
                try {
                    // For subscriptions, BasePlanID comes from the offer whose token matches; for
                    // the one-time product it is the value itself.
                    if (!StringUtils.isEmpty(offerToken)) {
                        skuDetails?.let {
                            val subDetail = SkuDetailBean.jsonToSkuDetail(it.toString())
                            for (offerDetail: SubscriptionOfferDetail in subDetail.subscriptionOfferDetails) {
                                if (offerDetail.offerIdToken.equals(offerToken)) subsMap.put(
                                    "BasePlanID",
                                    offerDetail.basePlanId
                                )
                            }
                        }
                    } else  //one time,the BasePlanId is productId
                        subsMap.put("BasePlanID", value)
                    subsMap.put(
                        "Campaign",
                        EventManager.getInstance(UIUtils.getContext()).testPlanTitle
                    )
                    subsMap.put("SkuID", skuDetails!!.productId)
                    // The source is used as a key with an empty value, the same form as in the
                    // other purchase events.
                    subsMap.put(from, "")
                    AppAnalyticsUtil.getInstance().collectEvent("SubscribeCart", subsMap)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                AppFlyerEventHelper.addBuyActionToFlyer(
                    UIUtils.getContext(),
                    skuDetails!!
                )
                // The purchase flow starts with an empty offer token for lifetime and with the
                // matched token for subscriptions; its result arrives in onPurchasesUpdated.
                billingManager?.initiatePurchaseFlow(
                    this@ChooseTransferWayWithFunctionActivity,
                    skuDetails!!,
                    offerToken
                )
                val purchaseMap: JSONObject = JSONObject()
                try {
                    if (!StringUtils.isEmpty(offerToken)) {
                        skuDetails?.let {
                            val subDetail = SkuDetailBean.jsonToSkuDetail(it.toString())
                            for (offerDetail: SubscriptionOfferDetail in subDetail.getSubscriptionOfferDetails()) {
                                if (offerDetail.offerIdToken.equals(offerToken)) purchaseMap.put(
                                    "BasePlanID",
                                    offerDetail.basePlanId
                                )
                            }
                        }
                    } else purchaseMap.put("BasePlanID", value)
                    purchaseMap.put(
                        "Campaign",
                        EventManager.getInstance(UIUtils.getContext()).testPlanTitle
                    )
                    purchaseMap.put("SkuID", skuDetails!!.productId)
                    purchaseMap.put(from, "")
                    AppAnalyticsUtil.getInstance().collectEvent("SubscribePayment", purchaseMap)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            // Closing the offer records how many seconds it was open and then checks whether the
            // discount dialog should follow.
            override fun onCancel() {
                super.onCancel()
                // Seconds the page was open, at least 1
                AppAnalyticsUtil.getInstance().collectEvent(
                    "SubscribePageClose",
                    (if (System.currentTimeMillis() - launchTime < 1000L) 1L else (System.currentTimeMillis() - launchTime) / 1000).toString()
                )
                showDiscountBillingDialog()
            }
        })
        if (billingDialog != null) {
            billingDialog!!.showDialog(supportFragmentManager)
        }
        billingDialog!!.onProductDetailsLoaded(skuDetailsList)
        launchTime = System.currentTimeMillis()
        // In Russia only the hang-up event with the source is sent; everywhere else a page-view
        // event carries the campaign and the first product id.
        if (CountryHelper.isRussiaCountry()) {
            AppAnalyticsUtil.getInstance().collectEvent("HangUp_Purchase_Window_Russia", from)
        } else {
            val eventData: JSONObject = JSONObject()
            try {
                eventData.put(
                    "Campaign",
                    EventManager.getInstance(UIUtils.getContext()).testPlanTitle
                )
                eventData.put("SkuID", skuDetails!!.productId)
                eventData.put(from, "")
                AppAnalyticsUtil.getInstance().collectEvent("SubscribePageView", eventData)
            } catch (e3: JSONException) {
                e3.printStackTrace()
            }
        }
        // Clearing this flag makes isFirstStart false on later runs of initData.
        SaveUtils.setBooleanValue("is_first_open_bill", false)
    }

    /**
     * Shows the event dialog on this activity's fragment manager and starts the event image
     * download.
     */
    private suspend fun ChooseTransferWayWithFunctionActivity.showEventDialogAndDownload() {
        EventManager.getInstance(MyApplication.getAppContext()).showEventDialog(this.supportFragmentManager)
        EventManager.getInstance(UIUtils.getContext()).downloadEventImage()
    }

    /**
     * After 300 ms the screen is relaunched on the main thread in a new, cleared task and this
     * instance finishes; the companion flags keep their values.
     */
    private suspend fun ChooseTransferWayWithFunctionActivity.restartActivityAfterDelay() {
        delay(300)
        withContext(Dispatchers.Main) {
            val intent = Intent(MyApplication.getAppContext(), ChooseTransferWayWithFunctionActivity::class.java)
            // NEW_TASK is needed because the intent is started from the application context's
            // class reference; CLEAR_TASK removes the existing stack.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()
        }
    }

    /**
     * Waits one second after initView before the Adjust upload check runs.
     */
    private suspend fun ChooseTransferWayWithFunctionActivity.checkAdjustUpload() {
        delay(1000)
        AdjustHelper.uploadCheck()
    }

    // Uploads the pending crash log and clears the pending flag once the upload succeeds.
    private suspend fun ChooseTransferWayWithFunctionActivity.checkOssUpload() {
        // The pending flag is cleared only in onOssSuccess, so a failed upload is tried again on a
        // later start.
        delay(500)
        if (OssUploadType.shouldUploadCrashLog()) {
            val uploadTask = LogUploadTask(object : OssCallback {
                override fun onOssFailed() {
                }

                override fun onOssSuccess() {
                    OssUploadType.setShouldUploadCrashLog(false)
                }
            })
            uploadTask.upload(LogFileUtil.getCrashLogBean(""))
        }
    }

    /**
     * Reacts to real-time updates only when "month_plan_id" is among the updated keys; it then
     * activates and saves both plan ids, so a change to the quarter id alone is ignored.
     */
    class RemoteConfigListener(private val config: FirebaseRemoteConfig,
                               private val activity: ChooseTransferWayWithFunctionActivity): ConfigUpdateListener {
        override fun onError(error: FirebaseRemoteConfigException) {
            KLog.w(
                "remoteConfig",
                "Config update error with code: " + error.getCode(),
                error
            )
        }

        override fun onUpdate(updateConfig: ConfigUpdate) {
            KLog.d("remoteConfig", "Updated keys: " + updateConfig.getUpdatedKeys())
            // Activation happens only for this key, and the saved values are read after activation
            // completes, whether or not it succeeded.
            if (updateConfig.updatedKeys.contains("month_plan_id")) {
                config.activate().addOnCompleteListener {
                    onConfigFetched(config, activity, it)
                }
            }
        }

        private fun onConfigFetched(config: FirebaseRemoteConfig,
                                    activity: ChooseTransferWayWithFunctionActivity,
                                    task: Task<Boolean?>) {
            if (task.isSuccessful) {
                val updated: Boolean? = task.result
                KLog.d("remoteConfig", "Config params success: " + updated)
            } else {
                KLog.d("remoteConfig", "Config params fail")
            }
            val value1 = config.getString("month_plan_id")
            val value2 = config.getString("quarter_plan_id")
            KLog.d("remoteConfig", "value1=$value1 value2=$value2")

            activity.saveTestPlanIds(value1, value2)
        }
    }

    /**
     * Success and failure both remove the loading dialog and request storage permission; onOpen
     * only removes the loading dialog.
     */
    class LoadingDialogListener(private val activity: ChooseTransferWayWithFunctionActivity): LoadingListener{
        override fun onSuccess() {
            activity.dismissLoadingDialog()
            activity.requestStoragePermission()
        }

        override fun onFailure() {
            activity.dismissLoadingDialog()
            activity.requestStoragePermission()
        }

        override fun onOpen() {
            activity.dismissLoadingDialog()
        }

    }

    /**
     * An inner class, so it reads the activity's fragments list. Every position returns
     * fragments[0], and the item count is the list size, which is 1 after initData.
     */
    inner class TabPagerAdapter(act: FragmentActivity) :
        FragmentStateAdapter(act) {

        override fun createFragment(position: Int): Fragment {
            return when (position) {
                0 -> fragments[0]
                else -> fragments[0]
            }
        }

        override fun getItemCount(): Int {
            return fragments.size
        }
    }

    /**
     * Stores the month and quarter plan ids from remote config; called from the fetch callback and
     * both update listeners.
     */
    fun saveTestPlanIds(value1: String, value2: String) {
        SaveUtils.setTestMonthPlanId(value1)
        SaveUtils.setTestQuarterPlanId(value2)
    }

    /**
     * Marks the user as returning when "isFirstIn" is already false, stores the install time on
     * first use, sends the_first_day with a label for the days since install and then clears
     * "isFirstIn", which lets onResume start the version flow on later resumes.
     */
    private fun trackFirstInstall() {
        val isFirstIn =
            SaveUtils.getInstance(this).getBoolean("isFirstIn", true)
        TrackingHelper.setReturningUser(!isFirstIn)
        var time =
            SaveUtils.getInstance(this).getLong("firstInstallTime", -1)
        // A negative value means no install time was stored, so the current time is saved and the
        // day count starts at zero.
        if (time < 0) {
            time = System.currentTimeMillis()
            SaveUtils.getInstance(this).putLong("firstInstallTime", time)
        }
        sendEvent(
            "the_first_day",
            TrackingHelper.firstDayLabel(TimeUtil.getSubDay(time, System.currentTimeMillis()))
        )
        SaveUtils.getInstance(this).putBoolean("isFirstIn", false)
    }

    /**
     * Shows the new-version dialog once per version, then the offer; when there is no new version,
     * or it was already shown, the offer opens at once. Example: stored ",4.8" and new "4.9" shows
     * the dialog and stores ",4.8,4.9".
     */
    private fun showNewVersionDialog() {
        var hasShowDialog = false
        val newVersionInfo =
            EventManager.getInstance(UIUtils.getContext()).newVersionInfo
        if (newVersionInfo != null) {
            val hadAlertVerInfo = SaveUtils.getHadAlertVersionInfo()!!
            // Versions are tracked as a comma-joined string, and an empty version never triggers
            // the dialog.
            if (!hadAlertVerInfo.contains(newVersionInfo.version) && !TextUtils.isEmpty(
                    newVersionInfo.version
                )
            ) {
                newFuncDialog.setDialogInfo(
                    newVersionInfo.image,
                    newVersionInfo.title,
                    newVersionInfo.body,
                    newVersionInfo.button_text
                )
                newFuncDialog.show()
                // The offer follows only after the version dialog is dismissed, so the two dialogs
                // do not overlap.
                newFuncDialog.setOnDismissListener {
                    showSplashBuyDialog(if (isFirstStart) "FirstStart" else "Start")
                }
                hasShowDialog = true
                SaveUtils.saveHadAlertVersionInfo("$hadAlertVerInfo,${newVersionInfo.version}")
            }
        }
        if (!hasShowDialog) {
            showSplashBuyDialog(if (isFirstStart) "FirstStart" else "Start")
        }
    }

    /**
     * Runs only once the licence panel is gone. The dialog appears only when an update is
     * available and IMMEDIATE updates are allowed; a failed info task is ignored.
     */
    private fun checkInAppUpdate() {
        if (licenceDialog.visibility != View.GONE) return
        val appUpdateManager: AppUpdateManager = AppUpdateManagerFactory.create(this)
        val appUpdateInfoTask = appUpdateManager.appUpdateInfo
        // 检查是否有可用的新更新。
        appUpdateInfoTask.addOnCompleteListener { task: Task<AppUpdateInfo> ->
            if (task.isSuccessful) {
                // The task listener may run off the UI thread, so the dialog is posted with
                // runOnUiThread.
                val appUpdateInfo = task.result
                // 检查更新是否可用，并检查是否允许即时更新。
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && appUpdateInfo.isUpdateTypeAllowed(
                        AppUpdateType.IMMEDIATE
                    )
                ) {
                    try {
                        KLog.e("GPUpdate", "检测到应用内更新")
                        runOnUiThread { showUpdateDialog(this, appUpdateInfo, appUpdateManager) }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    companion object {

        /**
         * The basic set is used below Android 13; the media set adds notification posting and
         * image reading for Android 13 and later.
         */
        private val basicPermissions = arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_NETWORK_STATE
        )
        private val mediaPermissions = arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.READ_MEDIA_IMAGES
        )

        /**
         * Shared by all instances and kept across relaunches within the process: isFirstStart is
         * set in initData, splashDialogShown in the offer flow and restartWithSource, and
         * isLicencePassed in initView.
         */
        private var isFirstStart = true
        private var splashDialogShown = false
        private var isLicencePassed = false
        fun setSplashDialogShown(value: Boolean) {
            splashDialogShown = value
        }

        /**
         * Starts an IMMEDIATE update with request code 9001; if the flow cannot start, a toast
         * shows the old-version message.
         */
        private fun startUpdateFlow(
            appUpdateManager: AppUpdateManager,
            appUpdateInfo: AppUpdateInfo,
            activity: ChooseTransferWayWithFunctionActivity,
            view: View
        ) {
            try {
                appUpdateManager.startUpdateFlowForResult(
                    appUpdateInfo,
                    AppUpdateType.IMMEDIATE,
                    activity,
                    9001
                )
            } catch (e: Exception) {
                e.printStackTrace()
                ToastUtil.getInstance()
                    .show(UIUtils.getString(R.string.app_old_version))
            }
        }

        /**
         * Closes whatever dialog DialogUtil currently shows; the view argument is not used.
         */
        private fun dismissUpdateDialog(view: View) {
            DialogUtil.getInstance().dismissDialog()
        }

        /**
         * Builds the update dialog with an update button and a cancel button, each with its own
         * action, and shows it through DialogUtil.
         */
        private fun showUpdateDialog(
            activity: ChooseTransferWayWithFunctionActivity,
            appUpdateInfo: AppUpdateInfo,
            appUpdateManager: AppUpdateManager
        ) {
            val dialogView: View = View.inflate(activity, R.layout.vwutsapper_lay_home_update, null)
            val okButton = dialogView.findViewById<Button>(R.id.btn_dialog_ok)
            val cancelButton = dialogView.findViewById<TextView>(R.id.btn_dialog_cancel)
            okButton!!.setOnClickListener { v: View ->
                startUpdateFlow(
                    appUpdateManager,
                    appUpdateInfo,
                    activity,
                    v
                )
            }
            cancelButton!!.setOnClickListener { viewIn: View -> dismissUpdateDialog(viewIn) }
            // The cancel button and divider are hidden when the available version code exceeds 876
            // by more than 20: 900 gives 24 and hides them, while 890 gives 14 and keeps them.
            if (appUpdateInfo.availableVersionCode() - 876 > 20) {
                cancelButton.visibility = View.GONE
                dialogView.findViewById<View>(R.id.line_v).visibility = View.GONE
            }
            DialogUtil.getInstance().showDialog(dialogView, activity, false)
        }
    }
}
