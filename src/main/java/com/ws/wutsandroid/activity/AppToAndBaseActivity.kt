/*
 * Base activity that turns USB broadcasts into bus events, reacts to those events through
 * overridable hooks, and builds the options menu. onCreate registers one receiver for the
 * permission, attach and detach actions. The receiver re-posts each action as a RxBus event from a
 * new thread, and the subscriptions set up in registerRxBusEvent call onDeviceAttached,
 * onDeviceDetached or, on login change, rebuild the menu and call userStatusChange. The receiver
 * is removed by hand in onDestroy, while the bus subscriptions end on the DESTROY lifecycle event.
 */
package com.ws.wutsandroid.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.view.Menu
import androidx.core.content.ContextCompat
import com.trello.rxlifecycle3.android.ActivityEvent
import com.cydalin.userinfo.activity.UserCenterActivity
import com.ws.wutsandroid.util.ToAndroidDataUploadUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import mt.cydalin.baselibrary.R
import mt.cydalin.baselibrary.base.BaseActivity
import mt.cydalin.baselibrary.base.IBaseConnectImpl
import mt.cydalin.baselibrary.baseui.IBaseActivity
import mt.cydalin.baselibrary.bean.LoginEvent
import mt.cydalin.baselibrary.bean.events.DeviceAttachedEvent
import mt.cydalin.baselibrary.bean.events.DeviceDetachedEvent
import mt.cydalin.baselibrary.bean.events.DevicePermissionEvent
import mt.cydalin.baselibrary.config.AppKeyAndIdConfig
import mt.cydalin.baselibrary.utils.RxBus
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog

/**
 * 公共模块，包含ui
 */
abstract class AppToAndBaseActivity : BaseActivity(), IBaseConnectImpl{

    protected var isDetachConnect = false

    /**
     * Satisfies IBaseConnectImpl by handing back this activity itself.
     */
    override val baseActivity: IBaseActivity
        get() = this

    /**
     * Shows the device-lost dialog with an empty message and a retry button; pressing it dismisses
     * the dialog and then calls toConnectPage, which does nothing unless a subclass overrides it.
     */
    protected fun lostDeviceConnect() {
        KLog.d("lostDeviceConnect--income")
        val title = UIUtils.getString(R.string.device_lost_tip)
        val btnTextRight = UIUtils.getString(R.string.try_again)
        showDialog(title, "", btnTextRight, null, { v ->
            mDialog?.dismiss()
            toConnectPage()
        })
    }

    /**
     * Hook run by the LoginEvent subscription right after the menu is invalidated; empty by
     * default.
     */
    open fun userStatusChange(isLogin: Boolean) {

    }

    /**
     * Returning false makes onCreateOptionsMenu skip inflating either menu.
     */
    open fun showBaseMenu() : Boolean{
        return true
    }

    open fun showSignAction() : Boolean{
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These subscriptions are tied to the DESTROY event, so they need no manual cleanup,
        // unlike the receiver registered below.
        registerRxBusEvent()

        // One filter joins the custom permission action with the two system USB actions, so a
        // single receiver handles all three.
        val intentFilter = IntentFilter("com.android.example.USB_PERMISSION")
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        ContextCompat.registerReceiver(
            this,
            mUsbPermissionActionReceiver,
            intentFilter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    /**
     * Property initialisers run at construction, so this receiver exists before onCreate registers
     * it. Each branch starts a new thread from a main-dispatcher coroutine, so the bus posts and
     * SaveUtils writes run off the main thread.
     */
    private val mUsbPermissionActionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, reIntent: Intent) {
            this@AppToAndBaseActivity.launch(Dispatchers.Main) {
                when (reIntent.action) {
                    "com.android.example.USB_PERMISSION" -> synchronized(this) {
                        Thread {
                            val usbDevice =
                                reIntent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                            RxBus.getInstance().post(
                                DevicePermissionEvent(
                                    usbDevice, reIntent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                                )
                            )
                            KLog.e("ConnectReceiver", "onReceive: 接收到信息，可以进行usb连接了")
                        }.start()
                    }
                    UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                        //发送广播
                        val thread = Thread {
                            // Attach marks the device connected for any device, with no vendor
                            // check.
                            SaveUtils.setIsConnected(true)
                            RxBus.getInstance().post(DeviceAttachedEvent())
                            KLog.e("ConnectReceiver", "onReceive: 接收到存储设备插入广播")
                        }
                        thread.start()
                    }
                    UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                        val thread = Thread {
                            val mUsbDevice =
                                reIntent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                            // Only a device with vendor ID 1452 is acted on; a missing extra or
                            // any other device is ignored, leaving the connected flag unchanged.
                            if (mUsbDevice != null && mUsbDevice.vendorId == 1452) {
                                SaveUtils.setIsConnected(false)
                                RxBus.getInstance().post(
                                    DeviceDetachedEvent(
                                        mUsbDevice
                                    )
                                )
                                KLog.e("ConnectReceiver", "onReceive: 接收到存储设备拔出广播")
                            }
                        }
                        thread.start()
                    }
                }
            }
        }
    }

    private fun registerRxBusEvent() {
        KLog.d("registerConnect ")
        // 设备插入广播
        RxBus.getInstance().register(
            DeviceAttachedEvent::class.java,
            this@AppToAndBaseActivity.bindUntilEvent(ActivityEvent.DESTROY)
        ) { event ->
            onDeviceAttached()
            KLog.e("ConnectReceiver", "onReceive: 接收到存储设备插入广播")
        }

        // 设备撒出广播
        RxBus.getInstance().register(
            DeviceDetachedEvent::class.java,
            this@AppToAndBaseActivity.bindUntilEvent(ActivityEvent.DESTROY)
        ) { event ->
            val usbDevice = event.usbDeviceInfo
            // The subscriber repeats the vendor ID 1452 check, so only such devices reach
            // onDeviceDetached.
            if (usbDevice != null && usbDevice.vendorId == 1452) {
                onDeviceDetached(usbDevice)
                KLog.e("ConnectReceiver", "onReceive: 接收到存储设备拔出广播")
            }
        }

        // 账号状态更变
        RxBus.getInstance().register(
            LoginEvent::class.java, this@AppToAndBaseActivity.bindUntilEvent(ActivityEvent.DESTROY)
        ) { login ->
            KLog.d("login change")
            // Invalidating makes the system call onCreateOptionsMenu again, so the menu is rebuilt
            // from the current account state.
            invalidateOptionsMenu()
            userStatusChange(login.isLogin)
        }
    }

    /**
     * The default only sets the shared connected flag, which the receiver's thread has already
     * set; overrides can add their own reaction.
     */
    open fun onDeviceAttached() {
        SaveUtils.setIsConnected(true)
    }

    /**
     * The default only clears the shared connected flag; the device passed in is never null when
     * called from the subscription above.
     */
    open fun onDeviceDetached(device: UsbDevice?) {
        SaveUtils.setIsConnected(false)
    }

    open fun toConnectPage() {

    }

    override fun onDestroy() {
        // Pairs with the registration in onCreate.
        unregisterReceiver(mUsbPermissionActionReceiver)
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (showBaseMenu()) {
            // Chooses between the account menu, where only the user-center item is wired, and the
            // menu with about, FAQ and feedback items.
            if (AppKeyAndIdConfig.getInstance().isHasWsid) {
                //有帐号的menu
                menuInflater.inflate(R.menu.wutsapper_menu_main, menu)
                val actionUserCenter = menu.findItem(R.id.action_user_center)
                actionUserCenter.setOnMenuItemClickListener {
                    startActivity(Intent(this@AppToAndBaseActivity, UserCenterActivity::class.java))
                    true
                }
            }
            else{
                menuInflater.inflate(R.menu.wutsapper_menu_no_wsid, menu)
                val actionAbout = menu.findItem(R.id.action_about)
                actionAbout.setOnMenuItemClickListener {
                    // Implicit action built from the package name; it opens only if some activity
                    // declares that action.
                    startActivity(Intent("${UIUtils.getPackageName()}.action.ABOUT"))
                    true
                }
                val actionFaq = menu.findItem(R.id.action_faq)
                actionFaq.setOnMenuItemClickListener {
                    // Records the FAQ click before opening the bundled asset page in a web view.
                    ToAndroidDataUploadUtil.faqClickUpload()
                    //启动faq页面
                    openWithWeb(this, R.string.menu_faq, "file:////android_asset/faq_to_android.html")
                    true
                }
                val actionFeedback = menu.findItem(R.id.action_feedback)
                actionFeedback.setOnMenuItemClickListener {
                    //启动反馈页面
                    startActivity(Intent("${UIUtils.getPackageName()}.action.FEEDBACK"))
                    true
                }
            }
        }
        // Returns the superclass result whether or not a menu was inflated.
        return super.onCreateOptionsMenu(menu)
    }

}
