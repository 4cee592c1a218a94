/*
 * Runs the start screen where the user picks a source app and a transfer direction, either toward
 * iOS or toward Android, after accepting the license terms. The two init hooks create the transfer
 * channels and wire the views. Until the license is stored as accepted, the screen shows the
 * agreement text and a dialog whose confirm button starts the permission request. Once it is
 * accepted, the permission request starts right away and the in-app update check runs. A
 * permission result of either kind reports install info, and only a grant continues into
 * `setupDataApi`, which migrates old data, starts analytics work in the background and may show
 * the event dialog. The static `licenseAccepted` flag is shared between these paths.
 */
package com.cydalin.wutsapper.android.activity

import android.Manifest
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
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
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.appsflyer.AppsFlyerLib
import com.connection.R
import com.google.android.gms.tasks.Task
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import com.trello.rxlifecycle3.android.ActivityEvent
import com.cydalin.wutsapper.android.MyApplication
import com.cydalin.wutsapper.android.view.AppMenuPopupWindows
import com.cydalin.wutsapper.android.view.TransferAppCardView
import com.cydalin.wutsapper.billing.event.EventManager
import com.ws.socialtransfer.activity.AppBaseActivity
import com.ws.socialtransfer.activity.MainToIosChannel
import com.ws.socialtransfer.util.AppUpdateDialogs
import com.ws.wutsandroid.activity.MainToAndChannel
import tracking.TrackingHelper
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mt.cydalin.baselibrary.BaseApplication
import mt.cydalin.baselibrary.bean.RestartAppEvent
import mt.cydalin.baselibrary.config.AppKeyAndIdConfig
import mt.cydalin.baselibrary.dialog.BaseNoResultDialog
import mt.cydalin.baselibrary.dialog.NoResultDialog
import mt.cydalin.baselibrary.utils.DeviceID
import mt.cydalin.baselibrary.utils.DocumentFileHelper
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.GlobalExecutorService
import mt.cydalin.baselibrary.utils.NumberUtils
import mt.cydalin.baselibrary.utils.PermissionListener
import mt.cydalin.baselibrary.utils.RxBus
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.StringUtils
import mt.cydalin.baselibrary.utils.ToolUtil
import mt.cydalin.baselibrary.utils.TransAppUtil
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog
import mt.cydalin.baselibrary.utils.sparrow.SparrowAnalytics
import org.json.JSONObject

class ChooseTransferWayActivity : AppBaseActivity() {
    companion object {
        /**
         * Held in the companion, so it outlives a single activity instance. It is re-read from
         * preferences in `initView` and later read by `setupDataApi` both for tracking and to
         * decide whether to show the event dialog.
         */
        private var licenseAccepted = false
        /**
         * Passed with request code 1 to `requestPermission` by `requestStoragePermission`.
         */
        private val storagePermissions = arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_NETWORK_STATE
        )
    }

    override fun layoutId(): Int = R.layout.wutsapper_activity_to_start_way

    private lateinit var appChooseMenu: AppMenuPopupWindows
    private lateinit var mainToAndChannel: MainToAndChannel
    private lateinit var mainToIosChannel: MainToIosChannel
    private var noResultDialog: NoResultDialog? = null

    /**
     * Press feedback: shrinks the view to 97% on both axes over 120 ms. `animationScaleUp` plays
     * the reverse animation.
     */
    private fun animationScale(view: View) {
        val scaleXAnimation = ObjectAnimator.ofFloat(view, "ScaleX", 1.0f, 0.97f, 0.97f, 0.97f)
        val scaleYAnimation = ObjectAnimator.ofFloat(view, "ScaleY", 1.0f, 0.97f, 0.97f, 0.97f)
        AnimatorSet().apply {
            playTogether(scaleXAnimation, scaleYAnimation)
            duration = 120
            start()
        }
    }

    /**
     * Shared by both transfer cards. It always returns false, so the touch is not consumed and the
     * card's click listener still fires after the scale animation.
     */
    inner class TransferTouchListener : View.OnTouchListener {
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            return when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    animationScale(v)
                    false
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    animationScaleUp(v)
                    false
                }
                else -> false
            }
        }
    }

    private fun animationScaleUp(view: View) {
        val scaleXAnimation = ObjectAnimator.ofFloat(view, "ScaleX", 0.97f, 1f, 1f, 1f)
        val scaleYAnimation = ObjectAnimator.ofFloat(view, "ScaleY", 0.97f, 1f, 1f, 1f)
        AnimatorSet().apply {
            playTogether(scaleXAnimation, scaleYAnimation)
            duration = 120
            start()
        }
    }

    /**
     * Records the first-launch time only while `isFirstIn` is still true, which is its default
     * when absent, then clears that flag. Later calls therefore keep the first stored time.
     */
    private fun markFirstLaunch() {
        if (SaveUtils.getInstance(this).getBoolean("isFirstIn", true)) {
            SaveUtils.getInstance(this).putLong("firstInstallTime", System.currentTimeMillis())
        }
        SaveUtils.getInstance(this).putBoolean("isFirstIn", false)
    }

    /**
     * Runs only when the privacy panel is hidden, meaning the license was already accepted. It
     * asks Play for update info asynchronously and shows a custom dialog only when an update is
     * available and the immediate type is allowed.
     */
    private fun checkAppUpdate() {
        if (findViewById<View>(R.id.whatsapp_privacy_ruler).visibility == View.GONE) {
            val appUpdateManager: AppUpdateManager = AppUpdateManagerFactory.create(this)
            val appUpdateInfoTask: Task<AppUpdateInfo> = appUpdateManager.appUpdateInfo
            appUpdateInfoTask.addOnCompleteListener { task: Task<AppUpdateInfo> ->
                if (task.isSuccessful) {
                    val appUpdateInfo: AppUpdateInfo = task.result
                    if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                        appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
                    ) {
                        try {
                            KLog.e(
                                "GPUpdate", "检测到应用内更新"
                            )
                            val inflate = View.inflate(this, R.layout.wutsapper_update_dialog, null)
                            val btnDialogOk = inflate.findViewById<Button>(com.connection.R.id.btn_dialog_ok)
                            val btnDialogCancel = inflate.findViewById<TextView>(com.connection.R.id.btn_dialog_cancel)
                            btnDialogOk.setOnClickListener {
                                AppUpdateDialogs.getInstance().dismiss()

                                // Starts the immediate update flow with request code 9001, using
                                // this activity as the result receiver.
                                appUpdateManager.startUpdateFlowForResult(
                                    appUpdateInfo,
                                    AppUpdateType.IMMEDIATE,
                                    this,
                                    9001
                                )
                            }
                            btnDialogCancel.setOnClickListener { AppUpdateDialogs.getInstance().dismiss() }
                            // The dialog is shown with a `false` flag and has its own cancel
                            // button.
                            AppUpdateDialogs.getInstance().show(inflate, this, false)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        }
    }

    private fun initAppsFlyer() {
        // AppsFlyer starts only when the config says this build has it, with OAID collection
        // enabled before the start call.
        if (AppKeyAndIdConfig.getInstance().isHasAppsflyer) {
            AppsFlyerLib.getInstance().setCollectOaid(true)
            AppsFlyerLib.getInstance().start(this)
        }
    }

    /**
     * Called only from a granted permission result.
     */
    private fun setupDataApi() {
        MyApplication.getInstance().startInitTask()
        Log.e(TAG, "initDataApi: VersionCode--" + ToolUtil.getVersionCode(this));
        val hasStoragePer: Boolean
        // On API 30 and above, the old-data migration is considered only once, because
        // `init_to_android11` is set on both branches.
        if (Build.VERSION.SDK_INT >= 30) {
            val initToAndroid11 =
                SaveUtils.getInstance(UIUtils.getContext()).getBoolean("init_to_android11", false)
            // Migration is needed only when all three hold: no all-files access, a non-empty phone
            // number, and no earlier init. For example, with no all-files access, a stored number
            // and the flag false, `copyOldAppData` runs.
            hasStoragePer = Build.VERSION.SDK_INT >= 30 && (!Environment.isExternalStorageManager()
                    && !TextUtils.isEmpty(getPhoneNumber()) && !initToAndroid11)
            KLog.d(
                TAG,
                "needResetPath--$hasStoragePer isExternal--${!Environment.isExternalStorageManager()}   Number--${!TextUtils.isEmpty(getPhoneNumber())}   hadInit--${!initToAndroid11}"
            )
            if (hasStoragePer) {
                copyOldAppData()
            } else {
                SaveUtils.getInstance(UIUtils.getContext()).putBoolean("init_to_android11", true)
            }
        }
        // If refreshing the stored document-tree permission throws `SecurityException`, the stored
        // grant is released instead, so the app does not keep retrying a revoked grant.
        try {
            DocumentFileHelper.refreshUriPermission(context)
        } catch (e: SecurityException) {
            DocumentFileHelper.releaseUriPermission(context)
        }
        // Analytics setup, backup-dir creation and data-dir creation run off the main thread.
        // Returning-user status comes from the static license flag.
        GlobalExecutorService.execute {
            SparrowAnalytics.getInstance().init()
            SparrowAnalytics.getInstance().collectBaseInfo()
            TrackingHelper.setReturningUser(licenseAccepted)
            TrackingHelper.initialize()
            TrackingHelper.trackAppStart()
            TrackingHelper.trackDeviceInfo()
            FileUtils.saveIosBackupDir()
            val whatsAppDataPath = BaseApplication.getInstance().getWhatsAppDataPath()
            FileUtils.createDir(whatsAppDataPath)
        }
        // For returning users the event dialog is shown after a 400 ms delay. The UI work is
        // switched to the main dispatcher because it touches the fragment manager.
        if (licenseAccepted) {
            launch {
                delay(400L)
                withContext(Dispatchers.Main) {
                    EventManager.getInstance(context)
                        .showEventDialog(supportFragmentManager)
                    val instance = EventManager.getInstance(UIUtils.getContext())
                    instance.downloadEventImage()
                }
            }
        }

    }

    /**
     * The layout direction of the license row depends on which policy URL the current language
     * resolves to: that one asset page gives a horizontal layout, and every other URL gives a
     * vertical one.
     */
    private fun setupPrivacyAgreement() {
        if ("file:////android_asset/to_ios_privacy_policy.html" == ToolUtil.getPolicyUrlByLanguage()) {
            findViewById<LinearLayout>(R.id.ll_licence)
                .orientation = LinearLayout.HORIZONTAL
        } else {
            findViewById<LinearLayout>(R.id.ll_licence)
                .orientation = LinearLayout.VERTICAL
        }

        val str_1 = UIUtils.getString(
            com.connection.R.string.i_accept
        ) + " "
        val str_2 = " " + UIUtils.getString(com.connection.R.string.and) + " "
        val str_3 = UIUtils.getString(
            com.connection.R.string.privacy_agreement
        )
        val str_4 =
            UIUtils.getString(com.connection.R.string.user_agreement)
        // Text order is accept, privacy, and, user. Span offsets are sums of the preceding part
        // lengths. With parts of length 9, 14, 5 and 14, the privacy span covers [9,23) and the
        // user span covers [28,42).
        val spannableString = SpannableString(str_1 + str_3 + str_2 + str_4)
        try {
            spannableString.setSpan(ForegroundColorSpan
                (ContextCompat.getColor
                    (applicationContext, com.connection.R.color.color_338DFC)),
                str_1.length,
                str_1.length + str_3.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannableString.setSpan(UnderlineSpan(), str_1.length, str_1.length + str_3.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            // Tapping the privacy part opens the language-specific policy URL, and the tap is
            // reported to Sensors.
            spannableString.setSpan(
                object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        openWithWeb(
                            this@ChooseTransferWayActivity, com.connection.R.string.privacy_agreement,
                            ToolUtil.getPolicyUrlByLanguage()
                        )
                        SensorsDataAutoTrackHelper.trackViewOnClick(widget)
                    }

                    // Forces the link color and clears the default ClickableSpan underline.
                    override fun updateDrawState(ds: TextPaint) {
                        ds.color = ContextCompat.getColor(
                            applicationContext, com.connection.R.color.color_338DFC
                        )
                        ds.isUnderlineText = false
                    }
                },
                str_1.length,
                str_1.length + str_3.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            // Same color, underline and click setup for the user-agreement part, shifted past the
            // privacy text and the separator.
            spannableString.setSpan(
                ForegroundColorSpan(
                    ContextCompat.getColor(applicationContext, com.connection.R.color.color_338DFC)
                ),
                str_1.length + str_3.length + str_2.length,
                str_1.length + str_3.length + str_2.length + str_4.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            spannableString.setSpan(
                UnderlineSpan(),
                str_1.length + str_3.length + str_2.length,
                str_1.length + str_3.length + str_2.length + str_4.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            spannableString.setSpan(
                object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        openWithWeb(
                            this@ChooseTransferWayActivity, com.connection.R.string.user_agreement,
                            ToolUtil.getUserUrlByLanguage()
                        )
                        SensorsDataAutoTrackHelper.trackViewOnClick(widget)
                    }

                    override fun updateDrawState(ds: TextPaint) {
                        ds.color = ContextCompat.getColor(
                            applicationContext, com.connection.R.color.color_338DFC
                        )
                        ds.isUnderlineText = false
                    }
                },
                str_1.length + str_3.length + str_2.length,
                str_1.length + str_3.length + str_2.length + str_4.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        } catch (e: Exception) {
            e.printStackTrace()
            KLog.e("e:$e")
        }
        findViewById<TextView>(R.id.tv_license).text = spannableString
        // `LinkMovementMethod` is required for the ClickableSpans to receive taps.
        findViewById<TextView>(R.id.tv_license).movementMethod = LinkMovementMethod.getInstance()

        // The no-result dialog is shown together with the agreement text. Its confirm button is
        // what starts the permission request on the not-yet-accepted path.
        showNoResultDialog()
    }

    /**
     * The migration flag is set before the coroutine runs, so the copy is attempted at most once,
     * even if it fails partway.
     */
    private fun copyOldAppData() {
        SaveUtils.getInstance(UIUtils.getContext()).putBoolean("init_to_android11", true)
        launch {
            val phoneNumber = getPhoneNumber()
            if (!TextUtils.isEmpty(phoneNumber)) {
                // The per-number key file and the old shared folder are each copied only if
                // present. Either one can exist without the other.
                val file = File(
                    FileUtils.getSDCardDir().path + "/cydalin/whutsapper/key_wutsapper_$phoneNumber"
                )
                val file1 = File(
                    FileUtils.getSDCardDir().path + "/wutstoandroid/whutsapper"
                )
                if (file.exists()) {
                    FileUtils.copyDescFile(file, FileUtils.getPathKeyToIos(phoneNumber))
                }
                if (file1.exists()) {
                    FileUtils.copyFolder(file1, File(FileUtils.getToAndStorageDir()))
                }
            }
        }
    }

    /**
     * Both outcomes store `permission_granted` and report install info. Only success continues to
     * `setupDataApi`.
     */
    private fun requestStoragePermission() {
        requestPermission(1, object : PermissionListener {
            override fun permissionFail() {
                SaveUtils.getInstance(this@ChooseTransferWayActivity).putBoolean("permission_granted", false)
                reportInstallInfo()
            }

            override fun permissionSuccess() {
                SaveUtils.getInstance(this@ChooseTransferWayActivity).putBoolean("permission_granted", true)
                reportInstallInfo()
                setupDataApi()
            }
        }, storagePermissions, )
    }

    /**
     * Creates the dialog lazily and reuses it on later calls, so listeners are attached once.
     */
    private fun showNoResultDialog() {
        if (noResultDialog == null) {
            noResultDialog = NoResultDialog(this)
            noResultDialog!!.setOnNoResultListener(object : BaseNoResultDialog.OnNoResultListener {
                // Cancelling the dialog closes the activity.
                override fun onCancel() {
                    finish()
                }

                override fun onConfirm() {
                    noResultDialog?.dismiss()
                    requestStoragePermission()
                }
            })
            // Back also closes the activity. Returning false leaves the dialog's own key handling
            // in place.
            noResultDialog!!.setOnKeyListener { _: DialogInterface?, keyCode: Int, event: KeyEvent? ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    finish()
                }
                false
            }
        }
        noResultDialog?.show()
    }

    /**
     * Sets the iOS direction as the default. `setIsConnected(false)` resets the connection state
     * on every start of this screen.
     */
    override fun initData() {
        SaveUtils.setIsToIos(true)
        val testChannel = ToolUtil.isTestChannel(MyApplication.getAppContext())
        UIUtils.init(application, 876, "4.7.14.876", testChannel)
        val appName: String = getString(com.connection.R.string.wutsapper_app_name)
        initToolBar(this, appName)
        SaveUtils.setIsConnected(false)
        // No back arrow on this root screen.
        mToolbar?.navigationIcon = null
        // These lateinit channels are used by the card click listeners in `initView`, so they must
        // be assigned before any tap.
        mainToAndChannel = MainToAndChannel()
        mainToIosChannel = MainToIosChannel()

        try {
            val firebaseAnalytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(applicationContext);
            firebaseAnalytics.setAnalyticsCollectionEnabled(true)
            // The FCM token is only logged. A failed fetch is logged as a warning and otherwise
            // ignored.
            FirebaseMessaging.getInstance().token.addOnCompleteListener {task->
                if (!task.isSuccessful) {
                    Log.w(TAG, "Fetching FCM registration token failed", task.exception)
                    return@addOnCompleteListener
                }

                // Get new FCM registration token
                val token = task.result

                KLog.d(TAG, "token:$token")
            }
        } catch (e: Exception){
            KLog.e(TAG, "FirebaseMessage error:$e")
        }
    }

    override fun initView() {
        appChooseMenu = AppMenuPopupWindows(object : AppMenuPopupWindows.OnAppMenuClickListener {

            // Switching the source app updates the label and clears the saved data path and both
            // success markers held in `preferences`. It then selects the yearly SKU: code 1 uses
            // the gold yearly SKU, code 2 a fixed id, and any other code the event manager's
            // yearly SKU.
            override fun chooseApp(appCode: Int) {
                findViewById<TextView>(R.id.tv_trans_business).text = getString(TransAppUtil.getAppName(appCode))
                KLog.d(TAG, "trans app change to ${findViewById<TextView>(R.id.tv_trans_business).text}")
                SaveUtils.saveIsTransBusiness(appCode)
                SaveUtils.saveWutsFilePath("")
                BaseApplication.getInstance().getWhatsAppDataPath()
                preferences.gsoninSuccess = ""
                preferences.gsoninSuccessToAnd = ""
                when (appCode) {
                    1 -> AppKeyAndIdConfig.getInstance()
                        .setSKU_CURRENT_YEARLY(AppKeyAndIdConfig.getInstance().getSKU_WB_GOLD_YEARLY())
                    2 -> AppKeyAndIdConfig.getInstance()
                        .setSKU_CURRENT_YEARLY("gb_wutsapper_subscription")
                    else -> {
                        AppKeyAndIdConfig.getInstance().setSKU_CURRENT_YEARLY(
                            EventManager.getInstance(UIUtils.getContext()).yearSku.sku
                        )
                    }
                }
            }

            // Restores the down arrow and the unfocused look when the popup closes. The click
            // listener below sets the up arrow and the focused look.
            override fun onDismiss() {
                inputNoFocusedStatus(findViewById<TextView>(R.id.tv_trans_business))
                findViewById<TextView>(R.id.tv_trans_business).setCompoundDrawablesRelativeWithIntrinsicBounds(
                    0,
                    0,
                    com.connection.R.drawable.wutsapper_ic_app_choose_draw_down, 0
                )
            }
        })
        // The label starts from the saved app code.
        findViewById<TextView>(R.id.tv_trans_business)
            .text = getString(TransAppUtil.getAppName(SaveUtils.isTransBusiness()))

        BaseApplication.getInstance().getWhatsAppDataPath()

        findViewById<TextView>(R.id.tv_trans_business).setOnClickListener {
            appChooseMenu.showPopupWindow(it)
            findViewById<TextView>(R.id.tv_trans_business).setCompoundDrawablesRelativeWithIntrinsicBounds(
                0,
                0,
                com.connection.R.drawable.wutsapper_ic_app_choose_draw_up, 0
            )
            inputHasFocusedStatus(findViewById<TextView>(R.id.tv_trans_business))
        }

        // The iOS card sets the direction inside `startTransfer`. The Android card clears the
        // direction flag before handing off to its channel.
        findViewById<TransferAppCardView>(R.id.wutsapper_to_ios).setOnClickListener {
            TrackingHelper.setTracking(true)
            startTransfer()
        }

        findViewById<TransferAppCardView>(R.id.wutsapper_to_android).setOnClickListener {
            TrackingHelper.setTracking(false)
            SaveUtils.setIsToIos(false)
            mainToAndChannel.initDataApi(this)
            mainToAndChannel.onGetStart(this)
        }

        val transferTouchListener = TransferTouchListener()
        findViewById<TransferAppCardView>(R.id.wutsapper_to_ios).setOnTouchListener(
            transferTouchListener
        )

        findViewById<TransferAppCardView>(R.id.wutsapper_to_android).setOnTouchListener(
            transferTouchListener
        )


        // The preference key decides which start path runs. A missing key counts as not accepted.
        licenseAccepted = SaveUtils.getInstance(this).getBoolean("licence_pass_240228", false)
        if (licenseAccepted == false) {
            findViewById<View>(R.id.whatsapp_privacy_ruler).visibility = View.VISIBLE
            setupPrivacyAgreement()
        } else {
            // For an accepted license the permission request goes first, then the panel is hidden,
            // because `checkAppUpdate` runs only while that panel is GONE.
            requestStoragePermission()
            findViewById<View>(R.id.whatsapp_privacy_ruler).visibility = View.GONE
            checkAppUpdate()
        }

        // The next button is enabled only while the agree box is checked.
        findViewById<CheckBox>(R.id.cb_agree).setOnCheckedChangeListener { buttonView, isChecked ->
            val btnNext = findViewById<Button>(R.id.btn_next)
            btnNext.isEnabled = isChecked
        }

        // The subscription is dropped on DESTROY. Each restart event posts an exit event, using an
        // empty name when none is given.
        RxBus.getInstance().register(
            RestartAppEvent::class.java, bindUntilEvent(ActivityEvent.DESTROY)
        ) { event ->
            BaseApplication.getInstance().postExitEvent(event.noCloseActName ?: "")
            // Only events that close the app relaunch this screen, after 300 ms, as the root of a
            // fresh task. The old task is cleared and this instance finishes.
            if (event.isCloseApp) {
                launch {
                    delay(300L)
                    withContext(Dispatchers.Main) {
                        val intent =
                            Intent(context, ChooseTransferWayActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        startActivity(intent)
                        finish()
                    }
                }
            }
        }
        // On API 30 and above, missing all-files access resets the saved storage-permission state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                SaveUtils.saveHasStoragePermission(false)
            }
        }
        initAppsFlyer()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 2020 triggers a new permission request. Other codes only go to the
        // superclass.
        if (2020 == requestCode) {
            requestStoragePermission()
        }
    }

    override fun onDestroy() {
        // The dialog is dismissed before `super.onDestroy` so its window does not outlive the
        // activity.
        if (noResultDialog != null) {
            noResultDialog!!.dismiss()
        }
        super.onDestroy()
    }

    fun onLinceseOk(view: View) {
        // The acceptance is tracked before the checkbox is read, so it is tracked on every tap,
        // checked or not.
        TrackingHelper.trackLicenceAccepted()
        val checkBox = findViewById<CheckBox>(R.id.cb_agree)
        if (checkBox.isChecked) {
            // Only the preference is written here. The static `licenseAccepted` keeps its value
            // until the next `initView`, so `setupDataApi` in this session will not show the event
            // dialog again.
            SaveUtils.getInstance(this).putBoolean("licence_pass_240228", true)
            findViewById<View>(R.id.whatsapp_privacy_ruler).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.lay_tip_info).visibility = View.VISIBLE
            EventManager.getInstance(context).showEventDialog(
                supportFragmentManager
            )
            EventManager.getInstance(UIUtils.getContext()).downloadEventImage()
            // The panel is already GONE at this point, which lets `checkAppUpdate` proceed.
            checkAppUpdate()
        } else {
            val message = UIUtils.getString(com.connection.R.string.wutsapper_license_check)
            val positive = UIUtils.getString(com.connection.R.string.ok)
            // An unchecked box gets an OK-only prompt that just dismisses itself.
            showDialog(message, "", positive, null) { v ->
                mDialog?.dismiss()
                SensorsDataAutoTrackHelper.trackViewOnClick(v)
            }
        }
    }

    /**
     * Builds one JSON payload, registers it as Sensors super properties attached to later events,
     * and sends it as the install event. Any exception skips the rest, including
     * `markFirstLaunch`.
     */
    private fun reportInstallInfo() {
        try {
            val install = JSONObject()
            install.put("DownloadChannel", ToolUtil.getChannel(this));
            install.put("project", AppKeyAndIdConfig.getInstance().shenCeProjectName);
            install.put("tid", AppKeyAndIdConfig.getInstance().getSPARROW_TRACKID());
            // The app id string is converted to a number before sending.
            install.put("pid", NumberUtils.toLong(StringUtils.toLong(AppKeyAndIdConfig.getInstance().getAPP_ID())))
            install.put("time", System.currentTimeMillis())
            install.put("distinct_id", DeviceID.get_client_id())
            install.put("pver", UIUtils.versionName)
            install.put("oszone", ToolUtil.getCurrentTimeZone())
            install.put("pbrand", "Wutsapper")
            val channel = ToolUtil.getChannel(this)
            var lowerCaseChannel = channel.lowercase()
            install.put(
                "psource", lowerCaseChannel
            )
            install.put("plang", ToolUtil.getLanguage())
            install.put("osbit", 64)
            install.put("ostype", "Android")
            install.put("oslang", ToolUtil.getDeviceDefaultLanguage())
            // On the first run `firstInstallTime` is not stored yet, so the current time is used.
            // `markFirstLaunch` stores it only afterwards, at the end of this method.
            install.put(
                "tinstall", SaveUtils.getInstance(UIUtils.getContext()).getLong(
                    "firstInstallTime", System.currentTimeMillis()
                )
            )
            install.put("tstart", System.currentTimeMillis())
            SensorsDataAPI.sharedInstance().registerSuperProperties(install)
            SensorsDataAPI.sharedInstance().trackAppInstall(install)
            TrackingHelper.trackInstall()
            markFirstLaunch()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Marks the iOS direction before handing control to the iOS channel, which is initialised
     * first and then started.
     */
    private fun startTransfer() {
        SaveUtils.setIsToIos(true)
        this.mainToIosChannel.initDataApi(this)
        this.mainToIosChannel.onGetStart(this)
    }
}
