/*
 * Walks the user through granting the permissions the app needs (storage, Android 11 document
 * access, notification listener access, auto-start and battery optimisation exemption) and shows a
 * tick for each step once it is confirmed. Each step registers a key in permissionStates as false
 * and flips it to true when its check passes. Checks run in onResume, in the permission and
 * activity result callbacks, and in one-second pollers posted on a main-thread handler.
 * completionPoller closes the screen once no registered key is false, and onDestroy clears every
 * pending poll.
 */
package com.cydalin.whatsdeleted.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.view.Menu
import android.view.View
import android.widget.Button
import android.widget.LinearLayout

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import storage.Android11StorageChecker

import autostart.AutoStartPermission
import autostart.AutoStartPermissionSecondary
import autostart.AutoStartPermissionFallback
import autostart.AutoStartPermissionTertiary
import autostart.AutoStartPermissionDefault

import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import com.cydalin.whatsdeleted.EventNames
import com.cydalin.whatsdeleted.R

import kotlinx.android.synthetic.main.activity_permission.*

import permission.AppLauncher

import mt.cydalin.baselibrary.base.BaseActivity
import mt.cydalin.baselibrary.utils.DataAnalyticsUtil
import mt.cydalin.baselibrary.utils.PermissionUtil
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog
import mt.cydalin.baselibrary.widget.ViewDialogUtils

class PermissionActivity : BaseActivity() {

    /**
     * Runs on the main looper, so the pollers can change views directly; every poller reposts
     * itself on this handler until its condition holds.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set only when a storage click finds the permission not yet granted, so the success event is
     * sent once, for a grant the user made from this screen.
     */
    private var pendingStorageResult = false
    /**
     * Only registered keys gate completion, so a step that never adds its key never blocks
     * finishing.
     */
    private val permissionStates = hashMapOf<String, Boolean>()

    /**
     * Started when the user leaves for the listener settings; polls once a second, and when access
     * is on it starts this activity again to bring the screen back to the front and stops by not
     * reposting.
     */
    private val notifyPoller = object : Runnable {
        override fun run() {
            if (isFinishing) return
            if (PermissionUtil.isNotifyListenEnabled(context)) {
                permissionStates["notify"] = true
                PermissionActivity.startActivity(context)
                DataAnalyticsUtil.sendEvent(EventNames.notificationResult, "Setup_Success")
            } else {
                handler.postDelayed(this, 1000)
            }
        }
    }

    /**
     * Started by the battery button while the system exemption dialog is open; it updates the row
     * in place instead of waiting for onResume.
     */
    private val batteryPoller = object : Runnable {
        override fun run() {
            if (isFinishing) return
            if (isBatteryOptimizationIgnored()) {
                // Each battery click posts another copy of this runnable, and removing callbacks
                // here drops every pending copy at once.
                handler.removeCallbacks(this)
                permissionStates["battery"] = true
                iv_battery_allowed.visibility = View.VISIBLE
                btn_battery.visibility = View.GONE
            } else {
                handler.postDelayed(this, 1000)
            }
        }
    }

    /**
     * For example, {storage=true, notify=true, battery=false} still contains false, so it checks
     * again after a second; once battery turns true, the activity finishes and the completion
     * event is sent.
     */
    private val completionPoller = object : Runnable {
        override fun run() {
            if (isFinishing) return
            if (!permissionStates.values.contains(false)) {
                handler.removeCallbacks(this)
                finish()
                DataAnalyticsUtil.sendEvent(EventNames.setupCompletedResult, "Setup_Completed_Success")
            } else {
                handler.postDelayed(this, 1000)
            }
        }
    }

    override fun layoutId(): Int = R.layout.activity_permission

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // On Android 11 and above, the document-access screen opened from the storage dialog
        // returns here; AppLauncher handles the result first, and the access is then checked
        // again.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            AppLauncher().onActivityResult(requestCode, resultCode, data, this)
            checkAndroid11Storage()
        }
    }

    override fun initView() {
    }

    override fun initData() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initToolBar(this, getString(R.string.allow_permission))
        mToolbar?.overflowIcon = ContextCompat.getDrawable(this, R.mipmap.icon_toolbar_menu)
        setupStorageButton()
        setupNotifyButton()
        setupAutoStart()
        setupBatteryButton()
        checkAndroid11Storage()
        // The first completion check runs a second after creation, after onResume has registered
        // the battery key.
        handler.postDelayed(completionPoller, 1000)
    }

    private fun checkAndroid11Storage() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            // Reset to false before each check, so access that is no longer granted blocks
            // completion again.
            permissionStates["storage_document"] = false
            val android11 = Android11StorageChecker.check(this@PermissionActivity)
            KLog.i("test", "checkAndroid11=$android11")
            if (android11) {
                permissionStates["storage_document"] = true
                iv_storage_allowed.visibility = View.VISIBLE
                btn_storage.visibility = View.GONE
                DataAnalyticsUtil.sendEvent(EventNames.storageAndroid11Result, "Setup_Success")
            }
        }
    }

    private fun setupAutoStart() {
        val btnAutoStart = findViewById<Button>(R.id.btn_auto_start)
        val linearAutoStart = findViewById<LinearLayout>(R.id.ll_auto_start)
        // The first supported auto-start handler wins
        val autoStartPermission: AutoStartPermission? = when {
            AutoStartPermissionDefault.isSupported() -> {
                AutoStartPermissionDefault(this@PermissionActivity, 2)
            }
            AutoStartPermissionSecondary.isSupported(this@PermissionActivity) -> {
                AutoStartPermissionSecondary(this@PermissionActivity, 2)
            }
            AutoStartPermissionTertiary.isSupported(this@PermissionActivity) -> {
                AutoStartPermissionTertiary(this@PermissionActivity, 2)
            }
            AutoStartPermissionFallback.isSupported(this@PermissionActivity) -> {
                AutoStartPermissionFallback(this@PermissionActivity, 2)
            }
            else -> null
        }
        // Only a device with a supported handler registers the auto-start key; otherwise the row
        // is hidden and the step cannot hold up completion.
        if (autoStartPermission != null) {
            permissionStates["auto_start"] = false
            linearAutoStart.visibility = View.VISIBLE
        } else {
            linearAutoStart.visibility = View.GONE
        }
        val activity = this@PermissionActivity
        btnAutoStart.setOnClickListener {
            try {
                // AutoStartPermissionDefault gets its own dialog layout, and every other handler
                // shares the second one.
                val layoutView: View = when (autoStartPermission) {
                    is AutoStartPermissionDefault -> {
                        View.inflate(activity.context, R.layout.layout_dialog_auto_start, null)
                    }
                    else -> {
                        View.inflate(activity.context, R.layout.layout_dialog_auto_start_huawei, null)
                    }
                }
                layoutView.findViewById<Button>(R.id.btn_dialog_ok).setOnClickListener {
                    ViewDialogUtils.getInstance().dismissCustomDialog()
                    autoStartPermission?.openSettings(activity)
                    // The step counts as done as soon as the settings are opened, because the
                    // result of that screen is not checked.
                    permissionStates["auto_start"] = true

                    // Also records the auto-start step as done in the private "whats_deleted"
                    // preferences under "auto_start_enable".
                    val preferBuilder = activity.context
                        .getSharedPreferences("whats_deleted", Context.MODE_PRIVATE)
                        .edit()
                    preferBuilder.putBoolean("auto_start_enable",true).apply()

                    iv_auto_start_allowed.visibility = View.VISIBLE
                    btnAutoStart.visibility = View.GONE
                    DataAnalyticsUtil.sendEvent(EventNames.autoStartClick, "Setup_Success")
                }
                ViewDialogUtils.getInstance().showCustomDialog(
                    layoutView,
                    activity,
                    false
                )
            } catch (e: Exception) {
                // A failure to inflate or show the dialog is only printed, and the click is still
                // tracked below.
                e.printStackTrace()
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }
    }

    private fun setupBatteryButton() {
        val activity = this@PermissionActivity
        btn_battery.setOnClickListener {
            // Opens the system exemption request; the result is picked up by batteryPoller or by
            // onResume when the user returns.
            PermissionUtil.ignoringBatteryOptimizations(activity)
            handler.postDelayed(batteryPoller, 1000)
            DataAnalyticsUtil.sendEvent(EventNames.batteryClick)
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }
    }

    private fun setupNotifyButton() {
        permissionStates["notify"] = false
        val activity = this@PermissionActivity
        btn_notify.setOnClickListener {
            val action = "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"
            val goSettingIntent = Intent()
            goSettingIntent.action = action
            activity.startActivity(goSettingIntent)
            // Removing any earlier copy first keeps a single polling chain, however many times the
            // button is pressed.
            handler.removeCallbacks(notifyPoller)
            handler.postDelayed(notifyPoller, 1000)
            DataAnalyticsUtil.sendEvent(EventNames.notificationClick)
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }
    }

    private fun setupStorageButton() {
        permissionStates["storage"] = false
        val activity = this@PermissionActivity
        btn_storage.setOnClickListener {
            // The request is asynchronous, so the check below sees the state from before the user
            // answers the dialog.
            ActivityCompat.requestPermissions(activity,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 10086)

            if (ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                DataAnalyticsUtil.sendEvent(EventNames.storageClick)
                pendingStorageResult = true
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }
    }

    private fun isBatteryOptimizationIgnored(): Boolean {
        return (context.getSystemService(Context.POWER_SERVICE) as PowerManager)
            .isIgnoringBatteryOptimizations(context.packageName)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The request code is not compared, so any result whose first entry is granted marks
        // storage as allowed.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
            permissionStates["storage"] = true
            if (pendingStorageResult) {
                DataAnalyticsUtil.sendEvent(EventNames.storageResult, "Setup_Success")
                pendingStorageResult = false
            }
            // On Android 11 and above, the runtime grant alone does not tick the row; the dialog
            // offers to launch the document access flow, whose result arrives in onActivityResult.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                try {
                    val activity = this@PermissionActivity
                    val layoutView: View = View.inflate(activity.context, R.layout.layout_dialog_android11_storage, null)
                    val btnOk = layoutView.findViewById<Button>(R.id.btn_dialog_ok)
                    layoutView.findViewById<Button>(R.id.btn_dialog_cancel).setOnClickListener {
                        ViewDialogUtils.getInstance().dismissCustomDialog()
                        SensorsDataAutoTrackHelper.trackViewOnClick(it)
                    }
                    btnOk.setOnClickListener {
                        ViewDialogUtils.getInstance().dismissCustomDialog()
                        // requestCode 0 is the code the result comes back with in
                        // onActivityResult.
                        AppLauncher().launch(activity, "app_whatsapp_uri", requestCode = 0)
                        DataAnalyticsUtil.sendEvent(EventNames.storageAndroid11Click)
                        SensorsDataAutoTrackHelper.trackViewOnClick(it)
                    }
                    ViewDialogUtils.getInstance().showCustomDialog(layoutView, this@PermissionActivity, false)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                // Below Android 11 the grant completes the storage step, so the tick is shown at
                // once.
                iv_storage_allowed.visibility = View.VISIBLE
                btn_storage.visibility = View.GONE
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs each time the user returns from a settings screen, so grants made outside the app
        // are picked up here.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED) {
            permissionStates["storage"] = true
            // From Android 11 on, the storage row stays visible until checkAndroid11Storage
            // confirms document access.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                iv_storage_allowed.visibility = View.VISIBLE
                btn_storage.visibility = View.GONE
            }
        }
        updateNotifyState()
        // Reset on every resume so that a withdrawn exemption shows the button again; the success
        // event is sent on every resume while the exemption holds.
        permissionStates["battery"] = false
        ll_battery.visibility = View.VISIBLE
        if (isBatteryOptimizationIgnored()) {
            permissionStates["battery"] = true
            iv_battery_allowed.visibility = View.VISIBLE
            btn_battery.visibility = View.GONE
            DataAnalyticsUtil.sendEvent(EventNames.batteryResult, "Setup_Success")
        } else {
            iv_battery_allowed.visibility = View.GONE
            btn_battery.visibility = View.VISIBLE
        }
    }

    /**
     * Unlike notifyPoller, this updates the row in place and stops any polling that is still
     * running.
     */
    private fun updateNotifyState() {
        if (PermissionUtil.isNotifyListenEnabled(this@PermissionActivity)) {
            handler.removeCallbacks(notifyPoller)
            permissionStates["notify"] = true
            iv_notify_allowed.visibility = View.VISIBLE
            btn_notify.visibility = View.GONE
        }
    }

    override fun onDestroy() {
        // Clears every poller before the views go away; the isFinishing checks in the pollers
        // cover the time between finish() and this call.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_whats_deleted, menu)
        val activity = this@PermissionActivity
        menu.findItem(R.id.deleted_about).setOnMenuItemClickListener {
            // Implicit actions built from the package name, so they resolve to activities declared
            // by this app's package.
            activity.startActivity(Intent(UIUtils.getPackageName() + ".action.ABOUT"))
            true
        }
        menu.findItem(R.id.deleted_faq).setOnMenuItemClickListener {
            // Opens the bundled FAQ page from the app assets in a web view titled with the FAQ
            // string.
            openWithWeb(activity, R.string.menu_faq, "file:////android_asset/faq_whats_deleted.html")
            true
        }
        menu.findItem(R.id.deleted_feedback).setOnMenuItemClickListener {
            activity.startActivity(Intent(UIUtils.getPackageName() + ".action.FEEDBACK"))
            true
        }
        // The restart entry in the shared menu has no use on this screen, so it is hidden.
        menu.findItem(R.id.deleted_restart).isVisible = false
        return super.onCreateOptionsMenu(menu)
    }

    companion object {
        /**
         * Used by notifyPoller to bring this screen back once notification access is on.
         */
        fun startActivity(context: Context) {
            context.startActivity(Intent(context, PermissionActivity::class.java))
        }
    }
}
